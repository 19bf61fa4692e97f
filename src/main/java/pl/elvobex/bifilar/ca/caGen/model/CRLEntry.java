/*
 * Immutable record of one revoked certificate: its serial number, its revocation time and an
 * integer reason code.
 */
package pl.elvobex.bifilar.ca.caGen.model;

import java.math.BigInteger;
import java.util.Date;

public class CRLEntry {
    private final BigInteger serialNumber;
    private final Date revocationDate;
    private final int reason;

    public CRLEntry(BigInteger serialNumber, Date revocationDate, int reason) {
        this.serialNumber = serialNumber;
        // The Date is stored as passed, so later changes made by the caller show through.
        this.revocationDate = revocationDate;
        this.reason = reason;
    }

    public BigInteger getSerialNumber() {
        return serialNumber;
    }

    public Date getRevocationDate() {
        return revocationDate;
    }

    public int getReason() {
        return reason;
    }
}
