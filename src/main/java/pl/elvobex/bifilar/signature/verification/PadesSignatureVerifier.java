/*
 * Checks each signature dictionary of a PDF: it rebuilds the CMS signed data from the signed byte
 * ranges and the signature contents, finds the signer certificate inside it, verifies the
 * signature against that certificate, and runs a CRL revocation check only for signatures that
 * verified with unchanged content. Results are returned one per signature in the order PDFBox
 * lists them. Parsing and certificate errors become PadesSignatureVerificationException, while I/O
 * and CRL errors propagate unchanged and stop the remaining signatures.
 */
package pl.elvobex.bifilar.signature.verification;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;

import pl.elvobex.bifilar.signature.crlCheck.CRLCheckException;
import pl.elvobex.bifilar.signature.crlCheck.CRLChecker;

/**
 * Weryfikacja podpisów CMS istniejących w dokumencie PDF.
 */
public class PadesSignatureVerifier {
    private static final Logger log = Logger.getLogger(PadesSignatureVerifier.class.getName());

    /**
     * @param pdf zawartość dokumentu
     * @param password hasło dokumentu (może być null)
     * @return wyniki dla kolejnych podpisów; pusta lista dla dokumentu bez podpisów
     */
    public List<PadesSignatureVerificationResult> verifySignatures(byte[] pdf, String password)
            throws IOException, CRLCheckException, PadesSignatureVerificationException {
        List<PadesSignatureVerificationResult> results = new ArrayList<>();
        // The document is closed on every exit path; the same byte array is used for loading and
        // for extracting signed content, so it must be the exact file bytes.
        try (PDDocument document = Loader.loadPDF(pdf, password)) {
            for (PDSignature signature : document.getSignatureDictionaries()) {
                PadesSignatureVerificationResult result = new PadesSignatureVerificationResult();
                result.signing_time = signature.getSignDate();

                // Detached CMS: the signed content is the bytes outside the Contents gap given by
                // ByteRange, and the Contents entry holds the CMS structure.
                CMSSignedData signedData = new CMSSignedData(
                        new CMSProcessableByteArray(signature.getSignedContent(pdf)), signature.getContents(pdf));
                // Only the first signer of each signature is checked.
                SignerInformation signer = signedData.getSignerInfos().getSigners().iterator().next();
                // Looks up certificates in the embedded store that match the signer identifier;
                // the first match is used.
                @SuppressWarnings("unchecked")
                Collection<X509CertificateHolder> holders = signedData.getCertificates().getMatches(signer.getSID());
                if (holders.isEmpty())
                    throw new PadesSignatureVerificationException("Brak certyfikatu podpisu w dokumencie.");
                result.sign_cert = new JcaX509CertificateConverter().getCertificate(holders.iterator().next());

                // A digest mismatch leaves verified false and sets document_modified; a false
                // return from verify leaves both false.
                try {
                    result.verified = signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(result.sign_cert));
                } catch (CMSSignerDigestMismatchException e) {
                    // podpisane bajty dokumentu zostały zmienione
                    result.document_modified = true;
                }
                log.info(String.format("Podpis %s: verified=%s, document_modified=%s",
                        result.sign_cert.getSubjectX500Principal(), result.verified, result.document_modified));

                // Revocation is checked only for verified, intact signatures; a CRLCheckException
                // from it propagates and ends the whole call, discarding earlier results.
                if (result.verified && !result.document_modified)
                    CRLChecker.checkCertificateRevocations(result.sign_cert);
                results.add(result);
            }
        } catch (CMSException | CertificateException | OperatorCreationException e) {
            throw new PadesSignatureVerificationException("Nie można odczytać podpisu dokumentu: " + e.getMessage());
        }
        return results;
    }
}
