// Stand-in for the vendor library ecrlib (eService), which no registry serves: only what BIFILAR calls.
package ecrlib.api.enums;

public enum EcrTransactionResult {
    RESULT_TRANS_ACCEPTED, RESULT_TRANS_REFUSED, RESULT_NO_CONNECTION
}
