/*
 * Holds one receipt line as strings, normalised once in the constructor. The name is cut to 79
 * characters when it is longer than 80, and the unit is cut to 3 characters when it is longer than
 * 4. The VAT letter is turned into a printer code through IVAT, and a discount label is built only
 * when a percentage is given. After construction the values are read through getters, and the
 * setters replace fields without any of these checks.
 */
package pl.elvobex.bifilar.posnet_online.elements;

import pl.elvobex.bifilar.sdf.BufferLogger;

public class BillLine {

    private String name;
    private String vat;
    private String price;
    private String price_org;
    private String quantity;
    private String jm;
    private String value;
    private String value_org;
    private String discount_perc;
    private String discount_val;
    private String discount_name;

    /**
     * Throws when the VAT letter is not A to G, and a null name, jm or vat fails with a
     * NullPointerException from length() or the switch. For example, an 85-character name keeps
     * characters 0 to 78, a name of exactly 80 characters is kept whole, and jm "sztuk" becomes
     * "szt".
     */
    public BillLine(String name, String vat, String price, String price_org, String quantity, String jm, String value, String value_org, String discount_perc, String discount_val, String rabat_proc_str) throws Exception {
        
        BufferLogger.log("Linia paragonu początek");
        
        if (name.length() > 80) {
            this.name = name.substring(0, 79);
        } else
            this.name = name;

        BufferLogger.log("Linia paragonu nazwa");
        
        this.vat = fun_vat(vat);

        BufferLogger.log("Linia paragonu vat");

        this.price = price;

        BufferLogger.log("Linia paragonu cena");

        this.price_org = price_org;

        BufferLogger.log("Linia paragonu cena bez rabatu");

        this.quantity = quantity;

        BufferLogger.log("Linia paragonu ilość");

        if (jm.length() > 4) {
            this.jm = jm.substring(0, 3);
        } else
            this.jm = jm;

        BufferLogger.log("Linia paragonu jm");

        this.value = value;

        BufferLogger.log("Linia paragonu wartość");

        this.value_org = value_org;

        BufferLogger.log("Linia paragonu wartość bez rabatu");

        this.discount_perc = discount_perc;
        this.discount_val = discount_val;
        // discount_name stays null when there is no percentage. Otherwise rabat_proc_str is used
        // only for the label, e.g. "10" gives "Rabat 10%", while discount_perc itself is stored
        // unchanged.
        if (discount_perc != null) {
            this.discount_name = "Rabat " + rabat_proc_str + "%";
        }

        BufferLogger.log("Linia paragonu załadowana");
        
    }

    /**
     * Maps a rate letter to its IVAT code, e.g. "C" to "2". The match is case-sensitive, so "c"
     * leaves the empty default and the exception below is thrown.
     */
    private String fun_vat(String vat) throws Exception {

        String _vat = new String();

        switch (vat) {

            case "A": {
                _vat = IVAT.A;
                break;
            }

            case "B": {
                _vat = IVAT.B;
                break;
            }

            case "C": {
                _vat = IVAT.C;
                break;
            }

            case "D": {
                _vat = IVAT.D;
                break;
            }

            case "E": {
                _vat = IVAT.E;
                break;
            }

            case "F": {
                _vat = IVAT.F;
                break;
            }

            case "G": {
                _vat = IVAT.G;
                break;
            }
            
            default: {
                break;
            }
        }

        if(_vat.equals("")) throw new Exception("Błędna stawka VAT");
        
        return _vat;
    }
    
    public String getName() {
        return name;
    }

    public String getVat() {
        return vat;
    }
    
    /**
     * Stores the value as given without passing it through fun_vat, so callers must pass the
     * printer code, not the letter.
     */
    public void setVat(String vat) {
        this.vat = vat;
    }

    public String getPrice() {
        return price;
    }
    public String getPriceOrg() {
        return price_org;
    }

    public String getQuantity() {
        return quantity;
    }

    public String getJm() {
        return jm;
    }

    public String getValue() {
        return value;
    }
    public String getValueOrg() {
        return value_org;
    }

    public String getDiscount_perc() {
        return discount_perc;
    }

    public void setDiscount_perc(String discount_perc) {
        this.discount_perc = discount_perc;
    }

    public String getDiscount_val() {
        return discount_val;
    }

    public void setDiscount_val(String discount_val) {
        this.discount_val = discount_val;
    }

    public String getDiscount_name() {
        return discount_name;
    }

    public void setDiscount_name(String discount_name) {
        this.discount_name = discount_name;
    }

}
