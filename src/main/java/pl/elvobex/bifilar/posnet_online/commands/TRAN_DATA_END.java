/*
 * Builds the parameterless trftrend command; toString returns only the name, while get() also
 * appends one separator.
 */
package pl.elvobex.bifilar.posnet_online.commands;

public class TRAN_DATA_END extends Command {

    private static final String COMMAND = "trftrend";

    public TRAN_DATA_END () {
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
