/*
 * Dispatches one request, given as an amount and an operation type, to the payment terminal and
 * returns a JSON string. Info, status, finish and reconciliation requests are delegated to
 * TerminalUtils and answered at once; other types first check whether the terminal is ready, then
 * either answer directly or map the type to a transaction type and run a PaymentTransaction.
 * Results other than ERROR and ERROR_TERMINAL_NO_CONNECTION are wrapped in TransactionDetails,
 * those two in a plain Message.
 */
package pl.elvobex.bifilar.eService;

import java.nio.charset.Charset;

import ecrlib.api.EcrPaymentTerminal;
import ecrlib.api.enums.EcrStatus;
import ecrlib.api.enums.EcrTerminalStatus;
import ecrlib.api.enums.EcrTransactionType;
import ecrlib.api.enums.TlvTag;
import ecrlib.api.tlv.Tag;

import pl.elvobex.bifilar.app.logs.TerminalLogger;
import pl.elvobex.bifilar.eService.Response.Message;
import pl.elvobex.bifilar.eService.Response.TransactionDetails;

public class Procedure {
    public Procedure() {}

    /**
     * data must hold at least two elements, amount first and type second; a shorter array throws
     * ArrayIndexOutOfBoundsException and a null type throws NullPointerException in the switch.
     */
    public String startProcedure(String[] data, EcrPaymentTerminal terminal) {
        boolean isReconciled;
        String amount = data[0];
        String type = data[1];
        String transNumber = "";
        String transactionResult;
        switch (type) {
            case "info":
                return TerminalUtils.getTerminalInfo(terminal);
            case "status":
                return TerminalUtils.getTerminalStatus(terminal);
            case "finish":
                transactionResult = TerminalUtils.finishInterruptedOperation(terminal);
                return TerminalUtils.createJSON(new TransactionDetails(terminal, transactionResult));
            case "get_ready":
                boolean hasReadReconciled = TerminalUtils.readReconciledTransactions(terminal);
                if (hasReadReconciled) {
                    return TerminalUtils.createJSON(new Message("RESULT_TRANS_ACCEPTED"));
                } else {
                    return TerminalUtils.createJSON(new Message("RESULT_TRANS_REFUSED"));
                }
            // Reconciled transactions are read only after a forced reconciliation succeeds; if
            // either step fails the answer is RESULT_TRANS_REFUSED.
            case "recon":
                isReconciled = false;
                boolean forceHasReconciled = TerminalUtils.forceReconciliation(terminal);
                if (forceHasReconciled) {
                    isReconciled = TerminalUtils.readReconciledTransactions(terminal);
                }

                if (isReconciled) {
                    return TerminalUtils.createJSON(new Message("RESULT_TRANS_ACCEPTED"));
                } else {
                    return TerminalUtils.createJSON(new Message("RESULT_TRANS_REFUSED"));
                }
        }

        EcrTerminalStatus terminalStatus = TerminalUtils.getTerminalReadyForTransaction(terminal);
        if (terminalStatus != EcrTerminalStatus.STATUS_READY_FOR_NEW_TRAN) {
            if (terminalStatus != null) {
                // A terminal waiting for copy, card or PIN turns whatever type was requested into
                // continue, so the pending transaction is resumed instead of a new one being
                // started; the fall-through into default only breaks.
                switch (terminalStatus) {
                    case STATUS_WAITING_FOR_COPY:
                    case STATUS_WAITING_FOR_CARD:
                    case STATUS_WAITING_FOR_PIN:
                        type = "continue";
                    default:
                        break;
                }
            }

            // Any terminal that is not ready, including one with a null state, gets a link check;
            // only a failed check stops here, otherwise the request goes on.
            EcrStatus status = terminal.getTerminalStatus();
            if (status != EcrStatus.ECR_OK) {
                TerminalLogger.log("Wystąpił błąd - brak połączenia z terminalem - (ERROR_TERMINAL_CONNECTION)");
                return TerminalUtils.createJSON(new Message("ERROR_TERMINAL_NO_CONNECTION"));
            }
            TerminalLogger.log("Status terminala - " + status);
        }

        EcrTransactionType transactionType;
        TerminalLogger.log("==================================================");
        switch (type) {
            case "sale":
                TerminalLogger.log("Rozpoczęcie procedury operacji transakcji płatniczej.");
                transactionType = EcrTransactionType.TRANS_SALE;
                break;
            case "continue":
                TerminalLogger.log("Rozpoczęcie procedury operacji kontynuowania transakcji płatniczej.");
                // continueTransaction never sends the type to the terminal, so this value has no
                // effect on a resumed transaction.
                transactionType = EcrTransactionType.TRANS_SALE;
                break;
            case "preauth":
                TerminalLogger.log("Rozpoczęcie procedury operacji pre-autoryzacji transakcji.");
                transactionType = EcrTransactionType.TRANS_PREAUTH;
                break;
            case "reversal":
                TerminalLogger.log("Rozpoczęcie procedury operacji cofnięcia transakcji.");
                transactionType = EcrTransactionType.TRANS_REVERSAL;
                break;
            case "completion":
                TerminalLogger.log("Rozpoczęcie procedury operacji dokończenia transakcji.");
                TerminalUtils.printLogTime();
                try {
                    // The number of the transaction to complete is taken from the terminal's
                    // transaction ID tag and decoded as Cp1250; a null tag or any exception while
                    // reading returns RESULT_TRANS_NUMBER.
                    Tag tagTransactionNumber = terminal.readTag(TlvTag.TAG_TRANSACTION_ID);
                    transNumber = new String(tagTransactionNumber.getData(), Charset.forName("Cp1250"));
                } catch (Exception e) {
                    TerminalLogger.log("Wystąpił błąd - błędny numer transakcji." + e);
                    return TerminalUtils.createJSON(new Message("RESULT_TRANS_NUMBER"));
                }

                transactionType = EcrTransactionType.TRANS_COMPLETION;
                break;
            case "test":
                // test and tms answer immediately with the connectivity check's text, without
                // creating a transaction.
                return TerminalUtils.createJSON(new Message(TerminalUtils.forceConnectionTestToPaymentAuthorizationHost(terminal)));
            case "tms":
                return TerminalUtils.createJSON(new Message(TerminalUtils.forceConnectionTestToTerminalManagementSystem(terminal)));
            case "lasttran":
                return TerminalUtils.lastPaymentTransactionData(terminal);
            default:
                TerminalLogger.log("Wystąpił błąd - nieznany typ transakcji.");
                TerminalUtils.printLogTime();
                return TerminalUtils.createJSON(new Message("ERROR"));
        }

        TerminalUtils.printLogTime();
        PaymentTransaction transaction = new PaymentTransaction(terminal, amount, transactionType);
        transactionResult = "";
        if (type.equals("continue")) {
            transactionResult = transaction.continueTransaction();
        } else {
            transactionResult = transaction.performTransaction(transNumber);
        }

        try {
            TerminalLogger.log("==================================================");
            // Example: ERROR_TERMINAL_CONNECTION is not excluded, so it is wrapped in
            // TransactionDetails just like a result name read from the terminal, while ERROR
            // becomes a bare Message.
            if (!transactionResult.equals("ERROR_TERMINAL_NO_CONNECTION") && !transactionResult.equals("ERROR")) {
                return TerminalUtils.createJSON(new TransactionDetails(terminal, transactionResult));
            } else {
                return TerminalUtils.createJSON(new Message(transactionResult));
            }
        } catch (Exception e) {
            TerminalLogger.log("Błąd podczas przetwarzania transakcji: " + e);
            TerminalLogger.log("==================================================");
            return TerminalUtils.createJSON(new Message(transactionResult));
        }
    }
}
