// Stand-in for the vendor library ecrlib (eService), which no registry serves: only what BIFILAR calls.
// Plays a card terminal in memory: every read-back value comes from the input and the terminal's own state.
package ecrlib.api;

import ecrlib.api.enums.AuthorizationMethod;
import ecrlib.api.enums.CommSerialBaudrate;
import ecrlib.api.enums.CommSerialDataMode;
import ecrlib.api.enums.EcrCommProtocol;
import ecrlib.api.enums.EcrHandlingTerminalRequestsMode;
import ecrlib.api.enums.EcrStatus;
import ecrlib.api.enums.EcrTerminalStatus;
import ecrlib.api.enums.EcrTransactionResult;
import ecrlib.api.enums.EcrTransactionType;
import ecrlib.api.enums.TlvTag;
import ecrlib.api.tlv.Tag;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A link call only validates its arguments and sets the ready status, and closeConnection drops
 * the link; most calls then return ECR_FAIL. startTransaction builds the record that the read
 * methods return: reconcile, test and TMS types need no amount, while the other types take the
 * next six-digit number from a counter that all instances share under a class lock. A completion
 * is accepted only for an unused preauthorization number, and a reversal only for a number not yet
 * reversed, where an empty number means this connection's last reversible one; refuseNext refuses
 * one transaction. getLastTransactionData and readTerminalInformationData change which record the
 * readers see.
 */
public class EcrPaymentTerminal {
    /** Testy: następna transakcja płatnicza zostanie odrzucona. */
    public static volatile boolean refuseNext;

    private static final String TID = "T0000001", MID = "M000000000001";
    private static int counter;
    private static final Set<String> preauths = new HashSet<>(), reversible = new HashSet<>();

    private boolean linked;
    private EcrTerminalStatus terminalStatus;
    private EcrTransactionType type;
    private String amount, number;
    /** Numer ostatniej przyjętej sprzedaży, preautoryzacji lub dokończenia na tym połączeniu: cofany przy pustym numerze. */
    private String lastReversible;
    private Tran cur, last;

    /** Dane jednej operacji odczytywane po jej wykonaniu. */
    private static class Tran {
        EcrTransactionType type;
        String amount, date, time;
        EcrTransactionResult result;
        final Map<TlvTag, String> tags = new EnumMap<>(TlvTag.class);
    }

    private EcrStatus linked(EcrStatus ok) {
        return linked ? ok : EcrStatus.ECR_FAIL;
    }

    public EcrStatus setProtocol(EcrCommProtocol protocol) {
        return EcrStatus.ECR_OK;
    }

    public EcrStatus getTerminalStatus() {
        return linked(EcrStatus.ECR_OK);
    }

    public EcrStatus setTcpIpLink(String ip, int port, int timeoutMs) {
        return link(ip != null && !ip.isBlank() && port > 0 && port < 65536);
    }

    public EcrStatus setSerialLink(String port, CommSerialDataMode mode, CommSerialBaudrate baud, int timeoutMs) {
        return link(port != null && !port.isBlank() && mode != null && baud != null);
    }

    private EcrStatus link(boolean valid) {
        linked = valid;
        terminalStatus = valid ? EcrTerminalStatus.STATUS_READY_FOR_NEW_TRAN : null;
        return valid ? EcrStatus.ECR_OK : EcrStatus.ECR_ARGUMENT_INVALID;
    }

    public EcrStatus setCashRegisterId(String id) {
        return linked(EcrStatus.ECR_OK);
    }

    public EcrStatus setHandleTerminalRequests(EcrHandlingTerminalRequestsMode mode) {
        return linked(EcrStatus.ECR_OK);
    }

    public EcrStatus setTag(Tag tag) {
        return tag.getId() < TlvTag.values().length ? linked(EcrStatus.ECR_OK) : EcrStatus.ECR_ARGUMENT_INVALID;
    }

    public EcrStatus cleanup() {
        type = null;
        amount = number = null;
        cur = null;
        return linked(EcrStatus.ECR_OK);
    }

    public EcrStatus closeConnection() {
        EcrStatus status = linked(EcrStatus.ECR_OK);
        link(false);
        return status;
    }

    public EcrTerminalStatus readTerminalStatus() {
        return linked ? terminalStatus : null;
    }

    public EcrStatus setTransactionType(EcrTransactionType type) {
        this.type = type;
        return type == null ? EcrStatus.ECR_ARGUMENT_INVALID : linked(EcrStatus.ECR_OK);
    }

    public EcrStatus setNumberOfTransactionToComplete(String number) {
        this.number = number;
        return linked(EcrStatus.ECR_OK);
    }

    public EcrStatus setNumberOfTransactionToReverse(String number) {
        this.number = number;
        return linked(EcrStatus.ECR_OK);
    }

    /** Kwota w groszach, najwyżej 12 cyfr ("1250" = 12,50). */
    public EcrStatus setTransactionAmount(String amount) {
        if (amount == null || !amount.matches("\\d{1,12}")) {
            return EcrStatus.ECR_ARGUMENT_INVALID;
        }
        this.amount = amount;
        return linked(EcrStatus.ECR_OK);
    }

    public EcrStatus startTransaction() {
        if (!linked || type == null) {
            return linked(EcrStatus.ECR_ARGUMENT_INVALID);
        }
        Tran t = new Tran();
        LocalDateTime now = LocalDateTime.now();
        t.type = type;
        t.date = now.format(DateTimeFormatter.ISO_LOCAL_DATE);
        t.time = now.format(DateTimeFormatter.ofPattern("HH:mm:ss"));
        t.result = EcrTransactionResult.RESULT_TRANS_ACCEPTED;
        cur = t;
        switch (type) {
            case TRANS_RECONCILE:
                terminalStatus = EcrTerminalStatus.STATUS_BATCH_COMPLETED;
                return EcrStatus.ECR_OK;
            case TRANS_TEST_CONNECTION:
            case TRANS_TMS:
                return EcrStatus.ECR_OK;
            default:
                break;
        }
        if (amount == null) {
            return EcrStatus.ECR_ARGUMENT_INVALID;
        }
        t.amount = amount;
        String no;
        synchronized (EcrPaymentTerminal.class) {
            boolean known = type == EcrTransactionType.TRANS_COMPLETION ? preauths.remove(number)
                    : type != EcrTransactionType.TRANS_REVERSAL || reversible.remove("".equals(number) ? lastReversible : number);
            if (!known || refuseNext) {
                refuseNext = false;
                t.result = EcrTransactionResult.RESULT_TRANS_REFUSED;
            }
            no = String.format("%06d", ++counter);
            if (t.result == EcrTransactionResult.RESULT_TRANS_ACCEPTED) {
                if (type == EcrTransactionType.TRANS_PREAUTH) {
                    preauths.add(no);
                    t.tags.put(TlvTag.TAG_TRANSACTION_ID, no);
                }
                if (type != EcrTransactionType.TRANS_REVERSAL) {
                    reversible.add(no);
                    lastReversible = no;
                }
            }
        }
        t.tags.put(TlvTag.TAG_TRANSACTION_NUMBER, no);
        t.tags.put(TlvTag.TAG_TRANSACTION_REFERENCE_NUMBER, now.format(DateTimeFormatter.BASIC_ISO_DATE) + no);
        if (t.result == EcrTransactionResult.RESULT_TRANS_ACCEPTED) {
            t.tags.put(TlvTag.TAG_AUTHORIZATION_CODE, String.format("%06X", (no + amount + t.time).hashCode() & 0xFFFFFF));
            t.tags.put(TlvTag.TAG_AUTHORIZATION_MESSAGE_NUMBER, "A" + no);
        }
        last = t;
        return EcrStatus.ECR_OK;
    }

    public EcrStatus continueTransaction() {
        return linked(EcrStatus.ECR_OK);
    }

    public EcrTransactionResult readTransactionResult() {
        return linked && cur != null ? cur.result : null;
    }

    public EcrStatus getLastTransactionData() {
        if (linked && last != null) {
            cur = last;
        }
        return linked(EcrStatus.ECR_OK);
    }

    public EcrStatus getBatchSummary() {
        if (linked && terminalStatus == EcrTerminalStatus.STATUS_BATCH_COMPLETED) {
            terminalStatus = EcrTerminalStatus.STATUS_READY_FOR_NEW_TRAN;
        }
        return linked(EcrStatus.ECR_OK);
    }

    public EcrStatus setTerminalIndex(byte index) {
        return linked(EcrStatus.ECR_OK);
    }

    public EcrStatus readTerminalInformationData() {
        if (linked) {
            cur = new Tran();
            cur.tags.put(TlvTag.TAG_TID, TID);
            cur.tags.put(TlvTag.TAG_MID, MID);
            cur.tags.put(TlvTag.TAG_TERMINAL_ADDRESS_1, "Terminal zastępczy ecrlib");
            cur.tags.put(TlvTag.TAG_TERMINAL_ADDRESS_2, "ul. Testowa 1");
            cur.tags.put(TlvTag.TAG_TERMINAL_ADDRESS_3, "00-001 Warszawa");
        }
        return linked(EcrStatus.ECR_OK);
    }

    public Tag readTag(TlvTag tag) {
        String value = linked && cur != null ? cur.tags.get(tag) : null;
        return value == null ? null : new Tag(tag.getId(), value);
    }

    public EcrTransactionType readTransactionType() {
        return linked && cur != null ? cur.type : null;
    }

    public AuthorizationMethod readAuthorizationMethod() {
        return linked && cur != null && cur.tags.containsKey(TlvTag.TAG_AUTHORIZATION_CODE) ? AuthorizationMethod.AUTH_METHOD_PIN : null;
    }

    public String readMerchantId() {
        return linked ? MID : null;
    }

    public String readTerminalId() {
        return linked ? TID : null;
    }

    public String readTransactionAmount() {
        return linked && cur != null ? cur.amount : null;
    }

    public String readTransactionDate() {
        return linked && cur != null ? cur.date : null;
    }

    public String readTransactionTime() {
        return linked && cur != null ? cur.time : null;
    }

    public String readTransactionCurrencyLabel() {
        return linked && cur != null && cur.amount != null ? "PLN" : null;
    }
}
