/*
 * Signs client X.509 certificates with a CA key and certificate taken from a keystore supplied by
 * the caller, and packages results as CMS signed data. The constructor runs loadCAData, which
 * finds the CA entry by a search string and fills in the private key, certificate, holder and
 * subject name. generateCert then uses them as issuer and signer and stores its result in the
 * public client fields. generateSignedCertList without an argument packages that stored result,
 * while the overload packages any certificate passed in; both add the CA certificate and sign with
 * the CA key. Instances keep mutable state and use no locking.
 */
package pl.elvobex.bifilar.ca;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.UnrecoverableEntryException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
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
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509ExtensionUtils;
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

/**
 * klasa pośrednicząca w implementowaniu akcji CA
 */
public class CAEngine {

    private static final Logger log = Logger.getLogger(CAEngine.class.getName());

    private static final String SIG_ALG = "SHA256withRSA";
    private static final String BC_PROVIDER = "BC";
    /**
     * Set to 1 only after loadCAData returns in the constructor; a constructor that throws leaves
     * no instance, so isInitialized on any live object reports 1.
     */
    private int initialized = 0;

    /**
     * Used only by the overload of generateSignedCertList; when null, that method falls back to
     * the provider registered under the name BC.
     */
    private final Provider _provider;

    // CA private key
    private PrivateKey _caPrivateKey = null;
    // CA keystore content
    private final KeyStore _caKeyStore;
    // Kstore settings
    private String _caKeyStoreAlias;
    /**
     * Tried first when loading the CA entry; settingSigner does not use it and tries an empty
     * password instead.
     */
    private final String _caKeyStorePass;

    // CA X509 certificate
    public X509Certificate _caX509Cert;
    // CA X509 certificate holder
    public X509CertificateHolder _caX509CertHolder;
    /**
     * Copied from the certificate holder in loadCAData; generateCert reads the issuer from the
     * holder directly.
     */
    public X500Name _caSubjectName;
    // Generated client cert holder
    public X509CertificateHolder _clientCertHolder;
    // generated client Cert
    public X509Certificate _clientCertificate;

    /**
     * Throws unless loadCAData accepts a CA entry, except that a keystore with no aliases finishes
     * without loading anything, and isCaPkLoaded then returns false.
     */
    public CAEngine(Provider prov, KeyStore caKeyStore, String caAlias, String ksPass)
            throws KeyStoreException, htCAException {
        _provider = prov;
        _caKeyStore = caKeyStore;
        _caKeyStoreAlias = caAlias;
        _caKeyStorePass = ksPass;
        loadCAData();

        initialized = 1;
    }

    /**
     * Builds an SHA256withRSA signer from the cached CA key; if no key is cached, it reads the
     * entry under the stored alias with an empty password, and it returns null when there is still
     * no key.
     */
    private ContentSigner settingSigner()
            throws NoSuchAlgorithmException,
            UnrecoverableEntryException,
            KeyStoreException,
            OperatorCreationException,
            htCAException {
        // CA content Signer, just for simplify the code
        ContentSigner contSig = null;
        if (_caPrivateKey == null && _caKeyStore != null) {
            // no password for private key in KS - empty pwd
            String _caKeyStorePrivKeyPass = "";

            // Reading Private Key
            KeyStore.ProtectionParameter kspp =
                    new KeyStore.PasswordProtection(_caKeyStorePrivKeyPass.toCharArray());
            KeyStore.PrivateKeyEntry pke =
                    (KeyStore.PrivateKeyEntry) _caKeyStore.getEntry(_caKeyStoreAlias, kspp);
            if (pke == null) {
                throw new htCAException("Błąd wczytywania klucza prywatnego");
            }
            _caPrivateKey = pke.getPrivateKey();
        }
        if (_caPrivateKey != null) {
            contSig = new JcaContentSignerBuilder(SIG_ALG).build(_caPrivateKey);
        }
        return contSig;
    }

    /**
     * Wczytanie certyfikatu I klucza prywatnego CA
     * @throws htCAException - błąd
     */
    private void loadCAData() throws htCAException, KeyStoreException {

        log.info("Szukamy klucza zawierającego ciąg w : " + _caKeyStoreAlias);
        KeyStore.PrivateKeyEntry keyEntry = null;

        final Enumeration<String> aliases;

        // Aliases are scanned in keystore order, and the first one that contains the search
        // string, ignoring case, is the only one examined; for example, the search text root
        // selects an alias named CA-Root-Key.
        aliases = _caKeyStore.aliases();
        if (aliases == null) {
            log.info("Brak aliasow w keystoreCA!");
            throw new htCAException("Brak aliasow w keystoreCA!");
        }

        while (aliases.hasMoreElements()) {
            final String alias = aliases.nextElement();
            log.info("Sprawdzany alias: " + alias);
            if (StringUtils.containsIgnoreCase(alias, _caKeyStoreAlias)) {
                try {
                    // Three attempts follow, each run only if the previous one left keyEntry null:
                    // the keystore password, no protection parameter, then an empty password; each
                    // failure is logged and swallowed.
                    KeyStore.ProtectionParameter kspp =
                            new KeyStore.PasswordProtection(_caKeyStorePass.toCharArray());

                    // Przedstawiamy kilka wariantow wczytania klucza:
                    log.info("Ladujemy klucz z haslem keystora: ****");
                    try {
                        keyEntry =
                                (KeyStore.PrivateKeyEntry) _caKeyStore.getEntry(alias, kspp);
                        log.info("klucz przeczytany z haslem keystora");
                    } catch (final Throwable e) {
                        log.info("Błąd odczytu klucza prywatnego z hasłem keystora");
                        log.info(e.toString());
                    }

                    if (keyEntry == null) {
                        log.info("Ladujemy klucz bez hasla");
                        try {
                            keyEntry =
                                    (KeyStore.PrivateKeyEntry) _caKeyStore.getEntry(alias, null);
                            log.info("klucz przeczytany bez hasla");
                        } catch (final Throwable e) {
                            log.info("Błąd odczytu klucza prywatnego bez hasla");
                        }
                    }

                    if (keyEntry == null) {
                        kspp = new KeyStore.PasswordProtection("".toCharArray());
                        try {
                            keyEntry =
                                    (KeyStore.PrivateKeyEntry) _caKeyStore.getEntry(alias, kspp);
                            log.info("klucz przeczytany z pustym haslem");
                        } catch (final Throwable e) {
                            log.info("Błąd odczytu klucza prywatnego z pustym hasłem");
                        }
                    }

                    if (keyEntry == null) {
                        log.info("Klucz nie zaladowany!");
                    } else {
                        log.info("Mamy klucz prywatny");
                        log.info("Opis: " + keyEntry);
                    }

                    // From here on any throwable, including the DN mismatch below, is logged and
                    // rethrown as htCAException carrying only its message.
                    final X509Certificate cer_tmp = (X509Certificate) keyEntry.getCertificate();

                    // sprawdzanie poszukiwanego ciagu
                    final String CertSubjectDN = cer_tmp.getSubjectDN().getName();

                    log.info(" W CertDN: " + CertSubjectDN + "\nszukamy :" + _caKeyStoreAlias);
                    // This second check is case-sensitive against the certificate subject DN,
                    // unlike the alias match; with the search text Root, a DN containing only ROOT
                    // is rejected.
                    if(CertSubjectDN.contains(_caKeyStoreAlias)) {
                        log.info("Alias klucza CA: " + alias);
                        // From now on the field holds the full alias that was found, not the
                        // search text, and settingSigner reads the entry under that alias.
                        _caKeyStoreAlias = alias;

                    _caPrivateKey = keyEntry.getPrivateKey();
                    _caX509CertHolder = new X509CertificateHolder(cer_tmp.getEncoded());
                    _caX509Cert = cer_tmp;
                    _caSubjectName = _caX509CertHolder.getSubject();
                    log.info("CA Issue: " + _caSubjectName);
                    break;
                } else {
                        String msg = "Brak szukanego ciagu ["+_caKeyStoreAlias+"] w DN certyfikatu: ["+CertSubjectDN+"], ten klucz nie zostanie uzyty jako klucz prywatny!";
                        log.info(msg);
                        throw new RuntimeException(msg);
                    }
                } catch (Throwable ex) {
                    log.log(Level.SEVERE, ex.getMessage(), ex);
                    throw new htCAException(ex.getMessage());
                }
            } else {
                // A non-matching alias fails the whole load only when it is the last one, meaning
                // no alias matched; this RuntimeException is outside the try and escapes
                // unwrapped.
                if (!aliases.hasMoreElements()) {
                    String msg = "Szukany ciąg ["+_caKeyStoreAlias+"] nie pasuje do żadnego z aliasów";
                    log.info(msg);
                    throw new RuntimeException(msg);
                }
            }
        }
    }

    // check if CA private key is loaded
    public boolean isCaPkLoaded() {
        // True once loadCAData or settingSigner has stored a key; nothing in the class clears it.
        return _caPrivateKey != null;
    }

    /**
     * Procdeura generująca certyfikat klienta. Certyfikat jest bezpośrednio
     * podpisywany przez CA (private key z KeyStore)
     *
     * @param req - informacje o żądaniu certyfikatu i wygenerowaniu dedykowanej pary kluczy dla Klienta
     * @throws htCAException - problemy z działaniem CA lub błędne dane żądania
     */
    public X509Certificate generateCert(ClientCertReq req) throws htCAException {

        // Any exception inside is logged and replaced by one generic htCAException, so the cause
        // can only be seen in the log.
        try {
            // The end date is notBefore plus the validity days in milliseconds; the L suffixes
            // keep the product in long arithmetic, for example 365 days add 31,536,000,000 ms,
            // beyond the int range.
            final ContentSigner contSig = settingSigner();
            // Certificate builder
            // taken a CA private key and cert, serial number setting, validity period, the request (user
            // parameters data, subject name, public key (!!!) to be authorized
            final X509v3CertificateBuilder builder =
                    new X509v3CertificateBuilder(
                            // CA Issuer Certificate data
                            _caX509CertHolder.getSubject(),
                            // serial number
                            req.getCertSerialNumber(),
                            // start data validity - "from"
                            req.getCertNotBefore(),
                            // end data validity - "to"
                            new Date(req.getCertNotBefore().getTime()
                                    + req.getCertValidityDays() * 24L * 60L * 60L * 1000L),
                            // Subject DN (subject name Subject with attributes) !
                            req.getSubjectX500Name(),
                            // public key pubkey parameters
                            req.getSubjectPublicKeyInfo()
                    );

            log.info("cert Builder OK");

            // The subject key identifier comes from the request's public key and the authority key
            // identifier from the CA public key, both non-critical; basic constraints follow as a
            // critical extension, with CA false for a normal certificate or CA true with the
            // requested path length for a sub-CA.
            final X509ExtensionUtils extUtils = new JcaX509ExtensionUtils();

            // Adding calculated SubjectKeyIdentifier (Thumbprint)
            builder.addExtension(Extension.subjectKeyIdentifier,
                    false, extUtils.createSubjectKeyIdentifier(
                            SubjectPublicKeyInfo.getInstance(req.getSubjectPublicKeyInfo())));

            // Adding AuthorityKeyIdentifier calculated from the CA public key
            builder.addExtension(Extension.authorityKeyIdentifier,
                    false, extUtils.createAuthorityKeyIdentifier(
                            SubjectPublicKeyInfo.getInstance(
                                    _caX509CertHolder.getSubjectPublicKeyInfo())));

            // if SubCA then "true" with depth in MaxPathLen else "false"
            if (!req.getSubCA()) {
                // normal certificate - cannot be a sub ca
                builder.addExtension(Extension.basicConstraints,
                        true, new BasicConstraints(false));
            } else {
                // sub CA basic constraints
                builder.addExtension(Extension.basicConstraints,
                        true, new BasicConstraints(req.getSubCaDepth()));
            }

            // add only if is filled
            final String crlURL = req.getCrlURL();
            // A null or blank URL adds no distribution point; otherwise one URI point is added,
            // with no reasons or CRL issuer fields.
            if (crlURL != null && !crlURL.isBlank()) {
                final DistributionPointName distPointOne =
                        new DistributionPointName(new GeneralNames(
                                new GeneralName(GeneralName.uniformResourceIdentifier, crlURL)));

                // adding CRLDistPoint only if URI is not empty
                builder.addExtension(Extension.cRLDistributionPoints,
                        false, new CRLDistPoint(
                                new DistributionPoint[]{
                                        new DistributionPoint(
                                                distPointOne, null, null)}));
            }

            // KeyUsage
            if (req.getKeyUsage() != 0) {
                // getKeyUsage is a bit mask of KeyUsage flags, and 0 leaves the extension out; for
                // example digitalSignature 128 plus keyEncipherment 32 gives 160.
                builder.addExtension(Extension.keyUsage,
                        false, new KeyUsage(req.getKeyUsage()));
            }

            // Enhanced KeyUsage
            if (req.getCertExtUsageList().toArray().length > 0 &&
                    req.getCertExtUsagePupIdArr() != null) {
                // Added only when the usage list is non-empty and the purpose array is non-null;
                // the extension value is passed already DER-encoded.
                ExtendedKeyUsage eku = new ExtendedKeyUsage(req.getCertExtUsagePupIdArr());
                builder.addExtension(Extension.extendedKeyUsage, false, eku.getEncoded());
            }

            // DNS names, IP addresses and the e-mail address go into one subject alternative name
            // extension, which is added only if at least one name exists.
            ArrayList<GeneralName> namesList = new ArrayList<>();

            for (String dns_name : req.getCertDNSNameList()) {
                namesList.add(new GeneralName(GeneralName.dNSName, dns_name));
            }

            for (String ip_nr : req.getCertIPAddressList()) {
                namesList.add(new GeneralName(GeneralName.iPAddress, ip_nr));
            }

            // The e-mail getter must not return null; an empty string means no e-mail name.
            if (req.getCertEmail().length() > 0) {
                namesList.add(new GeneralName(GeneralName.rfc822Name, req.getCertEmail()));
            }

            if (namesList.size() > 0) {
                GeneralNames subjectAltNames = new GeneralNames(
                        namesList.toArray(new GeneralName[]{}));
                builder.addExtension(Extension.subjectAlternativeName,
                        false, subjectAltNames);
            }

            // extra info in cert - not normally necessary
            if(req.getExtraInfo() !=null) {
                // The extra text is stored as a non-critical extension under this fixed
                // identifier, as raw UTF-8 bytes.
                final ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier("2.1.3.6");
                builder.addExtension(oid, false, req.getExtraInfo().getBytes(StandardCharsets.UTF_8));
            }

            // Each call overwrites both client fields, so generateSignedCertList without an
            // argument packages the most recent certificate.
            _clientCertHolder = builder.build(contSig);
            // Conversion goes through the provider registered as BC, so that provider must be
            // installed in the JVM.
            _clientCertificate = new JcaX509CertificateConverter().setProvider(BC_PROVIDER).getCertificate(_clientCertHolder);

            return _clientCertificate;
        } catch (final Exception e) {
            log.log(Level.SEVERE, e.getMessage(), e);
            throw new htCAException("Wystąpił błąd przy generowaniu certyfikatu!");
        }
    }

    /**
     * Metoda tworząca listę certyfikatów zawierającą certyfikat użytkowy i certyfikat CA,
     * podpisywaną certyfikatem CA.
     *
     * @return CMSSignedData, hold the SignerInfo signature info, the Cert  and the CRL (none in our instantiation)
     */
    public CMSSignedData generateSignedCertList() {
        // Returns null when no certificate has been generated yet or when building the CMS
        // structure fails; failures are logged, not thrown.
        CMSSignedData signedData = null;

        if (_clientCertificate != null) {
            try {
                final CMSSignedDataGenerator generator = new CMSSignedDataGenerator();

                // The signer and the digest calculator both come from the BC provider, and the CA
                // certificate identifies the signer in SignerInfo.
                final ContentSigner shaSigner =
                        new JcaContentSignerBuilder(SIG_ALG)
                                .setProvider(BC_PROVIDER).build(_caPrivateKey);

                generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider(BC_PROVIDER).build()).build(shaSigner, _caX509Cert));

                final ArrayList<X509Certificate> certList = new ArrayList<>();
                // The client certificate is listed before the CA certificate; the signed content
                // is the client certificate's DER bytes, and true encapsulates it rather than
                // producing a detached signature.
                certList.add(_clientCertificate);
                certList.add(_caX509Cert);

                generator.addCertificates(new JcaCertStore(certList));
                // generate signed data structure with the encoded certificate as content
                signedData = generator.generate(new CMSProcessableByteArray(_clientCertificate.getEncoded()), true);
            } catch (final Exception e) {
                log.log(Level.SEVERE, e.getMessage(), e);
            }
        }
        return signedData;
    }

    /**
     * Metoda tworząca listę certyfikatów zawierającą wygenerowany certyfikat użytkowy i certyfikat CA,
     * podpisywaną certyfikatem CA.
     *
     * @return CMSSignedData zawierający informację w SignerInfo, certyfikat i CRL (w naszej implementacji niestosowana)
     */
    public CMSSignedData generateSignedCertList(X509Certificate cert) {
        // Works like the no-argument version but for any certificate passed in; a null argument
        // yields null without logging.
        CMSSignedData signedData = null;

        if (cert != null) {
            try {
                final CMSSignedDataGenerator generator = new CMSSignedDataGenerator();

                final ContentSigner shaSigner;

                // A provider given to the constructor does the signing, and otherwise BC does; the
                // digest calculator below uses BC either way.
                if (_provider == null) {
                    shaSigner = new JcaContentSignerBuilder(SIG_ALG).setProvider(BC_PROVIDER).build(_caPrivateKey);
                } else {
                    shaSigner = new JcaContentSignerBuilder(SIG_ALG).setProvider(_provider).build(_caPrivateKey);
                }
                generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider(BC_PROVIDER).build()).build(shaSigner, _caX509Cert));

                final ArrayList<X509Certificate> certList = new ArrayList<>();
                certList.add(cert);
                certList.add(_caX509Cert);
                generator.addCertificates(new JcaCertStore(certList));

                // generate signed data structure with the encoded certificate as content
                signedData = generator.generate(new CMSProcessableByteArray(cert.getEncoded()), true);

            } catch (final Exception e) {
                log.log(Level.SEVERE, e.getMessage(), e);
            }
        }
        return signedData;
    }

    /**
     * Returns 1 for any constructed instance, as described at the field.
     */
    public int isInitialized() {
        return initialized;
    }
}
