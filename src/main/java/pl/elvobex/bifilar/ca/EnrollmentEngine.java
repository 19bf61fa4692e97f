/*
 * Drives client certificate enrollment in two phases over one keystore named by the CN of the
 * requested DN. Without an issued certificate, init generates an RSA pair. generateClientRequest
 * then builds a PKCS#10 request and a temporary self-signed certificate, and saves key and
 * certificate either to a PKCS#12 file in the user's home directory or to a PKCS#11 token. With an
 * issued certificate, init reloads that keystore and takes the private key out of it. The import
 * methods then pair the key with the parsed certificate and write it to disk, to the Windows
 * personal store, or both. Call the constructor, then init, then one phase method, since each
 * reads fields the previous one sets.
 */
package pl.elvobex.bifilar.ca;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Hex;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

import pl.elvobex.bifilar.misc.Utils;
import pl.elvobex.bifilar.pkcs11.Pkcs11Token;

public class EnrollmentEngine {

    private static final Logger log = Logger.getLogger(EnrollmentEngine.class.getName());
    private static final String SIG_ALG = "SHA256withRSA";
    private static final String PROVIDER = "BC";
    private static final String KS_TYPE = "BCPKCS12";

    /**
     * Set to 1 only at the end of a successful init and read through isInitialized; it stays 0 if
     * init throws.
     */
    private int initialized = 0;
    private Provider _provider;
    /**
     * Holds an unloaded PKCS12 instance in file mode or the token's keystore in pkcs11 mode. It is
     * set to null once the Windows store is confirmed to hold the issued key, after which both
     * import methods fail at their null check.
     */
    private KeyStore _enrollmentKeyStore = null;
    private String _enrollmentKeyStoreAlias;
    private String _enrollmentKeyStorePass;
    /**
     * Private key written into every entry: the fresh pair's private key in the request phase, or
     * the key recovered from the file in the import phase.
     */
    private Key _enrollmentKeyStoreKey;
    /**
     * Set only in the request phase; settingSigner prefers it over the keystore, and
     * generateClientRequest needs it non-null.
     */
    private KeyPair _enrollmentKeyPair;
    /**
     * Text of the issued certificate from the constructor; null or empty selects the request phase
     * in init.
     */
    private String _enrollmentCertificate = "";
    private String _enrollmentKeyStoreFileName;
    private String _enrollmentMethod = null;
    private String _enrollmentPIN = null;
    private String _enrollmentDN = null;
    private String _enrollmentCN = null;
    private String _libraryPath = null;
    private X509v3CertificateBuilder _certGenerator;
    /**
     * After the request phase this is the self-signed certificate, and after parseClientCert it is
     * the issued one; every store path uses it as a one-element chain.
     */
    public X509Certificate _clientCertificate = null; // wystawiony certyfikat
    public X509CertificateHolder _clientX509CertHolder; // wystawiony certyfikat - jako X509CertificateHolder
    public X500Name _clientSubjectName; // subject DN (X500Name)
    private Pkcs11Token pkcs11Token = null;

    /**
     * Any failure, including a null requestMethod or a token that cannot be opened, is logged and
     * rethrown unchecked. Any method other than "pkcs11" (case-insensitive) gets an unloaded
     * PKCS12 keystore that init loads later.
     */
    public EnrollmentEngine(String requestDN, String requestPass, String pkcs7Cert, String requestMethod, String libraryPath) {

        try {

            log.info("Enrollment engine - start");

            _libraryPath = libraryPath;

            if (requestMethod.equalsIgnoreCase("pkcs11")) {
                pkcs11Token = new Pkcs11Token(_libraryPath);
                _provider = pkcs11Token.getProvider();
                _enrollmentKeyStore = pkcs11Token.getKeyStore();
            }
            else
                _enrollmentKeyStore = KeyStore.getInstance("PKCS12");

            _enrollmentDN = requestDN;
            // The CN becomes both the keystore alias and the file name, so a DN with CN abc uses
            // alias abc and file abc.p12.
            _enrollmentCN = ClientCertReq.getCnFromDn(requestDN);
            _enrollmentMethod = requestMethod;
            _enrollmentKeyStoreAlias = _enrollmentCN;
            // One password serves as keystore password, key-entry password and token PIN.
            _enrollmentKeyStorePass = requestPass;
            _enrollmentPIN = requestPass;               // haslo do karty dla requestMethod == pkcs11
            _enrollmentCertificate = pkcs7Cert;
            _enrollmentKeyStoreFileName = _enrollmentCN.concat(".p12");

        } catch (Throwable e) {
            log.log(Level.SEVERE, e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Picks the signing key: the in-memory pair if init generated one, otherwise the private key
     * entry under the CN alias, unlocked with the enrollment password. It throws htCAException
     * when the keystore has no entry for the alias, and returns null when there is neither a pair
     * nor a keystore.
     */
    private ContentSigner settingSigner() throws NoSuchAlgorithmException, UnrecoverableEntryException, KeyStoreException, OperatorCreationException, htCAException {
        ContentSigner contSig = null;
        PrivateKey enrollPK = null;

        if (_enrollmentKeyPair == null) {
            if (_enrollmentKeyStore != null) {
                KeyStore.ProtectionParameter kspp = new KeyStore.PasswordProtection(_enrollmentKeyStorePass.toCharArray());

                KeyStore.PrivateKeyEntry pke
                        = (KeyStore.PrivateKeyEntry) _enrollmentKeyStore.getEntry(_enrollmentKeyStoreAlias, kspp);
                if (pke == null) throw new htCAException("Błąd wczytywania klucza prywatnego");
                enrollPK = pke.getPrivateKey();
            }
        } else {
            enrollPK = _enrollmentKeyPair.getPrivate();
        }

        if (enrollPK != null) {
            contSig = new JcaContentSignerBuilder(SIG_ALG).build(enrollPK);
        }
        return contSig;
    }

    /**
     * The phase is chosen only by whether an issued certificate text was given to the constructor.
     */
    public void init() throws htCAException, NoSuchAlgorithmException, CertificateException, IOException, KeyStoreException, UnrecoverableKeyException {
        if (_enrollmentCertificate != null && !_enrollmentCertificate.isEmpty()) {
            /* WYSTAWIANIE CERTYFIKATU KLIENTA */
            log.info("Inicjuje Enrollment engine - etap wczytywania certyfikatu");

            // The file in the home directory is read in both modes; if it is absent,
            // FileInputStream throws FileNotFoundException and init fails before setting the flag.
            if (_enrollmentKeyStore != null)
                try (InputStream is = new FileInputStream(getKeyStoreFullPath())) {
                    _enrollmentKeyStore.load(is, _enrollmentKeyStorePass.toCharArray());
                }
            else
                throw new htCAException("Nie mozna utworzyc KeyStore " + KS_TYPE);

            if (!_enrollmentKeyStore.isKeyEntry(_enrollmentKeyStoreAlias))
                throw new htCAException("W magazynie certyfikatów nie odnaleziono kluczy powiązanych z certyfikatem!");

            log.info("Wczytujemy klucz z keystore");
            // odzyskujemy klucze z kontenera keystore
            _enrollmentKeyStoreKey = _enrollmentKeyStore.getKey(_enrollmentKeyStoreAlias,
                    _enrollmentKeyStorePass.toCharArray());

            log.info("usuwamy kontener z keystora");
            // The key is copied out first, then the entry is removed. saveDataInKeyStore later
            // writes the alias again, with the issued certificate as its chain instead of the
            // self-signed one.
            _enrollmentKeyStore.deleteEntry(_enrollmentKeyStoreAlias);

        } else { // tylko żądanie certyfikatu
            log.info("Inicjuje Enrollment engine - etap generowania żądania");

            // A PKCS#12 keystore must be loaded, here as an empty one, before entries can be set;
            // the token keystore is used as obtained.
            if (_enrollmentMethod.equalsIgnoreCase("pkcs12"))
                _enrollmentKeyStore.load(null, _enrollmentKeyStorePass.toCharArray());

            //generacja kluczy RSA
            _enrollmentKeyPair = generateKeyPair();
            // This private key is what later gets stored next to the self-signed certificate.
            _enrollmentKeyStoreKey = _enrollmentKeyPair.getPrivate();
        }

        initialized = 1; // we're initialized

        log.info("Enrollment engine - zainicjowany");

    } // public void init()

    /**
     * Requires init's request phase, because it reads the generated key pair.
     */
    public PKCS10CertificationRequest generateClientRequest() throws htCAException {
        PKCS10CertificationRequest certificationRequest;
        ClientCertReq clientRequest;
        String newAlias;

        try {
            log.info("generujemy CSR:");
            certificationRequest = ClientCertReq.genPKCS10(_enrollmentDN, _enrollmentKeyPair.getPrivate(), _enrollmentKeyPair.getPublic());
            String envelopedCSR = CAUtilities.envelopePKCS10Request(certificationRequest);
            log.info(envelopedCSR);

            clientRequest = new ClientCertReq(envelopedCSR);
            clientRequest.setReqCertAttributes(BigInteger.valueOf(1L), "2019-09-16", "", "", "", 0, 14L, "0");

            // Wstępnie samopodpisany certyfikat klienta
            generateSelfSignedCert(clientRequest);

            // In file mode the self-signed certificate and key go into the .p12 file. On a token,
            // the entry alias is the CN alias, an underscore and the PIN, so abc and 1234 give
            // abc_1234.
            if (_enrollmentMethod.equalsIgnoreCase("pkcs12")) {
                // zapisz dany certyfikat + klucz do keystore
                saveDataInKeyStore();
                // Zapisz Keystore na dysk
                saveKeyStoreOnDisc();
            } else {
                // zapis repozytorium danych na karcie
                newAlias = _enrollmentKeyStoreAlias + "_" + _enrollmentPIN;
                pkcs11Token.createEntryWithPrivateKey(newAlias, _enrollmentKeyStoreKey, new X509Certificate[]{_clientCertificate});
            }

        } catch (Exception e) {
            log.log(Level.SEVERE, e.getMessage(), e);
            // Every failure, including a missing key pair, surfaces as htCAException with the
            // cause's message appended. In file mode the request is returned only after the file
            // has been written.
            throw new htCAException("Generowanie żądania certyfikacji zakończone niepowodzeniem.\n" + e.getMessage());
        }

        return (certificationRequest);
    }

    /**
     * Metoda instaluje certyfikat stworzony przez urzad certyfikacji w keystore przeglądarki
     * o ile przegladarka jest zgodna z obslugą Windows Keystore
     *
     * @param browserCompatibleWithWindowsKeystore czy przegladarka obsluguje Windows Keystore
     * @param libraryPath                          nieuzywany
     * @return 2 gdy certyfikat dodano do Windows Keystore, 1 gdy zapisano keystore na dysku
     * @throws htCAException gdy import sie nie powiodl
     */
    public int importClientCertificateToKeystore(boolean browserCompatibleWithWindowsKeystore, String libraryPath) throws htCAException {
        // The Windows path is taken only when both the caller's flag and Utils report support. A
        // failed root CA install is logged and ignored, while a failed key entry install aborts
        // with htCAException.
        try {
            if (_enrollmentKeyStore == null) throw new NullPointerException("_enrollmentKeyStore == null");

            parseClientCert();

            if (browserCompatibleWithWindowsKeystore && Utils.isWindowsKeystoreSupported()) {
                addKeyEntryToWindowsKeystore();
                try {
                    installRootCaCertificateInWindowsKeystore();
                } catch (Exception err) {
                    log.log(Level.SEVERE, "Nie udało się zainstalować certyfikatu ROOT CA", err);
                }
                // Removing the .p12 file is best-effort: it happens only when the Windows store
                // already holds a matching key, and errors there are only logged.
                deleteKeystoreFromDiskIfAddedProperlyToWindowsKeystore();
                return 2;
            } else {
                saveDataInKeyStore();
                saveKeyStoreOnDisc();
                return 1;
            }
        } catch (Exception e) {
            log.log(Level.SEVERE, e.getMessage(), e);
            throw new htCAException("Wystąpił błąd przy importowaniu certyfikatu! (" + e.getMessage() + ")");
        }
    }

    /**
     * Alternatywna wersja metody: zawsze zapisuje keystore na dysku,
     * a dodatkowo dodaje certyfikat do Windows Keystore, jesli jest obslugiwany
     *
     * @return 2 gdy certyfikat dodano rowniez do Windows Keystore, w przeciwnym razie 1
     * @throws htCAException gdy import sie nie powiodl
     */
    public int importClientCertificateToKeystoreAlt() throws htCAException {
        // Here the file is always written first, so a later Windows key entry failure is still
        // reported as htCAException but leaves the .p12 on disk.
        try {
            if (_enrollmentKeyStore == null) throw new NullPointerException("_enrollmentKeyStore == null");

            parseClientCert();

            saveDataInKeyStore();
            saveKeyStoreOnDisc();

            if (!Utils.isWindowsKeystoreSupported()) {
                return 1;
            } else {
                addKeyEntryToWindowsKeystore();
                try {
                    installRootCaCertificateInWindowsKeystore();
                } catch (Exception err) {
                    log.log(Level.SEVERE, "Nie udało się zainstalować certyfikatu ROOT CA", err);
                }
                return 2;
            }
        } catch (Exception e) {
            log.log(Level.SEVERE, e.getMessage(), e);
            throw new htCAException("Wystąpił błąd przy importowaniu certyfikatu! (" + e.getMessage() + ")");
        }
    }

    /**
     * Writes the private key and issued certificate under the CN alias into the current user's
     * Windows personal store. That store type keeps its data in the operating system, so load and
     * store take null streams and passwords. The null check only guards that the engine was set
     * up; the key itself comes from _enrollmentKeyStoreKey.
     */
    private void addKeyEntryToWindowsKeystore() throws htCAException {
        try {
            log.info("::addKeyEntryToWindowsKeystore");

            if (_enrollmentKeyStore == null)
                throw new NullPointerException("_enrollmentKeyStore == null");

            Key privateKey = _enrollmentKeyStoreKey;
            KeyStore ks = KeyStore.getInstance("Windows-MY");

            ks.load(null, null);
            ks.setKeyEntry(_enrollmentKeyStoreAlias, privateKey, null, new X509Certificate[]{_clientCertificate});

            ks.store(null, null);

            log.info("Certyfikat dodany do MSKS");

        } catch (Exception e) {
            log.log(Level.SEVERE, e.getMessage(), e);
            throw new htCAException("Błąd zapisywania danych w Windows Keystore!\n" + e.getMessage());
        }
    }

    /**
     * Confirms the Windows store holds the issued key before touching the file. The exact CN alias
     * must be a key entry, and then the scan stops at the first alias containing the CN whose
     * certificate's public key equals the issued certificate's. Only then is the keystore
     * reference dropped and the .p12 file deleted.
     */
    private void deleteKeystoreFromDiskIfAddedProperlyToWindowsKeystore() {
        try {
            KeyStore ks = KeyStore.getInstance("Windows-MY");
            ks.load(null, null);

            if (ks.isKeyEntry(_enrollmentKeyStoreAlias)) {
                PublicKey clientPublicKey = _clientCertificate.getPublicKey();

                Enumeration<String> aliases = ks.aliases();
                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();
                    if (alias.contains(_enrollmentKeyStoreAlias)) {
                        X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
                        PublicKey extractedPublicKey = cert.getPublicKey();
                        if (extractedPublicKey != null && clientPublicKey != null && extractedPublicKey.equals(clientPublicKey)) {
                            _enrollmentKeyStore = null;

                            File keystoreFile = new File(getKeyStoreFullPath());
                            keystoreFile.delete();
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.log(Level.WARNING, e.getMessage(), e);
        }
    }

    /**
     * Installs the root CA certificate from Utils into the current user's trusted roots, using its
     * CN as alias, and writes nothing if that alias already has a certificate. checkValidity
     * throws when the certificate is outside its validity period, so nothing is installed then.
     * The SHA-1 thumbprint is only logged.
     */
    private void installRootCaCertificateInWindowsKeystore() throws IOException, CertificateException, KeyStoreException, NoSuchAlgorithmException {
        X509Certificate rootCaCert = Utils.getElvobexRootCaCertificate();
        Principal subjectDN = rootCaCert.getSubjectDN();
        String cnFromDn = ClientCertReq.getCnFromDn(subjectDN.toString());
        rootCaCert.checkValidity();
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(rootCaCert.getEncoded());
        String thumbprint = Hex.encodeHexString(digest);
        log.info("SHA-1 thumbprint: " + thumbprint);

        KeyStore winKeyStore = KeyStore.getInstance("Windows-ROOT");
        winKeyStore.load(null, null);
        Certificate certificate = winKeyStore.getCertificate(cnFromDn);
        if (certificate != null) {
            log.info("Certyfikat HT ROOT CA jest już w Windows ROOT Keystore");
        } else {
            winKeyStore.setCertificateEntry(cnFromDn, rootCaCert);
            winKeyStore.store(null, null);
            log.info("Zaimportowano certyfikat ROOT CA do Windows ROOT Keystore");
        }
    }

    /**
     * Puts the key and the single certificate in _clientCertificate under the CN alias, protected
     * by the enrollment password. An existing entry of that alias is replaced, and the change
     * stays in memory until saveKeyStoreOnDisc.
     */
    private void saveDataInKeyStore() throws htCAException {
        try {
            log.info("Zapisujemy klucze i certyfikat w keystore");

            if (_enrollmentKeyStore != null)
                _enrollmentKeyStore.setKeyEntry(_enrollmentKeyStoreAlias,
                        _enrollmentKeyStoreKey,
                        _enrollmentKeyStorePass.toCharArray(),
                        new X509Certificate[]{_clientCertificate});
            else throw new htCAException("_enrollmentKeyStore == null");

            log.info("klucze i certyfikat w keystore zapisane");
        } catch (Exception e) {
            log.log(Level.SEVERE, e.getMessage(), e);
            throw new htCAException("Błąd zapisywania danych w Keystore!\n" + e.getMessage());
        }
    }

    /**
     * Overwrites the .p12 file in the home directory with the whole keystore, protected by the
     * same password as the entry.
     */
    private void saveKeyStoreOnDisc() throws htCAException {
        try {
            log.info("Zapisujemy keystore na dysku");
            String pathStr = getKeyStoreFullPath();

            // --- zapisz keystore do pliku
            try (FileOutputStream out = new FileOutputStream(pathStr)) {
                _enrollmentKeyStore.store(out, _enrollmentKeyStorePass.toCharArray());
            }

            log.info("Keystore na dysku zapisany: " + pathStr);

        } catch (Exception e) {
            log.log(Level.SEVERE, e.getMessage(), e);
            throw new htCAException("Błąd zapisywania keystore na dysk!\n" + e.getMessage());
        }

    }

    /**
     * Issuer and subject are both the request's subject, and the signer is the enrollment private
     * key, so the result is self-signed. notAfter adds the validity days in milliseconds using
     * long arithmetic: 14 days adds 14 × 86,400,000 = 1,209,600,000 ms to notBefore. The result is
     * kept in both holder and JCA form, and any error becomes a generic htCAException whose cause
     * is only logged.
     */
    public X509Certificate generateSelfSignedCert(ClientCertReq req) throws htCAException {
        // certyfikat nie musi byc podpisany przez ta CA

        try {
            log.info("GENERUJEMY CERTYFIKAT selfsigned potrzebny dla keystore");

            ContentSigner contSig = settingSigner();

            _certGenerator = new X509v3CertificateBuilder(
                    // Issuer - Wystawca
                    req.getSubjectX500Name(),
                    req.getCertSerialNumber(),
                    req.getCertNotBefore(),
                    // notAfter:
                    new Date(req.getCertNotBefore().getTime()
                            + req.getCertValidityDays() * 24L * 60L * 60L * 1000L),
                    // Subject - Podmiot
                    req.getSubjectX500Name(),
                    // Klucze
                    req.getSubjectPublicKeyInfo());

            log.info("cert Builder OK");

            _clientX509CertHolder=_certGenerator.build(contSig);
            _clientCertificate = new JcaX509CertificateConverter().setProvider("BC").getCertificate(_clientX509CertHolder);

            return _clientCertificate;

        } catch (Exception e) {
            log.log(Level.SEVERE, e.getMessage(), e);
            throw new htCAException("Wystąpił błąd przy generowaniu certyfikatu!");
        }
    }

    /**
     * Uses the default provider's RSA generator with a 2048-bit modulus and returns a new pair on
     * each call.
     */
    public KeyPair generateKeyPair() throws NoSuchAlgorithmException {
        KeyPairGenerator kpg;

        log.info("GENERUJEMY KLUCZE ");
        kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        return kpg.genKeyPair();
    }

    /**
     * Fails on an empty certificate string. Otherwise the text goes through
     * CAUtilities.getCertBytes, and the bytes are decoded as X.509, replacing any earlier value
     * such as the self-signed certificate.
     */
    private void parseClientCert() throws htCAException, CertificateException {
        if (_enrollmentCertificate.isEmpty())
            throw new htCAException("Brak certyfikatu klienta!");

        log.info("Wczytany certyfikat:");
        log.info(_enrollmentCertificate);

        CertificateFactory cf = CertificateFactory.getInstance("X.509");

        byte[] certBytes = CAUtilities.getCertBytes(new SimpleString(_enrollmentCertificate.getBytes()));

        _clientCertificate = (X509Certificate) cf.generateCertificate(
                new ByteArrayInputStream(certBytes));
    }

    public int isInitialized() {
        return initialized;
    }

    /**
     * A home of /home/u and CN abc give /home/u/abc.p12; init reads this path, and the import
     * methods write or delete it.
     */
    private String getKeyStoreFullPath() {
        return System.getProperty("user.home") + File.separator + _enrollmentKeyStoreFileName;
    }


} // public class EnrollmentEngine
