/*
 * Checked exception thrown by TpmDataSource when the TPM query helper can't be found, run or
 * waited for, or when its output can't be parsed; constructors only forward to Exception.
 */
package pl.elvobex.bifilar.tpm.tpmData;

public class GetTpmDataException extends Exception {
    public GetTpmDataException() {
    }

    public GetTpmDataException(String message) {
        super(message);
    }

    public GetTpmDataException(String message, Throwable cause) {
        super(message, cause);
    }

    public GetTpmDataException(Throwable cause) {
        super(cause);
    }

    public GetTpmDataException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
