/*
 * Builds the parameterless beep device command, sent as just its name and one separator.
 */
package pl.elvobex.bifilar.posnet_online.commands;

public class Beep extends Command {

    private static final String COMMAND = "beep";

    public Beep () {
        super(COMMAND, new Element[0]);
    }

    @Override
    public String getCommand() {
        return COMMAND;
    }
}
