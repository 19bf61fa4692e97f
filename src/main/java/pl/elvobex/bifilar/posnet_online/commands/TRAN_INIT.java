/*
 * Builds the parameterless trinit command; toString returns only the name, while get() also
 * appends one separator.
 */
package pl.elvobex.bifilar.posnet_online.commands;

public class TRAN_INIT extends Command {

    private static final String COMMAND = "trinit";

    public TRAN_INIT() {
        super(COMMAND, new Element[0]);
    }

    @Override
    public String getCommand() {
        return COMMAND;
    }

    @Override
    public String toString() {
        return getCommand();
    }

}
