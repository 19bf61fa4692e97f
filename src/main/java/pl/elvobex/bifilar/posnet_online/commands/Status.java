/*
 * Builds the parameterless scomm device command, sent as its name plus one separator.
 */
package pl.elvobex.bifilar.posnet_online.commands;

public class Status extends Command {

    private static final String COMMAND = "scomm";

    public Status () {
        super(COMMAND, new Element[0]);
    }


    @Override
    public String getCommand() {
        return COMMAND;
    }


}
