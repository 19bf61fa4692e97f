// Stand-in for the vendor library ecrlib (eService), which no registry serves: only what BIFILAR calls.
package ecrlib.api.enums;

public enum EcrTransactionType {
    TRANS_SALE, TRANS_PREAUTH, TRANS_COMPLETION, TRANS_REVERSAL, TRANS_RECONCILE, TRANS_TEST_CONNECTION, TRANS_TMS
}
