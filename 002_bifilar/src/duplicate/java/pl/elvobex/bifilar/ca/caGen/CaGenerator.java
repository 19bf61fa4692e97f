/*
 * Creates and issues CA certificates whose private keys are kept on a token entry named by
 * caSymbol. generateRootCA makes an RSA 2048 key pair and a self-signed certificate with CA
 * extensions, then stores the key and certificate together. generateCSR makes a key pair, stores
 * it behind a temporary self-signed certificate and returns a PKCS#10 request for the same subject
 * and key. signCSR reads the issuer key and certificate stored under this instance's own caSymbol,
 * so a request is signed by the generator built for the issuing CA. The result goes back to the
 * requester's entry through updateSignedCertificate. Every public method prints the stack trace of
 * any failure and rethrows it as a CaGeneratorException carrying the cause's message.
 */
package pl.elvobex.bifilar.ca.caGen;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;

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
 * Has no mutable state: the alias and the token are fixed at construction and used by every token
 * read and write below.
 */
public class CaGenerator {
    // Symbol CA
    private final String caSymbol;
    private final PkcsXXToken pkcsXXToken;

    public CaGenerator(String caSymbol, PkcsXXToken pkcsXXToken) throws CaGeneratorException {
        // A null, empty or whitespace-only symbol such as "  " is rejected, because the symbol is
        // the alias of every token entry this generator reads or writes.
        if(caSymbol == null || caSymbol.isBlank()) throw new CaGeneratorException("caName nie może być puste");

        this.caSymbol = caSymbol;
        this.pkcsXXToken = pkcsXXToken;
    }

    /**
     * Root path: key pair, then self-signed certificate, then storage. The key is stored only
     * after the certificate has been built, so a failed build writes nothing to the token.
     */
    public X509Certificate generateRootCA(GenRootCaData data) throws CaGeneratorException {
        try {
            // 1. Utworzenie pary kluczy RSA
            RSAKeyGenerationParameters params = new RSAKeyGenerationParameters(
                    BigInteger.valueOf(65537), // eksponenta publiczna
                    new SecureRandom(),
                    2048,                  // długość klucza
                    112                    // certainty
            );
            // The public exponent 65537 and the 2048-bit length are fixed here rather than taken
            // from the data object, and generateCSR repeats the same parameters.
            KeyPair keyPair = CaGeneratorUtils.createRSAKeyPair(params);

            // 2. Generowanie certyfikatu self-signed
            X509Certificate selfSignedCertificate = generateRootCertificate(data, keyPair);

            // 3. Przechowanie certyfikatu + klucza prywatnego na tokenie
            storeCrypto(keyPair.getPrivate(), new X509Certificate[] {
                    selfSignedCertificate
            });

            // The returned certificate is the same object that was stored as a one-element chain.
            return selfSignedCertificate;
        } catch (Exception e) {
            e.printStackTrace();
            // Every failure, a token write error included, is reported with this self-signed
            // message, and the cause is not attached to the new exception.
            throw new CaGeneratorException("Problem z generowaniem certyfikatu self-signed: " + e.getMessage());
        }
    }

    /**
     * First half of creating a subordinate CA. The key pair is stored on the token before the CSR
     * is returned, and the private key is not handed to the caller. The request must later be
     * signed by an issuer, and that certificate passed to updateSignedCertificate.
     */
    public PKCS10CertificationRequest generateCSR(GenCaData data) throws CaGeneratorException {
        try {
            // 1. Utworzenie pary kluczy RSA
            RSAKeyGenerationParameters params = new RSAKeyGenerationParameters(
                    BigInteger.valueOf(65537), // eksponenta publiczna
                    new SecureRandom(),
                    2048,                  // długość klucza
                    112                    // certainty
            );
            KeyPair keyPair = CaGeneratorUtils.createRSAKeyPair(params);

            // 2. Generowanie certyfikatu self-signed
            X509Certificate selfSignedCertificate = generateTempSelfSignedCertificate(data, keyPair);

            // 3. Przechowanie certyfikatu + klucza prywatnego na tokenie
            storeCrypto(keyPair.getPrivate(), new X509Certificate[] {
                    selfSignedCertificate
            });

            // 4. Generowanie żądania CSR
            JcaContentSignerBuilder csBuilder = new JcaContentSignerBuilder("SHA256WithRSA");
            // The request is signed with the new private key, which lets signCSR check that the
            // requester holds the key matching the public key inside it.
            ContentSigner contentSigner = csBuilder.build(keyPair.getPrivate());
            // The subject comes from the same data.getX500Name() as the placeholder certificate,
            // so the stored entry and the request name the same subject.
            JcaPKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(data.getX500Name(), keyPair.getPublic());

            // The request carries only the subject and public key, with no extensions or
            // attributes, so signCSR sets every extension itself.
            return builder.build(contentSigner);
        } catch(Exception e) {
            e.printStackTrace();
            throw new CaGeneratorException("Problem z generowaniem CSR: " + e.getMessage());
        }
    }

    /**
     * Issues a CA certificate from a PKCS#10 request. The issuer is the subject of the certificate
     * stored under caSymbol, and serial, validity and the optional CRL URL come from signCsrData.
     * Extensions in the request are not copied: the issued certificate always gets CA
     * basicConstraints and keyCertSign plus cRLSign.
     */
    public X509Certificate signCSR(SignCSRData signCsrData) throws CaGeneratorException {
        try {
            // 1. Pobierz żądanie PKCS#10
            PKCS10CertificationRequest csr = signCsrData.getCsr();
            // 2. Konwertuj wniosek do JcaPKCS10CertificationRequest (dzięki konwersji uzyskasz łatwiejsze metody do pracy)
            JcaPKCS10CertificationRequest jcaCsr = new JcaPKCS10CertificationRequest(csr.getEncoded()).setProvider("BC");
            // 3. Pobierz klucz publiczny z żądania CSR
            PublicKey subjectPublicKey = jcaCsr.getPublicKey();
            // A request signed by any key other than the one it contains fails here, before the
            // issuer key is read from the token.
            if (!jcaCsr.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider("BC").build(subjectPublicKey))) {
                throw new CaGeneratorException("Niepoprawny podpis żądania PKCS#10");
            }

            // 4. Pobierz certyfikat wystawcy i klucz prywatny (na potrzeby podpisania)
            PrivateKey issuerPrivateKey = (PrivateKey) pkcsXXToken.getKey(caSymbol);
            // The issuer certificate and the private key share the caSymbol alias, so this
            // instance must belong to the issuing CA, not to the requester.
            X509Certificate issuerCert = (X509Certificate) pkcsXXToken.getKeyStore().getCertificate(caSymbol);
            PublicKey issuerPublicKey = issuerCert.getPublicKey();
            // The issuer name is rebuilt from the DER encoding of the stored certificate's
            // subject, so the new issuer field matches that subject byte for byte.
            X500Name issuerX500Name = X500Name.getInstance(issuerCert.getSubjectX500Principal().getEncoded());

            // 5. Zbuduj Signer'a SHA256 -> RSA
            ContentSigner contentSigner = new JcaContentSignerBuilder("SHA256WithRSA").build(issuerPrivateKey);

            // 6. Ustawienie rozszerzeń
            // Zbuduj obiekt X509v3CertificateBuilder
            X509v3CertificateBuilder certificateBuilder = new X509v3CertificateBuilder(
                    issuerX500Name,                                                                                             // Issuer
                    signCsrData.getSerial(),                                                                                    // Serial
                    signCsrData.getNotBefore(),                                                                                 // Not Before
                    signCsrData.getNotAfter(),                                                                                  // Not After
                    csr.getSubject(),                                                                                           // Subject
                    SubjectPublicKeyInfo.getInstance(subjectPublicKey.getEncoded())                                             // Subject Public Key
            );
            // 6a. Ustawienie CDP (CRL Distribution Points)
            String crlURL = signCsrData.getCrlURL();
            // A null, empty or whitespace-only URL skips the CRL Distribution Points extension.
            // Any other string is written unchanged as one URI in one distribution point.
            if(crlURL != null && !crlURL.isBlank()) {
                // GeneralName precyzuje URL; uniformResourceIdentifier = 6
                DistributionPointName distPointOne = new DistributionPointName(new GeneralNames(new GeneralName(6, crlURL)));
                // Do CDP dodajemy rozszerzenie Non-critical (false): cRLDistributionPoints (id: 2.5.29.31)
                certificateBuilder.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[]{
                        new DistributionPoint(distPointOne, null, null)
                }));
            }
            // 6b. Basic Constraints (CA)
            // Do Basic Constraints dodajemy rozszerzenie Critical (true): basicConstraints (id: 2.5.29.19)
            certificateBuilder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
            // 6c. Key Usage (CA)
            // Do KeyUsage dodajemy rozszerzenie Critical (true): keyUsage (id: 2.5.29.15)
            KeyUsage keyUsage = new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign);
            // The critical keyUsage limits the issued key to signing certificates and CRLs,
            // matching the CA flag set just above.
            certificateBuilder.addExtension(Extension.keyUsage, true, keyUsage);
            // 6d. Subject Key Identifier
            // Do Subject Key Identifier dodajemy rozszerzenie Non-critical (false): subjectKeyIdentifier (id: 2.5.29.14)
            SubjectKeyIdentifier subjectKeyIdentifier = new JcaX509ExtensionUtils().createSubjectKeyIdentifier(subjectPublicKey);
            // The SKI is hashed from the subject's key. Certificates the new CA later issues
            // through signCSR get an AKI from that same key, which links them to this certificate.
            certificateBuilder.addExtension(Extension.subjectKeyIdentifier, false, subjectKeyIdentifier);
            // 6e. Authority Key Identifier
            // Do Authority Key Identifier dodajemy rozszerzenie Non-critical (false): authorityKeyIdentifier (id: 2.5.29.35)
            AuthorityKeyIdentifier authorityKeyIdentifier = new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(issuerPublicKey);
            // The AKI comes from the issuer certificate's public key. It therefore equals the SKI
            // that generateRootCertificate or this method put in the issuer certificate.
            certificateBuilder.addExtension(Extension.authorityKeyIdentifier, false, authorityKeyIdentifier);

            // 7. Finalne przekształcenie
            X509CertificateHolder certificateHolder = certificateBuilder.build(contentSigner);
            // BouncyCastle -> JCA
            JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
            // Unlike generateRootCertificate, this converter has no provider set, so the JCA
            // default certificate factory is used.
            return converter.getCertificate(certificateHolder);
        } catch(Exception e) {
            e.printStackTrace();
            throw new CaGeneratorException("Problem z obsługą żądania: " + e.getMessage());
        }
    }

    /**
     * Replaces the chain stored under caSymbol with just the given certificate. The issuer
     * certificates are not added to it.
     */
    public void updateSignedCertificate(X509Certificate certificate) throws CaGeneratorException {
        try {
            updateCertificate(new X509Certificate[] { certificate });
        } catch (PkcsXXTokenException e) {
            e.printStackTrace();
            throw new CaGeneratorException("Nie udało się zaktualizować certyfikatu: " + e.getMessage());
        }
    }

    /**
     * Both generateRootCA and generateCSR call this, so running either twice for one symbol writes
     * the same alias again. The effect on an existing entry depends on the token.
     */
    private void storeCrypto(PrivateKey privateKey, X509Certificate[] certificateChain) throws PkcsXXTokenException {
        pkcsXXToken.createEntryWithPrivateKey(caSymbol, privateKey, certificateChain);
    }

    private void updateCertificate(X509Certificate[] certificateChain) throws PkcsXXTokenException {
        pkcsXXToken.updateCertificate(caSymbol, certificateChain);
    }

    /**
     * Placeholder that lets the fresh private key be stored as a key entry before the CA-signed
     * certificate exists. Its serial is -1 and it carries no extensions, and
     * updateSignedCertificate later replaces it.
     */
    private X509Certificate generateTempSelfSignedCertificate(GenCaData data, KeyPair keyPair) throws CaGeneratorException {
        try {
            PublicKey publicKey = keyPair.getPublic();
            PrivateKey privateKey = keyPair.getPrivate();
            X500Name subjectX500Name = data.getX500Name();

            // Jak zbudowany będzie podpis
            ContentSigner contentSigner = new JcaContentSignerBuilder("SHA256withRSA").build(privateKey);

            // Zbuduj okres ważności
            Date now = new Date();
            // Do 10 lat
            Calendar c = Calendar.getInstance();
            // Adding 10 to the year field of the default-zone calendar keeps the month, day and
            // time of day. The end is the same moment ten years after the start.
            c.setTime(now);
            c.add(Calendar.YEAR, 10);
            Date tenYearsFromNow = c.getTime();

            // Zbuduj obiekt X509v3CertificateBuilder
            X509v3CertificateBuilder certificateBuilder = new X509v3CertificateBuilder(
                    subjectX500Name,                                            // Issuer (CA)
                    BigInteger.valueOf(-1),                                    // Serial (tymczasowy)
                    now,                                                        // Not Before
                    tenYearsFromNow,                                            // Not After
                    subjectX500Name,                                            // Subject (taki sam jak Issuer, ponieważ self-signed)
                    SubjectPublicKeyInfo.getInstance(publicKey.getEncoded())    // Subject Public Key
            );

            // Finalne przekształcenie
            X509CertificateHolder certificateHolder = certificateBuilder.build(contentSigner);
            // BouncyCastle -> JCA
            JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
            return converter.getCertificate(certificateHolder);
        } catch (Exception e) {
            e.printStackTrace();
            throw new CaGeneratorException("Problem z generowaniem certyfikatu self-signed: " + e.getMessage());
        }
    }

    /**
     * Unlike the placeholder, serial and validity come from the data object. Issuer and subject
     * are the same name, and the certificate is signed with its own private key.
     */
    private X509Certificate generateRootCertificate(GenRootCaData data, KeyPair keyPair) throws CaGeneratorException {
        try {
            PublicKey publicKey = keyPair.getPublic();
            PrivateKey privateKey = keyPair.getPrivate();
            X500Name subjectX500Name = data.getX500Name();

            // Zaczynamy budować root cert.
            // Zbuduj obiekt X509v3CertificateBuilder
            X509v3CertificateBuilder certificateBuilder = new X509v3CertificateBuilder(
                    subjectX500Name,                                            // Issuer (CA)
                    data.getSerial(),                                           // Serial
                    data.getNotBefore(),                                        // Not Before
                    data.getNotAfter(),                                         // Not After
                    subjectX500Name,                                            // Subject (taki sam jak Issuer, ponieważ self-signed)
                    SubjectPublicKeyInfo.getInstance(publicKey.getEncoded())    // Subject Public Key
            );

            // 6. Ustawienie rozszerzeń
            // 6a. Basic Constraints (self-signed)
            // Do Basic Constraints dodajemy rozszerzenie Critical (true): basicConstraints
            certificateBuilder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
            // 6b. Subject Key Identifier
            // Do Subject Key Identifier dodajemy rozszerzenie Non-critical (false): subjectKeyIdentifier
            SubjectKeyIdentifier subjectKeyIdentifier = new JcaX509ExtensionUtils().createSubjectKeyIdentifier(publicKey);
            certificateBuilder.addExtension(Extension.subjectKeyIdentifier, false, subjectKeyIdentifier);
            // 6c. Authority Key Identifier
            // Do Authority Key Identifier dodajemy rozszerzenie Non-critical (false): authorityKeyIdentifier
            AuthorityKeyIdentifier authorityKeyIdentifier = new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(publicKey);
            // The certificate is self-signed, so the AKI is built from its own key and matches the
            // SKI added just above.
            certificateBuilder.addExtension(Extension.authorityKeyIdentifier, false, authorityKeyIdentifier);
            // 6d. Key Usage (self-signed)
            // Do Key Usage dodajemy rozszerzenie Critical (true): keyUsage (id: 2.5.29.15)
            KeyUsage keyUsage = new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign);
            certificateBuilder.addExtension(Extension.keyUsage, true, keyUsage);

            // 7. Zbuduj Signer'a SHA256 -> RSA
            ContentSigner contentSigner = new JcaContentSignerBuilder("SHA256withRSA").build(privateKey);
            // 8. Utwórz certyfikat
            X509CertificateHolder certificateHolder = certificateBuilder.build(contentSigner);
            // 9. BouncyCastle -> JCA
            JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
            // Needs the BC provider registered with the JCA. Without it getCertificate fails, and
            // the failure is rethrown below.
            converter.setProvider("BC");
            return converter.getCertificate(certificateHolder);
        } catch (Exception e) {
            e.printStackTrace();
            throw new CaGeneratorException("Problem z generowaniem certyfikatu self-signed: " + e.getMessage());
        }
    }
}
