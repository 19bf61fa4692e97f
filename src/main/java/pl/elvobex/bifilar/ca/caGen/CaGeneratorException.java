package pl.elvobex.bifilar.ca.caGen;

/**
 * Obsługa wyjątków dla CaGenerator.
 */
public class CaGeneratorException extends Exception {

    /**
     * Niestandardowy wyjątek dla CaGenerator.
     */
    public CaGeneratorException() {
        // Both message and cause stay null here.
        super();
    }

    /**
     * Niestandardowy wyjątek dla CaGenerator.
     *
     * @param message treść wiadomości błędu
     */
    public CaGeneratorException(String message) {
        super(message);
    }

    /**
     * Niestandardowy wyjątek dla CaGenerator.
     *
     * @param message treść wiadomości błędu
     * @param cause opis przyczyny błędu
     */
    public CaGeneratorException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Niestandardowy wyjątek dla CaGenerator.
     *
     * @param cause opis przyczyny błędu
     */
    public CaGeneratorException(Throwable cause) {
        // When cause is non-null, getMessage returns cause.toString(); otherwise it returns null.
        super(cause);
    }

    /**
     * Niestandardowy wyjątek dla CaGenerator.
     *
     * @param message treść wiadomości błędu
     * @param cause opis przyczyny błędu
     * @param enableSuppression czy tłumić przyczynę błędu
     * @param writableStackTrace czy stack trace ma być zapisywalny
     */
    public CaGeneratorException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        // Passing false for writableStackTrace skips stack capture, making the exception cheaper
        // to build; passing false for enableSuppression makes getSuppressed always return an empty
        // array.
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
