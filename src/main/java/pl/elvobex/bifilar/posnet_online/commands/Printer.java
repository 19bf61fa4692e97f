/*
 * Builds the parameterless getrealid device command, sent as its name plus one separator.
 */
package pl.elvobex.bifilar.posnet_online.commands;

public class Printer extends Command {

    private static final String COMMAND = "getrealid";

    public Printer () {
        super(COMMAND, new Element[0]);
    }

    @Override
    public String getCommand() {
        return COMMAND;
    }

}
