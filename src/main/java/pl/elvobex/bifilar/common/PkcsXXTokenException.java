/*
 * Checked exception thrown by the token's key operations; each of its five constructors hands its
 * message, cause and suppression or stack-trace flags unchanged to Exception.
 */
package pl.elvobex.bifilar.common;

public class PkcsXXTokenException extends Exception {
    public PkcsXXTokenException() {}

    public PkcsXXTokenException(String message) {
        super(message);
    }

    public PkcsXXTokenException(String message, Throwable cause) {
        super(message, cause);
    }

    public PkcsXXTokenException(Throwable cause) {
        super(cause);
    }

    public PkcsXXTokenException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
