package pl.elvobex.bifilar.stubs;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * ZASTĘPNIK (stand-in) drukarek szeregowych w starych protokołach bajtowych, na drugim końcu pary pty (socat),
 * do testów i ręcznych prób bez drukarki:
 * POSNET: ENQ (0x05) -> bajt statusu 0x6D;
 * Cydavan: ESC 0xFF (typ) -> ACK 0x02 (FP-600A), ESC T / ESC U / ESC V (stan) -> ACK 0x00,
 * ESC % (raport dobowy) i ESC &amp; (obecność) -> ACK. Zapamiętuje odebrane bajty.
 * Start: java pl.elvobex.bifilar.stubs.LegacySerialPrinter /ścieżka/pty
 */
public class LegacySerialPrinter {

    private static final int ESC = 27;
    private static final int ACK = 6;

    /** Wszystkie odebrane bajty. */
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    public static LegacySerialPrinter serial(String path) throws IOException {
        LegacySerialPrinter p = new LegacySerialPrinter();
        InputStream in = new FileInputStream(path);
        OutputStream out = new FileOutputStream(path);
        PosnetOnlinePrinter.start(() -> p.serve(in, out));
        return p;
    }

    private void serve(InputStream in, OutputStream out) throws IOException {
        boolean esc = false;
        for (int b = in.read(); b != -1; b = in.read()) {
            synchronized (received) {
                received.write(b);
            }
            if (esc) {
                esc = false;
                switch (b) {
                    case 0xFF -> out.write(new byte[] {ACK, 0x02});
                    case 'T', 'U', 'V' -> out.write(new byte[] {ACK, 0x00});
                    case '%', '&' -> out.write(ACK);
                    default -> { }
                }
            } else if (b == ESC) {
                esc = true;
            } else if (b == 0x05) {
                out.write(0x6D);
            }
            out.flush();
        }
    }

    public byte[] bytes() {
        synchronized (received) {
            return received.toByteArray();
        }
    }

    public static void main(String[] args) throws Exception {
        serial(args[0]);
        System.out.println("Zastępnik drukarki szeregowej gotowy: " + args[0]);
        Thread.currentThread().join();
    }
}
