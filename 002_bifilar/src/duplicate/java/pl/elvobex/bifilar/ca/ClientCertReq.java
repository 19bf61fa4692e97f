package pl.elvobex.bifilar.ca;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.jce.netscape.NetscapeCertRequest;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

/**
 * ClientCertReq - klasa reprezentujaca jedno zadanie wystawienia certyfikatu (PKCS#10 lub SPKAC)
 *
 */
public class ClientCertReq {
	private PublicKey        _reqPubKey = null;
	private String           _reqSubjectDN = "";
    private X500Name         _subjectDN;
	private BigInteger       _reqSN = BigInteger.valueOf(-1); 
    private String crlURL;
    private String extraInfo;
	private Date	         _reqStartDate = null;
	private long	         _reqDays = 365;
	private int 	         _reqKeyUsage = 0;
	private Vector<KeyPurposeId> _reqExtKeyUsage; // lista EKU (OID-y)
	private KeyPurposeId []  _reqExtKeyUsage2;    // tablica EKU (OID-y)
	private Vector<String>   _reqDnsNames; // lista nazw domenowych
    private Vector<String>   _reqIpAddresses; // lista adresów IP
	private String           _reqEmail = ""; // email do SubjectAltName
	private boolean          _isSubCa = false;
	private int              _subCaDepth = 0;
	private X509CertificateHolder _x509ClientCert;
	private String certRequest;

	// pomocnicze
	private String pkcs7_out="";
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	public ClientCertReq() { clearReq();}
	
	public ClientCertReq(String certReq, BigInteger sn, Date startDate, long days, int keyUsage,
			String email, boolean subCa) {
		clearReq();
		certRequest = certReq;
		_reqSN = sn;
		_reqStartDate = startDate;
		_reqDays = days;
		_reqKeyUsage = keyUsage;
		_reqEmail = email;
		_isSubCa = subCa;
	}
	
	public ClientCertReq(String certReq) throws htCAException {
		clearReq();
		certRequest = certReq;
		parseCertRequest(certRequest);
	}
	
	/**
	 * Czysci zadanie
	 */
	private void clearReq() {
		_x509ClientCert = null;
		_reqPubKey		= null;
		_reqSubjectDN	= "";
		_reqSN 			= BigInteger.valueOf(-1); 
		_reqStartDate 	= new Date();
		_reqDays 		= 365;
		_reqKeyUsage 	= 0;
		_reqExtKeyUsage = new Vector<KeyPurposeId>();
		_reqDnsNames = new Vector<String>();
        _reqIpAddresses = new Vector<String>();
		_reqEmail 		= "";
		_isSubCa	 	= false;
		_subCaDepth		= 0;
		_subjectDN		= null;
		// pomocnicze
		pkcs7_out = "";
	}
	
	/**
	 * Zwraca SubjectPublicKeyInfo zawarty w zadaniu
	 * @return SubjectPublicKeyInfo
	 */
	public SubjectPublicKeyInfo getSubjectPublicKeyInfo() {
		return SubjectPublicKeyInfo.getInstance(_reqPubKey.getEncoded());
	}
	
	/**
	 * Ustawia Subject DN (Distinguished Name) zadania
	 * @param reqSubjectDN
	 */
	public void setSubjectDN(String reqSubjectDN) {
		_reqSubjectDN = reqSubjectDN;
		_subjectDN = new X500Name(reqSubjectDN);
	}
	
	/**
	 * Zwraca Subject DN (Distinguished Name) zadania jako String
	 * @return String zawierajacy DN
	 */
	public String getSubjectDN() {
		return _reqSubjectDN;
	}
	
	/**
	 * Zwraca obiekt <i>X500Name</i> wskazujacy na obiekt Subject DN (Distinguished Name) zadania
	 * @return X500Name zawierajacy dane dotyczace podmiotu
	 */
	public X500Name getSubjectX500Name() {
		return _subjectDN;
	}
	
	/**
	 * Ustawia nr seryjny dla certyfikatu
	 * @param nr
	 */
	public void setCertSerialNumber(BigInteger nr) {
		_reqSN = nr;
	}
	
	/**
	 * Zwraca nr seryjny zadanego certyfikatu
	 * @return BigInteger
	 */
	public BigInteger getCertSerialNumber() {
		return _reqSN;
	}

    public String getCrlURL() {
        return crlURL;
    }

    public void setCrlURL(String crlURL) {
        this.crlURL = crlURL;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    /**
	 * Ustawia czas waznosci certyfikatu (rozumiany jako liczba dni)
	 * @param days
	 */
	public void setCertValidityDays(long days) {
		_reqDays = days;
	}
	
	/**
	 * Zwraca czas waznosci certyfikatu (rozumiany jako liczba dni)
	 * @return long
	 */
	public long getCertValidityDays() {
		return _reqDays;
	}
	
	/**
	 * Ustawia datę poczatkowa waznosci certyfikatu
	 * @param YYYYMMDDhhmmss
	 */
	public void setCertNotBefore(String YYYYMMDDhhmmss) {
		// yyyy-MM-dd HH:mm:ss
		try {
			_reqStartDate = sdf.parse(YYYYMMDDhhmmss);
		} catch (ParseException e) {
			_reqStartDate = new Date();
		}
	}
	
	/**
	 * Zwraca datę poczatku waznosci certyfikatu jako obiekt Date
	 * @return Date
	 */
	public Date getCertNotBefore() {
		return _reqStartDate;
	}
	
	/**
	 * Parsuje ze stringa wartosci nazw DNS certyfikatu rozdzielonych średnikami. Dodaje kolejno parsowane nazwy do listy nazw DNS.
	 * @param dns_names ciąg elementów rozdzielonych średnikami zawierający nazwy serwerów DNS, np.: www.domain.example;domain.example;*.sub.domain.example
	 */
	public void parseCertDNSName(String dns_names) {
		if (!dns_names.isEmpty()) {
			String [] names = dns_names.split(";");
			for(String name : names)
				addCertDNSName(name);
		}
	}
	
	/**
	 * Dodaje nazwę DNS do listy nazw DNS
	 * @param dns_name nazwa serwera do dodania
	 */
	public void addCertDNSName(String dns_name) {
		_reqDnsNames.add(dns_name.trim());
	}
	
	/**
	 * Pobiera listę nazw DNS zadanego certyfikatu
	 * @return lista (wektor) nazw DNS certyfikatu
	 */
	public Vector<String> getCertDNSNameList() {
		return _reqDnsNames;
	}

    /**
     * Parsuje ze stringa wartosci adresow IP certyfikatu rozdzielonych średnikami. Dodaje kolejno parsowane adresy do listy IP.
     * @param ip_addr ciąg elementów rozdzielonych średnikami zawierający adresy IP
     */
    public void parseCertIPAddress(String ip_addr) {
        if (!ip_addr.isEmpty()) {
            String [] ips = ip_addr.split(";");
            for(String addr : ips)
                addCertIPAddress(addr);
        }
    }

    /**
     * Dodaje IP do listy
     * @param ip_address adres do dodania
     */
    public void addCertIPAddress(String ip_address) {
        _reqIpAddresses.add(ip_address.trim());
    }

    /**
     * Pobiera listę IP zadanego certyfikatu
     * @return lista (wektor) adresów IP
     */
    public Vector<String> getCertIPAddressList() {
        return _reqIpAddresses;
    }

	/**
	 * Ustawia wartosc emaila do SubjectAltName zadanego certyfikatu 
	 * @param email
	 */
	public void setCertEmail(String email) {
		_reqEmail = email.trim();
	}
	
	/**
	 * Zwraca wartość emaila ze zbioru SubjectAltName
	 * @return String - email
	 */
	public String getCertEmail() {
		return _reqEmail;
	}
	public void setSubCA(String flag) {
		_isSubCa = checkSubCaFlag(flag);
	}
	
	public void setSubCA(boolean flag) {
		_isSubCa = flag;
	}
	
	public boolean getSubCA() {
		return _isSubCa;
	}
	
	public int getSubCaDepth() {
		return _subCaDepth;
	}
	
	/**
	 * Funkcja sprawdza, czy wartość podana jako String oznacza bycie Subordinate CA
	 * @param bool_ifCA
	 * @return true, jeżeli "1"; false w przeciwnym razie
	 */
	private boolean checkSubCaFlag(String bool_ifCA) {
		return bool_ifCA.equals("1");
	}
	
	/**
	 * Funkcja parsuje pole Key Usage (zestaw flag)
	 * Flagi rozdzielone są średnikiem
	 * @param sKeyUsage
	 */
	public void parseKeyUsage(String sKeyUsage) {
		if (!sKeyUsage.isEmpty()) {
			String [] strUsages = sKeyUsage.split(";");
			int usage =0;
			for(String strUsage : strUsages)
				usage = usage | Integer.parseInt(strUsage);
			setKeyUsage(usage);
		}
	}
	
	/**
	 * Ustawia parametr KeyUsage
	 * @param key_usage int 
	 */
	public void setKeyUsage(int key_usage) {
		_reqKeyUsage = key_usage;
	}
	
	/**
	 * Pobiera parametr KeyUsage
	 * @return KeyUsage jako int
	 */
	public int getKeyUsage() {
		return _reqKeyUsage;
	}
	
	/**
	 * Parsuje rozszerzone opcje klucza (Ext Key Usage). Kolejno rozdzielane flagi
	 * traktowane sa jako OID zbioru Purpose_Id i dodawane do listy EKU.
	 * @param extKeyUsage
	 */
	public void parseCertExtKeyUsage(String extKeyUsage) {
		if (!extKeyUsage.isEmpty()) {
			String [] ust_id = extKeyUsage.split(";");
			for(String usage : ust_id)
				addCertExtUsage(usage);
		}
	}
	
	/**
	 * Metoda dodaje nowy element do listy klucza rozszerzonego (Ext Key Usage).
	 * @param oid - oid jako string (w postaci dziesiętnej)
	 */
	public void addCertExtUsage(String oid) {
		KeyPurposeId kpid = null;
		
		if(oid.equals(KeyPurposeId.anyExtendedKeyUsage.getId()))
			kpid = KeyPurposeId.anyExtendedKeyUsage;
		else if(oid.equals(KeyPurposeId.id_kp_clientAuth.getId()))
			kpid = KeyPurposeId.id_kp_clientAuth;
		else if(oid.equals(KeyPurposeId.id_kp_codeSigning.getId()))
			kpid = KeyPurposeId.id_kp_codeSigning;
		else if(oid.equals(KeyPurposeId.id_kp_emailProtection.getId()))
			kpid = KeyPurposeId.id_kp_emailProtection;
		else if(oid.equals(KeyPurposeId.id_kp_ipsecEndSystem.getId()))
			kpid = KeyPurposeId.id_kp_ipsecEndSystem;
		else if(oid.equals(KeyPurposeId.id_kp_ipsecTunnel.getId()))
			kpid = KeyPurposeId.id_kp_ipsecTunnel;
		else if(oid.equals(KeyPurposeId.id_kp_ipsecUser.getId()))
			kpid = KeyPurposeId.id_kp_ipsecUser;
		else if(oid.equals(KeyPurposeId.id_kp_OCSPSigning.getId()))
			kpid = KeyPurposeId.id_kp_OCSPSigning;
		else if(oid.equals(KeyPurposeId.id_kp_serverAuth.getId()))
			kpid = KeyPurposeId.id_kp_serverAuth;
		else if(oid.equals(KeyPurposeId.id_kp_smartcardlogon.getId()))
			kpid = KeyPurposeId.id_kp_smartcardlogon;
		else if(oid.equals(KeyPurposeId.id_kp_timeStamping.getId()))
			kpid = KeyPurposeId.id_kp_timeStamping;
		
		if (kpid != null)
			_reqExtKeyUsage.add(kpid);
	}
	
	/**
	 * Zwraca listę (wektor) rozszerzenia Ext Key Usage certyfikatu
	 * @return Vector<KeyPurposeId>
	 */
	public Vector<KeyPurposeId> getCertExtUsageList() { 
		return _reqExtKeyUsage; 
	};
	
	/**
	 * Zwraca tablicę wartości zawartych w rozszerzeniu Extended Key Usage certyfikatu
	 * @return KeyPurposeId[] - jeżeli pusta, to zwraca null zamiast pustej tablicy
	 */
	public KeyPurposeId[] getCertExtUsagePupIdArr2() {
		KeyPurposeId[] x = null;
		
		if (!_reqExtKeyUsage.isEmpty() && _reqExtKeyUsage.firstElement()!=null) {
			if (_reqExtKeyUsage.toArray().length > 0) {
				x = new KeyPurposeId[_reqExtKeyUsage.toArray().length];
				int i=0;
				for(KeyPurposeId el: _reqExtKeyUsage) {
					x[i] = el;
					i++;
				}
			}
		}
		return x;
	}
	
	public KeyPurposeId[] getCertExtUsagePupIdArr() {
		KeyPurposeId[] x = null;
		
		if (!_reqExtKeyUsage.isEmpty() && _reqExtKeyUsage.firstElement()!=null) {
			// Jeżeli nie puste
			x = new KeyPurposeId[_reqExtKeyUsage.size()];	
			_reqExtKeyUsage.copyInto(x);
		}	
		return x;
	}
	
	/**
	 * Ładuje żądanie certyfikacji do obiektu (parsuje).<br />
	 * Żądanie musi być w formacie PEM, z nagłówkiem i stopką.<br />
	 * Parsuje zawartość bloku CERTIFICATE REQUEST (PKCS#10) lub SPKAC:
	 * <pre>
     * -----BEGIN CERTIFICATE REQUEST-----
            ...
            xxyyzz
            ...
     * -----END CERTIFICATE REQUEST-----    
	 * </pre>
	 * 
	 * @param request_str
	 * @throws htCAException
	 */
	public void parseCertRequest(String request_str) throws htCAException {
		if (request_str.isEmpty())
			throw new htCAException("parseCertRequest(): żądanie jest puste!");
		
		certRequest = request_str;
		
		// sprawdz, czy to SPKAC od Netscape/Opery
		if (request_str.startsWith("SPKAC=")) {
			parseSPKACRequest(request_str);
		}
		else { // Certificate Request - PKCS#10
			parsePKCS10Request(certRequest);
			if (_reqPubKey == null)
				throw new htCAException("parseCertRequest(): niepoprawne żądanie PKCS#10!");
		}
	}
	
	/**
	 * Ładuje żądania SPKAC (Netscape)
	 * @param request_str zawartość żądania SPKAC (CERTIFICATEREQUEST)
	 * @throws htCAException 
	 */
	private void parseSPKACRequest(String request_str) throws htCAException {
		try {
			htCAException.info("Laduje zadanie certyfikacji (SPKAC)");
			
			NetscapeCertRequest cert_req;
		
			cert_req = new NetscapeCertRequest(CAUtilities.getSPKACCertBytes(new SimpleString(request_str)));
			_reqPubKey  = cert_req.getPublicKey();
			if (!cert_req.verify(cert_req.getChallenge()))
				throw new htCAException("parseSPKACRequest(): niepoprawny podpis żądania!");
			StringBuilder subDN = new StringBuilder();	
			String [] lines = request_str.split("\n");
			for(String line : lines)
				if (!line.startsWith("SPKAC=")) {
					if(subDN.length() > 0) subDN.append(",");
					subDN.append(line);
				}
	
			setSubjectDN(subDN.toString());		
	
			htCAException.info("req subject: " + subDN);	
			
		} catch (Throwable e) {
			htCAException.describeException(e);
			throw new htCAException();
		} 
	}
	
	/**
	 * Ładuje żądania PKCS#10 (format PEM)
	 * @param request_str zawartość żądania PKCS#10 (CERTIFICATE REQUEST)
	 */
	private void parsePKCS10Request(String request_str) {
		try {
			if (request_str.isEmpty())
				throw new htCAException("parsePKCS10Request(): żądanie jest puste!");
			// Certificate Request - PKCS#10
			htCAException.info("Laduje zadanie certyfikacji (PKCS#10)");		
			htCAException.info(request_str);
			byte[]  req = CAUtilities.getCertBytes(new SimpleString(request_str));
			PKCS10CertificationRequest cert_req = new PKCS10CertificationRequest(req);
			
			JcaPKCS10CertificationRequest cert_req2 = new JcaPKCS10CertificationRequest(cert_req);
			
			_reqPubKey  = cert_req2.getPublicKey();
			if (!cert_req.isSignatureValid(new JcaContentVerifierProviderBuilder().build(_reqPubKey)))
				throw new htCAException("parsePKCS10Request(): niepoprawny podpis żądania!");
			_reqSubjectDN = cert_req.getSubject().toString();
            _subjectDN = cert_req.getSubject();
            htCAException.info("req_subject:"+ _reqSubjectDN);
		} catch (Throwable e) {
			_reqPubKey = null;
			htCAException.describeException(e);
		}
	}

	public void setReqCertAttributes(BigInteger lNr, String sStartDate, String sDnsNames, String sIpAddr, String extKeyUsage,
			int iKeyUsage, long lDays, String subCa) {
		// ustaw atrybuty certyfikatu
		setCertSerialNumber(lNr);
		setCertNotBefore(sStartDate);
		setCertValidityDays(lDays);
		parseCertDNSName(sDnsNames);
        parseCertIPAddress(sIpAddr);
		parseCertExtKeyUsage(extKeyUsage);
		setKeyUsage(iKeyUsage);
		setSubCA(subCa);
	}

    public static PKCS10CertificationRequest genPKCS10(String CN, PrivateKey privateKey, PublicKey publicKey) throws OperatorCreationException{
        ContentSigner dsa;
        dsa = new JcaContentSignerBuilder("SHA512WithRSA").build(privateKey);
        X500Principal x500name = new X500Principal(CN);
        JcaPKCS10CertificationRequestBuilder pk10= new JcaPKCS10CertificationRequestBuilder(x500name,publicKey);
        return pk10.build(dsa);
    }

    /**
     * Pobiera wartość CN z DN
     * @param DN - string
     * @return String z wartością CN
     */
    public static String getCnFromDn(String DN) {
        String CN = "";
        String[] dnParts = DN.split(",");
        for(String part: dnParts) {
            if (part.startsWith("CN=")) {
                CN = part.substring(3);
                break;
            }
        }
        return CN;
    }
}
