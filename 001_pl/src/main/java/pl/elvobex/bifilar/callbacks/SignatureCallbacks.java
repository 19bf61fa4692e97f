package pl.elvobex.bifilar.callbacks;

import eu.europa.esig.dss.token.DSSPrivateKeyEntry;

import java.security.cert.X509Certificate;

public interface SignatureCallbacks {
    String GetPasswordFromCallback();
    X509Certificate GetCertificateListCallback();
    DSSPrivateKeyEntry GetDssPrivateKeyListCallback();
}
