/*
 * Signs PDF bytes with an invisible signature whose subfilter is ETSI CAdES detached. It loads the
 * document with an optional password and fills a signature dictionary. It then registers this
 * object as the signer and saves incrementally into memory. During that save, PDFBox calls the
 * inherited sign(InputStream) to produce the CMS blob that is embedded in the file.
 * createSignatureOptions is the hook for changing the page appearance.
 */
package pl.elvobex.bifilar.signature;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;

import pl.elvobex.bifilar.signature.model.PadesSigningRequest;

public class PadesInvisibleSignature extends SignatureInterfaceImpl {
    private static final Logger log = Logger.getLogger(PadesInvisibleSignature.class.getName());

    public PadesInvisibleSignature(PrivateKey privateKey, X509Certificate certificate,
			Certificate[] certificateChain, Provider provider) {
		super(privateKey, certificate, certificateChain, provider);
	}

	public byte[] sign(PadesSigningRequest request) throws PadesSignatureException {
        PDDocument document;
        try {
            // Load our PDF document
            document = Loader.loadPDF(request.getFileContent(), request.getPass());
        } catch (InvalidPasswordException e){
            // InvalidPasswordException is a subclass of IOException, so it must be caught first to
            // get its own fixed message. Other load errors are logged, and their text is appended
            // to the message.
            throw new PadesSignatureException("Hasło do dokumentu jest niepoprawne.");
        } catch (IOException e) {
            log.log(Level.SEVERE, e.getMessage(), e);
            throw new PadesSignatureException("Wystąpił problem z przetwarzaniem dokumentu; " + e.getMessage());
        }

        // Create a signature dictionary
        PDSignature signature = new PDSignature();
        signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE); // default filter
        // Subfilter for basic and PAdES Part 2 signatures
        signature.setSubFilter(PDSignature.SUBFILTER_ETSI_CADES_DETACHED);

        String reason = request.getReason();
        // A null or whitespace-only reason leaves the Reason entry unset.
        if(reason != null && !reason.isBlank()) {
            // Optional: Set dictionary entries for the signature
            signature.setReason(reason);
        }

        // the signing date, needed for valid signature
        signature.setSignDate(Calendar.getInstance());

        try {
            // Signature options are created before addSignature because PDFBox reads them while
            // registering the signature.
            SignatureOptions signatureOptions = createSignatureOptions(document, signature);

            // register signature dictionary and sign interface
            document.addSignature(signature, this, signatureOptions);

            // write incremental (only for signing purpose)
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // This step triggers the inherited sign(InputStream) over the document's byte ranges.
            // The returned CMS bytes are written into the signature's Contents.
            document.saveIncremental(outputStream);

            var result = outputStream.toByteArray();

            document.close();
            outputStream.close();

            // Closed only after saving, because the options must stay open until the incremental
            // save has finished.
            IOUtils.closeQuietly(signatureOptions);

            return result;
        } catch (IOException e){
            log.log(Level.SEVERE, e.getMessage(), e);
            // This also receives crypto failures, which the signer wraps as IOException.
            throw new PadesSignatureException("Wystąpił nieoczekiwany błąd w trakcie podpisywania; " + e.getMessage());
        }
    }

    /**
     * Opcje podpisu; podpis niewidoczny nie ma pola na stronie.
     */
    protected SignatureOptions createSignatureOptions(PDDocument document, PDSignature signature) throws IOException {
        // Returns empty options with no visual template, so no widget appears on any page.
        return new SignatureOptions();
    }
}
