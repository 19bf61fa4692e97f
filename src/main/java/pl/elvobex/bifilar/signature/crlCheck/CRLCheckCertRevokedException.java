/*
 * Subclass of CRLCheckException thrown when a CRL lists the checked certificate as revoked.
 * Handlers of CRLCheckException also catch it, so code that must tell revocation apart from a
 * failed check has to catch this type first.
 */
package pl.elvobex.bifilar.signature.crlCheck;

/**
 * Wyjątek zgłaszany, jeśli aplikacja stwierdzi wycofanie sprawdzanego
 * certyfikatu w bazie wycofań.
 */
public class CRLCheckCertRevokedException extends CRLCheckException {

    public CRLCheckCertRevokedException() {
        super();
    }
    
    public CRLCheckCertRevokedException(String message) {
        super(message);
    }
    
    public CRLCheckCertRevokedException(String message, Throwable cause) {
        super(message, cause);
    }
    
    public CRLCheckCertRevokedException(Throwable cause) {
        super(cause);
    }

    
    public CRLCheckCertRevokedException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

}
