/*
 * Immutable pair of strings, the receipt total and the final payment, set only by the constructor.
 */
package pl.elvobex.bifilar.posnet_online.elements;

public class Summary {

    private String total;
    private String finalPayment;

    public String getTotal() {
        return total;
    }

    public String getFinalPayment() {
        return finalPayment;
    }

    public Summary(String total, String finalPayment) {
        this.total = total;
        this.finalPayment = finalPayment;
    }
}
