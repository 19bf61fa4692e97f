/*
 * Builds the trnipset command, sending the given NIP as ni with dw fixed at 0.
 */
package pl.elvobex.bifilar.posnet_online.commands;

import java.util.ArrayList;
import java.util.List;

public class TRAN_NIP extends Command {
    private static final String COMMAND = "trnipset";

    List<Element> elements = new ArrayList<>();
    //  Mandatory
    /*
    ni - NIP
    dw - Printing - 1 or 0
    */

    public TRAN_NIP(String nip) {
        super(COMMAND);

        elements.add(new Element("ni", nip));
        elements.add(new Element("dw", "0")); // jak 0 - drukuj NIP
        setElements(elements.toArray(new Element[0]));
    }

    @Override
    public String getCommand() {
        return COMMAND;
    }

    /**
     * Renders the elements as text: NIP 123 gives trnipset, ni123 and dw0, each followed by a tab.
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
