/*
 * Builds the parameterless sdev device command, sent as its name plus one separator.
 */
package pl.elvobex.bifilar.posnet_online.commands;

public class TRAN_STS extends Command {

    private static final String COMMAND = "sdev";

    public TRAN_STS () {
        super(COMMAND, new Element[0]);
    }

    @Override
    public String getCommand() {
        return COMMAND;
    }

}
