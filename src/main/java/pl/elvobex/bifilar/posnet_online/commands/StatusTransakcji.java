/*
 * Builds the parameterless strns command, the same name that TRAN_DEV_STS sends.
 */
package pl.elvobex.bifilar.posnet_online.commands;

public class StatusTransakcji extends Command {

    private static final String COMMAND = "strns";

    public StatusTransakcji () {
        super(COMMAND, new Element[0]);
    }

    @Override
    public String getCommand() {
        return COMMAND;
    }

}
