/*
 * A daemon thread serves one connection at a time, splits the stream into packets at each closing
 * packet tag, and acts only on the first element inside each packet. Commands record an error code
 * instead of replying, so a client learns of a failure only by asking, and that code stays until
 * the next command replaces it. A packet that cannot be parsed sets the syntax code and is not
 * stored. The synchronized methods let a test force errors and inspect stored commands while the
 * server thread runs.
 */
package pl.elvobex.bifilar.stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * ZASTĘPNIK (stand-in) drukarki fiskalnej Novitus online mówiącej protokołem XML Novitus przez TCP,
 * do testów i ręcznych prób bez drukarki. Słucha na 127.0.0.1:port, czyta pakiety &lt;packet&gt;…&lt;/packet&gt;,
 * prowadzi stan paragonu (begin/item/payment/close, suma pozycji musi równać się total) i na
 * &lt;error action="get"/&gt; odsyła &lt;packet&gt;&lt;error action="get" value="n"/&gt;&lt;/packet&gt; (0 = brak błędu).
 * Zapamiętuje odebrane polecenia. Start: java pl.elvobex.bifilar.stubs.NovitusXmlPrinter 6001
 */
public class NovitusXmlPrinter
{
    /** Kody błędów zastępnika. */
    public static final int BLAD_SKLADNI = 1, BLAD_SEKWENCJI = 2, BLAD_SUMY = 3;

    private final ServerSocket server;
    private final List<Element> odebrane = new ArrayList<>();
    private int blad = 0;
    private int wymuszonyBlad = 0;
    private boolean otwarty = false;
    private BigDecimal suma = BigDecimal.ZERO;

    public NovitusXmlPrinter(int port) throws IOException
    {
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::obsluga, "novitus-xml-stub");
        t.setDaemon(true);
        t.start();
    }

    public int getPort()
    {
        return server.getLocalPort();
    }

    /** Następne polecenie (nie pytanie o błąd) skończy się błędem o tym kodzie. */
    public synchronized void failNext(int kod)
    {
        wymuszonyBlad = kod;
    }

    /** Odebrane polecenia o danej nazwie elementu. */
    public synchronized List<Element> received(String nazwa)
    {
        return odebrane.stream().filter(e -> e.getTagName().equals(nazwa)).collect(Collectors.toList());
    }

    private void obsluga()
    {
        while (!server.isClosed())
        {
            try (Socket s = server.accept())
            {
                InputStream in = s.getInputStream();
                OutputStream out = s.getOutputStream();
                String pakiet;
                while ((pakiet = czytaj(in)) != null)
                {
                    String odp = polecenie(pakiet);
                    if (odp != null) {
                        out.write(odp.getBytes(StandardCharsets.UTF_8));
                        out.flush();
                    }
                }
            }
            catch (IOException e) {
                System.err.println("Novitus stub: " + e);
            }
        }
    }

    private static String czytaj(InputStream in) throws IOException
    {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1)
        {
            buf.write(b);
            if (b == '>' && buf.toString(StandardCharsets.UTF_8).endsWith("</packet>")) {
                return buf.toString(StandardCharsets.UTF_8).trim();
            }
        }
        return null;
    }

    /** Wykonuje pakiet; zwraca odpowiedź drukarki albo null. */
    private synchronized String polecenie(String pakiet)
    {
        System.out.println("Novitus stub <- " + pakiet);
        Element e;
        try {
            e = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(pakiet.getBytes(StandardCharsets.UTF_8)))
                    .getDocumentElement().getElementsByTagName("*").item(0);
        } catch (Exception ex) {
            blad = BLAD_SKLADNI;
            return null;
        }
        String akcja = e.getAttribute("action");
        if (e.getTagName().equals("error") && akcja.equals("get")) {
            return "<packet><error action=\"get\" value=\"" + blad + "\"/></packet>";
        }
        odebrane.add(e);
        blad = wymuszonyBlad;
        wymuszonyBlad = 0;
        if (blad != 0) {
            return null;
        }
        switch (e.getTagName())
        {
            case "receipt":
                if (akcja.equals("begin") && !otwarty) {
                    otwarty = true;
                    suma = BigDecimal.ZERO;
                } else if (akcja.equals("close") && otwarty) {
                    otwarty = false;
                    if (new BigDecimal(e.getAttribute("total")).compareTo(suma) != 0) {
                        blad = BLAD_SUMY;
                    }
                } else {
                    blad = BLAD_SEKWENCJI;
                }
                break;
            case "item":
                if (!otwarty) {
                    blad = BLAD_SEKWENCJI;
                    break;
                }
                suma = suma.add(new BigDecimal(e.getAttribute("total")));
                Element rabat = (Element) e.getElementsByTagName("discount").item(0);
                if (rabat != null) {
                    suma = suma.subtract(new BigDecimal(rabat.getAttribute("value")));
                }
                break;
            case "payment":
            case "nip":
                blad = otwarty ? 0 : BLAD_SEKWENCJI;
                break;
            default:
                break;
        }
        return null;
    }

    public static void main(String[] args) throws Exception
    {
        NovitusXmlPrinter p = new NovitusXmlPrinter(args.length > 0 ? Integer.parseInt(args[0]) : 6001);
        System.out.println("Zastępnik drukarki Novitus XML na 127.0.0.1:" + p.getPort());
        Thread.currentThread().join();
    }
}
