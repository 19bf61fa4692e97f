/*
 * Supplies a password and picks one certificate or DSS private key entry from lists given
 * beforehand through the setters.
 */
package pl.elvobex.bifilar.callbacks;

import eu.europa.esig.dss.token.DSSPrivateKeyEntry;

import java.security.cert.X509Certificate;
import java.util.List;

public interface SignatureCallbacks {
    String GetPasswordFromCallback();
    X509Certificate GetCertificateListCallback();
    DSSPrivateKeyEntry GetDssPrivateKeyListCallback();
    void setCertificates(List<X509Certificate> certificates);
    void setDssPrivateKeyEntries(List<DSSPrivateKeyEntry> dssPrivateKeyEntries);
}
