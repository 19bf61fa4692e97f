package pl.elvobex.bifilar.sdf.drukarka;

/**
 * Parametry portu szeregowego drukarki: 9600 bodów, 8 bitów danych, 1 bit stopu,
 * parzystość ustawiana przez podklasę (domyślnie brak).
 */
public class DefinicjaPortu {

    private int speed = 9600;
    private int databits = 8;
    private int stopbits = 1;
    private int parity = 0;

    public int getSpeed() {
        return speed;
    }

    public int getDatabits() {
        return databits;
    }

    public int getStopbits() {
        return stopbits;
    }

    public int getParity() {
        return parity;
    }

    /**
     * Parity is the only setting with a setter. Speed, data bits and stop bits always keep their
     * defaults, whatever the subclass.
     */
    public void setParity(int parity) {
        this.parity = parity;
    }
}
