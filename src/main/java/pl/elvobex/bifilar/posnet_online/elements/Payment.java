/*
 * Holds one payment as four strings: a type code, the amount, the change and a name. All are set
 * by the constructor and can only be read afterwards, and implementing IPaymentTypes puts the type
 * constants in scope here.
 */
package pl.elvobex.bifilar.posnet_online.elements;

public class Payment implements IPaymentTypes {

    private String type;
    private String value;
    private String change;
    private String name;

    public String getName() {
        return name;
    }
    
    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public String getChange() {
        return change;
    }

    public Payment(String type, String value, String change, String name) {
        this.type = type;
        this.value = value;
        this.change = change;
        this.name = name;
    }
}
