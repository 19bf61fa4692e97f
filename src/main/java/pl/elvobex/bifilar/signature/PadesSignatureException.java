/*
 * Checked exception that carries only a message text, with no cause, for signing failures.
 */
package pl.elvobex.bifilar.signature;

public class PadesSignatureException extends Exception {

    public PadesSignatureException(String message) {
        super(message);
    }

}
