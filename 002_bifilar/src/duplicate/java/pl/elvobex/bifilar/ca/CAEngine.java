/*
 * Acts as a small certificate authority built on Bouncy Castle: the constructor finds the CA entry
 * in a supplied KeyStore and keeps its private key, certificate, certificate holder and subject
 * name in fields that later calls reuse. generateCert turns a ClientCertReq into an X.509 v3
 * certificate with extensions, signs it with the CA key, and keeps the result in _clientCertHolder
 * and _clientCertificate. The generateSignedCertList methods wrap a certificate and the CA
 * certificate into CMS signed data signed by the CA key. The CA key and certificate must be loaded
 * before any signing call.
 */
package pl.elvobex.bifilar.ca;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStore.Entry;
import java.security.KeyStore.PrivateKeyEntry;
import java.security.KeyStore.ProtectionParameter;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.UnrecoverableEntryException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.logging.Logger;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509ExtensionUtils;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class CAEngine {

	private static final Logger log = Logger.getLogger(CAEngine.class.getName());

	/**
	 * Signature algorithm shared by the certificate signer and both CMS signers, so the CA key
	 * must be an RSA key.
	 */
	private static final String SIG_ALG = "SHA256withRSA";
	/**
	 * Provider name passed to the certificate converter and the CMS builders; a provider must be
	 * registered under this name or those calls fail.
	 */
	private static final String BC_PROVIDER = "BC";

	/**
	 * Set to 1 only after loadCAData returns inside the constructor, and the constructor throws
	 * otherwise, so any constructed instance reports 1.
	 */
	private int initialized = 0;
	/**
	 * Optional provider, used only by the one-argument generateSignedCertList, which falls back to
	 * the "BC" name when it is null.
	 */
	private Provider _provider;

	private PrivateKey _caPrivateKey = null;
	private KeyStore _caKeyStore = null;
	private String _caKeyStoreAlias;
	private String _caKeyStorePass;
	/**
	 * Password for the private key entry, used only when settingSigner has to fetch the key
	 * itself.
	 */
	private String _caKeyStorePrivKeyPass = "";

	private X509v3CertificateBuilder _certGenerator;
	private X509v2CRLBuilder _crlGenerator;
	private X509CRLHolder _x509CRL;

	/**
	 * Set by loadCAData; generateCert takes the issuer name and the authority key identifier from
	 * _caX509CertHolder.
	 */
	public X509Certificate _caX509Cert;
	public X509CertificateHolder _caX509CertHolder;
	public X500Name _caSubjectName;

	/**
	 * Overwritten on each successful generateCert, so the no-argument generateSignedCertList
	 * packages the certificate generated last.
	 */
	public X509CertificateHolder _clientCertHolder;
	public X509Certificate _clientCertificate;

	/**
	 * Constructor of CA ENGINE that loads CA privateKey from the keystore
	 */
	public CAEngine(Provider prov, KeyStore caKeyStore, String caAlias, String ksPass)
			throws KeyStoreException, htCAException {
		// Fields are assigned first because loadCAData reads the keystore, alias and password from
		// them.
		_provider = prov;
		_caKeyStore = caKeyStore;
		_caKeyStoreAlias = caAlias;
		_caKeyStorePass = ksPass;
		this.loadCAData();
		initialized = 1;
	}

	/**
	 * Function creates ContentSigner for his CA privateKey
	 *
	 * @return reference to ContentSigner
	 * @throws OperatorCreationException
	 * @throws KeyStoreException
	 * @throws UnrecoverableEntryException
	 * @throws NoSuchAlgorithmException
	 * @throws htCAException
	 */
	private ContentSigner settingSigner() throws NoSuchAlgorithmException, UnrecoverableEntryException, KeyStoreException,
			OperatorCreationException, htCAException {
		ContentSigner contSig = null;

		// The keystore is read here only while no key is cached; once loadCAData has set
		// _caPrivateKey this block is skipped.
		if ((_caPrivateKey == null) && (_caKeyStore != null)) {
			Entry ent;
			PrivateKeyEntry pke;
			ProtectionParameter kspp;

			kspp = new KeyStore.PasswordProtection(_caKeyStorePrivKeyPass.toCharArray());
			ent = _caKeyStore.getEntry(_caKeyStoreAlias, kspp);

			// getEntry returns null for an unknown alias, which the check below turns into
			// htCAException; an entry of another kind fails this cast with ClassCastException.
			pke = (PrivateKeyEntry) ent;
			if (pke == null) {
				throw new htCAException("Błąd wczytywania klucza prywatnego");
			}
			_caPrivateKey = pke.getPrivateKey();
		}

		// Returns null when no private key could be obtained.
		if (_caPrivateKey != null) {
			contSig = new JcaContentSignerBuilder(SIG_ALG).build(_caPrivateKey);
		}
		return contSig;
	}

	/**
	 * Function reads the CA private key and CA DN from the configured KeyStore
	 *
	 * @throws htCAException
	 */
	private void loadCAData() throws htCAException, KeyStoreException {
		htCAException.info("Ladujemy klucz CA: " + _caKeyStoreAlias);
		PrivateKeyEntry ent = null;
		// KeyStore.aliases throws KeyStoreException if the keystore was never loaded.
		Enumeration<String> aliases = _caKeyStore.aliases();
		if (aliases == null) {
			htCAException.info("Brak aliasow w keystoreCA!");
			throw new htCAException("Brak aliasow w keystoreCA!");
		}

		while (aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			htCAException.info("alias: " + alias);
			// An entry is tried when its alias equals the configured one or when it is the last
			// alias enumerated, so with aliases "a", "b" and configured "ca", entry "b" is tried.
			if (alias.equals(_caKeyStoreAlias) || !aliases.hasMoreElements()) {
				try {
					X509Certificate cer_tmp;
					ProtectionParameter kspp;

					// First, we will try to read from the keystore with provided password
					kspp = new KeyStore.PasswordProtection(_caKeyStorePass.toCharArray());
					htCAException.info("Ladujemy klucz z haslem keystora: ****");
					String msg;
					try {
						// Any Throwable, such as a wrong password or an entry that is not a
						// PrivateKeyEntry, leaves ent null and lets the next attempt run.
						ent = (PrivateKeyEntry) _caKeyStore.getEntry(alias, kspp);
						htCAException.info("klucz przeczytany z haslem keystora");
					} catch (Throwable e) {
						msg = "Błąd odczytu klucza prywatnego z hasłem keystora";
						log.info(msg);
						log.info(e.toString());
					}

					// Next attempt: try to read without password
					if (ent == null) {
						htCAException.info("Ladujemy klucz bez hasla");
						// A null protection parameter is accepted by KeyStore.getEntry for entries
						// that need no password.
						kspp = null;
						try {
							ent = (PrivateKeyEntry) _caKeyStore.getEntry(alias, kspp);
							htCAException.info("klucz przeczytany bez hasla");
						} catch (Throwable e) {
							msg = "Błąd odczytu klucza prywatnego bez hasla";
							log.info(msg);
						}
					}

					// Last attempt: try to read with empty password
					if (ent == null) {
						final char[] emptyPasswd = "".toCharArray();
						kspp = new KeyStore.PasswordProtection(emptyPasswd);
						try {
							ent = (PrivateKeyEntry) _caKeyStore.getEntry(alias, kspp);
							htCAException.info("klucz przeczytany z pustym haslem");
						} catch (Throwable e) {
							msg = "Błąd odczytu klucza prywatnego z pustym hasłem";
							log.info(msg);
						}
					}

					// check if we were able to read anything
					if (ent == null) {
						msg = "Klucz nie zaladowany!";
						htCAException.info(msg);
					} else {
						msg = "Mamy klucz prywatny";
						htCAException.info(msg);
						htCAException.info("Opis: " + ent);
					}

					// load X509Certificate for the key we read
					cer_tmp = (X509Certificate) ent.getCertificate();

					// The match is a case-sensitive substring test on the DN string, so an alias
					// "CA" matches a subject "CN=MyCA".
					String CertSubjectDN = cer_tmp.getSubjectDN().getName();
					htCAException.info(" W CertDN: " + CertSubjectDN + "\nszukamy :" + _caKeyStoreAlias);
					if (CertSubjectDN.contains(_caKeyStoreAlias)) {
						htCAException.info("Alias klucza CA: " + alias);
						// The configured alias is replaced by the alias actually found.
						_caKeyStoreAlias = alias;
						_caPrivateKey = ent.getPrivateKey();
						// The holder is rebuilt from the DER encoding; its subject becomes the
						// issuer of every generated certificate.
						_caX509CertHolder = new X509CertificateHolder(cer_tmp.getEncoded());
						_caX509Cert = cer_tmp;
						_caSubjectName = _caX509CertHolder.getSubject();
						htCAException.info("CA Issue: " + _caSubjectName);
					} else {
						msg = "Brak szukanego ciagu [" + _caKeyStoreAlias + "] w DN certyfikatu: [" + CertSubjectDN
								+ "], ten klucz nie zostanie uzyty jako klucz prywatny!";
						htCAException.info(msg);
						// Thrown inside the try, so the catch below rethrows it as htCAException
						// with the same message and construction fails.
						throw new RuntimeException(msg);
					}
					// Only the first candidate entry is examined; the loop ends here whether it
					// matched by name or by being last.
					break;
				} catch (Throwable ex) {
					htCAException.describeException(ex);
					// Every failure in this block, including the one raised when no attempt
					// produced an entry, reaches the caller as htCAException carrying the original
					// message.
					throw new htCAException(ex.getMessage());
				}
			}
		}
	}

	/**
	 * Function reads the CA private key and CA DN from given KeyStore
	 *
	 * @param keystoreCA reference to given KeyStore
	 * @throws htCAException
	 */
	private void loadCAData(KeyStore keystoreCA, String passwd, String DN) throws htCAException, KeyStoreException {
		htCAException.info("Ladujemy klucz CA: " + DN);
		PrivateKeyEntry ent = null;
		Enumeration<String> aliases = keystoreCA.aliases();
		if (aliases == null) {
			htCAException.info("Brak aliasow w keystoreCA!");
			throw new htCAException("Brak aliasow w keystoreCA!");
		}
		while (aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			htCAException.info("alias: " + alias);
			// In this variant the candidate is an alias containing "Private", or the last alias.
			if (alias.contains("Private") || !aliases.hasMoreElements()) {
				try {
					X509Certificate cer_tmp;
					ProtectionParameter kspp;
					kspp = new KeyStore.PasswordProtection(passwd.toCharArray());
					htCAException.info("Ladujemy klucz z haslem: ****");
					try {
						ent = (PrivateKeyEntry) keystoreCA.getEntry(alias, kspp);
					} catch (Throwable e) {
						htCAException.info("W wyjatku!");
						htCAException.describeException(e);
					}
					if (ent == null) {
						htCAException.info("Ladujemy klucz bez hasla");
						kspp = null;
						// Not guarded by its own try, so a failure here goes to the outer catch
						// and the loop continues.
						ent = (PrivateKeyEntry) keystoreCA.getEntry(alias, kspp);
					}
					if (ent == null) {
						htCAException.info("Klucz nie zaladowany!");
					} else {
						htCAException.info("Mamy klucz prywatny");
						htCAException.info("Opis: " + ent);
					}

					cer_tmp = (X509Certificate) ent.getCertificate();
					String CertSubjectDN = cer_tmp.getSubjectDN().getName();
					htCAException.info(" W CertDN: " + CertSubjectDN + "\nszukamy :" + DN.toUpperCase());
					// Only the search string is upper-cased: DN "ca" looks for "CA" in the
					// certificate subject as written.
					if (CertSubjectDN.contains(DN.toUpperCase())) {
						htCAException.info("Alias klucza CA: " + alias);
						_caKeyStoreAlias = alias;
						_caPrivateKey = ent.getPrivateKey();
						_caX509CertHolder = new X509CertificateHolder(cer_tmp.getEncoded());
						_caX509Cert = cer_tmp;
						_caSubjectName = _caX509CertHolder.getSubject();
						htCAException.info("CA Issue: " + _caSubjectName);
					} else {
						htCAException.info("Brak szukanego ciagu [" + DN + "] w DN certyfikatu: [" + CertSubjectDN
								+ "], ten klucz nie zostanie uzyty jako klucz prywatny!");
					}
					// The loop ends even when the DN did not match, leaving the CA fields unset.
					break;
				} catch (Throwable ex) {
					htCAException.describeException(ex);
					// Errors are swallowed, so a later alias that also qualifies may still be
					// tried.
					continue;
				}
			}
		}
	}

	/**
	 * Property returns true, if CA private key is loaded from KeyStore
	 *
	 * @return
	 */
	public boolean isCaPkLoaded() {
		// True after loading in the constructor or after settingSigner has fetched the key.
		return (this._caPrivateKey != null);
	}

	/**
	 * The function generates a X.509 client certificate based on provided
	 * parameters
	 *
	 * @param req ClientCertReq parameters of generated certificate
	 * @return reference to X509Certificate
	 * @throws htCAException Cetificate genration error
	 */
	public X509Certificate generateCert(ClientCertReq req) throws htCAException {
		try {
			ContentSigner contSig = settingSigner();

			// notAfter is notBefore plus days times 86,400,000 ms, done in long arithmetic; 365
			// days gives 31,536,000,000 ms.
			this._certGenerator = new X509v3CertificateBuilder(this._caX509CertHolder.getSubject(), // _issuer
					req.getCertSerialNumber(),
					req.getCertNotBefore(),
					new Date(req.getCertNotBefore().getTime() // valid days to ms
							+ req.getCertValidityDays() * 24L * 60L * 60L * 1000L), req.getSubjectX500Name(), // _subject
					req.getSubjectPublicKeyInfo());
			htCAException.info("cert Builder OK");

			// Derives the subject and authority key identifiers from the subject and CA public
			// keys.
			X509ExtensionUtils extUtils = new JcaX509ExtensionUtils();

			// Add "SubjectKeyIdentifier" extension
			this._certGenerator.addExtension(Extension.subjectKeyIdentifier, false,
					extUtils.createSubjectKeyIdentifier(SubjectPublicKeyInfo.getInstance(req.getSubjectPublicKeyInfo())));

			// Add "AuthorityKeyIdentifier" extension
			this._certGenerator.addExtension(Extension.authorityKeyIdentifier, false, extUtils
					.createAuthorityKeyIdentifier(SubjectPublicKeyInfo.getInstance(this._caX509CertHolder.getSubjectPublicKeyInfo())));

			// Add "BasicConstraints" extension
			if (req.getSubCA() == false) {
				// Marked critical; false makes the certificate an end entity that cannot sign
				// others.
				this._certGenerator.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
			} else {
				// The int constructor marks the subject as a CA with this path length; 0 lets it
				// issue only end-entity certificates.
				this._certGenerator.addExtension(Extension.basicConstraints, true,
						new BasicConstraints(req.getSubCaDepth()));
			}

			// Add crlDistPoint
			String crlURL = req.getCrlURL();
			// Added only for a non-blank URL, as one distribution point holding the URI with no
			// reasons or CRL issuer.
			if ((crlURL != null) && (crlURL.isBlank() == false)) {
				DistributionPointName distPointOne = new DistributionPointName(
						new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, crlURL)));
				this._certGenerator.addExtension(Extension.cRLDistributionPoints, false,
						new CRLDistPoint(new DistributionPoint[] { new DistributionPoint(distPointOne, null, null) }));
			}

			// Add keyUsage extension
			if (req.getKeyUsage() != 0) {
				// The value is a bit mask of KeyUsage constants, such as digitalSignature |
				// keyEncipherment; 0 leaves the extension out.
				this._certGenerator.addExtension(Extension.keyUsage, false, new KeyUsage(req.getKeyUsage()));
			}

			// Add extKeyUsage extension
			if ((req.getCertExtUsageList().toArray().length > 0) && (req.getCertExtUsagePupIdArr() != null)) {
				ExtendedKeyUsage eku = new ExtendedKeyUsage(req.getCertExtUsagePupIdArr());
				// Added as already encoded bytes rather than as an ASN.1 object.
				this._certGenerator.addExtension(Extension.extendedKeyUsage, false, eku.getEncoded());
			}

			// Add subjectAltNames
			ArrayList<GeneralName> namesList = new ArrayList<>();
			GeneralName gennam = null;
			for (String dns_name : req.getCertDNSNameList()) {
				gennam = new GeneralName(GeneralName.dNSName, dns_name);
				namesList.add(gennam);
			}
			for (String ip_nr : req.getCertIPAddressList()) {
				// The iPAddress form parses the text into address octets; invalid text throws and
				// ends up in the generic failure below.
				gennam = new GeneralName(GeneralName.iPAddress, ip_nr);
				namesList.add(gennam);
			}
			// getCertEmail is dereferenced, so the request must return a string, empty when there
			// is no e-mail.
			if (req.getCertEmail().length() > 0) {
				gennam = new GeneralName(GeneralName.rfc822Name, req.getCertEmail());
				namesList.add(gennam);
			}

			if (namesList.size() > 0) {
				GeneralNames subjectAltNames = new GeneralNames(namesList.toArray(new GeneralName[0]));
				this._certGenerator.addExtension(Extension.subjectAlternativeName, false, subjectAltNames);
			}

			if (req.getExtraInfo() != null) {
				// The extra text is stored as raw UTF-8 bytes in a non-critical extension under
				// this fixed OID.
				ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier("2.1.3.6");
				this._certGenerator.addExtension(oid, false, req.getExtraInfo().getBytes(StandardCharsets.UTF_8));
			}

			// _clientCertHolder is a X509CertificateHolder class
			this._clientCertHolder = this._certGenerator.build(contSig);

			// _clientCertificate is X509Certificate class
			this._clientCertificate = new JcaX509CertificateConverter().setProvider(BC_PROVIDER)
					.getCertificate(this._clientCertHolder);

			return this._clientCertificate;

		} catch (Exception e) {
			htCAException.describeException(e);
			throw new htCAException("Wystąpił błąd przy generowaniu certyfikatu!");
		}
	}

	/**
	 * The function creates a signed certificate list (signed with CA certificate)
	 *
	 * @return reference to CMSSignedData signed cert list, null if error
	 */
	public CMSSignedData generateSignedCertList() {
		// Null when no certificate was generated yet or when signing fails.
		CMSSignedData signedData = null;

		if (this._clientCertificate != null) {
			try {
				CMSSignedDataGenerator generator = new CMSSignedDataGenerator();

				// Always uses the "BC" provider, unlike the one-argument overload.
				ContentSigner shaSigner = new JcaContentSignerBuilder(SIG_ALG).setProvider(BC_PROVIDER)
						.build(this._caPrivateKey);
				generator.addSignerInfoGenerator(
						new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider(BC_PROVIDER).build())
								.build(shaSigner, this._caX509Cert));

				ArrayList<X509Certificate> certList = new ArrayList<>();
				certList.add(this._clientCertificate);
				certList.add(this._caX509Cert);

				generator.addCertificates(new JcaCertStore(certList));

				// true encapsulates the content, so the DER of the client certificate is both
				// signed and embedded, next to the client and CA certificates.
				signedData = generator.generate(new CMSProcessableByteArray(this._clientCertificate.getEncoded()), true);

			} catch (Exception e) {
				htCAException.describeException(e);
			}
		}
		return signedData;
	}

	/**
	 * Same packaging as above, but for a given certificate; returns null for null input or on
	 * failure.
	 */
	public CMSSignedData generateSignedCertList(X509Certificate cert) {
		CMSSignedData signedData = null;

		if (cert != null) {
			try {
				CMSSignedDataGenerator generator = new CMSSignedDataGenerator();

				ContentSigner shaSigner;
				// The signer uses the provider passed to the constructor when there is one,
				// otherwise the "BC" name.
				if (_provider == null) {
					shaSigner = new JcaContentSignerBuilder(SIG_ALG).setProvider(BC_PROVIDER).build(this._caPrivateKey);
				} else {
					shaSigner = new JcaContentSignerBuilder(SIG_ALG).setProvider(_provider).build(this._caPrivateKey);
				}
				generator.addSignerInfoGenerator(
						new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider(BC_PROVIDER).build())
								.build(shaSigner, this._caX509Cert));

				ArrayList<X509Certificate> certList = new ArrayList<>();
				certList.add(cert);
				certList.add(this._caX509Cert);

				generator.addCertificates(new JcaCertStore(certList));

				signedData = generator.generate(new CMSProcessableByteArray(cert.getEncoded()), true);

			} catch (Exception e) {
				htCAException.describeException(e);
			}
		}
		return signedData;
	}

	/**
	 * Property returns 1 after successful initialisation, 0 otherwise
	 *
	 * @return initialisation state
	 */
	public int isInitialized() {
		// Always 1 on a constructed instance.
		return this.initialized;
	}
}
