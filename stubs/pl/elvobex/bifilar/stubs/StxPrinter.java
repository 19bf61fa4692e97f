package pl.elvobex.bifilar.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * ZASTĘPNIK (stand-in) drukarki fiskalnej STX (sterownik pl.com.cydavan) przez TCP, do testów i ręcznych prób
 * bez drukarki. Ramka w obie strony: STX(0x02) nagłówek FS(0x1C) dane ETX(0x03), tekst w Cp1250; nagłówek
 * odpowiedzi to numer rozkazu. Dane rozkazu: kod (3 litery), pola po GS(0x1D), podpola po RS(0x1E).
 * Odpowiedź: kod błędu (pusty = 0) i pola. Liczy sumę paragonu (LOR zeruje, LIT dodaje podpole E pola G),
 * na SAR podaje ją w polu D (podpole E), na YER opis błędu w polu U. Zapamiętuje odebrane rozkazy.
 * Start: java pl.elvobex.bifilar.stubs.StxPrinter 6002
 */
public class StxPrinter
{
    private static final Charset CP1250 = Charset.forName("Cp1250");
    private static final String GS = "\u001D", RS = "\u001E", FS = "\u001C";

    private final ServerSocket server;
    private final List<String> odebrane = new ArrayList<>();
    private int wymuszonyBlad = 0;
    private BigDecimal suma = BigDecimal.ZERO;

    public StxPrinter(int port) throws IOException
    {
        // Binds to the loopback address only, so unlike a printer on the network it accepts
        // connections from this machine alone.
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::obsluga, "stx-stub");
        t.setDaemon(true);
        t.start();
    }

    public int getPort()
    {
        return server.getLocalPort();
    }

    /** Następny rozkaz (poza YER) dostanie w odpowiedzi ten kod błędu. */
    public synchronized void failNext(int kod)
    {
        wymuszonyBlad = kod;
    }

    /** Dane odebranych rozkazów (bez YER), w kolejności. */
    public synchronized List<String> received()
    {
        return new ArrayList<>(odebrane);
    }

    private void obsluga()
    {
        while (!server.isClosed())
        {
            try (Socket s = server.accept())
            {
                InputStream in = s.getInputStream();
                OutputStream out = s.getOutputStream();
                String ramka;
                while ((ramka = czytaj(in)) != null)
                {
                    int sep = ramka.indexOf(FS);
                    String odp = ramka.substring(0, sep) + FS + rozkaz(ramka.substring(sep + 1));
                    out.write(2);
                    out.write(odp.getBytes(CP1250));
                    out.write(3);
                    out.flush();
                }
            }
            catch (IOException e) {
                System.err.println("STX stub: " + e);
            }
        }
    }

    /** Tekst ramki między STX a ETX albo null na końcu połączenia. */
    private static String czytaj(InputStream in) throws IOException
    {
        int b;
        while ((b = in.read()) != 2) {
            if (b == -1) return null;
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        while ((b = in.read()) != 3) {
            if (b == -1) return null;
            buf.write(b);
        }
        return buf.toString(CP1250);
    }

    /** Wykonuje rozkaz; zwraca dane odpowiedzi. */
    private synchronized String rozkaz(String dane)
    {
        System.out.println("STX stub <- " + dane.replace(GS, "|").replace(RS, "^"));
        String kod = dane.substring(0, Math.min(3, dane.length()));
        if (kod.equals("YER")) {
            return GS + "UBŁĄD DRUKARKI " + pole(dane, GS, 'T');
        }
        odebrane.add(dane);
        if (wymuszonyBlad != 0) {
            String blad = String.valueOf(wymuszonyBlad);
            wymuszonyBlad = 0;
            return blad;
        }
        switch (kod)
        {
            case "LOR":
                suma = BigDecimal.ZERO;
                break;
            case "LIT":
                suma = suma.add(new BigDecimal(pole(pole(dane, GS, 'G'), RS, 'E').replace(',', '.')));
                break;
            case "SAR":
                return GS + "DE" + suma.setScale(2).toPlainString().replace('.', ',');
            default:
                break;
        }
        return "";
    }

    /** Wartość elementu o danym deskryptorze (pierwszy znak) spośród elementów rozdzielonych sep. */
    private static String pole(String tekst, String sep, char deskryptor)
    {
        for (String p : tekst.split(sep)) {
            if (!p.isEmpty() && p.charAt(0) == deskryptor) return p.substring(1);
        }
        return "";
    }

    public static void main(String[] args) throws Exception
    {
        StxPrinter p = new StxPrinter(args.length > 0 ? Integer.parseInt(args[0]) : 6002);
        System.out.println("Zastępnik drukarki STX na 127.0.0.1:" + p.getPort());
        Thread.currentThread().join();
    }
}
