/*
 * Checked exception that carries only a message, with no cause.
 */
package pl.elvobex.bifilar.signature;

public class SignatureServiceException extends Exception {

    public SignatureServiceException(String message) {
        super(message);
    }

}
