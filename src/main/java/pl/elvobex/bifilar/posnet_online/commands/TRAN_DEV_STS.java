/*
 * Builds the parameterless strns command, the same name that StatusTransakcji sends.
 */
package pl.elvobex.bifilar.posnet_online.commands;

public class TRAN_DEV_STS extends Command {

    private static final String COMMAND = "strns";

    public TRAN_DEV_STS () {
        super(COMMAND, new Element[0]);
    }

    @Override
    public String getCommand() {
        return COMMAND;
    }

}
