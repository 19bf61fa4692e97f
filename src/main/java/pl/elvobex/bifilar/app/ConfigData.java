package pl.elvobex.bifilar.app;

/**
 * Ustawienia liczbowe programu (z {@link AppProperties}).
 */
public class ConfigData {

    /**
     * 1 - menu drukarek szeregowych POSNET i Cydavan.
     */
    public static int getR3() {
        // A missing key yields "", and parseInt then throws NumberFormatException, so the key must
        // exist in the defaults.
        return Integer.parseInt(AppProperties.get("R3"));
    }

    /**
     * 1 - serwer websocket podpisu na porcie 8089.
     */
    public static int getWebsocketServerEnabled() {
        return Integer.parseInt(AppProperties.get("websocketServerEnabled"));
    }
}
