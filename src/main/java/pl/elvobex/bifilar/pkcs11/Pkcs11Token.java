/*
 * Opens a token through a native PKCS#11 library and exposes it as a JCA KeyStore for writing key
 * entries and certificate chains. The constructor runs init in a fixed order. It loads the
 * library, chooses a slot, writes a temporary SunPKCS11 config naming that slot, then configures
 * and registers a provider. Last, it asks the callbacks for the PIN and loads the PKCS11 KeyStore
 * with it. Later calls share the KeyStore, provider, PIN, slot and raw PKCS11 handle.
 * updatePublicKeyFromCertificate bypasses the KeyStore and opens its own read-write session.
 * logoutProvider logs out and unregisters the provider, and init also calls it when a step fails
 * after registration.
 */
package pl.elvobex.bifilar.pkcs11;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.AuthProvider;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Enumeration;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;

import pl.elvobex.bifilar.callbacks.SignatureCallbacks;
import pl.elvobex.bifilar.callbacks.SignatureGuiCallbacks;
import pl.elvobex.bifilar.common.PkcsXXToken;
import pl.elvobex.bifilar.common.PkcsXXTokenException;
import pl.elvobex.bifilar.misc.Utils;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.CK_C_INITIALIZE_ARGS;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Constants;
import sun.security.pkcs11.wrapper.PKCS11Exception;

public class Pkcs11Token implements PkcsXXToken {

    private static final Logger log = Logger.getLogger(Pkcs11Token.class.getName());
    /**
     * Set only at the end of init, after the provider is registered and the PIN is known.
     */
    private KeyStore keyStore;
    private Provider provider;
    /**
     * Kept in memory because every later KeyStore call and the raw C_Login need it.
     */
    private String pin;
    /**
     * The slot chosen in init; both the provider config and the raw session in
     * updatePublicKeyFromCertificate use it.
     */
    private long slotIndex;

    private final String libraryPath;
    private final SignatureCallbacks callbacks;
    /**
     * Raw wrapper handle, used for slot selection and for operations the KeyStore does not offer.
     */
    private PKCS11 p11;

    public Pkcs11Token(String libraryPath) throws Pkcs11Exception, PkcsXXTokenException {
        // Uses GUI dialog callbacks for the PIN.
        this(libraryPath, new SignatureGuiCallbacks());
    }

    /** @param callbacks skąd pochodzi PIN (okno dialogowe albo klient websocket) */
    public Pkcs11Token(String libraryPath, SignatureCallbacks callbacks) throws Pkcs11Exception, PkcsXXTokenException {
        this.libraryPath = libraryPath;
        this.callbacks = callbacks;
        // init runs inside the constructor, so an instance either has a loaded KeyStore or was
        // never created.
        init();
    }

    private void init() throws Pkcs11Exception, PkcsXXTokenException {
        try {
            // getPkcs11Instance already wraps its errors; this catch wraps again with the same
            // message prefix.
            p11 = getPkcs11Instance(libraryPath);
        } catch (Throwable e) {
            log.log(Level.SEVERE, e.getMessage(), e);
            throw new Pkcs11TokenException("Błąd biblioteki: ścieżka niepoprawna lub biblioteka niekompatybilna z urządzeniem PKCS#11 | " + e.getMessage());
        }

        // The slot is chosen on the raw wrapper before any provider exists, so the config below
        // can name that slot.
        slotIndex = Pkcs11Utils.handleSlotSelection(p11, libraryPath.contains("libtpm2_pkcs11"));

        // A random UUID in the name gives each instance its own provider name, which SunPKCS11
        // prefixes with "SunPKCS11-".
        String pkcs11ConfigSettings = "name = SmartCard" + UUID.randomUUID().toString() + "\n"
                + "library = \"" + escapePath(libraryPath) + "\"\n"
                + "slot = " + slotIndex;

        File tempConfigFile;
        try {
            // The file is deleted only at JVM exit through deleteOnExit, not right after the
            // provider reads it.
            tempConfigFile = File.createTempFile("pkcs11.cfg", "temp");
            BufferedWriter writer = new BufferedWriter(new FileWriter(tempConfigFile.getAbsolutePath()));
            writer.write(pkcs11ConfigSettings);
            writer.close();
            tempConfigFile.deleteOnExit();
        } catch (IOException e) {
            log.log(Level.SEVERE, e.getMessage(), e);
            throw new Pkcs11TokenException("Wystąpił problem z konfiguracją PKCS#11");
        }

        try {
            // The registered "SunPKCS11" provider is unconfigured; configure returns a provider
            // built from the config file.
            provider = Security.getProvider("SunPKCS11");
            provider = provider.configure(tempConfigFile.getAbsolutePath());
        } catch (Throwable e) {
            log.log(Level.SEVERE, e.getMessage(), e);
            throw new Pkcs11TokenException("Błąd konfigurowania providera PKCS#11 | " + e.getMessage());
        }

        // A provider with the same name is removed first, because addProvider returns -1 when that
        // name is already installed.
        if (Security.getProvider(this.provider.getName()) != null) {
            Security.removeProvider(provider.getName());
        }

        if (-1 == Security.addProvider(this.provider)) {
            throw new Pkcs11TokenException("Wystąpił problem z konfiguracją PKCS#11; Nie udało się dodać konfiguracji PKCS#11.");
        }

        try {
            // If the callback signals cancellation, the provider is unregistered before the
            // exception is rethrown.
            pin = callbacks.GetPasswordFromCallback();
        } catch (CancellationException e) {
            this.logoutProvider();
            throw new Pkcs11TokenException(e.getMessage());
        }

        try {
            keyStore = KeyStore.getInstance("PKCS11", provider);
            // Loading with the PIN logs in to the token through the provider. A failure here also
            // unregisters the provider and reports a wrong configuration or PIN.
            keyStore.load(null, pin.toCharArray());
        } catch (IOException | NoSuchAlgorithmException | CertificateException | KeyStoreException e) {
            this.logoutProvider();
            log.log(Level.SEVERE, e.getMessage(), e);
            throw new Pkcs11TokenException("Niepoprawna konfiguracja lub hasło do tokena PKCS#11.");
        }

    }

    /**
     * First asks the library to use OS locking. If that attempt throws IOException or
     * PKCS11Exception, it retries with no initialize arguments and the last flag set to true. Any
     * other failure, or a failure of the retry, becomes Pkcs11TokenException.
     */
    public static PKCS11 getPkcs11Instance(String libraryPath) throws Pkcs11TokenException {
        try {
            try {
                CK_C_INITIALIZE_ARGS initArgs = new CK_C_INITIALIZE_ARGS();
                initArgs.flags = PKCS11Constants.CKF_OS_LOCKING_OK;
                return PKCS11.getInstance(libraryPath, "C_GetFunctionList", initArgs, false);
            } catch (IOException | PKCS11Exception e) {
                log.log(Level.SEVERE, e.getMessage(), e);
                return PKCS11.getInstance(libraryPath, "C_GetFunctionList", null, true);
            }
        } catch (Throwable e) {
            log.log(Level.SEVERE, e.getMessage(), e);
            throw new Pkcs11TokenException("Błąd biblioteki: ścieżka niepoprawna lub biblioteka niekompatybilna z urządzeniem PKCS#11 | " + e.getMessage());
        }
    }

    @Override
    public void createEntryWithPrivateKey(String alias, Key privKey, X509Certificate[] selfSignedCert) throws PkcsXXTokenException {
        try {
            // Writes the key with its certificate chain under alias, then calls store with the
            // PIN.
            keyStore.setKeyEntry(alias, privKey, pin.toCharArray(), selfSignedCert);
            keyStore.store(null, pin.toCharArray());
        } catch (Exception e) {
            log.log(Level.SEVERE, e.getMessage(), e);
            throw new Pkcs11TokenException("Problem z dodaniem wpisu do keystore: " + e.getMessage());
        }
    }

    @Override
    public void updateCertificate(String alias, X509Certificate[] certificateChain) throws PkcsXXTokenException {
        try {
            boolean entryFound = false;
            // Scans all aliases for an exact match; it does not stop at the first hit.
            for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements();) {
                String currentAlias = aliases.nextElement();
                if (currentAlias.equals(alias)) {
                    entryFound = true;
                }
            }

            if (!entryFound) {
                // This is thrown inside the try, so the catch below wraps it again with the
                // "Problem z aktualizacją certyfikatu: " prefix.
                throw new Pkcs11TokenException("W podłączonym urządzeniu PKCS#11 nie znaleziono wpisu stworzonego na pierwszym etapie certyfikacji, niezbędnego do finalizacji całego procesu. Proszę upewnić się czy podłączono właściwy token.");
            }

            // The existing private key is read back and written again with the new chain, so only
            // the certificate chain changes.
            Key privKey = keyStore.getKey(alias, pin.toCharArray());
            keyStore.setKeyEntry(alias, privKey, pin.toCharArray(), certificateChain);
            keyStore.store(null, pin.toCharArray());
        } catch (Exception e) {
            log.log(Level.SEVERE, e.getMessage(), e);
            throw new Pkcs11TokenException("Problem z aktualizacją certyfikatu: " + e.getMessage());
        }
    }

    /**
     * Creates a persistent RSA public-key object from the certificate labelled alias. The session
     * is read-write because CKA_TOKEN true makes a token object, which PKCS#11 allows only in a
     * read-write session.
     */
    public void updatePublicKeyFromCertificate(String alias) throws PkcsXXTokenException {
        try {
            long hSession = p11.C_OpenSession(slotIndex, PKCS11Constants.CKF_SERIAL_SESSION | PKCS11Constants.CKF_RW_SESSION, null, null);
            p11.C_Login(hSession, PKCS11Constants.CKU_USER, pin.toCharArray());

            // The returned attributes come in the order label, id, value, subject, and are read by
            // index below.
            CK_ATTRIBUTE[] certAttrs = this.findCertificate(alias, hSession);
            X509Certificate cert = Utils.buildCertFromBytes((byte[]) certAttrs[2].pValue);
            // A certificate whose key is not RSA fails this cast, and the ClassCastException is
            // reported by the catch below.
            RSAPublicKey publicKey = (RSAPublicKey) cert.getPublicKey();

            // The new key object gets the certificate's label, CKA_ID and subject, which links the
            // two objects on the token.
            char[] ckaLabel = (char[]) certAttrs[0].pValue;
            byte[] ckaId = (byte[]) certAttrs[1].pValue;
            byte[] ckaSubject = (byte[]) certAttrs[3].pValue;

            // Public, modifiable token object allowed to encrypt, verify, verify-recover and wrap,
            // with the modulus and exponent taken from the certificate.
            CK_ATTRIBUTE[] pubKeyTemplate = new CK_ATTRIBUTE[]{
                new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_PUBLIC_KEY),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_KEY_TYPE, PKCS11Constants.CKK_RSA),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_TOKEN, true),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_PRIVATE, false),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_MODIFIABLE, true),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_ENCRYPT, true),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_VERIFY, true),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_VERIFY_RECOVER, true),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_WRAP, true),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_LABEL, ckaLabel),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_ID, ckaId),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_SUBJECT, ckaSubject),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_MODULUS, publicKey.getModulus()),
                new CK_ATTRIBUTE(PKCS11Constants.CKA_PUBLIC_EXPONENT, publicKey.getPublicExponent())};

            p11.C_CreateObject(hSession, pubKeyTemplate);

            p11.C_Logout(hSession);
            p11.C_CloseSession(hSession);
        } catch (Exception e) {
            log.log(Level.SEVERE, e.getMessage(), e);
            throw new Pkcs11TokenException("Problem z dodaniem klucza publicznego: " + e.getMessage());
        }
    }

    /**
     * Acts only when the provider is an AuthProvider, so a null provider does nothing. Logout
     * comes first and removal by name second. A LoginException is only logged, and then the
     * provider stays registered.
     */
    public void logoutProvider() {
        try {
            if (provider instanceof AuthProvider) {
                ((AuthProvider) provider).logout();
                log.info("removing: " + provider.getName());
                Security.removeProvider(provider.getName());
            }
        } catch (LoginException e) {
            log.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    /**
     * Searches certificate objects in batches of 100 and returns the attributes of the first one
     * whose CKA_LABEL equals alias exactly. The search is finalized on both the found and the
     * not-found path. If nothing matches, PkcsXXTokenException is thrown.
     */
    private CK_ATTRIBUTE[] findCertificate(String alias, long sessionHandle) throws PKCS11Exception, PkcsXXTokenException {
        p11.C_FindObjectsInit(sessionHandle, new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_CERTIFICATE)});
        long[] certificates = p11.C_FindObjects(sessionHandle, 100);
        while (certificates.length > 0) {
            for (long certHandle : certificates) {
                CK_ATTRIBUTE[] certAttrs = new CK_ATTRIBUTE[]{
                    new CK_ATTRIBUTE(PKCS11Constants.CKA_LABEL),
                    new CK_ATTRIBUTE(PKCS11Constants.CKA_ID),
                    new CK_ATTRIBUTE(PKCS11Constants.CKA_VALUE),
                    new CK_ATTRIBUTE(PKCS11Constants.CKA_SUBJECT),};

                p11.C_GetAttributeValue(sessionHandle, certHandle, certAttrs);

                // The wrapper returns CKA_LABEL as char[], compared here with no trimming.
                if (new String((char[]) certAttrs[0].pValue).equals(alias)) {
                    p11.C_FindObjectsFinal(sessionHandle);
                    return certAttrs;
                }
            }
            certificates = p11.C_FindObjects(sessionHandle, 100);
        }
        p11.C_FindObjectsFinal(sessionHandle);

        throw new PkcsXXTokenException("Nie znaleziono certyfikatu CKA_LABEL=" + alias);
    }

    @Override
    public Key getKey(String alias) throws PkcsXXTokenException {
        try {
            Key key = keyStore.getKey(alias, pin.toCharArray());
            // This exception is not one of the caught types, so it leaves the method unwrapped.
            if (key == null) {
                throw new Pkcs11TokenException("Nie znaleziono klucza dla wpisu: " + alias);
            }
            return key;
        } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException e) {
            log.log(Level.SEVERE, e.getMessage(), e);
            throw new Pkcs11TokenException("Problem z uzyskaniem klucza prywatnego: " + e.getMessage());
        }
    }

    @Override
    public Provider getProvider() {
        return provider;
    }

    @Override
    public KeyStore getKeyStore() {
        return keyStore;
    }

    @Override
    public String getPin() {
        return pin;
    }

    /**
     * Escape windows style \ as \\.
     *
     * @param pathToEscape Path to escape.
     * @return Escaped path.
     */
    private String escapePath(String pathToEscape) {
        // Doubles backslashes for the quoted library value in the config, so C:\lib\x.dll becomes
        // C:\\lib\\x.dll. Null gives an empty string.
        if (pathToEscape != null) {
            return pathToEscape.replace("\\", "\\\\");
        }
        return "";
    }

}
