/*
 * Drives two workflows, chosen by the constructor used. The fourteen-argument constructor stores
 * the CA-side parameters; generateClientCertificate then loads the CA key from a PKCS#12 file or a
 * PKCS#11 card, signs the stored PKCS#10 request, and returns X.509, hex DER and PKCS#7 forms in a
 * map. The five-argument constructor stores enrollment data that
 * generateClientKeysAndCertificationRequest and importClientCertificate hand to EnrollmentEngine.
 * Each constructor registers the BouncyCastle provider, and the engines are created only when an
 * operation runs. An operation works only on an instance built by the matching constructor.
 */
package pl.elvobex.bifilar.ca;

import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

import pl.elvobex.bifilar.app.VersionInfo;
import pl.elvobex.bifilar.callbacks.SignatureGuiCallbacks;
import pl.elvobex.bifilar.pkcs11.Pkcs11Token;

/**
 * Obsluga aplikacji CA.
 */
public class CertificateAuthority {
    private final static Logger log = Logger.getLogger(CertificateAuthority.class.getName());
    /**
     * Built once, at class load, from VersionInfo.
     */
    private final static String VERSION = VersionInfo.getProgramName() + " wersja: " + VersionInfo.getFullVersion();

    private CAEngine caEngine = null;
    private EnrollmentEngine enrollEngine = null;

    // pola do konfiguracji klucza CA:
    private String caKeyStoreAlias = null;
    private String caKeyStorePass = null;

    private String reqCertValidDateStart = null;
    private long reqCertValidDays = 0;
    /**
     * Defaults that stay in effect with the no-argument constructor; the request constructor
     * overwrites the required ones.
     */
    private BigInteger reqCertSN = BigInteger.valueOf(1);
    private String reqCrlURL;
    private String reqCertAltDNSNames = "";
    private String reqCertAltIPAddrs = "";
    private String reqCertExtKeyUsage = "";
    private String reqCertKeyUsage = "";
    private String certRequest = null;
    /**
     * Sub-CA flag kept as a string, "0" by default, and passed unchanged to
     * ClientCertReq.setSubCA.
     */
    private String reqCertSubCA = "0";
    private String reqCertEmail = "";
    private String extraInfo;

    /**
     * Set by generateClientCertificate and read by prepareResponse; both must be non-null for a
     * response without an error.
     */
    private X509Certificate clientCertificate = null;
    private CMSSignedData clientSignedCertificate = null;

    // metoda dla CA ("pkcs12" lub karta)
    private String genCert_requestMethod = null;

    // ścieżka do modułu PKCS#11 lub pliku PKCS#12
    private String genCert_pkcsPath = null;

    // pola dla EnrollEngine:
    private String enrollRequestDN;
    private String enrollRequestPIN;
    private String enrollRequestCert;
    private String enrollRequestMethod;
    private String libraryPath = null;

    // moduł obsługi karty PKCS#11
    private Pkcs11Token pkcs11;

    public static String getVersion() {
        return VERSION;
    }

    public CertificateAuthority() {
        checkProviders();
    }

    /**
     * An empty required argument throws htCAException. A null one fails on isEmpty with
     * NullPointerException instead; only crlURL and extraInfo may be null.
     */
    public CertificateAuthority(String requestMethod, String pkcsPath, String caKsAlias, String certReq, String reqSN, String reqStartDate, String reqValidDays, String reqKeyUsage, String reqExtKeyUsage, String reqDnsName, String reqIpAddr, String genSubCA, String crlURL, String extraInfo) throws htCAException {
        genCert_requestMethod = requestMethod;
        genCert_pkcsPath = pkcsPath;

        if (caKsAlias.isEmpty()) throw new htCAException("Nie podano nazwy CA");
        caKeyStoreAlias = caKsAlias;

        if (certReq.isEmpty())
            throw new htCAException("Nie podano \u017c\u0105dania certyfikacji");
        certRequest = certReq;

        if (reqSN.isEmpty()) throw new htCAException("Nie podano numeru seryjnego");
        // The serial is parsed as an int, so text outside the int range or non-numeric text throws
        // NumberFormatException. For example, "1024" becomes BigInteger 1024.
        reqCertSN = BigInteger.valueOf(Integer.parseInt(reqSN));

        if (reqValidDays.isEmpty()) throw new htCAException("Nie podano dni wa\u017cno\u015bci certyfikatu");
        // Parsed as an int, then widened into the long field.
        reqCertValidDays = Integer.parseInt(reqValidDays);

        if (reqStartDate.isEmpty())
            throw new htCAException("Nie podano daty rozpocz\u0119cia wa\u017cno\u015bci certyfikatu");
        reqCertValidDateStart = reqStartDate;

        if (!reqKeyUsage.isEmpty())
            reqCertKeyUsage = reqKeyUsage;

        if (!reqExtKeyUsage.isEmpty())
            reqCertExtKeyUsage = reqExtKeyUsage;

        if (!reqDnsName.isEmpty())
            reqCertAltDNSNames = reqDnsName;

        if (!reqIpAddr.isEmpty())
            reqCertAltIPAddrs = reqIpAddr;

        if (!genSubCA.isEmpty())
            reqCertSubCA = genSubCA;

        if (crlURL != null && !crlURL.isEmpty())
            reqCrlURL = crlURL;

        // An extraInfo that is only whitespace is ignored, so the field stays null.
        if (extraInfo != null && !extraInfo.isBlank())
            this.extraInfo = extraInfo;

        checkProviders();
    }

    /**
     * Enrollment constructor; an empty clientCert leaves enrollRequestCert null, and validation
     * failures throw RuntimeException rather than htCAException.
     */
    public CertificateAuthority(String requestDN, String requestPIN, String clientCert, String requestMethod, String libraryPath) {
        if (requestDN.isEmpty())
            throw new RuntimeException("Brak danych do certyfikatu");
        enrollRequestDN = requestDN;

        if (requestMethod.isEmpty())
            throw new RuntimeException("Metoda procesu nieznana");
        enrollRequestMethod = requestMethod;

        if (requestPIN.isEmpty())
            throw new RuntimeException("PIN jest pusty!");
        enrollRequestPIN = requestPIN;

        if (!clientCert.isEmpty())
            enrollRequestCert = clientCert;

        this.libraryPath = libraryPath;

        checkProviders();
    }

    private void initCaEngineFromSmartCard() {
        // Returns early once an engine exists, so the token is opened only once per instance; the
        // file path has no such guard and reloads on each call.
        if (this.caEngine != null) {
            return;
        }

        log.info("Laduje klucz CA z karty");

        try {
            this.pkcs11 = new Pkcs11Token(this.genCert_pkcsPath);
            final KeyStore keystoreCA = this.pkcs11.getKeyStore();
            final Provider prov = this.pkcs11.getProvider();

            log.info("Uzywamy providera: " + prov.toString() + "\n" + prov.getInfo());
            log.info("Keystore: " + keystoreCA.toString());
            log.info("Keystore provider: " + keystoreCA.getProvider().toString());

            // The PIN held by the token is also used as the key store password for CAEngine.
            this.caKeyStorePass = this.pkcs11.getPin();

            this.caEngine = new CAEngine(prov, keystoreCA, this.caKeyStoreAlias, this.caKeyStorePass);
        } catch (Throwable e) {
            log.log(Level.SEVERE, e.getMessage(), e);
            // Only the message is rethrown; the full cause appears only in the log above.
            throw new RuntimeException(e.getMessage());
        }
    }

    private void initCaEngineFromFile() throws htCAException, KeyStoreException {
        log.info("Laduje klucz CA: " + genCert_pkcsPath);

        KeyStore keystoreCA = KeyStore.getInstance("PKCS12");
        SignatureGuiCallbacks callback = new SignatureGuiCallbacks();
        // pobiera haslo do keystore CA gui cmd
        this.caKeyStorePass = callback.GetPasswordFromCallback();
        if (this.caKeyStorePass.isEmpty()) {
            throw new htCAException("Has\u0142o do magazynu certyfikat\u00f3w nie mo\u017ce by\u0107 puste!");
        }
        try {
            keystoreCA.load(new FileInputStream(this.genCert_pkcsPath), this.caKeyStorePass.toCharArray());
        } catch (Exception e) {
            // The exact message text is compared so a wrong password gets its own error; any other
            // failure reports a generic file access error.
            if (e.getMessage().equals("keystore password was incorrect")) {
                throw new RuntimeException("Has\u0142o jest niepoprawne.");
            }
            throw new RuntimeException(
                    "Wyst\u0105pi\u0142 b\u0142\u0105d z przetwarzaniem lub dost\u0119pem do pliku " + this.genCert_pkcsPath);
        }

        // Passes a null provider, unlike the smart-card path, which passes the token's provider.
        this.caEngine = new CAEngine(null, keystoreCA, this.caKeyStoreAlias, this.caKeyStorePass);
        // sprawdza poprawnosc danych Ca Engine:
        if (!this.caEngine.isCaPkLoaded()) {
            throw new htCAException("Nie odczytano klucza CA!");
        }
    }

    private void initCaEngine() throws KeyStoreException, htCAException {
        try {
            // Any method other than the exact string pkcs12 selects the smart-card path.
            if (this.genCert_requestMethod.equals("pkcs12")) {
                initCaEngineFromFile();
            } else {
                initCaEngineFromSmartCard();
            }
        } catch (Exception e) {
            log.log(Level.SEVERE, e.getMessage(), e);
            throw e;
        }
    }

    private void initEnrollEngine() {
        try {
            // The engine is built only when the DN yields a non-empty CN; otherwise enrollEngine
            // keeps its previous value, null on a new instance.
            String reqCN = ClientCertReq.getCnFromDn(this.enrollRequestDN);
            if (!reqCN.isEmpty()) {
                if (this.enrollRequestPIN.isEmpty()) {
                    throw new htCAException("Brak has\u0142a do keyStore!\n Operacja przerwana!");
                }

                this.enrollEngine = new EnrollmentEngine(this.enrollRequestDN, this.enrollRequestPIN, this.enrollRequestCert, this.enrollRequestMethod, this.libraryPath);
                // init runs right after construction, before any caller asks isInitialized.
                this.enrollEngine.init();
            }
        } catch (Exception e) {
            log.log(Level.SEVERE, e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Called from every constructor; logs the provider list, adds BouncyCastle, then logs the list
     * again.
     */
    public void checkProviders() {

        printProviders();
        // provider BC jest dodawany zawsze
        registerProviderBC();
    }

    public void printProviders() {
        Provider[] provs = Security.getProviders();
        log.info("Installed providers:");
        int cnt = 1;
        for (Provider p : provs) {
            log.info(cnt + ". " + p);
            cnt++;
        }
        // cnt still being 1 means the loop ran zero times.
        if (cnt == 1)
            log.info("There is none!");
        log.info("------------------------");
    }

    public void registerProviderBC() {
        log.info("Adding BC provider");
        // Security.addProvider leaves the list unchanged when a provider of the same name is
        // already installed, so repeated construction adds no duplicates.
        Security.addProvider(new BouncyCastleProvider());
        printProviders();
    }

    /**
     * Builds the request object from the stored request fields.
     *
     * @return request object for certificate signing.
     * @throws Exception
     */
    private ClientCertReq prepareRequest() throws Exception {
        // Copies the stored fields into ClientCertReq; the raw request text is handed to its
        // constructor.
        ClientCertReq clientRequest = new ClientCertReq(this.certRequest);
        clientRequest.setCertSerialNumber(this.reqCertSN);
        clientRequest.setCertValidityDays(this.reqCertValidDays);
        clientRequest.parseKeyUsage(this.reqCertKeyUsage);
        clientRequest.setCertEmail(this.reqCertEmail);
        clientRequest.setCertNotBefore(this.reqCertValidDateStart);
        clientRequest.parseCertExtKeyUsage(this.reqCertExtKeyUsage);
        clientRequest.parseCertDNSName(this.reqCertAltDNSNames);
        clientRequest.parseCertIPAddress(this.reqCertAltIPAddrs);
        clientRequest.setSubCA(this.reqCertSubCA);
        clientRequest.setCrlURL(this.reqCrlURL);
        clientRequest.setExtraInfo(this.extraInfo);
        return clientRequest;
    }

    public HashMap<String, String> generateClientCertificate() throws Exception {
        log.info("Przygotowujemy CA_engine");

        initCaEngine();
        // isInitialized returns an int, and 0 means the engine cannot sign.
        if (this.caEngine.isInitialized() == 0) {
            throw new htCAException("CA nie zosta\u0142o zainicjalizowane!");
        }

        log.info("CA zosta\u0142o zainicjalizowane!");
        log.info("Przygotowujemy \u017c\u0105danie");

        ClientCertReq clientRequest = prepareRequest();

        log.info("Generujemy Certyfikat klienta");

        // generuj certyfikat
        this.clientCertificate = this.caEngine.generateCert(clientRequest);
        // PKCS#7 wrapping is attempted only when signing produced a certificate; otherwise
        // prepareResponse returns only the error entry.
        if (clientCertificate != null) {
            this.clientSignedCertificate = this.caEngine.generateSignedCertList(this.clientCertificate);
        }

        return prepareResponse();
    }

    public HashMap<String, String> generateClientKeysAndCertificationRequest() throws htCAException {
        try {
            HashMap<String, String> response = new HashMap<>();
            log.info("Rozpoczynamy generowanie kluczy i \u017c\u0105dania certyfikacji");
            this.initEnrollEngine();
            if (this.enrollEngine.isInitialized() != 1) {
                throw new htCAException("enrollEngine nie zainicjowany");
            }

            PKCS10CertificationRequest cr = this.enrollEngine.generateClientRequest();
            // fileOutput 0 makes the line breaks escaped backslash-n pairs, so the CSR fits in a
            // single-line map value.
            String csr = CAUtilities.getOutPKCS10Base64(cr, 0);
            response.put("PKCS10", csr);
            log.info("Koniec generowania kluczy i \u017c\u0105dania certyfikacji");
            return response;
        } catch (Exception e) {
            // Any failure, including an uninitialized engine, becomes htCAException with the
            // cause's message appended but the cause not chained.
            throw new htCAException("Generowanie kluczy i \u017c\u0105dania certyfikacji zako\u0144czy\u0142o si\u0119 niepowodzeniem.\n" + e.getMessage());
        }
    }

    public HashMap<String, String> importClientCertificate(boolean browserCompatibleWithWindowsKeystore) {
        HashMap<String, String> response = new HashMap<>();
        try {
            int wynik = 0;
            this.initEnrollEngine();

            log.info("Rozpoczynamy importowanie certyfikatu");

            // When the engine is not initialized no import runs, wynik stays 0, and the success
            // message is still returned without a windowsKeystore entry.
            if (this.enrollEngine.isInitialized() == 1) {
                wynik = this.enrollEngine.importClientCertificateToKeystoreAlt();
            }
            log.info("Koniec importowania certyfikatu");

            response.put("wynik", "Import certyfikatu zako\u0144czy\u0142 si\u0119 pomy\u015blnie!");
            // Result 1 sets windowsKeystore to "0" and result 2 sets it to "1"; any other value
            // adds no key.
            if (wynik == 1) {
                response.put("windowsKeystore", "0");
            } else if (wynik == 2) {
                response.put("windowsKeystore", "1");
            }
            return response;
        } catch (Exception e) {
            throw new RuntimeException("Wyst\u0105pi\u0142 b\u0142\u0105d importu certyfikatu u\u017cytkownika; " + e.getMessage());
        }
    }

    public HashMap<String, String> prepareResponse() {
        // An instance is created because the certificate writers used here are instance methods.
        CAUtilities utils = new CAUtilities();
        HashMap<String, String> response = new HashMap<>();

        // On success the map holds X509, bytes, PKCS7 and an empty error; otherwise it holds only
        // error.
        if (clientCertificate != null && clientSignedCertificate != null) {
            String certB64 = utils.getOutCertBase64(this.clientCertificate, 0);
            response.put("X509", certB64);
            response.put("bytes", utils.getOutCert(this.clientCertificate));
            certB64 = utils.getOutCertPKCS7(this.clientSignedCertificate, 0);
            response.put("PKCS7", certB64);
            response.put("error", "");
        } else {
            response.put("error", "Brak wygenerowanego certyfikatu clienta");
        }

        return response;
    }

    /**
     * @return karta pkcs11 z kluczem prywatnym
     */
    public Pkcs11Token getPkcs11Token() {
        // Null until initCaEngine has taken the smart-card path.
        return this.pkcs11;
    }
}
