/*
 * Mutable holder for the outcome of checking one certificate against the CRL at one URL: whether
 * the check failed, whether the certificate is revoked, and the revocation reason and date.
 */
package pl.elvobex.bifilar.signature.crlCheck;

import java.util.Date;

/**
 * Wynik sprawdzenia certyfikatu w jednym CRL.
 */
class CRLCheckResult {
    /**
     * Fixed at construction and has no getter here; the other fields stay false or null until set.
     */
    private final String cdpUrl;
    private boolean failed;
    private boolean revoked;
    private String reason;
    private Date revocationDate;

    CRLCheckResult(String cdpUrl) {
        this.cdpUrl = cdpUrl;
    }

    boolean isFailed() { return failed; }
    void setFailed(boolean failed) { this.failed = failed; }
    boolean isRevoked() { return revoked; }
    void setRevoked(boolean revoked) { this.revoked = revoked; }
    String getReason() { return reason; }
    void setReason(String reason) { this.reason = reason; }
    Date getRevocationDate() { return revocationDate; }
    void setRevocationDate(Date revocationDate) { this.revocationDate = revocationDate; }
}
