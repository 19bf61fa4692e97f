/*
 * Checked exception for a failed CRL check, such as an unreadable distribution-point extension, an
 * unsupported URL scheme, an empty LDAP attribute or all points failing.
 */
package pl.elvobex.bifilar.signature.crlCheck;

/**
 * Wyjątek CRL.
 */
public class CRLCheckException extends Exception {

    public CRLCheckException() {
        super();
    }
    
    public CRLCheckException(String message) {
        super(message);
    }
    
    public CRLCheckException(String message, Throwable cause) {
        super(message, cause);
    }
    
    public CRLCheckException(Throwable cause) {
        super(cause);
    }

    
    public CRLCheckException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

}
