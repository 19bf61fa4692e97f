/*
 * Standalone entry point that reads one PDF file from a fixed local path and runs PAdES signature
 * verification on its bytes, with an empty string as the second argument. Any I/O or verification
 * failure propagates out of main.
 */
package pl.elvobex.bifilar.app;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import pl.elvobex.bifilar.signature.crlCheck.CRLCheckException;
import pl.elvobex.bifilar.signature.verification.PadesSignatureVerificationException;
import pl.elvobex.bifilar.signature.verification.PadesSignatureVerifier;

/*
 * Klasa testowa.
 */
public class T {

    @SuppressWarnings("all")
    public static void main(String[] args) throws IOException, CRLCheckException, PadesSignatureVerificationException {
		PadesSignatureVerifier v = new PadesSignatureVerifier();
		v.verifySignatures(Files.readAllBytes(Paths.get("/home/user/Desktop/test.pdf")), "");
    }

}
