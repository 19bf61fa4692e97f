/*
 * Builds a trdiscntline command from a DiscountLine, sending five elements in fixed order. vt, ds,
 * rt, rw and na come from the VAT, item name, amount, discount and discount name getters.
 */
package pl.elvobex.bifilar.posnet_online.commands;

import java.util.ArrayList;
import java.util.List;

import pl.elvobex.bifilar.posnet_online.elements.DiscountLine;

public class TRAN_DSCNT extends Command {

    private static final String COMMAND = "trdiscntline";

    List<Element> elements = new ArrayList<>();

    //  Mandatory
    /*
    vt - VAT
    ds - Discount disription
    rt - Discount value
    */

    public TRAN_DSCNT(DiscountLine discline) {
        super(COMMAND);

        elements.add(new Element("vt", discline.getVat()));
        elements.add(new Element("ds", discline.getNazwa_pozycji()));
        elements.add(new Element("rt", discline.getKwota()));
        elements.add(new Element("rw", discline.getRabat()));
        elements.add(new Element("na", discline.getNazwa_rabatu()));
        // The list is copied into the base array here, so later changes to elements alter toString
        // but not get().
        setElements(elements.toArray(new Element[0]));

    }

    @Override
    public String getCommand() {
        return COMMAND;
    }

    /**
     * Rebuilds the same key/value text with a tab after each part; VAT A, for example, starts the
     * string as trdiscntline, tab, vtA, tab.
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
