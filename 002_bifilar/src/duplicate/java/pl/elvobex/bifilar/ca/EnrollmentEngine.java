/*
 * Drives a two-phase client certificate enrollment around one key store. In the request phase (no
 * certificate text given), init creates a 2048-bit RSA key pair. generateClientRequest then builds
 * a PKCS#10 request and wraps the private key with a self-signed certificate. It stores the result
 * either in a <CN>.p12 file in the user's home directory or on the PKCS#11 token. In the import
 * phase, init reloads that file, takes the private key and drops its entry; an import method then
 * parses the issued certificate and pairs it with that key in the Windows "Windows-MY" store
 * and/or the rewritten file. All state passes through instance fields, so the constructor, init
 * and then a request or import method must run in that order.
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

import org.apache.commons.codec.binary.Hex;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

import pl.elvobex.bifilar.misc.Utils;
import pl.elvobex.bifilar.pkcs11.Pkcs11Token;

/**
 * One instance serves one DN; because alias and file name both come from its CN, two instances
 * with the same CN read and write the same .p12 file.
 */
public class EnrollmentEngine {
    /**
     * Algorithm given to JcaContentSignerBuilder in settingSigner for the self-signed certificate.
     */
    private static final String SIG_ALG = "SHA256withRSA";
    /**
     * Provider name looked up by JcaX509CertificateConverter when turning the built holder into an
     * X509Certificate.
     */
    private static final String PROVIDER = "BC";
    /**
     * Appears only in the error text init throws when no key store exists; the file store itself
     * is created with type "PKCS12".
     */
    private static final String KS_TYPE = "BCPKCS12";

    /**
     * Stays 0 until init finishes either branch, then 1; read through isInitialized.
     */
    private int initialized = 0;

    private Provider _provider = null;
    private KeyStore _enrollmentKeyStore = null;
    private String _enrollmentKeyStoreAlias;
    private String _enrollmentKeyStorePass;
    /**
     * Empty password used to read key entries in settingSigner and init; saveDataInKeyStore writes
     * entries with _enrollmentKeyStorePass instead.
     */
    private String _enrollmentKeyStorePrivKeyPass = "";
    /**
     * Private key later written with the certificate: the fresh pair's key in the request phase,
     * the key read from the file in the import phase.
     */
    private Key _enrollmentKeyStoreKey;
    /**
     * Set only by init's request branch; settingSigner prefers it over reading the key store.
     */
    private KeyPair _enrollmentKeyPair;
    /**
     * Null or empty selects init's request branch; otherwise parseClientCert turns this text into
     * _clientCertificate.
     */
    private String _enrollmentCertificate = "";

    private String _enrollmentKeyStoreFileName;
    /**
     * Compared without case: "pkcs11" chooses the token in the constructor, "pkcs12" decides
     * loading in init and file saving in generateClientRequest.
     */
    private String _enrollmentMethod = null;
    /**
     * Holds the same value as the store password; generateClientRequest appends it to the token
     * alias.
     */
    private String _enrollmentPIN = null;
    private String _enrollmentDN = null;
    private String _enrollmentCN = null;
    private String _libraryPath = null;


    private X509v3CertificateBuilder _certGenerator;

    /**
     * Holds the self-signed certificate after generateClientRequest and the issued one after
     * parseClientCert; each key entry written uses it as a one-element chain.
     */
    public X509Certificate _clientCertificate = null;
    public X509CertificateHolder _clientX509CertHolder;
    public X500Name _clientSubjectName;
    /**
     * Non-null only for the "pkcs11" method, which is the only path that uses it.
     */
    private Pkcs11Token pkcs11Token = null;

    /**
     * Only "pkcs11" (any case) takes provider and key store from the token; any other method gets
     * an unloaded Bouncy Castle PKCS12 store. For DN "CN=client01,O=x" the alias becomes
     * "client01" and the file name "client01.p12". Any failure, including a NullPointerException
     * from a null requestMethod, is rethrown as RuntimeException.
     */
    public EnrollmentEngine(
            String requestDN,
            String requestPass,
            String pkcs7Cert,
            String requestMethod,
            String libraryPath

    ) {
        try {
            htCAException.info("Enrollment engine - start");
            this._libraryPath = libraryPath;
            if (requestMethod.equalsIgnoreCase("pkcs11")) {
                pkcs11Token = new Pkcs11Token(this._libraryPath);
                _provider = pkcs11Token.getProvider();
                _enrollmentKeyStore = pkcs11Token.getKeyStore();
            } else {
                this._provider = new  BouncyCastleProvider();
                _enrollmentKeyStore = KeyStore.getInstance("PKCS12", this._provider);
            }
            this._enrollmentDN = requestDN;
            this._enrollmentCN = ClientCertReq.getCnFromDn(requestDN);
            this._enrollmentMethod = requestMethod;
            this._enrollmentKeyStoreAlias = _enrollmentCN;
            this._enrollmentKeyStorePass = requestPass;
            // The single requestPass serves both as store password and as PIN.
            this._enrollmentPIN = requestPass;
            this._enrollmentCertificate = pkcs7Cert;
            this._enrollmentKeyStoreFileName = _enrollmentCN.concat(".p12");
        } catch (Throwable e1) {
            htCAException.describeException(e1);
            throw new RuntimeException(e1);
        }
    }


    /**
     * Chooses the signing key: the generated pair if present, otherwise the entry under the alias
     * read with the empty password; returns null when there is neither a pair nor a key store.
     */
    private ContentSigner settingSigner() throws NoSuchAlgorithmException, UnrecoverableEntryException, KeyStoreException, OperatorCreationException, htCAException {
        ContentSigner contSig = null;
        PrivateKey enrollPK = null;
        if (_enrollmentKeyPair == null) {
            if (_enrollmentKeyStore != null) {
                KeyStore.ProtectionParameter kspp = new KeyStore.PasswordProtection(_enrollmentKeyStorePrivKeyPass.toCharArray());
                KeyStore.PrivateKeyEntry pke = (KeyStore.PrivateKeyEntry) _enrollmentKeyStore.getEntry(_enrollmentKeyStoreAlias, kspp);
                // getEntry returns null when the alias has no entry, which is turned into
                // htCAException here.
                if (pke == null) {
                    throw new htCAException("Błąd wczytywania klucza prywatnego");
                }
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
     * Chooses the phase by whether certificate text was supplied and sets initialized to 1 only if
     * the chosen branch completes.
     */
    public void init() throws htCAException, NoSuchAlgorithmException, CertificateException, IOException, KeyStoreException, UnrecoverableKeyException {
        if (_enrollmentCertificate == null || _enrollmentCertificate.isEmpty()) {
            htCAException.info("Inicjuje Enrollment engine - etap generowania żądania");
            if (_enrollmentMethod.equalsIgnoreCase("pkcs12")) {
                // A KeyStore must be loaded before entries can be set; loading from a null stream
                // creates an empty store for saveDataInKeyStore to fill later.
                _enrollmentKeyStore.load(null, _enrollmentKeyStorePass.toCharArray());
            }
            _enrollmentKeyPair = generateKeyPair();
            _enrollmentKeyStoreKey = _enrollmentKeyPair.getPrivate();
        } else {
            htCAException.info("Inicjuje Enrollment engine - etap wczytywania certyfikatu");
            if (_enrollmentKeyStore == null) {
                throw new htCAException("Nie mozna utworzyc KeyStore " + KS_TYPE);
            }
            // Reads the file that saveKeyStoreOnDisc wrote in the request phase, using the same
            // password; a missing file throws FileNotFoundException out of init.
            try (InputStream is = new FileInputStream(getKeyStoreFullPath())) {
                _enrollmentKeyStore.load(is, _enrollmentKeyStorePass.toCharArray());
            }
            // The import phase needs the earlier private key, so a store without a key entry under
            // the alias stops here.
            if (!_enrollmentKeyStore.isKeyEntry(_enrollmentKeyStoreAlias)) {
                throw new htCAException("W magazynie certyfikatów nie odnaleziono kluczy powiązanych z certyfikatem!");
            }
            htCAException.info("Wczytujemy klucz z keystore");
            _enrollmentKeyStoreKey = _enrollmentKeyStore.getKey(_enrollmentKeyStoreAlias, _enrollmentKeyStorePrivKeyPass.toCharArray());
            htCAException.info("usuwamy kontener z keystora");
            // Removes the entry only in memory, so saveDataInKeyStore can set the key again under
            // the same alias with the issued certificate; the file is unchanged until
            // saveKeyStoreOnDisc.
            _enrollmentKeyStore.deleteEntry(_enrollmentKeyStoreAlias);
        }
        initialized = 1;
        htCAException.info("Enrollment engine - zainicjowany");
    }

    /**
     * Needs init's request branch first; without a key pair the getPrivate call throws, and like
     * every failure here it is rethrown as htCAException with the cause's message.
     */
    public PKCS10CertificationRequest generateClientRequest()
            throws htCAException {
        try {
            htCAException.info("generujemy CSR:");
            PKCS10CertificationRequest certificationRequest = ClientCertReq.genPKCS10(
                    _enrollmentDN, _enrollmentKeyPair.getPrivate(), _enrollmentKeyPair.getPublic());
            // The request is wrapped as text and parsed back so that ClientCertReq supplies the
            // subject, public key info and attributes for the certificate built next.
            String envelopedCSR = CAUtilities.envelopePKCS10Request(certificationRequest);
            htCAException.info(envelopedCSR);

            ClientCertReq clientRequest = new ClientCertReq(envelopedCSR);
            // generateSelfSignedCert reads serial, start date and validity from clientRequest
            // through its getters.
            clientRequest.setReqCertAttributes(BigInteger.valueOf(1), "2019-09-16", "", "", "", 0, 14, "0");

            // Storing a private key needs a certificate chain, so a self-signed certificate stands
            // in until the issued one is imported.
            this.generateSelfSignedCert(clientRequest);
            if (_enrollmentMethod.equalsIgnoreCase("pkcs12")) {
                this.saveDataInKeyStore();
                this.saveKeyStoreOnDisc();
            } else {
                // Example: alias "client01" and PIN "1234" give token alias "client01_1234".
                String newAlias = _enrollmentKeyStoreAlias + "_" + _enrollmentPIN;
                pkcs11Token.createEntryWithPrivateKey(newAlias, _enrollmentKeyStoreKey, new X509Certificate[]{_clientCertificate});
            }
            return certificationRequest;
        } catch (Exception e) {
            htCAException.describeException(e);
            throw new htCAException(
                    "Generowanie żądania certyfikacji zakończone niepowodzeniem.\n" + e.getMessage());
        }
    }

    /**
     * Returns 2 when the Windows branch ran and 1 when the .p12 file was rewritten instead. The
     * Windows branch runs only when the caller asks for it and Utils reports support. Root CA
     * installation failures there are only printed, while any other failure becomes htCAException.
     */
    public int importClientCertificateToKeystore(boolean browserCompatibleWithWindowsKeystore, String libraryPath) throws htCAException {
        int pkcs11Ready = 1;
        try {
            if (this._enrollmentKeyStore == null) throw new NullPointerException("_enrollmentKeyStore == null");
            this.parseClientCert();
            if (browserCompatibleWithWindowsKeystore && Utils.isWindowsKeystoreSupported()) {
                this.addKeyEntryToWindowsKeystore();


                try {
                    this.installRootCaCertificateInWindowsKeystore();
                } catch (Exception e) {
                    System.out.println("Nie udało się zainstalować certyfikatu ROOT CA; " + e.getMessage());
                }

                // Only after the key entry is confirmed in Windows-MY is the on-disk file removed.
                this.deleteKeystoreFromDiskIfAddedProperlyToWindowsKeystore();
                pkcs11Ready = 2;
            } else {
                this.saveDataInKeyStore();
                this.saveKeyStoreOnDisc();
            }

            return pkcs11Ready;
        } catch (Exception e) {
            htCAException.describeException(e);
            throw new htCAException("Wystąpił błąd przy importowaniu certyfikatu! (" + e.getMessage() + ")");
        }

    }

    /**
     * Always rewrites the .p12 file first and, when Windows is supported, also adds the key there
     * and returns 2, keeping the file either way.
     */
    public int importClientCertificateToKeystoreAlt() throws htCAException {
        int pkcs11Ready = 1;
        try {
            if (this._enrollmentKeyStore == null) throw new NullPointerException("_enrollmentKeyStore == null");
            this.parseClientCert();
            this.saveDataInKeyStore();
            this.saveKeyStoreOnDisc();
            if (Utils.isWindowsKeystoreSupported()) {
                this.addKeyEntryToWindowsKeystore();

                try {
                    this.installRootCaCertificateInWindowsKeystore();
                } catch (Exception e) {
                    System.out.println("Nie udało się zainstalować certyfikatu ROOT CA; " + e.getMessage());
                }

                pkcs11Ready = 2;
            }
            return pkcs11Ready;
        } catch (Exception e) {
            htCAException.describeException(e);
            throw new htCAException("Wystąpił błąd przy importowaniu certyfikatu! (" + e.getMessage() + ")");
        }
    }

    private void addKeyEntryToWindowsKeystore() throws htCAException {

        try {
            System.out.println("::addKeyEntryToWindowsKeystore");

            if (this._enrollmentKeyStore == null) throw new NullPointerException("_enrollmentKeyStore == null");

            // Uses the key init read from the file, not one from _enrollmentKeyStore.
            Key privateKey = this._enrollmentKeyStoreKey;

            KeyStore ks = KeyStore.getInstance("Windows-MY");
            // For the Windows-MY type, load and store take null stream and password; entries go to
            // the system store.
            ks.load(null, null);
            ks.setKeyEntry(this._enrollmentKeyStoreAlias, privateKey, null, new X509Certificate[]{this._clientCertificate});
            ks.store(null, null);
            System.out.println("Certyfikat dodany do MSKS");
        } catch (Exception e) {
            htCAException.describeException(e);
            throw new htCAException("Błąd zapisywania danych w Windows Keystore!\n" + e.getMessage());
        }
    }

    /**
     * Deletes the .p12 file only when a Windows-MY entry whose alias contains the enrollment alias
     * holds the same public key as the issued certificate. On a match it also clears
     * _enrollmentKeyStore. Every error is only reported, so the import still succeeds.
     */
    private void deleteKeystoreFromDiskIfAddedProperlyToWindowsKeystore() {

        try {
            KeyStore ks = KeyStore.getInstance("Windows-MY");
            ks.load(null, null);
            if (ks.isKeyEntry(this._enrollmentKeyStoreAlias)) {
                PublicKey clientPublicKey = this._clientCertificate.getPublicKey();
                Enumeration<String> aliases = ks.aliases();
                String alias;
                while (aliases.hasMoreElements()) {
                    alias = aliases.nextElement();
                    // A substring test, so an alias such as "client01 (2)" also matches
                    // "client01".
                    if (alias.contains(this._enrollmentKeyStoreAlias)) {
                        X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
                        PublicKey extractedPublicKey = cert.getPublicKey();
                        if (extractedPublicKey != null && clientPublicKey != null && extractedPublicKey.equals(clientPublicKey)) {
                            this._enrollmentKeyStore = null;
                            File keystoreFile = new File(this.getKeyStoreFullPath());
                            keystoreFile.delete();
                            return;
                        }
                    }
                }
            }
        } catch (Exception e) {
            htCAException.info("Blad podczas usuwania keystore z dysku: " + e.getMessage());
        }
    }

    /**
     * Adds the CA certificate from Utils to Windows-ROOT under its CN as alias. checkValidity
     * throws for an expired or not-yet-valid certificate, which stops installation before the
     * store is touched.
     */
    private void installRootCaCertificateInWindowsKeystore() throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {

        X509Certificate rootCaCert = Utils.getElvobexCaCertificate();
        Principal subjectDN = rootCaCert.getSubjectDN();
        String cnFromDn = ClientCertReq.getCnFromDn(subjectDN.toString());

        rootCaCert.checkValidity();
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        // The SHA-1 digest of the encoded certificate is only printed as a thumbprint; nothing
        // compares it.
        byte[] digest = md.digest(rootCaCert.getEncoded());
        String thumbprint = Hex.encodeHexString(digest);
        System.out.println("SHA-1 thumbprint: " + thumbprint);

        KeyStore winKeyStore = KeyStore.getInstance("Windows-ROOT");
        winKeyStore.load(null, null);

        // Presence is judged by alias alone, so any certificate already stored under that CN
        // counts as installed.
        Certificate certificate = winKeyStore.getCertificate(cnFromDn);
        if (certificate != null) {
            System.out.println("Certyfikat HT ROOT CA jest już w Windows ROOT Keystore");
        } else {
            winKeyStore.setCertificateEntry(cnFromDn, rootCaCert);
            winKeyStore.store(null, null);
            System.out.println("Zaimportowano certyfikat ROOT CA do Windows ROOT Keystore");
        }
    }

    private void saveDataInKeyStore() throws htCAException {

        try {
            htCAException.info("Zapisujemy klucze i certyfikat w keystore");
            if (this._enrollmentKeyStore == null) throw new htCAException("_enrollmentKeyStore == null");

            // setKeyEntry replaces an existing entry with the same alias; the entry password here
            // is the store password.
            this._enrollmentKeyStore.setKeyEntry(this._enrollmentKeyStoreAlias,
                    this._enrollmentKeyStoreKey, _enrollmentKeyStorePass.toCharArray(),
                    new X509Certificate[]{_clientCertificate});
            htCAException.info("klucze i certyfikat w keystore zapisane");
        } catch (Exception e) {
            htCAException.describeException(e);
            throw new htCAException("Błąd zapisywania danych w Keystore!\n" + e.getMessage());
        }
    }

    private void saveKeyStoreOnDisc() throws htCAException {

        try {
            htCAException.info("Zapisujemy keystore na dysku");
            String pathStr = getKeyStoreFullPath();
            // Overwrites any existing file at the path.
            FileOutputStream out = new FileOutputStream(pathStr);
            _enrollmentKeyStore.store(out, _enrollmentKeyStorePass.toCharArray());
            out.close();
            htCAException.info("Keystore na dysku zapisany: " + pathStr);
        } catch (Exception e) {
            htCAException.describeException(e);
            throw new htCAException("Błąd zapisywania keystore na dysk!\n" + e.getMessage());
        }
    }

    /**
     * Subject also serves as issuer, and the certificate is signed with the settingSigner key. The
     * public key comes from req's subject public key info. It is stored in _clientCertificate for
     * later key entries.
     */
    public X509Certificate generateSelfSignedCert(ClientCertReq req)
            throws htCAException {
        try {
            htCAException.info("GENERUJEMY CERTYFIKAT selfsigned potrzebny dla keystore");
            ContentSigner contSig = settingSigner();

            // The long factors keep the multiplication in long, so an int day count cannot
            // overflow: 14 days gives 14 * 86,400,000 = 1,209,600,000 ms after notBefore.
            this._certGenerator = new X509v3CertificateBuilder(req.getSubjectX500Name(), req.getCertSerialNumber(),
                    req.getCertNotBefore(), new Date(req.getCertNotBefore().getTime() + req.getCertValidityDays()
                    * 24L * 60L * 60L * 1000L), req.getSubjectX500Name(), req.getSubjectPublicKeyInfo());
            htCAException.info("cert Builder OK");

            this._clientX509CertHolder = this._certGenerator.build(contSig);
            this._clientCertificate = new JcaX509CertificateConverter().setProvider(PROVIDER)
                    .getCertificate(this._clientX509CertHolder);

            return this._clientCertificate;
        } catch (Exception localException) {
            htCAException.describeException(localException);
            throw new htCAException(
                    "Wystąpił błąd przy generowaniu certyfikatu!");
        }
    }

    /**
     * Uses the first installed provider offering RSA, not necessarily the one chosen in the
     * constructor.
     */
    public KeyPair generateKeyPair()
            throws NoSuchAlgorithmException {
        htCAException.info("GENERUJEMY KLUCZE ");
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        return kpg.genKeyPair();
    }

    /**
     * Replaces the self-signed _clientCertificate with the certificate parsed from the constructor
     * text; a null text throws NullPointerException before the emptiness message.
     */
    private void parseClientCert() throws htCAException, CertificateException {
        if (_enrollmentCertificate.isEmpty()) {
            throw new htCAException("Brak certyfikatu klienta!");
        }
        htCAException.info("Wczytany certyfikat:");
        htCAException.info(_enrollmentCertificate);
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        // getBytes uses the platform default charset; CAUtilities.getCertBytes produces the bytes
        // that CertificateFactory parses.
        SimpleString clientCert = new SimpleString(_enrollmentCertificate.getBytes());
        byte[] certBytes = CAUtilities.getCertBytes(clientCert);
        this._clientCertificate = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certBytes));
    }

    /**
     * Same parsing as the instance method but returns the certificate without touching any field.
     */
    public static X509Certificate parseClientCert(String clientCert) throws IOException, htCAException, CertificateException
    {
        if (clientCert.isEmpty()) {
            throw new htCAException("Brak certyfikatu klienta!");
        }

        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        SimpleString simpleStringCert = new SimpleString(clientCert.getBytes());
        byte[] certBytes = CAUtilities.getCertBytes(simpleStringCert);
        X509Certificate temporaryClientCertificate = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certBytes));
        return temporaryClientCertificate;
    }

    public int isInitialized() {
        return this.initialized;
    }


    /**
     * Example: user.home "/home/u" and CN "client01" give "/home/u/client01.p12".
     */
    private String getKeyStoreFullPath() {
        return System.getProperty("user.home") + File.separator + this._enrollmentKeyStoreFileName;
    }

}
