/*
 * Holds the display data read for one keystore entry: alias, subject and issuer names, and
 * validity dates already formatted as text.
 */
package pl.elvobex.bifilar.pkcs12;

public class Pkcs12CertInfo
{
    public final String alias;
    public final String subjectName;
    public final String issuerName;
    public final String notBefore;
    public final String notAfter;

    /**
     * Stays null unless the reader was asked to include certificates; it is the only field that
     * can change after construction.
     */
    private String certificate;

    public Pkcs12CertInfo(String alias, String subjectName, String issuerName, String notBefore, String notAfter) {
        this.alias = alias;
        this.subjectName = subjectName;
        this.issuerName = issuerName;
        this.notBefore = notBefore;
        this.notAfter = notAfter;
    }

    public String getCertificate() {
        return certificate;
    }

    public void setCertificate(String certificate) {
        this.certificate = certificate;
    }
}
