/*
 * Holds a result code and, optionally, terminal and connection status strings; eServiceTerminal
 * hands these objects to TerminalUtils.createJSON as its replies.
 */
package pl.elvobex.bifilar.eService.Response;

public class Message {

    private String transactionResult;
    private String terminalStatus;
    private String status;

    /**
     * For result-only replies, both status fields start as empty strings, so their getters never
     * return null here.
     */
    public Message(String transactionResult) {
        this.transactionResult = transactionResult;
        this.terminalStatus = "";
        this.status = "";
    }

    public Message(String transactionResult, String terminalStatus, String status) {
        this.transactionResult = transactionResult;
        this.terminalStatus = terminalStatus;
        this.status = status;
    }

    public String getTransactionResult() {
        return transactionResult;
    }

    public String getTerminalStatus() {
        return terminalStatus;
    }

    public String getStatus() {
        return status;
    }
}
