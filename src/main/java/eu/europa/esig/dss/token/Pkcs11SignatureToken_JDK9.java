/*
 * Supplies a PKCS#11 signing token whose provider is built at runtime by configuring the installed
 * SunPKCS11 provider and then registering it globally. getProvider creates the provider on its
 * first call and reuses it after that. close logs out, unregisters the provider and clears the
 * field, so a later getProvider call builds a fresh one.
 */
package eu.europa.esig.dss.token;

import java.security.AuthProvider;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;

/**
 * Token PKCS#11 z DSS konfigurowany sposobem Javy 9+ (SunPKCS11.configure),
 * niezależnie od wariantu Multi-Release biblioteki DSS.
 */
public class Pkcs11SignatureToken_JDK9 extends Pkcs11SignatureToken {
    private static final Logger log = Logger.getLogger(Pkcs11SignatureToken_JDK9.class.getName());
    private Provider provider;

    public Pkcs11SignatureToken_JDK9(String pkcs11Path, KeyStore.PasswordProtection password, int slotId) {
        super(pkcs11Path, password, slotId);
    }

    @Override
    protected Provider getProvider() {
        if (provider == null) {
            // The leading "--" makes SunPKCS11 read the argument as inline configuration text
            // rather than as a file path.
            provider = Security.getProvider("SunPKCS11").configure("--" + buildConfig());
            Security.addProvider(provider);
        }
        return provider;
    }

    @Override
    public void close() {
        if (provider != null) {
            try {
                ((AuthProvider) provider).logout();
            } catch (LoginException e) {
                log.log(Level.SEVERE, e.getMessage(), e);
            }
            Security.removeProvider(provider.getName());
            provider = null;
        }
    }
}
