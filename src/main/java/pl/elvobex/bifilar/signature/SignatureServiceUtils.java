/*
 * Narrows keystore entries and DSS key entries down to those whose certificate may be used for
 * signing, and throws when nothing is left, so callers never receive an empty list.
 */
package pl.elvobex.bifilar.signature;

import eu.europa.esig.dss.token.DSSPrivateKeyEntry;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Wybór kluczy i certyfikatów nadających się do podpisu.
 */
public class SignatureServiceUtils {

    private static final String NO_CERTIFICATES = "Nie znaleziono certyfikatu do podpisu.";

    /**
     * Certyfikaty X.509 wpisów z kluczem prywatnym, których użycie klucza pozwala podpisywać.
     */
    public static List<X509Certificate> filterCertificates(KeyStore keyStore) throws KeyStoreException, SignatureServiceException {
        List<X509Certificate> certificates = new ArrayList<>();
        // An alias qualifies only when it is a key entry with an X.509 certificate that passes
        // canSign; certificate-only entries are skipped.
        for (String alias : Collections.list(keyStore.aliases())) {
            Certificate cert = keyStore.getCertificate(alias);
            if (keyStore.isKeyEntry(alias) && cert instanceof X509Certificate && canSign((X509Certificate) cert))
                certificates.add((X509Certificate) cert);
        }
        if (certificates.isEmpty())
            throw new SignatureServiceException(NO_CERTIFICATES);
        return certificates;
    }

    /**
     * Klucze DSS, których certyfikat pozwala podpisywać.
     */
    public static List<DSSPrivateKeyEntry> filterDssPrivateKeys(List<DSSPrivateKeyEntry> keys) throws SignatureServiceException {
        List<DSSPrivateKeyEntry> result = new ArrayList<>();
        for (DSSPrivateKeyEntry key : keys) {
            // Entries without a certificate are skipped instead of failing.
            if (key.getCertificate() != null && canSign(key.getCertificate().getCertificate()))
                result.add(key);
        }
        if (result.isEmpty())
            throw new SignatureServiceException(NO_CERTIFICATES);
        return result;
    }

    // keyUsage: brak rozszerzenia, digitalSignature (0) lub nonRepudiation (1)
    private static boolean canSign(X509Certificate cert) {
        boolean[] keyUsage = cert.getKeyUsage();
        // A null array means the extension is absent, so such a certificate passes; a certificate
        // allowing only keyEncipherment has false at both checked indexes and is rejected.
        return keyUsage == null || keyUsage[0] || keyUsage[1];
    }
}
