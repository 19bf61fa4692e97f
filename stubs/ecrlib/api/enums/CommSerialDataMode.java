// Stand-in for the vendor library ecrlib (eService), which no registry serves: only what BIFILAR calls.
package ecrlib.api.enums;

public enum CommSerialDataMode {
    SERIAL_COM_8N1, SERIAL_COM_7E1, SERIAL_COM_7O1, SERIAL_COM_7N1
}
