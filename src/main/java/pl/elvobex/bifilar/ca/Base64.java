package pl.elvobex.bifilar.ca;

/**
 * Kodowanie/dekodowanie Base64 treści PEM (API jak w starym Base64 1.x używanym przez CAUtilities).
 */
public class Base64 {

    /**
     * Dekoduje fragment tablicy; białe znaki (CR/LF, spacje) są pomijane.
     *
     * @throws IllegalArgumentException niepoprawne dane Base64
     */
    public static byte[] decode(byte[] source, int off, int len) {
        StringBuilder sb = new StringBuilder(len);
        for (int i = off; i < off + len; i++) {
            // The & 0xff maps a negative byte to a char 128-255 instead of a negative value, so
            // the decoder rejects it.
            char c = (char) (source[i] & 0xff);
            if (!Character.isWhitespace(c)) {
                sb.append(c);
            }
        }
        return java.util.Base64.getDecoder().decode(sb.toString());
    }

    /**
     * Koduje bajty; przy breakLines dzieli wynik na linie po 76 znaków.
     */
    public static String encodeBytes(byte[] source, boolean breakLines) {
        if (breakLines) {
            // The MIME encoder uses LF line endings here instead of its default CRLF; 76 is the
            // MIME maximum line length.
            return java.util.Base64.getMimeEncoder(76, "\n".getBytes()).encodeToString(source);
        }
        return java.util.Base64.getEncoder().encodeToString(source);
    }
}
