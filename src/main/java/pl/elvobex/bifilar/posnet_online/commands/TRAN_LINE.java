/*
 * Builds a trline command for one bill line: name, VAT, unit and quantity, then price and value. A
 * positive discount on a non-advance line sends the original price and value plus rd 1 and the
 * discount amount. Any other line sends the plain price and value.
 */
package pl.elvobex.bifilar.posnet_online.commands;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import pl.elvobex.bifilar.posnet_online.elements.BillLine;

public class TRAN_LINE extends Command {

    private static final String COMMAND = "trline";

    List<Element> elements = new ArrayList<>();

    // mandatory IsAdvance line
    public TRAN_LINE(BillLine ticket, boolean advance) {
        super(COMMAND);

        elements.add(new Element("na", ticket.getName()));
        elements.add(new Element("vt", ticket.getVat()));
        elements.add(new Element("jm", ticket.getJm()));
        elements.add(new Element("il", ticket.getQuantity()));

        // parseDouble throws on a null or non-numeric discount, and compareTo returning 1 means
        // strictly above zero. For example, "2.50" with advance false adds pr and wa from the
        // original values, then rd1 and rw2.50.
        BigDecimal l_rabat_wart = BigDecimal.valueOf(Double.parseDouble(ticket.getDiscount_val()));
        if(l_rabat_wart.compareTo(BigDecimal.ZERO) == 1 && !advance) {
            elements.add(new Element("pr", ticket.getPriceOrg()));
            elements.add(new Element("wa", ticket.getValueOrg()));

            elements.add(new Element("rd", "1"));
            elements.add(new Element("rw", ticket.getDiscount_val()));
        }else {
            // Taken for a zero or negative discount, and for any advance line whatever its
            // discount.
            elements.add(new Element("pr", ticket.getPrice()));
            elements.add(new Element("wa", ticket.getValue()));
        }

        setElements(elements.toArray(new Element[0]));
    }

    @Override
    public String getCommand() {
        return COMMAND;
    }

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
