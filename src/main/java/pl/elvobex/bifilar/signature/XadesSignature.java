/*
 * Signs an XML document with XAdES baseline B using DSS in three steps: DSS computes the bytes to
 * be signed from the document and parameters, the token connection signs them with the chosen
 * private key, and DSS assembles the signed document from that signature value. Packaging comes
 * from the request type, the digest is SHA-256, and the signing certificate and chain come from
 * the key entry. DSS, I/O and argument errors are logged and rethrown as XadesSignatureException.
 */
package pl.elvobex.bifilar.signature;

import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.enumerations.SignaturePackaging;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.DSSException;
import eu.europa.esig.dss.model.InMemoryDocument;
import eu.europa.esig.dss.model.SignatureValue;
import eu.europa.esig.dss.model.ToBeSigned;
import eu.europa.esig.dss.token.AbstractKeyStoreTokenConnection;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.validation.CommonCertificateVerifier;
import eu.europa.esig.dss.xades.XAdESSignatureParameters;
import eu.europa.esig.dss.xades.signature.XAdESService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import pl.elvobex.bifilar.signature.model.XadesSigningRequest;

/**
 * Podpis XAdES-BASELINE-B (DSS) kluczem z podanego tokenu.
 */
public class XadesSignature {
    private static final Logger log = Logger.getLogger(XadesSignature.class.getName());
    private final AbstractKeyStoreTokenConnection tokenConnection;
    private final DSSPrivateKeyEntry privateKeyEntry;

    public XadesSignature(AbstractKeyStoreTokenConnection tokenConnection, DSSPrivateKeyEntry privateKeyEntry) {
        this.tokenConnection = tokenConnection;
        this.privateKeyEntry = privateKeyEntry;
    }

    public byte[] sign(XadesSigningRequest request) throws XadesSignatureException {
        XAdESSignatureParameters parameters = new XAdESSignatureParameters();
        parameters.setSignatureLevel(SignatureLevel.XAdES_BASELINE_B);
        // PARALLEL: kolejny podpis otaczany obok istniejących (referencja DSS pomija wszystkie ds:Signature)
        switch (request.getXadesSignatureType()) {
            case ENVELOPING -> parameters.setSignaturePackaging(SignaturePackaging.ENVELOPING);
            case DETACHED -> parameters.setSignaturePackaging(SignaturePackaging.DETACHED);
            default -> parameters.setSignaturePackaging(SignaturePackaging.ENVELOPED);
        }
        // The same digest algorithm is passed to the token in sign, so the data to sign and the
        // signature value agree.
        parameters.setDigestAlgorithm(DigestAlgorithm.SHA256);
        parameters.setSigningCertificate(privateKeyEntry.getCertificate());
        parameters.setCertificateChain(Arrays.asList(privateKeyEntry.getCertificateChain()));

        try {
            XAdESService service = new XAdESService(new CommonCertificateVerifier());
            DSSDocument document = new InMemoryDocument(request.getFileContent(), request.getFileName());

            // The same parameters object is used for getDataToSign and signDocument; DSS rebuilds
            // the signed data from it, so changing it in between would make the signature value
            // not match.
            ToBeSigned dataToSign = service.getDataToSign(document, parameters);
            SignatureValue signatureValue = tokenConnection.sign(dataToSign, parameters.getDigestAlgorithm(), privateKeyEntry);
            DSSDocument signedDocument = service.signDocument(document, parameters, signatureValue);

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            signedDocument.writeTo(outputStream);
            return outputStream.toByteArray();
        } catch (DSSException | IOException | IllegalArgumentException e) {
            log.log(Level.SEVERE, e.getMessage(), e);
            throw new XadesSignatureException("Wystąpił problem podczas podpisywania dokumentu XML; " + e.getMessage());
        }
    }
}
