// Stand-in for the vendor library ecrlib (eService), which no registry serves: only what BIFILAR calls.
package ecrlib.api.enums;

public enum TlvTag {
    TAG_CASHIER_IDENTIFIER, TAG_TRANSACTION_ID, TAG_TID, TAG_MID, TAG_TERMINAL_ADDRESS_1, TAG_TERMINAL_ADDRESS_2,
    TAG_TERMINAL_ADDRESS_3, TAG_TRANSACTION_NUMBER, TAG_TRANSACTION_REFERENCE_NUMBER, TAG_AUTHORIZATION_CODE,
    TAG_AUTHORIZATION_MESSAGE_NUMBER;

    public int getId() {
        return ordinal();
    }
}
