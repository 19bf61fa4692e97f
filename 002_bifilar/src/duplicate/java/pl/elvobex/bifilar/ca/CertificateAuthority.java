/*
 * Drives two certificate workflows. As a CA, it loads a signing key from a PKCS#12 file or a
 * PKCS#11 token into CAEngine, turns the stored request parameters into a ClientCertReq, and
 * issues an X.509 certificate plus a PKCS#7 structure. As a client, it uses EnrollmentEngine to
 * create keys and a PKCS#10 request, or to import an issued certificate. The fourteen-argument
 * constructor fills the signing fields and the five-argument one fills the enrollment fields, so
 * each instance suits the methods whose fields were set. Results stay in fields that
 * prepareResponse reads later, and they are returned as string maps with fixed keys.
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

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

import pl.elvobex.bifilar.app.VersionInfo;
import pl.elvobex.bifilar.callbacks.SignatureGuiCallbacks;
import pl.elvobex.bifilar.pkcs11.Pkcs11Token;

/**
 * Przykladowa obsluga CA.
 */
public class CertificateAuthority {
	/**
	 * Built once at class load from VersionInfo and returned by getVersion.
	 */
	private static final String VERSION  = VersionInfo.getProgramName() + " wersja: " + VersionInfo.getFullVersion();
	private static final String VERSION2 = "$Id: CertificateAuthority.java 65 2019-09-17 13:32:10Z usr2 $";

    private CAEngine       caEngine = null;
    private EnrollmentEngine enrollEngine = null;
    private ClientCertReq  clientRequest;
    private String         caKeyStoreAlias = null;
    private String         caKeyStorePass = null;

    private String         reqCertValidDateStart = null;
    private long           reqCertValidDays = 0;
    /**
     * Serial 1 stays in effect only when the signing constructor is not used.
     */
    private BigInteger     reqCertSN = BigInteger.valueOf(1);
    private String         reqCrlURL;
    private String         reqCertAltDNSNames = "";
    private String         reqCertAltIPAddrs = "";
    private String         reqCertExtKeyUsage = "";
    private String         reqCertKeyUsage = "";    
    private String		   certRequest = null;
    /**
     * "0" is passed to setSubCA when genSubCA is empty.
     */
    private String         reqCertSubCA = "0";
    private String         reqCertEmail = "";
    private String         extraInfo;
    

    private X509Certificate clientCertificate = null;
    private CMSSignedData clientSignedCertificate = null;
    private String         KeyGeneratorProvider; // nazwa algorytmu dla kluczy klienta
    String prov_p11_name = null;
    
    private String         genCert_requestMethod = null;
    private String         genCert_pkcsPath      = null;
    
    private SignatureGuiCallbacks callback;

    private String enrollRequestDN;
    private String enrollRequestPIN;
    private String enrollRequestCert;
    private String enrollRequestMethod;
    private String libraryPath = null;

 	/**
 	 * Set only by initCaEngineFromSmartCard and stays null otherwise.
 	 */
 	private Pkcs11Token pkcs11;
 	
    static public String getVersion() {
        return VERSION;
    }
    
    public CertificateAuthority() {
    	checkProviders();
    }
    
    /**
     * caKsAlias, certReq, reqSN, reqValidDays and reqStartDate must be non-empty, or htCAException
     * is thrown. Optional values keep their defaults when empty, and only crlURL and extraInfo may
     * also be null.
     */
    public CertificateAuthority(String requestMethod, String pkcsPath, String caKsAlias, String certReq, String reqSN, String reqStartDate, String reqValidDays, String reqKeyUsage, String reqExtKeyUsage, String reqDnsName, String reqIpAddr, String genSubCA, String crlURL, String extraInfo) throws htCAException {
    	// Walidacja parametrów i ewentualna zamiana przekazanych parametrów

    	genCert_requestMethod = requestMethod;
    	genCert_pkcsPath = pkcsPath;
    	
    	if( caKsAlias.isEmpty() )
            throw new htCAException("Nie podano nazwy CA");
        this.caKeyStoreAlias = caKsAlias;
        
        if( certReq.isEmpty() )
            throw new htCAException("Nie podano żądania certyfikacji");
        this.certRequest = certReq;
        
        if( reqSN.isEmpty() )
            throw new htCAException("Nie podano numeru seryjnego");
        // The serial is parsed as an int before widening, so "42" gives 42, while non-numeric text
        // or a value above 2147483647 throws NumberFormatException.
        this.reqCertSN = BigInteger.valueOf(Integer.parseInt(reqSN));  
        
        if( reqValidDays.isEmpty() )
            throw new htCAException("Nie podano dni ważności certyfikatu");
        this.reqCertValidDays = Integer.parseInt(reqValidDays);
        
        if( reqStartDate.isEmpty() )
            throw new htCAException("Nie podano daty rozpoczęcia ważności certyfikatu");
        this.reqCertValidDateStart = reqStartDate;
        
        if( !reqKeyUsage.isEmpty() )
            this.reqCertKeyUsage = reqKeyUsage;
        
        if( !reqExtKeyUsage.isEmpty() )
            this.reqCertExtKeyUsage = reqExtKeyUsage;

        if( !reqDnsName.isEmpty() )
            this.reqCertAltDNSNames = reqDnsName;
        
        if( !reqIpAddr.isEmpty() )
            this.reqCertAltIPAddrs = reqIpAddr;
        
        if( !genSubCA.isEmpty() )
            this.reqCertSubCA = genSubCA;
        
        if( crlURL != null && !crlURL.isEmpty() )
            this.reqCrlURL = crlURL;
        
        // isBlank also ignores text made only of whitespace, unlike the isEmpty checks above.
        if( extraInfo != null && !extraInfo.isBlank() )
            this.extraInfo = extraInfo;

        checkProviders();
    }
    
    /**
     * Checks the DN, the method and the PIN in that order. Any exception is printed and swallowed,
     * so the object is still created, but later fields stay null and checkProviders is skipped.
     */
    public CertificateAuthority(String requestDN, String requestPIN, String clientCert, String requestMethod, String libraryPath) {
    	try {
    		if (requestDN.isEmpty())
        		throw new htCAException("Brak danych do certyfikatu");
          this.enrollRequestDN = requestDN;
          
          if (requestMethod.isEmpty())
              throw new htCAException("Metoda procesu nieznana");
          this.enrollRequestMethod = requestMethod;
          
          if (requestPIN.isEmpty())
              throw new htCAException("PIN jest pusty!");
          this.enrollRequestPIN = requestPIN;
          
        if (!clientCert.isEmpty())
              this.enrollRequestCert = clientCert;

        this.libraryPath = libraryPath;
  
        checkProviders();
      } catch(Exception e) {
          e.printStackTrace();
      }
    }
    
    private void initCaEngineFromSmartCard() {
    	// silnik CA juz zaladowany
    	if(caEngine != null) return;

    	htCAException.info("Laduje klucz CA z karty");    	
    	
	try {
	        pkcs11 = new Pkcs11Token(genCert_pkcsPath);
	        
		KeyStore keystoreCA = pkcs11.getKeyStore();

		Provider prov = pkcs11.getProvider();	
		htCAException.info("Uzywamy providera: " + prov.toString()+"\n"+prov.getInfo());
		
		htCAException.info("Keystore: " + keystoreCA.toString());
		htCAException.info("Keystore provider: "+ keystoreCA.getProvider().toString());
		
		// The token's PIN also serves as the key password given to CAEngine.
		caKeyStorePass = pkcs11.getPin();
		
		caEngine = new CAEngine(prov, keystoreCA, caKeyStoreAlias, caKeyStorePass);
	} catch(Throwable e) {
		htCAException.describeException(e);
		// Only the message goes into the RuntimeException; the full details were passed to
		// describeException first.
		throw new RuntimeException(e.getMessage());
	}
	
    }
    
    /**
     * Unlike the token path, there is no reuse check: each call prompts again, reloads the file
     * and replaces caEngine.
     */
    private void initCaEngineFromFile() throws htCAException, KeyStoreException  {
        htCAException.info("Laduje klucz CA: "+genCert_pkcsPath);
        KeyStore keystoreCA = KeyStore.getInstance("PKCS12");

        SignatureGuiCallbacks callback = new SignatureGuiCallbacks();
        caKeyStorePass = callback.GetPasswordFromCallback();        
        if (caKeyStorePass.isEmpty())
            throw new htCAException("Hasło do magazynu certyfikatów nie może być puste!");

        try {
            keystoreCA.load(new FileInputStream(genCert_pkcsPath), caKeyStorePass.toCharArray());
        } catch (Exception e) {
        	// Only this exact message maps to the wrong-password error; every other load failure
        	// becomes a file-access error that names the path.
        	if( e.getMessage().equals( "keystore password was incorrect" ) ) {
        		throw new RuntimeException("Hasło jest niepoprawne.");
        	}
        	
        	throw new RuntimeException("Wystąpił błąd z przetwarzaniem lub dostępem do pliku "+genCert_pkcsPath);
        }

        // Passes a null provider for the file keystore, and rejects the engine when isCaPkLoaded
        // reports no CA key.
        caEngine = new CAEngine(null, keystoreCA, caKeyStoreAlias, caKeyStorePass);
        if(!caEngine.isCaPkLoaded()) {
            throw new htCAException("Nie odczytano klucza CA!");
        }
    }
    
    private void initCaEngine() throws KeyStoreException, htCAException {
        try {
        	// The match is exact and case-sensitive: only "pkcs12" selects the file, and any other
        	// method uses the token.
        	if( genCert_requestMethod.equals("pkcs12") )
        		initCaEngineFromFile();
        	else
        		initCaEngineFromSmartCard();
        } catch( Exception e ) {
        	htCAException.describeException(e);
        	// Rethrowing the caught Exception fits the narrower throws clause because Java's
        	// precise rethrow sees that the try block throws only those checked types.
        	throw e;
        }
    }

    private void initEnrollEngine() {
        try {
            // An engine is built only when the DN yields a non-empty CN; otherwise enrollEngine
            // keeps its earlier value, which is null on first use. Each successful call replaces
            // the engine and runs init.
            String reqCN = ClientCertReq.getCnFromDn(enrollRequestDN);
           if (!reqCN.isEmpty()) {
            	if(enrollRequestPIN.isEmpty())
            		throw new htCAException("Brak hasła do keyStore!\n Operacja przerwana!");
                enrollEngine = new EnrollmentEngine(enrollRequestDN, enrollRequestPIN, enrollRequestCert, enrollRequestMethod, libraryPath);
                enrollEngine.init();
            }
        } catch (Exception e) {
            htCAException.describeException(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Lists the providers, adds BC and lists them again. Security.addProvider changes nothing when
     * BC is already installed, so repeated construction adds no duplicates.
     */
    public void checkProviders() {
        String bcProvName = "BC";

        // Wypisz zainstalowane providery i zarejestruj BC
        printProviders();
        registerProviderBC();
    }
    
    public void printProviders() {
        Provider[] provs = Security.getProviders();
        
        htCAException.info("Installed providers:");
        int cnt=1;
        for(Provider p : provs) {
            htCAException.info(cnt+". "+p);
            ++cnt;
        }
        // cnt starts at 1, so it is still 1 only when no provider was listed.
        if(cnt==1) { 
            htCAException.info("There is none!");
        }
        htCAException.info("------------------------");
    }

    public void registerProviderBC() {
        htCAException.info("Adding BC provider");
        Security.addProvider(new BouncyCastleProvider());
        printProviders();
    }

    /**
     * Parses the stored request text and copies each stored parameter onto it, so the signing
     * constructor must have run first.
     */
    private void prepareRequest() throws Exception {
        clientRequest = new ClientCertReq(this.certRequest);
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
    }

    /**
     * Loads the CA key, checks that isInitialized is not 0, builds the request, issues the
     * certificate and then the PKCS#7 list. Failures are rethrown as RuntimeException with the
     * original as cause; on success the certificate's text form is returned.
     */
    public String generateClientCertificate() {
        try {
            htCAException.info("Przygotowujemy CA_engine");
            initCaEngine();
            if(caEngine.isInitialized()==0) 
                throw new htCAException("CA nie zostało zainicjalizowane!");
            htCAException.info("CA zostało zainicjalizowane!");
            htCAException.info("Przygotowujemy żądanie");
            prepareRequest();
            htCAException.info("Generujemy Certyfikat klienta");
            clientCertificate = caEngine.generateCert(clientRequest);

            if(clientCertificate!=null) {
                // The PKCS#7 list is built only when a certificate was issued, so prepareResponse
                // reports an error when generation returned null.
                clientSignedCertificate = caEngine.generateSignedCertList(clientCertificate);
            }

            return clientCertificate.toString();
        } catch (Exception e) {
            htCAException.describeException(e);
            throw new RuntimeException(e.getMessage(), e);
        }
    }
    
/**
 * Runs the same sequence as generateClientCertificate, but exceptions propagate unchanged and the
 * result is the prepareResponse map.
 */
public HashMap<String, String> generateClientCertificate1() throws Exception {
            htCAException.info("Przygotowujemy CA_engine");
            initCaEngine();
            if(caEngine.isInitialized()==0) 
                throw new htCAException("CA nie zostało zainicjalizowane!");
            htCAException.info("CA zostało zainicjalizowane!");
            htCAException.info("Przygotowujemy żądanie");
            prepareRequest();
            htCAException.info("Generujemy Certyfikat klienta");
            clientCertificate = caEngine.generateCert(clientRequest);

            if(clientCertificate!=null) {
                clientSignedCertificate = caEngine.generateSignedCertList(clientCertificate);
            }

            return prepareResponse();
    }

    public HashMap<String, String> generateClientKeysAndCertificationRequest() throws htCAException {
        try {
            HashMap<String, String> response = new HashMap<String, String>();
            
            htCAException.info("Rozpoczynamy generowanie kluczy i żądania certyfikacji");
            initEnrollEngine();
            // Here only isInitialized() == 1 counts as ready, a stricter test than the != 0 check
            // in the CA path.
            if(enrollEngine.isInitialized()!=1) 
                throw new htCAException("enrollEngine nie zainicjowany");
            PKCS10CertificationRequest cr = enrollEngine.generateClientRequest();
            // The 0 makes the PEM lines separated by the literal \n; the text is returned under
            // the key "PKCS10". Any failure, including an htCAException, is rewrapped with only
            // its message kept.
            String csr = CAUtilities.getOutPKCS10Base64(cr, 0);
            response.put("PKCS10", csr);
            htCAException.info("Koniec generowania kluczy i żądania certyfikacji");
            return response;
        } catch (Exception e) {
            throw new htCAException("Generowanie kluczy i żądania certyfikacji zakończyło się niepowodzeniem.\n"+e.getMessage());
        }
    }
    
    /**
     * Adds the "wynik" success entry only when the import returns without throwing; errors become
     * a RuntimeException with the message appended.
     */
    public HashMap<String, String> importClientCertificate(boolean browserCompatibleWithWindowsKeystore) {
        HashMap<String, String> response = new HashMap<String, String>();
        try {
        	int wynik = 0;
            initEnrollEngine();
            htCAException.info("Rozpoczynamy importowanie certyfikatu");
            if(enrollEngine.isInitialized()==1)
    			wynik = enrollEngine.importClientCertificateToKeystoreAlt();
            else
                throw new htCAException("enrollEngine nie zainicjowany");
            

            htCAException.info("Koniec importowania certyfikatu");
            response.put("wynik", "Import certyfikatu zakończył się pomyślnie!");
            // An import result of 1 maps windowsKeystore to "0" and 2 maps it to "1"; any other
            // value leaves the key out.
            if( wynik == 1 )
                response.put("windowsKeystore", "0");
            else if( wynik == 2 )
                response.put("windowsKeystore", "1");
            
            return response;
        } catch (Exception e) {
            throw new RuntimeException("Wystąpił błąd importu certyfikatu użytkownika; "+e.getMessage());
        }
    }

    

    /**
     * Needs both the certificate and its PKCS#7 list from a prior generation, and otherwise fills
     * only "error". "X509" and "PKCS7" hold PEM text with literal \n separators, "bytes" holds DER
     * as hex, and "error" is "" on success. A formatting failure shows up as an empty value, not
     * as an exception.
     */
    public HashMap<String, String> prepareResponse() {

        // An instance is needed because the getOut* formatters used here are instance methods.
        CAUtilities utils = new CAUtilities();
        HashMap<String, String> response = new HashMap<String, String>();

        String certB64;

        if (this.clientCertificate!=null && this.clientSignedCertificate!=null) {
            certB64 = utils.getOutCertBase64(this.clientCertificate, 0);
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
	 * Returns null unless the smart-card path has run.
	 */
	public Pkcs11Token getPkcs11Token() {
		return pkcs11;
	}
}
