/*
 * Implements PDFBox's SignatureInterface by producing a detached CMS SignedData over the content
 * stream that PDFBox supplies. The constructor stores the key, certificate, chain and JCA
 * provider. The key's algorithm selects SHA-256 with RSA or with ECDSA. The embedded certificate
 * set holds only the signer's certificate. Subclasses drive the PDF side and pass themselves to
 * PDFBox.
 */
package pl.elvobex.bifilar.signature;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public abstract class SignatureInterfaceImpl implements SignatureInterface {

    private final PrivateKey privateKey;
    private final X509Certificate certificate;
    @SuppressWarnings("unused")
    private final Certificate[] certificateChain;
    private final Provider provider;

    public SignatureInterfaceImpl(PrivateKey privateKey, X509Certificate certificate,
                                  Certificate[] certificateChain, Provider provider) {
        this.privateKey = privateKey;
        this.certificate = certificate;
        this.certificateChain = certificateChain;
        this.provider = provider;
    }

    /**
     * This method will be called from inside the PDFBox library.
     *
     * @param content the message that has to be signed
     * @return raw bytes
     * @throws IOException if something went wrong
     */
    @Override
    public byte[] sign(InputStream content) throws IOException {
        try {
            // Any key algorithm other than "RSA" or "EC" keeps this RSA name.
            String alg = "SHA256WithRSA";
            switch (privateKey.getAlgorithm()) {
                case "RSA" -> alg = "SHA256WithRSA";
                case "EC" -> alg = "SHA256WithECDSA";
                default -> { }
            }

            // Converts the JCA certificate into a BouncyCastle holder through its DER encoding.
            // The holder is used both for the signer identifier and for the certificate added
            // below.
            X509CertificateHolder holder = new X509CertificateHolder(
                    org.bouncycastle.asn1.x509.Certificate.getInstance(certificate.getEncoded()));

            // Only the signing operation uses the supplied provider. The digest calculator built
            // next uses the default provider lookup.
            ContentSigner contentSigner = new JcaContentSignerBuilder(alg).setProvider(provider).build(privateKey);

            DigestCalculatorProvider digestCalculatorProvider = new JcaDigestCalculatorProviderBuilder().build();
            SignerInfoGenerator signerInfoGenerator = new JcaSignerInfoGeneratorBuilder(digestCalculatorProvider)
                    .build(contentSigner, holder);

            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addSignerInfoGenerator(signerInfoGenerator);
            // The SignedData includes just this one certificate.
            generator.addCertificate(holder);

            CMSInputStream msg = new CMSInputStream(content);

            // false means detached: the content is hashed but not encapsulated, because the PDF
            // keeps the signed bytes itself. Reading goes through CMSInputStream.write, which
            // closes PDFBox's stream.
            CMSSignedData signedData = generator.generate(msg, false);

            return signedData.getEncoded();
        } catch (GeneralSecurityException | CMSException | OperatorCreationException e) {
            // The interface allows only IOException, so security, CMS and operator errors are
            // wrapped, with the original kept as the cause.
            throw new IOException(e);
        }
    }

}
