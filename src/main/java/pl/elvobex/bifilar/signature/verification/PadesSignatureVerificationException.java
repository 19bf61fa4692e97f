/*
 * Checked exception carrying only a message, thrown when a PDF signature cannot be read.
 */
package pl.elvobex.bifilar.signature.verification;

public class PadesSignatureVerificationException extends Exception {

    public PadesSignatureVerificationException(String message) {
        super(message);
    }

}
