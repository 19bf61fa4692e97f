/*
 * Carries one discount entry as five strings: VAT, item name, amount, discount and discount name.
 * The constructor copies them unchanged, with no checking or conversion. Every field except rabat
 * can be replaced later through a setter, and rabat is fixed once constructed.
 */
package pl.elvobex.bifilar.posnet_online.elements;

public class DiscountLine {

    private String vat;
    private String nazwa_pozycji;
    private String kwota;
    private String rabat;
    private String nazwa_rabatu;

    public DiscountLine(String vat, String nazwa_pozycji, String kwota, String rabat, String nazwa_rabatu) throws Exception {
                
        this.vat = vat;
        this.nazwa_pozycji = nazwa_pozycji;
        this.kwota = kwota;
        this.rabat = rabat;
        this.nazwa_rabatu = nazwa_rabatu;
    }
 
    public String getRabat() {
        return rabat;
    }
    
    public String getVat() {
        return vat;
    }
    
    public void setVat(String vat) {
        this.vat = vat;
    }

    public String getNazwa_pozycji() {
        return nazwa_pozycji;
    }

    public void setNazwa_pozycji(String nazwa_pozycji) {
        this.nazwa_pozycji = nazwa_pozycji;
    }

    public String getKwota() {
        return kwota;
    }
    public void setKwota(String kwota) {
        this.kwota = kwota;
    }

    public String getNazwa_rabatu() {
        return nazwa_rabatu;
    }

    public void setNazwa_rabatu(String nazwa_rabatu) {
        this.nazwa_rabatu = nazwa_rabatu;
    }

}
