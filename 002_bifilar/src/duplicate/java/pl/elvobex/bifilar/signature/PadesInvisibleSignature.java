/*
 * Adds a PDF signature with no visual appearance using PDFBox and returns the incrementally saved
 * bytes. The constructor hands the key, certificate, chain and provider to SignatureInterfaceImpl.
 * The document is given this object as its SignatureInterface, so PDFBox calls back into the
 * inherited sign implementation to produce the signature bytes while the file is being saved.
 */
package pl.elvobex.bifilar.signature;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Calendar;

import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;

import pl.elvobex.bifilar.signature.model.PadesSigningRequest;

public class PadesInvisibleSignature extends SignatureInterfaceImpl {

    public PadesInvisibleSignature(PrivateKey privateKey, X509Certificate certificate, Certificate[] certificateChain, Provider provider) {
        super(privateKey, certificate, certificateChain, provider);
    }

    /**
     * Load failures become PadesSignatureException. A wrong password gets its own message, and any
     * other IOException carries the underlying message after a fixed prefix.
     */
    public byte[] sign(PadesSigningRequest req) throws PadesSignatureException {
        PDDocument doc;
        try {
            doc = PDDocument.load(req.getFileContent(), req.getPass());
        } catch (InvalidPasswordException e) {
            throw new PadesSignatureException("Hasło do dokumentu jest niepoprawne.");
        } catch (IOException e) {
            e.printStackTrace();
            throw new PadesSignatureException("Wystąpił problem z przetwarzaniem dokumentu; " + e.getMessage());
        }

        PDSignature signature = new PDSignature();

        signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
        // The CAdES-detached subfilter marks this as a PAdES-style signature.
        signature.setSubFilter(PDSignature.SUBFILTER_ETSI_CADES_DETACHED);
        String reason = req.getReason();
        // A null, empty or whitespace-only reason leaves the reason entry out of the signature
        // dictionary.
        if (reason != null && !reason.isBlank()) {
            signature.setReason(reason);
        }

        signature.setSignDate(Calendar.getInstance());

        try {
            SignatureOptions options = new SignatureOptions();
            // Registering the signature only prepares the dictionary. The external signing
            // callback runs later, during saveIncremental.
            doc.addSignature(signature, this, options);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The incremental save appends the new revision after the original bytes, so earlier
            // revisions and any existing signatures stay byte-identical and remain valid.
            doc.saveIncremental(out);
            byte[] result = out.toByteArray();
            doc.close();
            out.close();
            IOUtils.closeQuietly(options);

            return result;
        } catch (IOException e) {
            e.printStackTrace();
            throw new PadesSignatureException("Wystąpił nieoczekiwany błąd w trakcie podpisywania; " + e.getMessage());
        }
    }
}
