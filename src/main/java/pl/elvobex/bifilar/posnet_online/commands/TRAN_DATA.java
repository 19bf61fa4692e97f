/*
 * Builds a trftrln command with four elements in fixed order: id, na holding the given text, and
 * sw and sh both fixed at 0.
 */
package pl.elvobex.bifilar.posnet_online.commands;

import java.util.ArrayList;
import java.util.List;

public class TRAN_DATA extends Command {

    private static final String COMMAND = "trftrln";

    List<Element> elements = new ArrayList<>();

    public TRAN_DATA(String str, String id) {
        super(COMMAND);

        // Mandatory
        elements.add(new Element("id", id));
        elements.add(new Element("na", str));
        elements.add(new Element("sw", "0"));
        elements.add(new Element("sh", "0"));

        setElements(elements.toArray(new Element[0]));
    }

    @Override
    public String getCommand() {
        return COMMAND;
    }

    /**
     * Mirrors the element layout as text: id 7 and text AB give trftrln, id7, naAB, sw0 and sh0,
     * each followed by a tab.
     */
    @Override
    public String toString() {
        StringBuilder strb = new StringBuilder(getCommand());
        strb.append("\t");

        for (Element element : elements) {
            strb.append(element.getKey() + element.getValue() + "\t");
        }

        return strb.toString();
    }

}
