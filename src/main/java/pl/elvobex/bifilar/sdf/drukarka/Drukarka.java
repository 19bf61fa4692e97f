/*
 * Contract for a printer driver: each operation takes the open serial link and returns status
 * messages, except dajTypDrukarki, which returns the type text.
 */
package pl.elvobex.bifilar.sdf.drukarka;

import java.util.List;

import pl.elvobex.bifilar.sdf.SerialLink;

public interface Drukarka {
    /**
     * Porty do komunikacji jakie obsluguje klasa
     */
    DefinicjaPortu dajDefinicjePortu();
    public List<String> drukujRaportDobowy(SerialLink sl);
    public List<String> testujStanDrukarki(SerialLink sl);
    public List<String> sprawdzObecnoscDrukarki(SerialLink sl);
    public String dajTypDrukarki(SerialLink sl);
}
