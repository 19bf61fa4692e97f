package pl.elvobex.bifilar.ca.caGen;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

import pl.elvobex.bifilar.ca.caGen.model.GenCaData;
import pl.elvobex.bifilar.ca.caGen.model.GenRootCaData;
import pl.elvobex.bifilar.ca.caGen.model.SignCSRData;
import pl.elvobex.bifilar.common.PkcsXXToken;
import pl.elvobex.bifilar.common.PkcsXXTokenException;

/**
 * Certificate Authority (CA) Generator.
 * Główna klasa reprezentująca mechanizm odpowiedzialny za używanie pliku
 * PKCS#11/#12 i generowanie plików PKCS#10.
 */
public class CaGenerator {

    private static final Logger log = Logger.getLogger(CaGenerator.class.getName());

    private final String caSymbol;
    private final PkcsXXToken pkcsXXToken;

    /**
     * Konstruktor do generatora CA.
     *
     * @param caSymbol      symbol CA w PKCS#11/#12
     * @param pkcsXXToken   instancja Pkcs11Token/Pkcs12Token lub inna implementacja interface PkcsXXToken
     * @throws CaGeneratorException niepoprawny symbol dla CA
     */
    public CaGenerator(String caSymbol, PkcsXXToken pkcsXXToken) throws CaGeneratorException {

        if (caSymbol == null || caSymbol.isBlank()) {
            throw new CaGeneratorException("caName nie może być puste");
        }

        this.caSymbol = caSymbol;
        this.pkcsXXToken = pkcsXXToken;
    }

    /**
     * Metoda główna służąca do generacji macierzystego certyfikatu CA.
     *
     * @param data    dane niezbędne do wygenerowania macierzystego certyfikatu CA
     * @return        macierzysty certyfikat CA (self-signed)
     * @throws CaGeneratorException niepowodzenie na dowolnym kroku w trakcie tworzenia certyfikatu
     */
    public X509Certificate generateRootCA(GenRootCaData data) throws CaGeneratorException {

        try {
            // generowanie kluczy RSA dla CA
            RSAKeyGenerationParameters params = new RSAKeyGenerationParameters(
                    BigInteger.valueOf(65537), new SecureRandom(), 2048, 112);

            KeyPair keyPair = CaGeneratorUtils.createRSAKeyPair(params);

            X509Certificate selfSignedCertificate = generateRootCertificate(data, keyPair);

            // zapisywanie w tokenie PKCS#11/#12
            storeCrypto(keyPair.getPrivate(), new X509Certificate[]{ selfSignedCertificate });

            return selfSignedCertificate;

        } catch (Exception e) {
            log.log(Level.SEVERE, e.getMessage(), e);
            throw new CaGeneratorException("Problem z generowaniem certyfikatu self-signed: " + e.getMessage());
        }
    }


    /**
     * Metoda główna służąca do generacji pliku PKCS#10.
     *
     * @param data    dane niezbędne do wygenerowania nowego certyfikatu
     * @return        żądanie PKCS#10 podpisane nowo wygenerowanym kluczem prywatnym
     * @throws CaGeneratorException niepowodzenie na dowolnym kroku w trakcie tworzenia pliku PKCS#10
     */
    public PKCS10CertificationRequest generateCSR(GenCaData data) throws CaGeneratorException {
        try {
            // generowanie kluczy RSA dla CA
            RSAKeyGenerationParameters params = new RSAKeyGenerationParameters(
                    BigInteger.valueOf(65537), new SecureRandom(), 2048, 112);

            KeyPair keyPair = CaGeneratorUtils.createRSAKeyPair(params);

            // tymczasowy certyfikat self-signed zapisywany razem z kluczem prywatnym
            X509Certificate selfSignedCertificate = generateTempSelfSignedCertificate(data, keyPair);

            // zapisywanie w tokenie PKCS#11/#12
            storeCrypto(keyPair.getPrivate(), new X509Certificate[]{ selfSignedCertificate });

            // budowanie żądania PKCS#10
            ContentSigner contentSigner = new JcaContentSignerBuilder("SHA256WithRSA").build(keyPair.getPrivate());

            JcaPKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(data.getX500Name(), keyPair.getPublic());

            return builder.build(contentSigner);

        } catch (Exception e) {
            log.log(Level.SEVERE, e.getMessage(), e);
            throw new CaGeneratorException("Problem z generowaniem CSR: " + e.getMessage());
        }
    }

    /**
     * Utworzenie certyfikatu ze struktury PKCS#10.
     *
     * @param signCsrData   struktura PKCS#10 wraz z danymi certyfikatu
     * @return              X509Certificate
     * @throws CaGeneratorException w przypadku niepowodzenia
     */
    public X509Certificate signCSR(SignCSRData signCsrData) throws CaGeneratorException {

        try {
            PKCS10CertificationRequest csr = signCsrData.getCsr();

            JcaPKCS10CertificationRequest jcaCsr = new JcaPKCS10CertificationRequest(csr.getEncoded()).setProvider("BC");
            PublicKey subjectPublicKey = jcaCsr.getPublicKey();
            if (!jcaCsr.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider("BC").build(subjectPublicKey))) {
                throw new CaGeneratorException("Niepoprawny podpis żądania PKCS#10");
            }

            // klucz prywatny wystawcy do podpisu certyfikatu:
            PrivateKey issuerPrivateKey = (PrivateKey) pkcsXXToken.getKey(caSymbol);

            // pobranie aktualnego certyfikatu macierzystego:
            X509Certificate issuerCert = (X509Certificate) pkcsXXToken.getKeyStore().getCertificate(caSymbol);
            PublicKey issuerPublicKey = issuerCert.getPublicKey();   // potrzebne do dodawania extensions do builder certyfikatu
            X500Name issuerX500Name = X500Name.getInstance(issuerCert.getSubjectX500Principal().getEncoded());   // unikalna nazwa

            ContentSigner contentSigner = new JcaContentSignerBuilder("SHA256WithRSA").build(issuerPrivateKey);

            // budowanie certyfikatu:
            X509v3CertificateBuilder certificateBuilder = new X509v3CertificateBuilder(
                    issuerX500Name,
                    signCsrData.getSerial(),
                    signCsrData.getNotBefore(),
                    signCsrData.getNotAfter(),
                    csr.getSubject(),
                    SubjectPublicKeyInfo.getInstance(subjectPublicKey.getEncoded()));

            // dodawanie extension'a CRL Distribution Points
            String crlURL = signCsrData.getCrlURL();
            if (crlURL != null && !crlURL.isBlank()) {
                DistributionPointName distPointOne = new DistributionPointName(
                        new GeneralNames(
                                new GeneralName(GeneralName.uniformResourceIdentifier, crlURL)));

                certificateBuilder.addExtension(Extension.cRLDistributionPoints,
                        false,
                        new CRLDistPoint(new DistributionPoint[]{ new DistributionPoint(distPointOne, null, null) }));
            }

            certificateBuilder.addExtension(Extension.basicConstraints, true,
                    new BasicConstraints(true)); // true dla CA

            KeyUsage keyUsage = new KeyUsage(KeyUsage.cRLSign | KeyUsage.keyCertSign);
            certificateBuilder.addExtension(Extension.keyUsage, true, keyUsage);

            SubjectKeyIdentifier subjectKeyIdentifier = new JcaX509ExtensionUtils().createSubjectKeyIdentifier(subjectPublicKey);
            certificateBuilder.addExtension(Extension.subjectKeyIdentifier, false, subjectKeyIdentifier);

            AuthorityKeyIdentifier authorityKeyIdentifier = new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(issuerPublicKey);
            certificateBuilder.addExtension(Extension.authorityKeyIdentifier, false, authorityKeyIdentifier);

            // Podsumowanie:
            X509CertificateHolder certificateHolder = certificateBuilder.build(contentSigner);
            return new JcaX509CertificateConverter().getCertificate(certificateHolder);

        } catch (Exception e) {
            log.log(Level.SEVERE, e.getMessage(), e);
            throw new CaGeneratorException("Problem z obsługą żądania: " + e.getMessage());
        }
    }


    /**
     * Zapisanie nowego certyfikatu w PKCS#11/#12 / HSM.
     *
     * @param certificate aktualizowany certyfikat
     * @throws CaGeneratorException w przypadku niepowodzenia
     */
    public void updateSignedCertificate(X509Certificate certificate) throws CaGeneratorException {

        try {
            X509Certificate[] certificates = new X509Certificate[] {
                    certificate
            };

            // zapisywanie w tokenie PKCS#11/#12
            updateCertificate(certificates);

        } catch (PkcsXXTokenException e) {
            log.log(Level.SEVERE, e.getMessage(), e);
            throw new CaGeneratorException("Nie udało się zaktualizować certyfikatu: " + e.getMessage());
        }
    }

    /**
     * Przechowanie certyfikatów i atrybutów w PKCS#11/#12 / HSM.
     *
     * @param privateKey   PrivateKey
     * @param certificates certyfikaty do utworzenia
     * @throws PkcsXXTokenException w przypadku niepowodzenia
     */
    private void storeCrypto(PrivateKey privateKey, X509Certificate[] certificates) throws PkcsXXTokenException {

        pkcsXXToken.createEntryWithPrivateKey(caSymbol, privateKey, certificates);
    }

    /**
     * Zastąpienie certyfikatów i atrybutów w PKCS#11/#12 / HSM.
     *
     * @param certificates certyfikaty do utworzenia
     * @throws PkcsXXTokenException w przypadku niepowodzenia
     */
    private void updateCertificate(X509Certificate[] certificates) throws PkcsXXTokenException {

        pkcsXXToken.updateCertificate(caSymbol, certificates);
    }

    /**
     * Generacja certyfikatu self-signed.
     *
     * @param data    dane niezbędne do wygenerowania nowego certyfikatu
     * @param keyPair para kluczy
     * @return        tymczasowy certyfikat self-signed
     * @throws CaGeneratorException niepowodzenie na dowolnym kroku w trakcie tworzenia certyfikatu
     */
    private X509Certificate generateTempSelfSignedCertificate(GenCaData data, KeyPair keyPair) throws CaGeneratorException {

        // generowanie certyfikatu
        try {
            PublicKey publicKey = keyPair.getPublic();
            PrivateKey privateKey = keyPair.getPrivate();

            X500Name subjectX500Name = data.getX500Name();

            ContentSigner contentSigner = new JcaContentSignerBuilder("SHA256withRSA").build(privateKey);

            // Temp certyfikat ma datę ważności na +10 lat od teraz:
            Date now = new Date();
            Calendar c = Calendar.getInstance();
            c.setTime(now);
            c.add(Calendar.YEAR, 10);

            Date tenYearsFromNow = c.getTime();

            X509v3CertificateBuilder certificateBuilder = new X509v3CertificateBuilder(
                    subjectX500Name,
                    BigInteger.valueOf(-1),
                    now,
                    tenYearsFromNow,
                    subjectX500Name,
                    SubjectPublicKeyInfo.getInstance(publicKey.getEncoded()));

            X509CertificateHolder certificateHolder = certificateBuilder.build(contentSigner);

            return new JcaX509CertificateConverter().getCertificate(certificateHolder);

        } catch (Exception e) {
            log.log(Level.SEVERE, e.getMessage(), e);
            throw new CaGeneratorException("Problem z generowaniem certyfikatu self-signed: " + e.getMessage());
        }
    }

    /**
     * Generacja macierzystego certyfikatu CA.
     *
     * @param data    dane niezbędne do wygenerowania macierzystego certyfikatu CA
     * @param keyPair para kluczy
     * @return        macierzysty certyfikat CA (self-signed)
     * @throws CaGeneratorException niepowodzenie na dowolnym kroku w trakcie tworzenia certyfikatu
     */
    private X509Certificate generateRootCertificate(GenRootCaData data, KeyPair keyPair) throws CaGeneratorException {

        // generowanie certyfikatu
        try {
            PublicKey publicKey = keyPair.getPublic();
            PrivateKey privateKey = keyPair.getPrivate();

            X500Name subjectX500Name = data.getX500Name();

            X509v3CertificateBuilder certificateBuilder = new X509v3CertificateBuilder(
                    subjectX500Name,
                    data.getSerial(),
                    data.getNotBefore(),
                    data.getNotAfter(),
                    subjectX500Name,
                    SubjectPublicKeyInfo.getInstance(publicKey.getEncoded()));

            certificateBuilder.addExtension(Extension.basicConstraints, true,
                    new BasicConstraints(true)); // true dla CA

            // createSubjectKeyIdentifier - dodaje subject key identifier
            SubjectKeyIdentifier subjectKeyIdentifier =
                    new JcaX509ExtensionUtils().createSubjectKeyIdentifier(publicKey);
            certificateBuilder.addExtension(Extension.subjectKeyIdentifier, false, subjectKeyIdentifier);

            // createAuthorityKeyIdentifier - dodaje unikatowy identifier
            AuthorityKeyIdentifier authorityKeyIdentifier =
                    new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(publicKey);
            certificateBuilder.addExtension(Extension.authorityKeyIdentifier, false, authorityKeyIdentifier);

            KeyUsage keyUsage = new KeyUsage(KeyUsage.cRLSign | KeyUsage.keyCertSign);
            certificateBuilder.addExtension(Extension.keyUsage, true, keyUsage);

            ContentSigner contentSigner = new JcaContentSignerBuilder("SHA256withRSA").build(privateKey);

            X509CertificateHolder certificateHolder = certificateBuilder.build(contentSigner);

            return new JcaX509CertificateConverter().setProvider("BC").getCertificate(certificateHolder);

        } catch (Exception e) {
            log.log(Level.SEVERE, e.getMessage(), e);
            throw new CaGeneratorException("Problem z generowaniem certyfikatu self-signed: " + e.getMessage());
        }
    }

}
