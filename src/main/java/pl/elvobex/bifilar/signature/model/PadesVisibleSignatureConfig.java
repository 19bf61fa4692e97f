package pl.elvobex.bifilar.signature.model;

import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Konfiguracja graficznego podpisu w PDF
 */
public class PadesVisibleSignatureConfig {

    private final static Logger log = Logger.getLogger(PadesVisibleSignatureConfig.class.getName());
    /**
     * Wpisanie w parametrze "pictureAlignment" poniższej wartości spowoduje 
     * ustawienie podpisu po lewej stronie.
     */
    public static final String POS_LEFT = "left";
    
    /**
     * Wpisanie w parametrze "pictureAlignment" poniższej wartości spowoduje 
     * ustawienie grafiki po lewej stronie i tekstu po prawej stronie.
     */
    public static final String POS_LEFT_WITH_TEXT_ON_RIGHT = "img-left;text-right";
    
    /**
     * Wpisanie w parametrze "pictureAlignment" poniższej wartości spowoduje 
     * ustawienie podpisu przy brzegu lewym arkusza, co uniemożliwia umieszczenie 
     * podpisu po prawej stronie.
     */
    public static final String POS_CENTER = "center";

    /**
     * Wpisanie w parametrze "pictureAlignment" poniższej wartości spowoduje 
     * ustawienie podpisu po prawej stronie.
     */
    public static final String POS_RIGHT = "right";

    private final int pixelsTop;
    private final int pixelsLeft;
    private final int pixelsWidth;
    /**
     * Not final because calculateHeight overwrites it. The height given to the constructor or in
     * JSON never survives createConfigfromJsonString.
     */
    private int pixelsHeight;
    private final int page;
    private boolean insertImage;
    private String pictureAlignment;
    private float alphaValue;
    private byte[] pictureBytes;
    private int fontSize;
    private String reason;

    /**
     * Leaves fontSize at 0 and reason at null, so calculateHeight fails until setReason is called.
     */
    public PadesVisibleSignatureConfig(int pixelsTop, int pixelsLeft, int pixelsWidth, int pixelsHeight, int page) {
        this.pixelsTop = pixelsTop;
        this.pixelsLeft = pixelsLeft;
        this.pixelsWidth = pixelsWidth;
        this.pixelsHeight = pixelsHeight;
        this.page = page;
    }

    /**
     * Tworzy obiekt PadesVisibleSignatureConfig na podstawie ciągu JSON z konfiguracją.
     * 
     * @param jsonString ciąg JSON
     * @return PadesVisibleSignatureConfig
     */
    public static PadesVisibleSignatureConfig createConfigfromJsonString(String jsonString) {
        try {
            JSONObject json = new JSONObject(jsonString);
            // "height" must be present and an integer, yet its value is replaced by
            // calculateHeight below.
            PadesVisibleSignatureConfig config = new PadesVisibleSignatureConfig(
                    json.getInt("top"),
                    json.getInt("left"),
                    json.getInt("width"),
                    json.getInt("height"),
                    json.getInt("page")
            );
            // "insertImage" is required. Any value other than 1 leaves pictureBytes and
            // pictureAlignment null and alphaValue at 0.
            if (json.getInt("insertImage") == 1) {
                config.insertImage = true;
                config.alphaValue = json.getFloat("alphaValue");
                config.pictureAlignment = json.getString("pictureAlignment");
                String pictureBytesB64 = json.getString("pictureBytesB64");
                // The basic java.util.Base64 decoder rejects whitespace, including line breaks, so
                // it is stripped before decoding.
                pictureBytesB64 = pictureBytesB64.replaceAll("\\s+",""); //usunięcie wszystkich znaków białych
                config.pictureBytes = Base64.getDecoder().decode(pictureBytesB64.getBytes());
            }
            
            config.fontSize = json.optInt("fontSize", 10);
            // The default keeps reason non-null, which calculateHeight requires.
            config.reason = json.optString("reason", "");
            
            // Automatyczne obliczenie wysokości w zależności od wielkości czcionki i ew. adnotacji
            config.calculateHeight();
            return config;
        } catch (Exception e) {
            log.log(Level.SEVERE, e.getMessage(), e);
            throw new RuntimeException(String.format("Niepoprawna konfiguracja/ustawienie graficznego podpisu PDF. %s", e.getMessage()));
        }
    }
    
    /**
     * Requires reason to be non-null. For example, fontSize 10 without a reason gives 10 * 1.5 * 3
     * = 45 pixels, and with a reason 10 * 1.5 * 5 = 75.
     */
    public void calculateHeight() {
        // 3 lines, 5 when a reason is given
        int numberOfLines = !reason.isEmpty() ? 5 : 3;
        // line height is 1.5x font size
        this.pixelsHeight = (int) (fontSize * 1.5F * numberOfLines);
    }

    public int getPixelsTop() {
        return pixelsTop;
    }

    public int getPixelsLeft() {
        return pixelsLeft;
    }

    public int getPixelsWidth() {
        return pixelsWidth;
    }

    public int getPixelsHeight() {
        return pixelsHeight;
    }

    public int getPage() {
        return page;
    }

    public String getPictureAlignment() {
        return pictureAlignment;
    }

    public boolean isInsertImage() {
        return insertImage;
    }

    public float getAlphaValue() {
        return alphaValue;
    }

    public byte[] getPictureBytes() {
        return pictureBytes;
    }

    public int getFontSize() {
        return fontSize;
    }

    /**
     * Does not recompute pixelsHeight. Call calculateHeight afterwards if the line count should
     * follow the new reason.
     */
    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getReason() {
        return reason;
    }

}
