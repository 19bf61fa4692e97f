/*
 * Builds the trend command that closes a transaction from a Summary. to and fp come from its total
 * and final payment, while re and fe are always sent as 0.
 */
package pl.elvobex.bifilar.posnet_online.commands;

import java.util.ArrayList;
import java.util.List;

import pl.elvobex.bifilar.posnet_online.elements.Summary;

public class TRAN_END extends Command {

    private static final String COMMAND = "trend";

    List<Element> elements = new ArrayList<>();

    public TRAN_END(Summary sum) {
        super(COMMAND);

        //  Mandatory
        /*
        to - Total operation (str. prn.) (Str.prn.) Total tranaction
        fp - Final payment
        re - Receipt number
        fe - Invoice number
        */

        elements.add(new Element("to", sum.getTotal()));
        elements.add(new Element("fp", sum.getFinalPayment()));
        elements.add(new Element("re", "0"));
        elements.add(new Element("fe", "0"));
        setElements(elements.toArray(new Element[0]));

    }

    @Override
    public String getCommand() {
        return COMMAND;
    }

    /**
     * Renders the elements as text: total 10.00 and payment 10.00 give trend, to10.00, fp10.00,
     * re0 and fe0, each followed by a tab.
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
