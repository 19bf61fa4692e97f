package pl.elvobex.bifilar.posnet_online.elements;

public class Summary {

    private String value_1;
    private String value_2;

    public String getValue_1() {
        return value_1;
    }

    public String getValue_2() {
        return value_2;
    }

    public Summary(String value_1, String value_2) {
        this.value_1 = value_1;
        this.value_2 = value_2;
    }
}
