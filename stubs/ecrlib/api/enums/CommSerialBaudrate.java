// Stand-in for the vendor library ecrlib (eService), which no registry serves: only what BIFILAR calls.
package ecrlib.api.enums;

public enum CommSerialBaudrate {
    SERIAL_COM_BR_9600, SERIAL_COM_BR_19200, SERIAL_COM_BR_38400, SERIAL_COM_BR_56000, SERIAL_COM_BR_57600, SERIAL_COM_BR_115200
}
