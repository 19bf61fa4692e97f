/*
 * Drives one card transaction on a payment terminal through the library's call sequence and turns
 * the outcome into a string. Each public method first checks the link with getTerminalStatus, then
 * issues its terminal calls in order, checking each returned status before the next one, and
 * finally reads the transaction result and returns its enum name. A non-OK status short-circuits
 * to ERROR_TERMINAL_CONNECTION, a null terminal state to ERROR_TERMINAL_NO_CONNECTION, and a
 * failure while reading the result to ERROR. The status fields are overwritten by every step, so
 * they only hold the latest call's outcome.
 */
package pl.elvobex.bifilar.eService;

import ecrlib.api.EcrPaymentTerminal;
import ecrlib.api.enums.EcrStatus;
import ecrlib.api.enums.EcrTerminalStatus;
import ecrlib.api.enums.EcrTransactionResult;
import ecrlib.api.enums.EcrTransactionType;

import pl.elvobex.bifilar.app.logs.TerminalLogger;

class PaymentTransaction {
    private EcrPaymentTerminal terminal;

    private final String amount;
    private final EcrTransactionType transactionType;
    /**
     * Static, so one counter is shared by all instances: every constructor resets it to zero and
     * every performTransaction call raises it by one.
     */
    private static int attempt;
    /**
     * Latest terminal state and latest call status, overwritten step by step and never cleared
     * between calls.
     */
    private EcrTerminalStatus terminalStatus;
    private EcrStatus status;

    public PaymentTransaction(EcrPaymentTerminal terminal, String amount, EcrTransactionType transactionType) {
        this.terminal = terminal;
        // Assigns the shared static counter through this, so creating any new transaction restarts
        // the count for all of them.
        this.attempt = 0;

        this.amount = amount;
        this.transactionType = transactionType;
    }

    /**
     * Resumes a transaction the terminal already has in progress, without sending the type, number
     * or amount again.
     */
    public String continueTransaction() {
        status = terminal.getTerminalStatus();
        if (EcrStatus.ECR_OK != status) {
            TerminalLogger.log("Wystąpił błąd - brak połączenia z terminalem - (ERROR_TERMINAL_CONNECTION)");
            return "ERROR_TERMINAL_CONNECTION";
        }
        TerminalLogger.log("Status terminala - " + status);

        // Reached only after the link check passed; a non-OK answer here is still reported with
        // the same connection error code.
        status = terminal.continueTransaction();
        if (EcrStatus.ECR_OK != status) {
            TerminalLogger.log("Wystąpił błąd - brak połączenia z terminalem - (ERROR_TERMINAL_CONNECTION)");
            return "ERROR_TERMINAL_CONNECTION";
        }
        TerminalLogger.log("Status terminala - " + status);

        // readTransactionResult is called twice, once for the log and once for the return value;
        // if it yields null, name() throws and the catch turns that into ERROR.
        try {
            TerminalLogger.log("Wynik transkacji - " + terminal.readTransactionResult().name());
            return terminal.readTransactionResult().name();
        } catch (Exception e) {
            TerminalLogger.log("Wystąpił błąd podczas czytania wyniku konntynuowanej transakcji. " + e);
            return "ERROR";
        }
    }

    /**
     * Runs a new transaction in a fixed order: type, then transaction number, then amount, then
     * start, each call checked before the next; number only reaches the terminal for completion
     * and reversal.
     */
    public String performTransaction(String number) {
        this.attempt++;
        status = terminal.getTerminalStatus();
        if (EcrStatus.ECR_OK != status) {
            TerminalLogger.log("Wystąpił błąd - brak połączenia z terminalem - (ERROR_TERMINAL_CONNECTION)");
            return "ERROR_TERMINAL_CONNECTION";
        }

        TerminalLogger.log("Czytanie statusu transakcji terminala.");
        // A null terminal state means the device gave no answer, reported with its own code
        // distinct from the connection error.
        terminalStatus = terminal.readTerminalStatus();
        if (terminalStatus == null) {
            TerminalLogger.log("Nie ma połączenia z terminalem.");
            TerminalLogger.log("Status transakcji terminala - " + "NULL.");
            return "ERROR_TERMINAL_NO_CONNECTION";
        }
        TerminalLogger.log("Status transakcji terminala - " + terminalStatus);

        TerminalLogger.log("Ustawianie typu transakcji - " + this.transactionType);
        status = terminal.setTransactionType(transactionType);
        if (EcrStatus.ECR_OK != status) {
            TerminalLogger.log("Wystąpił błąd - brak połączenia z terminalem - (ERROR_TERMINAL_CONNECTION)");
            return "ERROR_TERMINAL_CONNECTION";
        }
        TerminalLogger.log("Status terminala - " + status);

        // Only completion and reversal set a number; for any other type status still holds the
        // ECR_OK from setTransactionType, so the check below passes without a new call. Example:
        // TRANS_SALE matches neither case and goes straight to setting the amount.
        switch (transactionType) {
            case TRANS_COMPLETION:
                TerminalLogger.log("Ustawianie numeru transakcji do dokończenia.");
                status = terminal.setNumberOfTransactionToComplete(number);
                break;
            case TRANS_REVERSAL:
                TerminalLogger.log("Ustawianie numeru transakcji do cofnięcia.");
                status = terminal.setNumberOfTransactionToReverse(number);
                break;
        }
        if (EcrStatus.ECR_OK != status) {
            TerminalLogger.log("Wystąpił błąd - brak połączenia z terminalem - (ERROR_TERMINAL_CONNECTION)");
            return "ERROR_TERMINAL_CONNECTION";
        }
        TerminalLogger.log("Status terminala - " + status);

        TerminalLogger.log("Ustawianie wartości transakcji - " + this.amount);
        // The amount string is handed over exactly as received by the constructor, with no parsing
        // or validation here.
        status = terminal.setTransactionAmount(amount);
        if (EcrStatus.ECR_OK != status) {
            TerminalLogger.log("Wystąpił błąd - brak połączenia z terminalem - (ERROR_TERMINAL_CONNECTION)");
            return "ERROR_TERMINAL_CONNECTION";
        }
        TerminalLogger.log("Status terminala - " + status);

        TerminalLogger.log("Rozpoczęcie transakcji.");
        status = terminal.startTransaction();
        // The terminal state is refreshed right after start and before the start status is
        // checked, so it reflects the device even when the start failed.
        terminalStatus = terminal.readTerminalStatus();
        if (EcrStatus.ECR_OK != status) {
            TerminalLogger.log("Wystąpił błąd - brak połączenia z terminalem - (ERROR_TERMINAL_CONNECTION)");
            return "ERROR_TERMINAL_CONNECTION";
        }
        TerminalLogger.log("Status terminala - " + status);

        try {
            TerminalLogger.log("Wynik transkacji - " + terminal.readTransactionResult().name());
            return terminal.readTransactionResult().name();
        } catch (Exception e) {
            TerminalLogger.log("Wystąpił błąd podczas czytania wyniku konntynuowanej transakcji. " + e);
            return "ERROR";
        }
    }

    /**
     * Recovers after an interrupted transaction by choosing, from the terminal's current state,
     * whether to read the stored result, fetch the last transaction's data, or resume the pending
     * transaction.
     */
    private String emergencyProcedureForTransaction(boolean anotherTry) {
        TerminalLogger.log("==================================================");
        TerminalLogger.log("Rozpoczęcie awaryjnej procedury dla transakcji.");
        TerminalLogger.log("Odczytanie statusu terminala.");
        status = terminal.getTerminalStatus();
        if (EcrStatus.ECR_OK != status) {
            TerminalLogger.log("Wystąpił błąd - brak połączenia z terminalem - (ERROR_TERMINAL_CONNECTION)");
            return "ERROR_TERMINAL_CONNECTION";
        }

        TerminalLogger.log("Status terminala - " + status);

        TerminalLogger.log("Odczytanie statusu transakcji terminala.");
        terminalStatus = terminal.readTerminalStatus();
        if (terminalStatus == null) {
            TerminalLogger.log("Nie ma połączenia z terminalem.");
            TerminalLogger.log("Status transakcji terminala - " + "NULL.");
            return "ERROR_TERMINAL_NO_CONNECTION";
        } else {
            TerminalLogger.log("Status transakcji terminala - " + terminalStatus);
        }

        // Batch completed, application error, busy, unknown and reconciliation-needed states read
        // whatever result the terminal currently holds without issuing another command.
        switch (terminalStatus) {
            case STATUS_BATCH_COMPLETED:
            case STATUS_APP_ERROR:
            case STATUS_BUSY:
            case STATUS_UNKNOWN:
            case STATUS_RECON_NEEDED:
                try {
                    return terminal.readTransactionResult().name();
                } catch (Exception e) {
                    TerminalLogger.log("Wystąpił błąd podczas odczytywania wyniku operacji. " + e);
                    return "ERROR";
                }
            // A terminal ready for a new transaction has finished the previous one, so its outcome
            // is fetched with getLastTransactionData before the result is read.
            case STATUS_READY_FOR_NEW_TRAN:
                TerminalLogger.log("Pobranie danych ostatniej transakcji.");
                status = terminal.getLastTransactionData();
                if (EcrStatus.ECR_OK != status) {
                    TerminalLogger.log("Wystąpił błąd - brak połączenia z terminalem - (ERROR_TERMINAL_CONNECTION)");
                    return "ERROR_TERMINAL_CONNECTION";
                }

                TerminalLogger.log("Status terminala - " + status);
                // The result is read outside the try, but a null result only fails on name()
                // inside it, which yields ERROR.
                EcrTransactionResult result = terminal.readTransactionResult();
                try {
                    TerminalLogger.log("Wynik operacji - " + result.name());
                    return result.name();
                } catch (Exception e) {
                    TerminalLogger.log("Wystąpił błąd podczas odczytywania wyniku operacji. " + e);
                    return "ERROR";
                }
            // Every other state is treated as a transaction still in progress and resumed with
            // continueTransaction.
            default:
                TerminalLogger.log("Rozpoczęcie operacji kontynuowania poprzedniej transakcji.");
                status = terminal.continueTransaction();

                // Even when resuming fails, the terminal's current result is returned rather than
                // a connection error.
                if (status != EcrStatus.ECR_OK) {
                    try {
                        TerminalLogger.log("Wynik operacji - " + terminal.readTransactionResult().name());
                        return terminal.readTransactionResult().name();
                    } catch (Exception e) {
                        TerminalLogger.log("Wystąpił błąd podczas odczytywania wyniku operacji. " + e);
                        return "ERROR";
                    }
                } else {
                    EcrTransactionResult transactionResult = terminal.readTransactionResult();
                    // After a successful resume, a null result is reported as no connection
                    // instead of ERROR.
                    if (transactionResult == null) {
                        return "ERROR_TERMINAL_NO_CONNECTION";
                    } else if (!anotherTry) {
                        try {
                            TerminalLogger.log("Wynik operacji - " + transactionResult.name());
                            return transactionResult.name();
                        } catch (Exception e) {
                            TerminalLogger.log("Wystąpił błąd podczas odczytywania wyniku operacji. " + e);
                            return "ERROR";
                        }
                    } else {
                        try {
                            TerminalLogger.log("Wynik operacji - " + transactionResult.name());
                            return transactionResult.name();
                        } catch (Exception e) {
                            TerminalLogger.log("Wystąpił błąd podczas odczytywania wyniku operacji. " + e);
                            return "ERROR";
                        }
                    }
                }
        }
    }
}
