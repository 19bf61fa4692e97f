// Stand-in for the vendor library ecrlib (eService), which no registry serves: only what BIFILAR calls.
package ecrlib.api.enums;

public enum EcrTerminalStatus {
    STATUS_READY_FOR_NEW_TRAN, STATUS_WAITING_FOR_CARD, STATUS_WAITING_FOR_PIN, STATUS_WAITING_FOR_COPY,
    STATUS_WAITING_FOR_TRAN_END, STATUS_BUSY, STATUS_BATCH_COMPLETED, STATUS_APP_ERROR, STATUS_RECON_NEEDED, STATUS_UNKNOWN
}
