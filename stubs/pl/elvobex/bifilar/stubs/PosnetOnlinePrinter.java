package pl.elvobex.bifilar.stubs;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * ZASTĘPNIK (stand-in) drukarki fiskalnej POSNET w protokole online, do testów i ręcznych prób bez drukarki.
 * Czyta ramki STX rozkaz TAB {pole TAB}* '#' CRC ETX (CRC-16 XModem, hex), sprawdza sumę kontrolną
 * i odpowiada ramką STX rozkaz TAB [pola TAB] '#' CRC ETX; getrealid, strns i sdrwr zwracają pola,
 * zła suma -> ERR ?5, brak sumy -> ERR ?15, po {@link #failNext(int)} następny rozkaz -> ERR ?n.
 * Zapamiętuje treść odebranych ramek. Po TCP (127.0.0.1:port) albo na ścieżce pty (socat).
 * Start: java pl.elvobex.bifilar.stubs.PosnetOnlinePrinter 6666 | java ... PosnetOnlinePrinter /ścieżka/pty
 */
public class PosnetOnlinePrinter {

    /** Treść odebranych ramek (między STX a '#'). */
    public final List<String> received = new CopyOnWriteArrayList<>();
    private volatile int errorCode;
    private ServerSocket server;

    /** Nasłuch na 127.0.0.1:port (0 = dowolny wolny). */
    public static PosnetOnlinePrinter tcp(int port) throws IOException {
        PosnetOnlinePrinter p = new PosnetOnlinePrinter();
        p.server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        start(() -> {
            while (!p.server.isClosed()) {
                Socket s = p.server.accept();
                start(() -> {
                    try (s) {
                        p.serve(s.getInputStream(), s.getOutputStream());
                    }
                });
            }
        });
        return p;
    }

    /** Obsługa na drugim końcu pary pty. */
    public static PosnetOnlinePrinter serial(String path) throws IOException {
        PosnetOnlinePrinter p = new PosnetOnlinePrinter();
        InputStream in = new FileInputStream(path);
        OutputStream out = new FileOutputStream(path);
        start(() -> p.serve(in, out));
        return p;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Następny rozkaz dostanie odpowiedź błędu ERR ?code. */
    public void failNext(int code) {
        errorCode = code;
    }

    public void close() throws IOException {
        server.close();
    }

    private void serve(InputStream in, OutputStream out) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1; b = in.read()) {
            if (b == 0x02) {
                frame.reset();
            } else if (b == 0x03) {
                out.write(answer(frame.toByteArray()));
                out.flush();
            } else {
                frame.write(b);
            }
        }
    }

    private byte[] answer(byte[] frame) {
        int hash = frame.length - 1;
        while (hash >= 0 && frame[hash] != '#') {
            hash--;
        }
        byte[] body = Arrays.copyOf(frame, Math.max(hash, 0));
        String text = new String(body);
        received.add(text);
        String reply;
        if (hash < 0) {
            reply = "ERR\t?15\t";
        } else if (Integer.parseInt(new String(frame, hash + 1, frame.length - hash - 1), 16) != crc(body)) {
            reply = "ERR\t?5\t";
        } else if (errorCode > 0) {
            reply = "ERR\t?" + errorCode + "\t";
            errorCode = 0;
        } else {
            String cmd = text.substring(0, text.indexOf('\t'));
            reply = cmd + "\t" + switch (cmd.replace("!", "")) { // '!' = rozkaz natychmiastowy
                case "getrealid" -> "nmPOSNET ZASTEPNIK\tvr1.01\tnuABC12345678\t";
                case "strns" -> "to0\tfp0\t";
                case "sdrwr" -> "ds0\tks1\t";
                default -> "";
            };
        }
        return ("\u0002" + reply + "#" + String.format("%04X", crc(reply.getBytes())) + "\u0003").getBytes();
    }

    /** CRC-16/CCITT XModem (0x1021, start 0). */
    static int crc(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    interface Job {
        void run() throws IOException;
    }

    static void start(Job job) {
        Thread t = new Thread(() -> {
            try {
                job.run();
            } catch (IOException e) {
                // koniec połączenia
            }
        });
        t.setDaemon(true);
        t.start();
    }

    public static void main(String[] args) throws Exception {
        if (args[0].matches("\\d+")) tcp(Integer.parseInt(args[0])); else serial(args[0]);
        System.out.println("Zastępnik POSNET online gotowy: " + args[0]);
        Thread.currentThread().join();
    }
}
