/*
 * Checked exception meant for failures of the TPM native operations declared in TpmJniInterface;
 * each constructor only forwards its arguments to the matching Exception constructor.
 */
package pl.elvobex.bifilar.tpm;

public class TpmJniException extends Exception {
    public TpmJniException() {
    }

    public TpmJniException(String message) {
        super(message);
    }

    public TpmJniException(String message, Throwable cause) {
        super(message, cause);
    }

    public TpmJniException(Throwable cause) {
        super(cause);
    }

    public TpmJniException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
