/*
 * Holds the display data for one certificate found on a token: label, raw id and its hex form,
 * subject and issuer names, and validity dates as strings, all fixed at construction. The encoded
 * certificate is the only mutable field.
 */
package pl.elvobex.bifilar.pkcs11;

public class Pkcs11CertInfo {

    public final String label;
    public final String id;
    public final String hexId;
    public final String subjectName;
    public final String issuerName;
    public final String notBefore;
    public final String notAfter;
    /**
     * Null until setCertificate is called.
     */
    private String certificate;

    public Pkcs11CertInfo(String label, String id, String hexId, String subjectName, String issuerName, String notBefore, String notAfter) {
        this.label = label;
        this.id = id;
        this.hexId = hexId;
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
