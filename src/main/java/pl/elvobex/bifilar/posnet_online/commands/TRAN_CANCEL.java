/*
 * Builds the parameterless prncancel device command, sent as its name plus one separator.
 */
package pl.elvobex.bifilar.posnet_online.commands;

public class TRAN_CANCEL extends Command {

    private static final String COMMAND = "prncancel";

    public TRAN_CANCEL () {
        super(COMMAND, new Element[0]);
    }

    @Override
    public String getCommand() {
        return COMMAND;
    }

}
