/*
 * Holds the parameters of one certificate request and fills them in one of two ways: through
 * setters, or by parsing a SPKAC or PKCS#10 request string whose signature is checked against its
 * own public key. parseCertRequest picks the parser by the "SPKAC=" prefix. The chosen parser sets
 * the public key and subject name that getSubjectPublicKeyInfo and getSubjectX500Name return
 * later. The parse methods split semicolon-separated strings into the DNS, IP and extended usage
 * lists and the key usage bitmask, and setReqCertAttributes applies them in one call. Static
 * helpers build a signed PKCS#10 request and pull the CN out of a DN string.
 */
package pl.elvobex.bifilar.ca;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jce.netscape.NetscapeCertRequest;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

/**
 * Klasa przechowujaca parametry zadania certyfikacji
 */
public class ClientCertReq {

	private static final Logger log = Logger.getLogger(ClientCertReq.class.getName());
	
	private PublicKey	_reqPubKey = null; // klucz publiczny z zadania CSR
	private String		_reqSubjectDN = ""; // uzyc pola _subjectDN do tworzenie pojecia X500Name!
	private X500Name	_subjectDN; // nazwa X500Name do umieszczenia w CSR
	/**
	 * Holds -1 until a serial is set through the constructor or setCertSerialNumber, and clearReq
	 * puts -1 back.
	 */
	private BigInteger	_reqSN = BigInteger.valueOf(-1);
	private String		crlURL;
	private String		extraInfo;
	private Date		_reqStartDate = null;
	private long		_reqDays = 365L;
	/**
	 * Bitmask built by ORing the numbers given to parseKeyUsage; 0 means no bits are set.
	 */
	private int			_reqKeyUsage = 0;
	/**
	 * Extended key usages kept in insertion order; addCertExtUsage drops unknown OIDs before they
	 * get here, and duplicates are kept.
	 */
	private Vector<KeyPurposeId> _reqExtKeyUsage;
	private KeyPurposeId[] _reqExtKeyUsage2;
	private Vector<String>	_reqDnsNames;
	private Vector<String>	_reqIpAddresses;
	private String				_reqEmail = "";
	private boolean				_isSubCa = false;
	/**
	 * Only clearReq writes this field, so it reads 0 in every instance.
	 */
	private int					_subCaDepth = 0;
	private String certRequest;
	
	/**
	 * clearReq leaves the start date at the moment of construction and creates the three empty
	 * lists.
	 */
	public ClientCertReq() {
		clearReq();
	}
	
	/**
	 * Uwaga! _isSubCa = true oznacza ze na podstawie tego CSR wystawiony
	 *        zostanie certyfikat dla nowego podrzednego urzedu CA - niekoniecznie musi dotyczyc
	 *        faktu wystawienia certyfikatu CA dla CA
	 * @param certReq
	 * @param sn
	 * @param startDate
	 * @param days
	 * @param keyUsage
	 * @param email
	 * @param subCa
	 */
	public ClientCertReq(
			String certReq,
			BigInteger sn,
			Date startDate,
			long days,
			int keyUsage,
			String email,
			boolean subCa) {
		// clearReq runs first so the lists exist before any add call; the arguments then overwrite
		// its defaults, and certReq is stored without being parsed.
		clearReq();
		certRequest	= certReq;
		_reqSN		= sn;
		_reqStartDate = startDate;
		_reqDays	= days;
		_reqKeyUsage = keyUsage;
		_reqEmail	= email;
		_isSubCa	= subCa;
	}
	
	public ClientCertReq(String certReq) throws htCAException {
		clearReq();
		certRequest = certReq;
		// Parsing happens during construction, so an empty request raises htCAException, while a
		// bad signature or unreadable data surfaces as a RuntimeException from the parser.
		parseCertRequest(certRequest);
	}
	
	/**
	 * Resets the request fields to their defaults, with a fresh empty Vector for each list and the
	 * start date set to now; crlURL, extraInfo and certRequest keep their values.
	 */
	private void clearReq() {
		_reqPubKey = null;
		_reqSubjectDN = "";
		_reqSN = BigInteger.valueOf(-1);
		_reqStartDate = new Date();
		_reqDays = 365L;
		_reqKeyUsage = 0;
		_reqExtKeyUsage = new Vector<KeyPurposeId>();
		_reqDnsNames = new Vector<String>();
		_reqIpAddresses	= new Vector<String>();
		_reqEmail = "";
		_isSubCa = false;
		_subCaDepth = 0;
		_subjectDN = null;
	}
	
	public SubjectPublicKeyInfo getSubjectPublicKeyInfo() {
		// The key is set only by parsing a request, so on an instance built through setters it is
		// null and this line throws NullPointerException.
		return SubjectPublicKeyInfo.getInstance( _reqPubKey.getEncoded() );
	}
	
	/**
	 * Ustawia nazwe wyrozniajaca CA w postaci X500Name
	 * 
	 * @param reqSubjectDN Struktura CN=...,OU=...,O=...,L=...,ST=...,C=...
	 */
	public void setSubjectDN(String reqSubjectDN) {
		_reqSubjectDN = reqSubjectDN;
		// X500Name parses the string here, so a malformed DN throws at this line after
		// _reqSubjectDN has already been assigned.
		_subjectDN = new X500Name(reqSubjectDN);
	}
	
	public String getSubjectDN() {
		return _reqSubjectDN;
	}
	
	public X500Name getSubjectX500Name() {
		return _subjectDN;
	}
	
	public void setCertSerialNumber(BigInteger nr) {
		_reqSN = nr;
	}
	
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
	
	public void setCertValidityDays(long days) {
		_reqDays = days;
	}
	
	public long getCertValidityDays() {
		return _reqDays;
	}
	
	public void setCertNotBefore(String YYYYMMDDhhmmss) {
		try {
			// Despite the parameter name, sdf expects the pattern yyyy-MM-dd HH:mm:ss; any text it
			// cannot parse falls back to the current time instead of failing.
			_reqStartDate = sdf.parse(YYYYMMDDhhmmss);
		} catch (ParseException e) {
			_reqStartDate = new Date();
		}
	}
	
	public Date getCertNotBefore() {
		return _reqStartDate;
	}
	
	/**
	 * 
	 * @param dns_names String postaci dns1;dns2;dnsn
	 */
	public void parseCertDNSName(String dns_names) {
		// An empty string adds nothing; otherwise each ;-separated piece is trimmed and appended
		// to the existing entries, so "host1; host2" adds host1 and host2, and "x;;y" also adds an
		// empty entry.
		if (!dns_names.isEmpty()) {
			for (String name : dns_names.split(";")) {
				addCertDNSName(name);
			}
		}
	}
	
	public void addCertDNSName(String dns_name) {
		_reqDnsNames.add(dns_name.trim());
	}
	
	/**
	 * Returns the stored Vector itself, so a caller's changes alter this request.
	 */
	public Vector<String> getCertDNSNameList() {
		return _reqDnsNames;
	}
	
	/**
	 * 
	 * @param ip_addr String postaci ip1;ip2;ipn
	 */
	public void parseCertIPAddress(String ip_addr) {
		if (!ip_addr.isEmpty()) {
			for (String addr : ip_addr.split(";")) {
				addCertIPAddress(addr);
			}
		}
	}
	
	public void addCertIPAddress(String ip_address) {
		_reqIpAddresses.add(ip_address.trim());
	}
	
	public Vector<String> getCertIPAddressList() {
		return _reqIpAddresses;
	}
	
	public void setCertEmail(String email) {
		// Trims surrounding spaces; a null argument throws NullPointerException.
		_reqEmail = email.trim();
	}
	
	public String getCertEmail() {
		return _reqEmail;
	}
	
	public void	setSubCA(String flag) {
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
	
	private boolean checkSubCaFlag(String bool_ifCA) {
		// Only the exact string "1" gives true; "true", " 1" or "0" all give false.
		return (bool_ifCA.equals("1"))? true : false;
	}
	
	/**
	 * Na podstawie podanych parametrow ustalana jest konkretna maska bitowa
	 * sterujaca przeznaczeniem utworzonego certyfikatu oraz wystawianie
	 * certyfikatu dla podrzednego urzedu certyfikacji
	 * 
	 * @param sKeyUsage String postaci parm1;parm2;parmn
	 */
	public void parseKeyUsage(String sKeyUsage) {
		// Example: "128;32" ORs to 160. A non-numeric piece throws NumberFormatException before
		// setKeyUsage runs, so the old mask stays, and an empty string also leaves it unchanged.
		if (!sKeyUsage.isEmpty()) {
			int usage = 0;
			for (String strUsage : sKeyUsage.split(";")) {
				usage |= Integer.parseInt(strUsage);
			}
			setKeyUsage(usage);
		}
	}
	
	public void setKeyUsage(int key_usage) {
		_reqKeyUsage = key_usage;
	}
	
	public int getKeyUsage() {
		return _reqKeyUsage;
	}
	
	/**
	 * 
	 * @param extKeyUsage String postaci oid1;oid2;oid_n
	 */
	public void parseCertExtKeyUsage(String extKeyUsage) {
		if (!extKeyUsage.isEmpty()) {
			for (String usage : extKeyUsage.split(";")) {
				addCertExtUsage(usage);
			}
		}
	}
	
	public void addCertExtUsage(String oid) {
		KeyPurposeId kpid = null;
		// Compares the dotted OID text with each known KeyPurposeId; when nothing matches, kpid
		// stays null and the check below skips it without reporting.
		if (oid.equals(KeyPurposeId.anyExtendedKeyUsage.getId()))
			kpid = KeyPurposeId.anyExtendedKeyUsage;
		else
			if (oid.equals(KeyPurposeId.id_kp_clientAuth.getId()))
				kpid = KeyPurposeId.id_kp_clientAuth;
			else
				if (oid.equals(KeyPurposeId.id_kp_codeSigning.getId()))
					kpid = KeyPurposeId.id_kp_codeSigning;
				else
					if (oid.equals(KeyPurposeId.id_kp_emailProtection.getId()))
						kpid = KeyPurposeId.id_kp_emailProtection;
					else
						if (oid.equals(KeyPurposeId.id_kp_ipsecEndSystem.getId()))
							kpid = KeyPurposeId.id_kp_ipsecEndSystem;
						else
							if (oid.equals(KeyPurposeId.id_kp_ipsecTunnel.getId()))
								kpid = KeyPurposeId.id_kp_ipsecTunnel;
							else
								if (oid.equals(KeyPurposeId.id_kp_ipsecUser.getId()))
									kpid = KeyPurposeId.id_kp_ipsecUser;
								else
									if (oid.equals(KeyPurposeId.id_kp_OCSPSigning.getId()))
										kpid = KeyPurposeId.id_kp_OCSPSigning;
									else
										if (oid.equals(KeyPurposeId.id_kp_serverAuth.getId()))
											kpid = KeyPurposeId.id_kp_serverAuth;
										else
											if (oid.equals(KeyPurposeId.id_kp_smartcardlogon.getId()))
												kpid = KeyPurposeId.id_kp_smartcardlogon;
											else
												if (oid.equals(KeyPurposeId.id_kp_timeStamping.getId()))
													kpid = KeyPurposeId.id_kp_timeStamping;
		if (kpid != null)
			_reqExtKeyUsage.add(kpid);
	}
	
	public Vector<KeyPurposeId> getCertExtUsageList() {
		return _reqExtKeyUsage;
	}
	
	/**
	 * 
	 * @return pzustane wektorem obiektow KeyPurposeId
	 */
	public KeyPurposeId[] getCertExtUsagePupIdArr2() {
		KeyPurposeId[] x = null;
		// Returns null instead of an empty array when no usages are stored; otherwise it copies
		// the elements in order.
		if (!_reqExtKeyUsage.isEmpty() && _reqExtKeyUsage.firstElement() != null && _reqExtKeyUsage.toArray().length > 0) {
			x = new KeyPurposeId[_reqExtKeyUsage.toArray().length];
			int i = 0;
			for (KeyPurposeId el : _reqExtKeyUsage) {
				x[i] = el;
				++i;
			}
		}
		return x;
	}
	
	/**
	 * 
	 * @return pzustane wektorem obiektow KeyPurposeId
	 */
	public KeyPurposeId[] getCertExtUsagePupIdArr() {
		KeyPurposeId[] x = null;
		// Returns null when the list is empty; otherwise it returns a new array filled in list
		// order by copyInto.
		if (!_reqExtKeyUsage.isEmpty() && _reqExtKeyUsage.firstElement() != null) {
			x = new KeyPurposeId[_reqExtKeyUsage.size()];
			_reqExtKeyUsage.copyInto(x);
		}
		return x;
	}
	
	public void parseCertRequest(String request_str) throws htCAException {
		if (request_str.isEmpty())
			throw new htCAException("parseCertRequest(): żądanie jest puste!");
		certRequest = request_str;
		// A SPKAC request is recognised only when the text begins exactly with "SPKAC="; anything
		// else is treated as PKCS#10.
		if (request_str.startsWith("SPKAC=")) {
			parseSPKACRequest(request_str);
		} else {
			parsePKCS10Request(request_str);
		}
	}
	
	private void parseSPKACRequest(String request_str) throws htCAException {
		try {
			log.info("Laduje zadanie certyfikacji (SPKAC)");
			NetscapeCertRequest cert_req = new NetscapeCertRequest(CAUtilities.getSPKACCertBytes(new SimpleString(request_str)));
			_reqPubKey = cert_req.getPublicKey();
			// The signature is checked with the public key carried in the request itself, which
			// shows that the sender holds the matching private key.
			if (!cert_req.verify(cert_req.getChallenge()))
				throw new htCAException("parseSPKACRequest(): niepoprawny podpis żądania!");
			StringBuilder subDN	= new StringBuilder();
			// Every line except the SPKAC= line is taken as one name component and joined with
			// commas, so "CN=a\nO=b\nSPKAC=..." becomes "CN=a,O=b".
			String[] lines		= request_str.split("\n");
			for (String line : lines) {
				if (!line.startsWith("SPKAC=")) {
					if (subDN.length() > 0)
						subDN.append(",");
					subDN.append(line);
				}
			}
			setSubjectDN(subDN.toString());
			log.info("req subject: " + subDN);
		} catch (Throwable e) {
			log.log(Level.SEVERE, e.getMessage(), e);
			throw new RuntimeException(e);
		}
	}
	
	private void parsePKCS10Request(String request_str) {
		try {
			if (request_str.isEmpty())
				throw new htCAException("parsePKCS10Request(): żądanie jest puste!");
			log.info("Laduje zadanie certyfikacji (PKCS#10)");
			log.info(request_str);
			byte[] req = CAUtilities.getCertBytes(new SimpleString(request_str));
			PKCS10CertificationRequest cert_req = new PKCS10CertificationRequest(req);
			final JcaPKCS10CertificationRequest cert_req2	= new JcaPKCS10CertificationRequest(cert_req);
			_reqPubKey = cert_req2.getPublicKey();
			// As in the SPKAC path, the request must verify against its own public key, otherwise
			// parsing stops before the subject is stored.
			if (!cert_req.isSignatureValid(new JcaContentVerifierProviderBuilder().build(_reqPubKey)))
				throw new htCAException("parsePKCS10Request(): niepoprawny podpis żądania!");
			_reqSubjectDN = cert_req.getSubject().toString();
			// The subject comes straight from the request, so the string and X500Name forms stay
			// in step without re-parsing.
			_subjectDN = cert_req.getSubject();
			log.info("req_subject:"+ _reqSubjectDN);
		} catch (Throwable e) {
			log.log(Level.SEVERE, e.getMessage(), e);
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * 
	 * @param sDnsNames String postaci dns1;dns2;dnsn
	 * @param sIpAddr String postaci ip1;ip2;ipn
	 * @param extKeyUsage String postaci key1;key2;keyn
	 */
	public void setReqCertAttributes(
			BigInteger lNr,
			String sStartDate,
			String sDnsNames,
			String sIpAddr,
			String extKeyUsage,
			int		iKeyUsage,
			long	lDays,
			String	subCa) {
		
		// The list parse methods append to what is already stored, so calling this twice
		// duplicates DNS names, IP addresses and extended usages; the scalar setters simply
		// overwrite.
		setCertSerialNumber(lNr);
		setCertNotBefore(sStartDate);
		setCertValidityDays(lDays);
		parseCertDNSName(sDnsNames);
		parseCertIPAddress(sIpAddr);
		parseCertExtKeyUsage(extKeyUsage);
		setKeyUsage(iKeyUsage);
		setSubCA(subCa);
	}
	
	/**
	 * 
	 * @param CN Nazwa wyrozniajaca
	 * @param privateKey Klucz prywatny
	 * @param publicKey Klucz publiczny
	 */
	public static PKCS10CertificationRequest genPKCS10(String dn,
			PrivateKey privateKey,
			PublicKey publicKey) throws OperatorCreationException {
		
		// The SHA512WithRSA signer requires an RSA private key, and X500Principal throws
		// IllegalArgumentException for a malformed dn.
		ContentSigner signer = new JcaContentSignerBuilder("SHA512WithRSA").build(privateKey);
		X500Principal x500name = new X500Principal(dn);
		JcaPKCS10CertificationRequestBuilder pk10 = new JcaPKCS10CertificationRequestBuilder(x500name, publicKey);
		return pk10.build(signer); 
	}
	
	/**
	 * Zwraca wartosc pola CN wyodrebniona z nazwy wyrozniajacej
	 * 
	 * @param DN nazwa wyrozniajaca
	 */
	public static String getCnFromDn(String DN) {
		
		String CN = "";
		String[] dnParts = DN.split(",");
		for (String part : dnParts) {
			// Only a comma-separated part that starts exactly with "CN=" matches: "CN=Jan,O=X"
			// gives "Jan", while "O=X, CN=Jan" gives "" because of the leading space.
			if (part.startsWith("CN=")) {
				CN = part.substring(3);
				break;
			}
		}
		return CN;
	}
	
	/**
	 * Although it is declared last, this instance field initializer runs before every constructor
	 * body, so sdf is ready whenever setCertNotBefore is called.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	
}
