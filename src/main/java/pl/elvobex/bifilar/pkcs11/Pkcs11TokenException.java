/*
 * Exception for PKCS#11 token failures. It extends PkcsXXTokenException, so callers of the
 * PkcsXXToken interface can catch it through the common type. Each constructor passes its
 * arguments unchanged to the superclass.
 */
package pl.elvobex.bifilar.pkcs11;

import pl.elvobex.bifilar.common.PkcsXXTokenException;

public class Pkcs11TokenException extends PkcsXXTokenException {

    public Pkcs11TokenException() {
    }

    public Pkcs11TokenException(String message) {
        super(message);
    }

    public Pkcs11TokenException(String message, Throwable cause) {
        super(message, cause);
    }

    public Pkcs11TokenException(Throwable cause) {
        super(cause);
    }

    public Pkcs11TokenException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

}
