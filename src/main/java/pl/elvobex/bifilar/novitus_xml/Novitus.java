/*
 * Prints a receipt from request JSON on a network fiscal printer, using an XML packet protocol
 * over TCP. getResponseString first builds every packet through paragon. In dump mode it only logs
 * the packets. Otherwise it sends them one at a time and checks the printer's error code after
 * each. The helpers read JSON fields as text or as two-decimal amounts, escape XML text, and wrap
 * results as JSON with error and msg keys.
 */
package pl.elvobex.bifilar.novitus_xml;

import com.fasterxml.jackson.databind.JsonNode;

import io.undertow.server.HttpServerExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.elvobex.bifilar.sdf.BufferLogger;
import pl.elvobex.bifilar.server.temp.JSONResponse;

/**
 * Paragon na drukarce Novitus online (Deon/HD/Bono) w protokole XML Novitus przez TCP.
 * Każdy komunikat to &lt;packet&gt;…&lt;/packet&gt;; po każdym pytamy drukarkę o błąd
 * (&lt;error action="get"/&gt;) i czytamy jej odpowiedź &lt;error value="n"/&gt;, 0 = brak błędu.
 */
public class Novitus
{
    /**
     * Captures the value attribute of the first error element; for example, <error value="0"/>
     * gives "0".
     */
    private static final Pattern ERROR_VALUE = Pattern.compile("<error\\b[^>]*\\bvalue=\"([^\"]*)\"");

    private final JsonNode dane;
    /**
     * When true, packets are only logged and no connection is made.
     */
    private final boolean dump;

    public Novitus(JsonNode dane, boolean dump)
    {
        this.dane = dane;
        this.dump = dump;
    }

    public String getResponseString(HttpServerExchange exchange) throws IOException
    {
        // Built before connecting, so missing items throw before any byte reaches the printer.
        // That IOException leaves the method instead of reaching the catch below.
        List<String> pakiety = paragon();
        if (dump)
        {
            for (String p : pakiety) {
                BufferLogger.log(p);
            }
            return odpowiedz("0", "Poprawnie wydrukowy paragon");
        }
        // PortName must be host:port. A missing colon throws ArrayIndexOutOfBoundsException and a
        // bad port throws NumberFormatException; neither is caught here.
        String[] addr = dane.get("PortName").asText().split(":");
        try (Socket client = new Socket())
        {
            // Allows five seconds to connect and, below, five seconds per read. A timeout is an
            // IOException, so it ends in the connection error reply.
            client.connect(new InetSocketAddress(addr[0].trim(), Integer.parseInt(addr[1].trim())), 5000);
            client.setSoTimeout(5000);
            BufferLogger.log("Połączono z drukarką Novitus");
            OutputStream out = client.getOutputStream();
            InputStream in = client.getInputStream();
            for (String p : pakiety)
            {
                BufferLogger.log(p);
                out.write(p.getBytes(StandardCharsets.UTF_8));
                // The error query is written right after each packet, so the reply read next
                // reflects that packet.
                out.write(pakiet("<error action=\"get\" value=\"\"/>").getBytes(StandardCharsets.UTF_8));
                out.flush();
                String odp = czytaj(in);
                BufferLogger.log(odp);
                Matcher m = ERROR_VALUE.matcher(odp);
                // A reply with no error value, such as an empty read at the end of the stream,
                // counts as a failure.
                String kod = m.find() ? m.group(1) : "brak odpowiedzi";
                // Stops at the first nonzero code; later packets, including the close, are not
                // sent.
                if (!kod.equals("0")) {
                    return odpowiedz("1", "Błąd podczas drukowania. Błąd drukarki: " + kod);
                }
            }
            return odpowiedz("0", "Poprawnie wydrukowy paragon");
        }
        catch (IOException e)
        {
            return odpowiedz("1", "Błąd połączenia z drukarką fiskalną.Sprawdź czy drukarka jest włączona oraz czy jest poprawnie skonfigurowana." + e.getMessage());
        }
    }

    /** Komunikaty paragonu; brak pozycji = IOException (handler odpowiada "Brak pozycji na paragonie."). */
    private List<String> paragon() throws IOException
    {
        JsonNode pozycje = dane.get("Pozycje");
        if (pozycje == null || !pozycje.isArray() || pozycje.size() == 0) {
            throw new IOException("Brak pozycji na paragonie.");
        }
        List<String> p = new ArrayList<>();
        // The packet order is fixed: error mode, receipt begin, items, the optional buyer tax
        // number, payments, then close.
        p.add(pakiet("<error action=\"set\" value=\"silent\"/>"));
        p.add(pakiet("<receipt action=\"begin\" mode=\"online\"/>"));
        BigDecimal suma = BigDecimal.ZERO;
        for (JsonNode poz : pozycje)
        {
            BigDecimal rabat = kwota(poz, "RabatWart");
            // A positive RabatWart switches the item to its original price and value and adds a
            // discount element. Zero or a negative value means no discount.
            boolean zRabatem = rabat.signum() > 0;
            BigDecimal wartosc = kwota(poz, zRabatem ? "WartoscOrg" : "Wartosc");
            // Quantity drops trailing zeros, so "2.000" becomes "2". Towar must be present, and
            // Ilosc must be numeric, or this line throws.
            String item = "<item name=\"" + xml(poz.get("Towar").asText()) + "\" quantity=\"" + new BigDecimal(tekst(poz, "Ilosc")).stripTrailingZeros().toPlainString()
                    + "\" quantityunit=\"" + xml(tekst(poz, "Jm")) + "\" ptu=\"" + xml(tekst(poz, "PTU"))
                    + "\" price=\"" + kwota(poz, zRabatem ? "CenaOrg" : "Cena") + "\" total=\"" + wartosc + "\"";
            if (zRabatem) {
                item += "><discount value=\"" + rabat + "\" name=\"Rabat " + xml(tekst(poz, "RabatProc")) + "%\" action=\"discount\"/></item>";
                // The receipt total adds the value after the discount; for example, WartoscOrg
                // 10.00 with RabatWart 1.50 adds 8.50.
                wartosc = wartosc.subtract(rabat);
            } else {
                item += "/>";
            }
            p.add(pakiet(item));
            suma = suma.add(wartosc);
        }
        String nip = tekst(dane, "NIPNabywcy").trim();
        // A blank or missing NIPNabywcy adds no packet.
        if (nip.length() > 0) {
            p.add(pakiet("<nip value=\"" + xml(nip) + "\" action=\"set\"/>"));
        }
        String[][] platnosci = {{"gotowka", "cash"}, {"karta", "card"}, {"przelew", "transfer"}};
        for (String[] pl : platnosci)
        {
            String s = tekst(dane, pl[0]);
            // Only positive amounts are sent, rounded half up to two decimals, so "12.345" becomes
            // 12.35. Non-numeric text throws NumberFormatException.
            if (s.length() > 0 && new BigDecimal(s).signum() > 0) {
                p.add(pakiet("<payment type=\"" + pl[1] + "\" value=\"" + new BigDecimal(s).setScale(2, RoundingMode.HALF_UP) + "\" action=\"add\"/>"));
            }
        }
        // The close total is the sum of the items, not of the payments, and it keeps two decimals
        // because every amount added has scale 2.
        p.add(pakiet("<receipt action=\"close\" total=\"" + suma + "\" systemno=\"" + xml(tekst(dane, "do_symbol")) + "\"/>"));
        return p;
    }

    /** Czyta odpowiedź drukarki do końca pakietu. */
    private static String czytaj(InputStream in) throws IOException
    {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int b;
        // Reads one byte at a time, so nothing after the closing tag is consumed. If the stream
        // ends first, whatever was read is returned.
        while (!buf.toString(StandardCharsets.UTF_8).endsWith("</packet>") && (b = in.read()) != -1) {
            buf.write(b);
        }
        return buf.toString(StandardCharsets.UTF_8);
    }

    private static String pakiet(String tresc)
    {
        return "<packet>" + tresc + "</packet>";
    }

    private static String tekst(JsonNode n, String pole)
    {
        JsonNode v = n.get(pole);
        // A missing field reads as an empty string. A JSON null reads as "null", because asText is
        // used.
        return v == null ? "" : v.asText();
    }

    private static BigDecimal kwota(JsonNode n, String pole)
    {
        String s = tekst(n, pole);
        // A missing or empty field counts as 0.00. Values round half up to two decimals; for
        // example, "3.005" gives 3.01.
        return new BigDecimal(s.length() > 0 ? s : "0").setScale(2, RoundingMode.HALF_UP);
    }

    private static String xml(String s)
    {
        // The ampersand is replaced first, so the entities added afterwards are not escaped a
        // second time.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String odpowiedz(String error, String msg)
    {
        HashMap<String, String> resp = new HashMap<String, String>();
        resp.put("error", error);
        resp.put("msg", msg);
        // The map is serialized by JSONResponse.getJSON into the returned string.
        return JSONResponse.getJSON(resp);
    }
}
