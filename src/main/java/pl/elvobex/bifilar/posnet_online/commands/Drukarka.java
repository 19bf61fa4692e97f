/*
 * Builds the parameterless factorynumberget device command, sent as its name plus one separator.
 */
package pl.elvobex.bifilar.posnet_online.commands;

public class Drukarka extends Command {

    private static final String COMMAND = "factorynumberget";

    public Drukarka () {
        super(COMMAND, new Element[0]);
    }

    @Override
    public String getCommand() {
        return COMMAND;
    }

}
