/*
 * Unchecked exception that Tpm2CommandRunner throws for each failure it reports, so its callers
 * need no throws clauses. Its constructors mirror those of RuntimeException.
 */
package pl.elvobex.bifilar.tpm.linux;

public class Tpm2CommandRunnerException extends RuntimeException {

    public Tpm2CommandRunnerException() {
    }

    public Tpm2CommandRunnerException(String message) {
        super(message);
    }

    public Tpm2CommandRunnerException(String message, Throwable cause) {
        super(message, cause);
    }

    public Tpm2CommandRunnerException(Throwable cause) {
        super(cause);
    }

    public Tpm2CommandRunnerException(String message, Throwable cause,
                                      boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
