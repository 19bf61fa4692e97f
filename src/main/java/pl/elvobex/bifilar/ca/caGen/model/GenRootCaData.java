/*
 * Root CA generation settings: the inherited CA data plus a certificate serial number and a
 * validity window.
 */
package pl.elvobex.bifilar.ca.caGen.model;

import java.math.BigInteger;
import java.util.Date;

public class GenRootCaData extends GenCaData {
    private BigInteger serial;
    /**
     * Both dates start as null and are stored as given, without copying.
     */
    private Date notBefore;
    private Date notAfter;

    public BigInteger getSerial() {
        return serial;
    }

    public void setSerial(BigInteger serial) {
        this.serial = serial;
    }

    public Date getNotBefore() {
        return notBefore;
    }

    public void setNotBefore(Date notBefore) {
        this.notBefore = notBefore;
    }

    public Date getNotAfter() {
        return notAfter;
    }

    public void setNotAfter(Date notAfter) {
        this.notAfter = notAfter;
    }
}
