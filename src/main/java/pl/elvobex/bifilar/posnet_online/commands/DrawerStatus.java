/*
 * Builds the parameterless !sdrwr device command, sent as its name plus one separator.
 */
package pl.elvobex.bifilar.posnet_online.commands;

public class DrawerStatus extends Command {

    private static final String COMMAND = "!sdrwr";

    public DrawerStatus () {
        super(COMMAND, new Element[0]);
    }

    @Override
    public String getCommand(){
        return COMMAND;
    }
}
