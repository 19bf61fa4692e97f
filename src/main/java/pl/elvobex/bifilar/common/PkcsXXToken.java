/*
 * Abstracts a PIN-unlocked key store behind a provider: callers store a private key with its
 * certificate chain under an alias, replace that chain, or read the key back.
 */
package pl.elvobex.bifilar.common;

import java.security.Key;
import java.security.KeyStore;
import java.security.Provider;
import java.security.cert.X509Certificate;

public interface PkcsXXToken {
    public KeyStore getKeyStore();

    public String getPin();

    public Provider getProvider();

    public void createEntryWithPrivateKey(String alias, Key key, X509Certificate[] certificateChain) throws PkcsXXTokenException;

    public void updateCertificate(String alias, X509Certificate[] certificateChain) throws PkcsXXTokenException;

    public Key getKey(String alias) throws PkcsXXTokenException;
}
