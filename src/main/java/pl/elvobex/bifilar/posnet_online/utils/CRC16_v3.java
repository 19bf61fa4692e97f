package pl.elvobex.bifilar.posnet_online.utils;

/**
 * CRC-16/CCITT (XModem): wielomian 0x1021, wartość początkowa 0, bez odbicia bitów.
 * Liczone z treści ramki między STX a znakiem '#'.
 */
public class CRC16_v3 {

    public static int crceruj(byte[] dane) {
        int crc = 0;
        for (byte b : dane) {
            // Masking stops a negative byte from sign-extending into the high bits before the
            // shift.
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        // Left shifts grow past bit 15 in an int, and only the low 16 bits form the CRC.
        return crc & 0xFFFF;
    }
}
