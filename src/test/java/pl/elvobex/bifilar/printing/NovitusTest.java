/*
 * Drives the /novitus and /novitus_dump HTTP routes against the NovitusXmlPrinter stub. The stub
 * is created once and shared by all tests. Each request carries a JSON document in the dane form
 * field, built by dane() with PortName pointing at the stub. The stub records the XML elements it
 * receives, and the tests look them up by tag name. Because the stub is shared, the error test
 * arms failNext immediately before its own request.
 */
package pl.elvobex.bifilar.printing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import pl.elvobex.bifilar.TestSupport;
import pl.elvobex.bifilar.stubs.NovitusXmlPrinter;

class NovitusTest {

    static NovitusXmlPrinter printer;

    @BeforeAll
    static void start() throws Exception {
        TestSupport.startServer();
        // The stub is created with port 0, and dane() later reads the actual port back through
        // getPort() to address it.
        printer = new NovitusXmlPrinter(0);
    }

    /**
     * Payments are cash 10.00, card 4.50 and transfer 0. Their sum, 10.00 + 4.50 = 14.50, is the
     * receipt total asserted later.
     */
    static String dane(String pozycje) {
        return "{\"PortName\":\"127.0.0.1:" + printer.getPort() + "\",\"NIPNabywcy\":\"5260250274\",\"do_symbol\":\"FV/7\","
                + "\"gotowka\":\"10.00\",\"karta\":\"4.50\",\"przelew\":\"0\",\"Pozycje\":" + pozycje + "}";
    }

    /**
     * Two items. The first has a 10 percent discount: original value 10.00, value 9.00, discount
     * 1.00. The second has a name with quotes and a comma, escaped for both Java and JSON, to
     * check it reaches the printer unchanged. The item values 9.00 + 5.50 also add up to 14.50.
     */
    static final String POZYCJE = "[{\"Towar\":\"Chleb\",\"PTU\":\"A\",\"Ilosc\":\"2\",\"Jm\":\"szt\",\"Cena\":\"4.50\",\"CenaOrg\":\"5.00\","
            + "\"Wartosc\":\"9.00\",\"WartoscOrg\":\"10.00\",\"RabatProc\":\"10\",\"RabatWart\":\"1.00\"},"
            + "{\"Towar\":\"Mleko \\\"3,2%\\\"\",\"PTU\":\"B\",\"Ilosc\":\"1\",\"Jm\":\"l\",\"Cena\":\"5.50\",\"CenaOrg\":\"5.50\","
            + "\"Wartosc\":\"5.50\",\"WartoscOrg\":\"5.50\",\"RabatProc\":\"0\",\"RabatWart\":\"0\"}]";

    @Test
    void printsReceipt() throws Exception {
        TestSupport.Response r = TestSupport.post("/novitus", Map.of("dane", dane(POZYCJE)));
        assertTrue(r.body().contains("\"error\" : \"0\""), r.body());
        List<Element> items = printer.received("item");
        assertEquals("Chleb", items.get(0).getAttribute("name"));
        // The item total sent is WartoscOrg 10.00, the value before the discount. The 1.00
        // discount travels as a separate discount child element.
        assertEquals("10.00", items.get(0).getAttribute("total"));
        assertEquals("1.00", ((Element) items.get(0).getElementsByTagName("discount").item(0)).getAttribute("value"));
        assertEquals("Mleko \"3,2%\"", items.get(1).getAttribute("name"));
        assertEquals("B", items.get(1).getAttribute("ptu"));
        List<Element> platnosci = printer.received("payment");
        // The two payment elements are expected in order: cash first, then card.
        assertEquals("cash 10.00 card 4.50", platnosci.get(0).getAttribute("type") + " " + platnosci.get(0).getAttribute("value")
                + " " + platnosci.get(1).getAttribute("type") + " " + platnosci.get(1).getAttribute("value"));
        assertEquals("5260250274", printer.received("nip").get(0).getAttribute("value"));
        // Index 1 of the receipt elements is the closing one. It carries the total 14.50 and the
        // document symbol FV/7.
        Element close = printer.received("receipt").get(1);
        assertEquals("14.50 FV/7", close.getAttribute("total") + " " + close.getAttribute("systemno"));
    }

    @Test
    void dumpAnswersWithoutPrinter() throws Exception {
        // The stub's port is replaced by port 1, where nothing listens. A success reply here shows
        // the dump route answers without reaching the printer.
        String bezDrukarki = dane(POZYCJE).replace(":" + printer.getPort(), ":1");
        TestSupport.Response r = TestSupport.post("/novitus_dump", Map.of("dane", bezDrukarki));
        assertTrue(r.body().contains("\"error\" : \"0\"") && r.body().contains("Poprawnie"), r.body());
    }

    @Test
    void errors() throws Exception {
        // The stub fails its next command, and the route's reply is expected to carry the printer
        // error number 2.
        printer.failNext(NovitusXmlPrinter.BLAD_SEKWENCJI);
        TestSupport.Response r = TestSupport.post("/novitus", Map.of("dane", dane(POZYCJE)));
        assertTrue(r.body().contains("Błąd drukarki: 2"), r.body());
        // An empty item array gives the no-items message.
        r = TestSupport.post("/novitus", Map.of("dane", dane("[]")));
        assertTrue(r.body().contains("Brak pozycji na paragonie."), r.body());
    }
}
