package pl.elvobex.bifilar.posnet_online.commands;

/**
 * Pole rozkazu POSNET: nazwa (2 znaki) i wartość; w ramce wysyłane jako nazwa+wartość+TAB.
 */
public class Element {

    private final String key;
    private final String value;

    /**
     * Neither part is checked here. Callers pass the two-letter field name as key.
     */
    public Element(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
