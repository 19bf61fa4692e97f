package pl.elvobex.bifilar.ca.caGen;

/**
 * Obsługa wyjątków dla CrlGenerator.
 */
public class CRLGeneratorException extends Exception {

    /**
     * Niestandardowy wyjątek dla CrlGenerator.
     */
    public CRLGeneratorException() {
        super();
    }

    /**
     * Niestandardowy wyjątek dla CrlGenerator.
     *
     * @param message treść wiadomości błędu
     */
    public CRLGeneratorException(String message) {
        super(message);
    }

    /**
     * Niestandardowy wyjątek dla CrlGenerator.
     *
     * @param message treść wiadomości błędu
     * @param cause opis przyczyny błędu
     */
    public CRLGeneratorException(String message, Throwable cause) {
        // A null cause is allowed and leaves getCause returning null.
        super(message, cause);
    }


    /**
     * Niestandardowy wyjątek dla CrlGenerator.
     *
     * @param cause opis przyczyny błędu
     */
    public CRLGeneratorException(Throwable cause) {
        // The message becomes cause.toString(), or stays null when cause is null.
        super(cause);
    }

    /**
     * Niestandardowy wyjątek dla CrlGenerator.
     *
     * @param message treść wiadomości błędu
     * @param cause opis przyczyny błędu
     * @param enableSuppression czy tłumić przyczynę błędu
     * @param writableStackTrace czy stack trace ma być zapisywalny
     */
    public CRLGeneratorException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        // With enableSuppression false, addSuppressed calls are ignored; with writableStackTrace
        // false, no stack trace is captured and getStackTrace returns an empty array.
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
