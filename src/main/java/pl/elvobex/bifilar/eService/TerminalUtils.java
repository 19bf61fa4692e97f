/*
 * Wraps a card payment terminal from the ecrlib library in static operations: finishing an
 * interrupted operation, test connections to the authorization host and the terminal management
 * system, end-of-day reconciliation and reading its batch, last-transaction data, readiness
 * preparation, status and terminal information. Each operation logs a header and start time,
 * requires getTerminalStatus to return ECR_OK, reads the terminal's readiness state, and then
 * usually sets a transaction type, starts it and reads its result. Results come back as enum
 * names, fixed error strings, booleans or JSON built by createJSON from the Response classes.
 * getTerminalReadyForTransaction chains forceReconciliation, readReconciledTransactions and
 * continueTransaction. The parse helpers turn a null enum into an empty string instead of
 * throwing.
 */
package pl.elvobex.bifilar.eService;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import ecrlib.api.EcrPaymentTerminal;
import ecrlib.api.enums.EcrStatus;
import ecrlib.api.enums.EcrTerminalStatus;
import ecrlib.api.enums.EcrTransactionResult;
import ecrlib.api.enums.EcrTransactionType;
import ecrlib.api.enums.TlvTag;
import ecrlib.api.tlv.Tag;

import pl.elvobex.bifilar.app.logs.TerminalLogger;
import pl.elvobex.bifilar.eService.Response.Message;
import pl.elvobex.bifilar.eService.Response.TerminalInfo;
import pl.elvobex.bifilar.eService.Response.TransactionDetails;
import pl.elvobex.bifilar.misc.Utils;

/**
 * Keeps no state of its own; the terminal object passed in carries state between calls, since a
 * transaction type set with setTransactionType is what a later startTransaction runs and
 * readTransactionResult reports.
 */
class TerminalUtils {

    /**
     * Returns ERROR_TERMNAL_CONNECTION, spelled exactly so, when the link check fails, and null
     * when the readiness state cannot be read. It returns NO_OPERATION for the listed idle or
     * error states, and otherwise continues the pending transaction and returns its result name.
     */
    static String finishInterruptedOperation(EcrPaymentTerminal terminal) {
        TerminalLogger.log("==================================================");
        TerminalLogger.log("Procedura kończenia niedokończonej operacji.");
        printLogTime();

        EcrStatus status = terminal.getTerminalStatus();
        // Stays NO_OPERATION when continueTransaction does not return ECR_OK, so a failed
        // continuation is indistinguishable from having nothing to finish.
        String result = "NO_OPERATION";
        if (EcrStatus.ECR_OK != status) {
            TerminalLogger.log("Wystąpił błąd - brak połączenia z terminalem - (ERROR_TERMINAL_CONNECTION)");
            return "ERROR_TERMNAL_CONNECTION";
        }
        TerminalLogger.log("Status terminala - " + status);
        EcrTerminalStatus terminalStatus = terminal.readTerminalStatus();
        if (terminalStatus == null) {
            TerminalLogger.log("Wystąpił błąd - nie ma połączenia z terminalem - (NULL)");
            return null;
        }
        TerminalLogger.log("Status gotowości do transakcji - " + terminalStatus);
        // Any state not listed, such as STATUS_WAITING_FOR_TRAN_END, falls to default and is
        // treated as an unfinished transaction to continue.
        switch (terminalStatus) {
            case STATUS_READY_FOR_NEW_TRAN:
            case STATUS_BUSY:
            case STATUS_BATCH_COMPLETED:
            case STATUS_APP_ERROR:
            case STATUS_RECON_NEEDED:
            case STATUS_UNKNOWN:
                return "NO_OPERATION";
            default:
                TerminalLogger.log("Rozpoczęcie transakcji.");
                status = terminal.continueTransaction();
                if (status == EcrStatus.ECR_OK) {
                    // parseResult turns a null result into an empty string, so the caller may get
                    // "" here rather than a result name.
                    result = parseResult(terminal.readTransactionResult());
                }
        }
        TerminalLogger.log("Wynik operacji - " + result);
        TerminalLogger.log("==================================================");
        return result;
    }

    /**
     * Returns ERROR_TERMINAL_CONNECTION for any failed terminal call, ERROR when the terminal is
     * not ready, and otherwise the name of the test transaction's result, or "" if none was read.
     */
    static String forceConnectionTestToPaymentAuthorizationHost(EcrPaymentTerminal terminal) {
        TerminalLogger.log("==================================================");
        TerminalLogger.log("Operacja łączenia testowego z hostem autoryzacji płatności.");
        printLogTime();

        EcrStatus status = terminal.getTerminalStatus();
        if (EcrStatus.ECR_OK != status) {
            TerminalLogger.log("Wystąpił błąd - brak połączenia z terminalem - (ERROR_TERMINAL_CONNECTION)");
            return "ERROR_TERMINAL_CONNECTION";
        }
        TerminalLogger.log("Status terminala - " + status);
        EcrTerminalStatus terminalStatus = terminal.readTerminalStatus();
        // Only STATUS_READY_FOR_NEW_TRAN lets the test proceed; a null state also fails here and
        // is logged as null.
        if (terminalStatus != EcrTerminalStatus.STATUS_READY_FOR_NEW_TRAN) {
            TerminalLogger.log("Wystąpił błąd - terminal nie jest gotowy do przeprowadzenia operacji - " + terminalStatus);
            return "ERROR";
        }
        TerminalLogger.log("Status gotowości do transakcji - " + terminalStatus);
        // The type must be set before startTransaction, which runs whatever type the terminal
        // currently holds.
        status = terminal.setTransactionType(EcrTransactionType.TRANS_TEST_CONNECTION);
        if (EcrStatus.ECR_OK != status) {
            TerminalLogger.log("Wystąpił błąd - brak połączenia z terminalem - (ERROR_TERMINAL_CONNECTION)");
            return "ERROR_TERMINAL_CONNECTION";
        }
        TerminalLogger.log("Status terminala - " + status);

        TerminalLogger.log("Rozpoczęcie transakcji.");

        status = terminal.startTransaction();

        if (EcrStatus.ECR_OK != status) {
            TerminalLogger.log("Wystąpił błąd - brak połączenia z terminalem - (ERROR_TERMINAL_CONNECTION)");
            return "ERROR_TERMINAL_CONNECTION";
        }
        TerminalLogger.log("Status terminala - " + status);

        // Pauses one second between starting the transaction and reading its result; if
        // interrupted, the interrupt flag is restored and the result is read at once.
        try {
            Thread.sleep(1000);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        String result = parseResult(terminal.readTransactionResult());
        TerminalLogger.log("Wynik operacji - " + result);

        TerminalLogger.log("==================================================");
        return result;
    }

    /**
     * Follows the same checks as the authorization-host test, but the one-second pause comes
     * between setting the type and starting. The result is reported as just two strings.
     */
    static String forceConnectionTestToTerminalManagementSystem(EcrPaymentTerminal terminal) {
        TerminalLogger.log("==================================================");
        TerminalLogger.log("Operacja łączenia z systemem zarządzania terminalem - sprawdzenie aktualizacji systemu terminala.");
        printLogTime();

        EcrStatus status = terminal.getTerminalStatus();
        if (EcrStatus.ECR_OK != status) {
            TerminalLogger.log("Wystąpił błąd - brak połączenia z terminalem - (ERROR_TERMINAL_CONNECTION)");
            return "ERROR_TERMINAL_CONNECTION";
        }
        TerminalLogger.log("Status terminala - " + status);
        EcrTerminalStatus terminalStatus = terminal.readTerminalStatus();
        if (terminalStatus != EcrTerminalStatus.STATUS_READY_FOR_NEW_TRAN) {
            TerminalLogger.log("Wystąpił błąd - terminal nie jest gotowy do przeprowadzenia operacji - " + terminalStatus);
            return "ERROR";
        }
        TerminalLogger.log("Status gotowości do transakcji - " + terminalStatus);
        status = terminal.setTransactionType(EcrTransactionType.TRANS_TMS);
        if (EcrStatus.ECR_OK != status) {
            TerminalLogger.log("Nie ma połączenia z terminalem. Operacja: aktualizacja.");
            return "ERROR_TERMINAL_CONNECTION";
        }
        TerminalLogger.log("Status terminala - " + status);

        try {
            Thread.sleep(1000);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }

        TerminalLogger.log("Rozpoczęcie transakcji.");

        status = terminal.startTransaction();
        if (EcrStatus.ECR_OK != status) {
            TerminalLogger.log("Wystąpił błąd - brak połączenia z terminalem - (ERROR_TERMINAL_CONNECTION)");
            return "ERROR_TERMINAL_CONNECTION";
        }
        TerminalLogger.log("Status terminala - " + status);
        EcrTransactionResult result = terminal.readTransactionResult();
        String resultAsText = "";
        // Any result other than RESULT_TRANS_ACCEPTED, including null, is reported as
        // RESULT_TRANS_REFUSED.
        if (result == EcrTransactionResult.RESULT_TRANS_ACCEPTED) {
            resultAsText = "RESULT_TRANS_ACCEPTED";
        } else {
            resultAsText = "RESULT_TRANS_REFUSED";
        }

        TerminalLogger.log("Wynik operacji - " + resultAsText);
        TerminalLogger.log("==================================================");
        return resultAsText;
    }

    /**
     * Returns true only when the reconciliation result is RESULT_TRANS_ACCEPTED. Every earlier
     * failure (link, readiness other than ready, type, start, null result) returns false after a
     * log line, without the closing separator.
     */
    static boolean forceReconciliation(EcrPaymentTerminal terminal) {
        TerminalLogger.log("==================================================");
        TerminalLogger.log("Operacja zakończenia dnia na terminalu.");
        printLogTime();

        EcrStatus status = terminal.getTerminalStatus();
        if (EcrStatus.ECR_OK != status) {
            TerminalLogger.log("Wystąpił błąd - brak połączenia z terminalem - (ERROR_TERMINAL_CONNECTION)");
            return false;
        }
        TerminalLogger.log("Status terminala - " + status);
        EcrTerminalStatus terminalStatus = terminal.readTerminalStatus();
        if (terminalStatus != EcrTerminalStatus.STATUS_READY_FOR_NEW_TRAN) {
            TerminalLogger.log("Wystąpił błąd - terminal nie jest gotowy do przeprowadzenia operacji - " + terminalStatus);
            return false;
        }
        TerminalLogger.log("Status gotowości do transakcji - " + terminalStatus);
        TerminalLogger.log("Typ transakcji - TRANS_RECONCILE");
        status = terminal.setTransactionType(EcrTransactionType.TRANS_RECONCILE);
        if (EcrStatus.ECR_OK != status) {
            TerminalLogger.log("Wystąpił błąd - brak połączenia z terminalem - (ERROR_TERMINAL_CONNECTION)");
            return false;
        }
        TerminalLogger.log("Status terminala - " + status);
        status = terminal.startTransaction();

        if (EcrStatus.ECR_OK != status) {
            TerminalLogger.log("Wystąpił błąd - brak połączenia z terminalem - (ERROR_TERMINAL_CONNECTION)");
            return false;
        }
        TerminalLogger.log("Status terminala - " + status);
        EcrTransactionResult result = terminal.readTransactionResult();

        if (result == null) {
            TerminalLogger.log("Wystąpił błąd -  operacja zakończenia dnia się nie powiodła");
            return false;
        }

        TerminalLogger.log("Wynik operacji - " + result);

        TerminalLogger.log("==================================================");

        // RESULT_NO_CONNECTION and every other result both map to false.
        switch (result) {
            case RESULT_TRANS_ACCEPTED:
                return true;
            case RESULT_NO_CONNECTION:
                return false;
            default:
                return false;
        }

    }

    /**
     * Polls for the closed batch: while the terminal is not ready, for at most three rounds, it
     * requests the batch summary, waits one second and rereads the state. For example, starting in
     * STATUS_BATCH_COMPLETED and reading READY after the first round exits with true after about
     * one second. A terminal already ready returns true without any summary request. The return
     * status of getBatchSummary is not checked.
     */
    static boolean readReconciledTransactions(EcrPaymentTerminal terminal) {
        TerminalLogger.log("==================================================");
        TerminalLogger.log("Operacja odczytania danych zakończonego dnia.");
        printLogTime();

        EcrStatus status = terminal.getTerminalStatus();
        if (EcrStatus.ECR_OK != status) {
            TerminalLogger.log("Wystąpił błąd - brak połączenia z terminalem - (ERROR_TERMINAL_CONNECTION)");
            return false;
        }
        TerminalLogger.log("Status terminala - " + status);
        EcrTerminalStatus terminalStatus = terminal.readTerminalStatus();
        // Counts polling rounds; the loop stops after the third, so a terminal stuck in
        // STATUS_BUSY yields false after about three seconds.
        int i = 0;
        TerminalLogger.log("Rozpoczęcie odczytywania danych.");
        while (terminalStatus != EcrTerminalStatus.STATUS_READY_FOR_NEW_TRAN && i < 3) {
            terminal.getBatchSummary();

            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
            terminalStatus = terminal.readTerminalStatus();
            TerminalLogger.log("Status transakcji terminala - " + terminalStatus);
            i++;
        }

        // STATUS_BATCH_COMPLETED is accepted as success too, so three rounds that leave the batch
        // completed but not yet ready still return true.
        if (terminalStatus != EcrTerminalStatus.STATUS_READY_FOR_NEW_TRAN && terminalStatus != EcrTerminalStatus.STATUS_BATCH_COMPLETED) {
            TerminalLogger.log("Wystąpił błąd - terminal niepoprawnie odczytał dane zamknięcia dnia. Nie można rozpocząć nowej transakcji.");
            TerminalLogger.log("==================================================");
            return false;
        }

        TerminalLogger.log("==================================================");
        return true;
    }

    /**
     * On success it returns JSON from TransactionDetails built from the terminal and the result
     * name. The two error outcomes are plain strings, not JSON, so callers must handle both forms.
     */
    static String lastPaymentTransactionData(EcrPaymentTerminal terminal) {
        TerminalLogger.log("==================================================");
        TerminalLogger.log("Operacja pozyskania danych ostatniej transakcji.");
        printLogTime();
        EcrStatus status = terminal.getTerminalStatus();
        if (EcrStatus.ECR_OK != status) {
            TerminalLogger.log("Wystąpił błąd - brak połączenia z terminalem - (ERROR_TERMINAL_CONNECTION)");
            return "ERROR_TERMINAL_CONNECTION";
        }
        TerminalLogger.log("Status terminala - " + status);
        EcrTerminalStatus terminalStatus = terminal.readTerminalStatus();
        if (terminalStatus != EcrTerminalStatus.STATUS_READY_FOR_NEW_TRAN) {
            TerminalLogger.log("Terminal nie jest gotowy do przeprowadzenia operacji: ostatnia transakcja.");
            return "ERROR";
        }
        TerminalLogger.log("Status transakcji terminala - " + terminalStatus);
        TerminalLogger.log("Rozpoczęcie operacji.");
        // getLastTransactionData only asks the terminal for the data; the result is read
        // separately right after.
        status = terminal.getLastTransactionData();

        if (EcrStatus.ECR_OK != status) {
            TerminalLogger.log("Wystąpił błąd - brak połączenia z terminalem - (ERROR_TERMINAL_CONNECTION)");
            return "ERROR_TERMINAL_CONNECTION";
        }
        TerminalLogger.log("Status terminala - " + status);
        String result = parseResult(terminal.readTransactionResult());
        TerminalLogger.log("Wynik operacji - " + result);
        TerminalLogger.log("==================================================");
        return createJSON(new TransactionDetails(terminal, result));
    }

    /**
     * Returns null when the link check fails or the readiness state reads null twice. Otherwise it
     * returns a freshly read state after any recovery steps, which may still not be
     * STATUS_READY_FOR_NEW_TRAN, so callers must check it.
     */
    static EcrTerminalStatus getTerminalReadyForTransaction(EcrPaymentTerminal terminal) {
        TerminalLogger.log("==================================================");
        TerminalLogger.log("Operacja przygotowania terminala do transakcji.");
        printLogTime();
        EcrStatus status = terminal.getTerminalStatus();
        if (EcrStatus.ECR_OK != status) {
            TerminalLogger.log("Wystąpił błąd - brak połączenia z terminalem - (ERROR_TERMINAL_CONNECTION)");
            return null;
        }
        TerminalLogger.log("Status terminala - " + status);
        EcrTerminalStatus terminalStatus = terminal.readTerminalStatus();
        // A null state gets one immediate retry before the method gives up.
        if (terminalStatus == null) {
            terminalStatus = terminal.readTerminalStatus();
            if (terminalStatus == null) {
                TerminalLogger.log("Status transakcji terminala - " + terminalStatus);
                return null;
            }
        }

        TerminalLogger.log("Status transakcji terminala - " + terminalStatus);
        TerminalLogger.log("Rozpoczęcie operacji przygotowania terminala do transakcji.");

        // The cases have no break and fall through. STATUS_RECON_NEEDED reconciles and reads the
        // batch if that succeeded, then reads the batch again and continues any transaction.
        // STATUS_BATCH_COMPLETED reads the batch and continues. STATUS_WAITING_FOR_TRAN_END only
        // continues. On the second batch read, a terminal already ready returns at once without a
        // summary request.
        switch (terminalStatus) {
            case STATUS_RECON_NEEDED:
                if (forceReconciliation(terminal)) {
                    readReconciledTransactions(terminal);
                }
                // The states read inside the cases are overwritten by the read after the switch,
                // so they only refresh the terminal object, not the returned value.
                terminalStatus = terminal.readTerminalStatus();
            case STATUS_BATCH_COMPLETED:
                readReconciledTransactions(terminal);
                terminalStatus = terminal.readTerminalStatus();
            case STATUS_WAITING_FOR_TRAN_END:
                terminal.continueTransaction();
                terminalStatus = terminal.readTerminalStatus();
            default:
                break;
        }
        // This final read is the value returned and logged, whatever path the switch took.
        terminalStatus = terminal.readTerminalStatus();
        TerminalLogger.log("Wynik operacji przygotowania terminala - " + terminalStatus);
        return terminalStatus;
    }

    /**
     * Unlike the other operations, ECR_TIMEOUT is also accepted, so a timed-out link still yields
     * a status JSON rather than the error message.
     */
    static String getTerminalStatus(EcrPaymentTerminal terminal) {
        TerminalLogger.log("==================================================");
        TerminalLogger.log("Operacja pozyskania statusu terminala.");
        printLogTime();
        EcrStatus status = terminal.getTerminalStatus();

        if (status != EcrStatus.ECR_OK && status != EcrStatus.ECR_TIMEOUT) {
            TerminalLogger.log("Wystąpił błąd - brak połączenia z terminalem - (ERROR_TERMINAL_CONNECTION)");
            TerminalLogger.log("==================================================");
            return createJSON(new Message("ERROR_TERMINAL_CONNECTION"));
        }
        TerminalLogger.log("Status terminala - " + status);
        // This may be null; parseTerminalStatus then yields "" and the JSON carries an empty
        // readiness state.
        EcrTerminalStatus terminalStatus = terminal.readTerminalStatus();

        String stringStatus = parseStatus(status);
        String stringTerminalStatus = parseTerminalStatus(terminalStatus);

        TerminalLogger.log("Wynik operacji -");
        TerminalLogger.log("Stauts terminala - " + stringStatus);
        TerminalLogger.log("Stauts transakcji terminala - " + stringTerminalStatus);

        TerminalLogger.log("==================================================");

        // The message's first field is RESULT_TRANS_ACCEPTED whenever this point is reached,
        // including after ECR_TIMEOUT.
        return createJSON(new Message("RESULT_TRANS_ACCEPTED", stringTerminalStatus, stringStatus));
    }

    /**
     * Selects terminal index 1, asks the terminal to load its information data, then reads TLV
     * tags into a TerminalInfo. Each tag group sits in its own try block, so a failure leaves only
     * that field unset and the rest are still returned as JSON.
     */
    static String getTerminalInfo(EcrPaymentTerminal terminal) {
        TerminalLogger.log("==================================================");
        TerminalLogger.log("Operacja pozyskania informacji o terminalu.");
        printLogTime();
        byte index = 1;
        EcrStatus status = terminal.setTerminalIndex(index);
        if (status != EcrStatus.ECR_OK) {
            TerminalLogger.log("Wystąpił błąd - brak połączenia z terminalem - (ERROR_TERMINAL_CONNECTION)");
            return createJSON(new Message("ERROR_TERMINAL_CONNECTION"));
        }
        TerminalLogger.log("Status terminala - " + status);
        TerminalLogger.log("Pozyskiwanie informacji o terminalu.");

        status = terminal.readTerminalInformationData();

        if (status != EcrStatus.ECR_OK) {
            TerminalLogger.log("Wystąpił błąd - brak połączenia z terminalem - (ERROR_TERMINAL_CONNECTION)");
            return createJSON(new Message("ERROR_TERMINAL_CONNECTION"));
        }
        TerminalLogger.log("Status terminala - " + status);
        TerminalLogger.log("Przetwarzanie informacji o terminalu.");

        TerminalInfo terminalInfo = new TerminalInfo("RESULT_TRANS_ACCEPTED");
        Tag tagRawData;
        try {
            tagRawData = terminal.readTag(TlvTag.TAG_TID);
            // Tag bytes are decoded as Cp1250, the Windows Central European code page. A missing
            // tag or unsupported charset throws, and the exception is logged below.
            terminalInfo.setID(new String(tagRawData.getData(), "Cp1250"));

        } catch (Exception exception) {
            TerminalLogger.log("Błąd podczas przetwarzania informacji o ID terminala - " + exception);
        }
        try {
            tagRawData = terminal.readTag(TlvTag.TAG_MID);
            terminalInfo.setMerchantID(new String(tagRawData.getData(), "Cp1250"));
        } catch (Exception exception) {
            TerminalLogger.log("Błąd podczas przetwarzania informacji o ID sprzedawcy - " + exception);

        }
        try {
            tagRawData = terminal.readTag(TlvTag.TAG_TID);
            terminalInfo.setID(new String(tagRawData.getData(), "Cp1250"));
        } catch (Exception exception) {

        }
        // All three address lines are read in one block, so if any one fails the address is left
        // unset rather than partly filled.
        try {
            Tag adr1 = terminal.readTag(TlvTag.TAG_TERMINAL_ADDRESS_1);
            Tag adr2 = terminal.readTag(TlvTag.TAG_TERMINAL_ADDRESS_2);
            Tag adr3 = terminal.readTag(TlvTag.TAG_TERMINAL_ADDRESS_3);
            // The parts are joined with ", ", for example lines A, B and C give "A, B, C"; an
            // empty line still leaves its separators.
            String address = new String(adr1.getData(), "Cp1250") + ", " + new String(adr2.getData(), "Cp1250") + ", " + new String(adr3.getData(), "Cp1250");
            terminalInfo.setAddress(address);
        } catch (Exception exception) {
            TerminalLogger.log("Błąd podczas przetwarzania informacji o adresie - " + exception);
        }
        // The JSON is built once and both logged and returned, so the log shows exactly what the
        // caller receives.
        String terminalInfoJSON = createJSON(terminalInfo);
        TerminalLogger.log("Wynik operacji - " + terminalInfoJSON);

        TerminalLogger.log("==================================================");
        return terminalInfoJSON;
    }

    /**
     * Serializes any response object with a new ObjectMapper each call. A JsonProcessingException
     * is logged and turned into an empty string, so callers never see the exception but must treat
     * "" as a failure.
     */
    static String createJSON(Object message) {
        ObjectMapper mapper = new ObjectMapper();
        try {
            //reveals private fields
            mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

            return mapper.writeValueAsString(message);
        } catch (JsonProcessingException e) {
            TerminalLogger.log("Błąd przetwarzania. Operacja: json. " + e);
        }
        return "";
    }

    /**
     * Returns the enum constant's name, for example RESULT_TRANS_ACCEPTED gives
     * "RESULT_TRANS_ACCEPTED"; a null result throws inside the try and is logged, and "" is
     * returned instead.
     */
    static String parseResult(EcrTransactionResult result) {
        String stringResult;
        try {
            stringResult = result.name();
        } catch (Exception exception) {
            TerminalLogger.log("Błąd w przetwarzaniu wyniku - " + exception);
            stringResult = "";
        }
        return stringResult;
    }

    /**
     * Same null handling as parseResult: a null status gives "" after a log line, never an
     * exception.
     */
    static String parseStatus(EcrStatus status) {
        String stringStatus;
        try {
            stringStatus = status.name();
        } catch (Exception exception) {
            TerminalLogger.log("Błąd przetwarzania statusu. " + exception);
            stringStatus = "";
        }
        return stringStatus;
    }

    /**
     * A null readiness state, which readTerminalStatus can return, becomes "" so the status JSON
     * can still be built.
     */
    static String parseTerminalStatus(EcrTerminalStatus terminalStatus) {
        String stringTerminalStatus;
        try {
            stringTerminalStatus = terminalStatus.name();
        } catch (Exception exception) {
            TerminalLogger.log("Błąd przetwarzania statusu terminala. " + exception);
            stringTerminalStatus = "";
        }

        return stringTerminalStatus;
    }

    /**
     * Called right after each operation's header so every log block records when the operation
     * began.
     */
    static void printLogTime() {
        TerminalLogger.log("Rozpoczęcie czasu operacji: " + Utils.currentDateTime());
    }

}
