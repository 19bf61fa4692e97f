/*
 * Builds the dailyrep command, carrying a single da element with the value passed in.
 */
package pl.elvobex.bifilar.posnet_online.commands;

import java.util.ArrayList;
import java.util.List;

public class MonthlyReport extends Command {

    private static final String COMMAND = "dailyrep";

    List<Element> elements = new ArrayList<>();

    public MonthlyReport(String data) {
        super(COMMAND);
        // This empty array is replaced a few lines later; only the final setElements call takes
        // effect.
        super.setElements(new Element[] {});

        elements.add(new Element("da", data));
        super.setElements(elements.toArray(new Element[0]));
    }


    @Override
    public String getCommand() {
        return COMMAND;
    }


}
