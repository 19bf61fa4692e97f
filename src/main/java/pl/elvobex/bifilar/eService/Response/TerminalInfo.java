/*
 * Mutable holder for a result code plus terminal ID, merchant ID and address strings. The result
 * is fixed at construction and the other values are filled in afterwards through setters.
 */
package pl.elvobex.bifilar.eService.Response;

public final class TerminalInfo {
    private String transactionResult;
    private String ID;
    private String merchantID;
    private String address;

    /**
     * Only the result is required; ID, merchant ID and address start as empty strings, so a getter
     * whose setter was never called returns "" rather than null.
     */
    public TerminalInfo(String transactionResult) {

        this.ID = "";
        this.merchantID = "";
        this.address = "";
        this.transactionResult = transactionResult;
    }

    public String getAddress() {
        return address;
    }

    public String getTransactionResult() {
        return transactionResult;
    }

    public String getID() {
        return ID;
    }

    public String getMerchantID() {
        return merchantID;
    }

    public void setTransactionResult(String transactionResult) {
        this.transactionResult = transactionResult;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public void setMerchantID(String merchantID) {
        this.merchantID = merchantID;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
