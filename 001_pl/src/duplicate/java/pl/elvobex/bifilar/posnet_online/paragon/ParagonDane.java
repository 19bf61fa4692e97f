/*
 * Holds the receipt-level data that Paragon reads while building frames: NIP, the amount for each
 * payment method, the zaliczka flag, the receipt number and sp.
 */
package pl.elvobex.bifilar.posnet_online.paragon;

public class ParagonDane {

    /**
     * Must not be null for Paragon.print, which calls equals on it.
     */
    private String nip; // nip
    private String sp; // specj
    /**
     * gotowka, karta and przelew are amounts as decimal strings parsed with new BigDecimal, and
     * only values above zero produce a payment.
     */
    private String gotowka; // gotowka
    private String karta; // karta
    private String przelew; // przelew
    /**
     * Passed unchanged into every TRAN_LINE frame.
     */
    private Boolean zaliczka;

    public String getNumer() {
        return numer;
    }

    public void setNumer(String numer) {
        this.numer = numer;
    }

    /**
     * Sent in the TRAN_DATA frame by Paragon.print.
     */
    private String numer; //numer paragonu

    // getters and setters

    public String getNip() {
        return nip;
    }

    public void setNip(String nip) {
        this.nip = nip;
    }

    public String getSp() {
        return sp;
    }

    public void setSp(String sp) {
        this.sp = sp;
    }

    public String getGotowka() {
        return gotowka;
    }

    public void setGotowka(String gotowka) {
        this.gotowka = gotowka;
    }

    public String getKarta() {
        return karta;
    }

    public void setKarta(String karta) {
        this.karta = karta;
    }

    public String getPrzelew() {
        return przelew;
    }

    public void setPrzelew(String przelew) {
        this.przelew = przelew;
    }

    public Boolean getZaliczka() {
        return zaliczka;
    }

    public void setZaliczka(Boolean zaliczka) {
        this.zaliczka = zaliczka;
    }
}
