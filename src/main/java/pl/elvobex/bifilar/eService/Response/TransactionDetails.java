/*
 * Copies the details of the terminal's current transaction into strings once, at construction
 * time, and only getters follow, so later changes on the terminal are not reflected. The statuses,
 * type, authorization method and four TLV tag values are each read in their own try block. A
 * failure there logs a message and leaves that field as the empty string set at the top, while the
 * remaining reads still run. The six reads near the end have no such guard, so an exception from
 * any of them propagates out of the constructor.
 */
package pl.elvobex.bifilar.eService.Response;

import ecrlib.api.EcrPaymentTerminal;
import ecrlib.api.enums.TlvTag;
import ecrlib.api.tlv.Tag;

import pl.elvobex.bifilar.app.logs.TerminalLogger;

public final class TransactionDetails {
    private String terminalStatus;
    private String status;
    private String transactionResult;
    private final String merchantID;
    private final String transactionAmount;
    private final String transactionDate;
    private final String transactionTime;
    private final String terminalID;
    private String transactionType;
    private final String transactionCurrency;
    private String transactionNumber;
    private String transactionReferenceNumber;
    private String authorizationMethod;
    private String authorizationCode;
    private String authorizationMessage;

    public TransactionDetails(EcrPaymentTerminal terminal, String transactionResult) {
        // Defaults are set before any read so that every guarded field stays non-null even when
        // its read fails.
        this.terminalStatus = "";
        this.status = "";
        this.transactionType = "";
        this.transactionNumber = "";
        this.transactionReferenceNumber = "";
        this.authorizationMethod = "";
        this.authorizationCode = "";
        this.authorizationMessage = "";

        try {
            // A null enum from the terminal makes name() throw NullPointerException, which this
            // catch also absorbs.
            this.terminalStatus = terminal.readTerminalStatus().name();
        } catch (Exception e) {
            TerminalLogger.log("Wartość statusu terminalu nieosiągalna.");
        }

        try {
            this.status = terminal.getTerminalStatus().name();
        } catch (Exception e) {
            TerminalLogger.log("Wartość statusu nieosiągalna.");
        }

        try {
            this.transactionType = terminal.readTransactionType().name();
        } catch (Exception e) {
            TerminalLogger.log("Wartość typu transakcji nieosiągalna.");
        }

        try {
            this.authorizationMethod = terminal.readAuthorizationMethod().name();
        } catch (Exception e) {
            TerminalLogger.log("Wartość metody autoryzacji nieosiągalna.");
        }

        try {
            // Tag payloads are raw bytes decoded with the Cp1250 (Windows-1250) charset; the
            // charset-name String constructor can throw UnsupportedEncodingException, which the
            // catch also covers.
            Tag tagRawData = terminal.readTag(TlvTag.TAG_TRANSACTION_NUMBER);
            this.transactionNumber = new String(tagRawData.getData(), "Cp1250");
        } catch (Exception e) {
            TerminalLogger.log("Wartość numeru transakcji nieosiągalna.");
        }

        try {
            Tag tagReferenceNumber = terminal.readTag(TlvTag.TAG_TRANSACTION_REFERENCE_NUMBER);
            this.transactionReferenceNumber = new String(tagReferenceNumber.getData(), "Cp1250");
        } catch (Exception e) {
            TerminalLogger.log("Wartość numeru referencyjnego transakcji nieosiągalna.");
        }

        try {
            Tag tagAuthCode = terminal.readTag(TlvTag.TAG_AUTHORIZATION_CODE);
            this.authorizationCode = new String(tagAuthCode.getData(), "Cp1250");
        } catch (Exception e) {
            TerminalLogger.log("Wartość kodu autoryzacji nieosiągalna.");
        }

        try {
            Tag tagAuthMess = terminal.readTag(TlvTag.TAG_AUTHORIZATION_MESSAGE_NUMBER);
            this.authorizationMessage = new String(tagAuthMess.getData(), "Cp1250");
        } catch (Exception e) {
            TerminalLogger.log("Wartość wiadomości autoryzacji nieosiągalna.");
        }

        // Unguarded reads, so any exception here aborts construction instead of leaving an empty
        // field.
        this.merchantID = terminal.readMerchantId();
        this.transactionAmount = terminal.readTransactionAmount();
        this.transactionDate = terminal.readTransactionDate();
        this.transactionTime = terminal.readTransactionTime();
        this.terminalID = terminal.readTerminalId();
        this.transactionCurrency = terminal.readTransactionCurrencyLabel();
        // The result comes from the caller, not from the terminal.
        this.transactionResult = transactionResult;
    }

    public String getTerminalStatus() {
        return terminalStatus;
    }

    public String getStatus() {
        return status;
    }

    public String getTransactionNumber() {
        return transactionNumber;
    }

    public String getTerminalID() {
        return terminalID;
    }

    public String getTransactionTime() {
        return transactionTime;
    }

    public String getTransactionDate() {
        return transactionDate;
    }

    public String getTransactionAmount() {
        return transactionAmount;
    }

    public String getMerchantID() {
        return merchantID;
    }

    public String getTransactionResult() {
        return transactionResult;
    }

    public String getTransactionReferenceNumber() {
        return transactionReferenceNumber;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public String getTransactionCurrency() {
        return transactionCurrency;
    }
}
