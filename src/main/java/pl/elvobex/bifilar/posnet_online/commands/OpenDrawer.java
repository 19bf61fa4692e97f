/*
 * Builds the parameterless opendrwr device command, sent as its name plus one separator.
 */
package pl.elvobex.bifilar.posnet_online.commands;

public class OpenDrawer extends Command {

    private static final String COMMAND = "opendrwr";

    public OpenDrawer () {
        super(COMMAND, new Element[0]);
    }


    @Override
    public String getCommand() {
        return COMMAND;
    }


}
