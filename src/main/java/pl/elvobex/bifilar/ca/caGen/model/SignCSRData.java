/*
 * Input for signing a certificate request: the PEM text of a PKCS#10 request, the serial number
 * and validity window to assign, and a CRL address. The request is kept as text and parsed again
 * on each getCsr call.
 */
package pl.elvobex.bifilar.ca.caGen.model;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigInteger;
import java.util.Date;

import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

public class SignCSRData {
    private String envelopedCsr;
    private BigInteger serial;
    private Date notBefore;
    private Date notAfter;
    private String crlURL;

    public void setEnvelopedCsr(String envelopedCsr) {
        this.envelopedCsr = envelopedCsr;
    }

    /**
     * @return żądanie PKCS#10 odczytane z koperty PEM
     * @throws IOException niepoprawny PEM lub brak żądania PKCS#10
     */
    public PKCS10CertificationRequest getCsr() throws IOException {
        // A null envelopedCsr, for example before the setter has run, fails when the StringReader
        // is created.
        try (PEMParser parser = new PEMParser(new StringReader(envelopedCsr))) {
            // Reads only the first PEM object; anything after it is ignored.
            Object o = parser.readObject();
            // Also catches a null result, which readObject returns when the text holds no PEM
            // object.
            if (!(o instanceof PKCS10CertificationRequest)) {
                throw new IOException("Niepoprawne żądanie PKCS#10");
            }
            return (PKCS10CertificationRequest) o;
        }
    }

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

    public String getCrlURL() {
        return crlURL;
    }

    public void setCrlURL(String crlURL) {
        this.crlURL = crlURL;
    }
}
