/*
 * Builds a trpayment command from a Payment: ty with its type id, wa with its value, and re fixed
 * at 0 rather than taken from the Payment.
 */
package pl.elvobex.bifilar.posnet_online.commands;

import java.util.ArrayList;
import java.util.List;

import pl.elvobex.bifilar.posnet_online.elements.Payment;

public class TRAN_PAY extends Command {

    private static final String COMMAND = "trpayment";

    List<Element> elements = new ArrayList<>();

    public TRAN_PAY(Payment pay) {
        super(COMMAND);


        // Mandatory
        elements.add(new Element("ty", pay.getType())); //  Type id
        elements.add(new Element("wa", pay.getValue()));
        elements.add(new Element("re", "0"));

        setElements(elements.toArray(new Element[0]));

    }

    @Override
    public String getCommand() {
        return COMMAND;
    }

    /**
     * Renders the elements as text: type 0 and value 5.00 give trpayment, ty0, wa5.00 and re0,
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
