/*
 * Tests the Posnet printer routes against PosnetOnlinePrinter stubs, one on TCP and one on the far
 * end of a socat pty pair named COM7. Each test posts a JSON command, then compares the
 * tab-separated frames the stub received and the HTTP reply. failNext makes a stub answer with an
 * error code, so error mapping can be checked. The dump route must log the receipt without sending
 * it, and CRC16_v3 is checked against fixed values.
 */
package pl.elvobex.bifilar.printing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pl.elvobex.bifilar.TestSupport;
import pl.elvobex.bifilar.TestSupport.Response;
import pl.elvobex.bifilar.posnet_online.utils.CRC16_v3;
import pl.elvobex.bifilar.sdf.BufferLogger;
import pl.elvobex.bifilar.stubs.PosnetOnlinePrinter;

/** /posnet_online po TCP i po pty, /posnet_online_dump, błąd drukarki; zastępnik PosnetOnlinePrinter. */
class PosnetOnlineTest {

    /**
     * A JSON fragment without braces, appended after a comma to the cmd and PortName fields that
     * posnet builds.
     */
    static final String PARAGON = "\"Pozycje\":[{\"Lp\":\"1\",\"Towar\":\"Chleb\",\"PTU\":\"A\",\"Cena\":\"2.50\",\"CenaOrg\":\"2.50\","
            + "\"Ilosc\":\"2\",\"Wartosc\":\"5.00\",\"WartoscOrg\":\"5.00\",\"RabatProc\":\"0\",\"RabatWart\":\"0\",\"Jm\":\"szt\"}],"
            + "\"NIPNabywcy\":\"5260250274\",\"SPlatnosci\":\"\",\"do_symbol\":\"PA/7/2024\",\"gotowka\":\"3.00\",\"karta\":\"2.00\",\"przelew\":\"0\",\"zaliczka\":\"0\"";

    static PosnetOnlinePrinter tcp;
    static PosnetOnlinePrinter com;
    static Process socat;

    @BeforeAll
    static void start() throws Exception {
        TestSupport.startServer();
        // Tests reach this stub through getPort rather than a fixed number.
        tcp = PosnetOnlinePrinter.tcp(0);
        socat = Ports.pty(Ports.DIR.resolve("COM7")); // PortName "7" -> jssc "COM7" w katalogu roboczym
        com = PosnetOnlinePrinter.serial(Ports.peer(Ports.DIR.resolve("COM7")));
    }

    @AfterAll
    static void stop() throws Exception {
        tcp.close();
        socat.destroy();
    }

    static Response posnet(String path, String port, String cmd, String rest) throws Exception {
        String dane = "{\"cmd\":\"" + cmd + "\",\"PortName\":\"" + port + "\"" + rest + "}";
        // The dump route gets the JSON URL-encoded in the dane query parameter; the other routes
        // get it as a form field.
        return path.endsWith("dump") ? TestSupport.send("POST", TestSupport.HTTPS + path + "?dane=" + java.net.URLEncoder.encode(dane, "UTF-8"), null, null)
                : TestSupport.post(path, Map.of("dane", dane));
    }

    static Response tcp(String cmd, String rest) throws Exception {
        // Cleared first so the assertion sees only frames from this call.
        tcp.received.clear();
        return posnet("/posnet_online", "127.0.0.1:" + tcp.getPort(), cmd, rest);
    }

    @Test
    void drukujTcpSendsReceipt() throws Exception {
        Response r = tcp("DRUKUJ", "," + PARAGON);
        assertEquals(200, r.status(), r.body());
        // Amounts become integer hundredths: Cena 2.50 is pr250 and Wartosc 5.00 is wa500; karta
        // 2.00 goes out as ty2 wa200 before gotowka 3.00 as ty0 wa300.
        assertEquals("[trinit\t, trline\tnaChleb\tvt0\tjmszt\til2\tpr250\twa500\t, trpayment\tty2\twa200\tre0\t, trpayment\tty0\twa300\tre0\t, "
                + "trnipset\tni5260250274\tdw0\t, trend\tto500\tfp500\tre0\tfe0\t, trftrln\tid0\tnaPA/7/2024\tsw0\tsh0\t, trftrend\t]", tcp.received.toString());
    }

    @Test
    void drukarkaTcpReadsDeviceId() throws Exception {
        Response r = tcp("DRUKARKA", "");
        assertTrue(r.body().contains("\"urzadzenie\" : \"POSNET ZASTEPNIK\"") && r.body().contains("\"numer\" : \"ABC12345678\""), r.body());
    }

    @Test
    void statusTrnTcp() throws Exception {
        Response r = tcp("STATUS_TRN", "");
        assertEquals("[strns\t]", tcp.received.toString());
        assertTrue(r.body().contains("\"to\" : \"0\""), r.body());
    }

    @Test
    void beepTcp() throws Exception {
        Response r = tcp("BEEP", "");
        assertEquals(200, r.status(), r.body());
        assertEquals("[beep\t]", tcp.received.toString());
    }

    @Test
    void openDrawerTcp() throws Exception {
        Response r = tcp("OPENDRW", "");
        assertEquals(200, r.status(), r.body());
        assertEquals("[opendrwr\t]", tcp.received.toString());
    }

    @Test
    void drawerStatusTcpAnswersWithPrinterReply() throws Exception {
        Response r = tcp("STATUS_DRW", "");
        assertEquals("[!sdrwr\t]", tcp.received.toString());
        assertTrue(r.body().contains("ds0\tks1"), r.body());
    }

    @Test
    void raportTcpSendsDate() throws Exception {
        Response r = tcp("RAPORTMNT", ",\"data\":\"2024-05-31\"");
        assertEquals(200, r.status(), r.body());
        assertEquals("[dailyrep\tda2024-05-31\t]", tcp.received.toString());
    }

    @Test
    void printerErrorGivesItsMessage() throws Exception {
        // Code 1 is below 30, so the first error table supplies Nierozpoznana komenda and the JSON
        // error field holds 1.
        tcp.failNext(1);
        Response r = tcp("BEEP", "");
        assertEquals(500, r.status());
        assertTrue(r.body().contains("Nierozpoznana komenda"), r.body());
        assertEquals("1", new JSONObject(r.body()).getString("error"));

        // 3917 is 30 or more, so its text comes from the second error table.
        com.failNext(3917); // na łączu szeregowym, w pierwszej ramce paragonu
        r = posnet("/posnet_online", "7", "DRUKUJ", "," + PARAGON);
        assertEquals(500, r.status(), r.body());
        assertTrue(r.body().contains("błędny numer NIP"), r.body());
        tcp.failNext(20); // kod bez opisu
        r = tcp("BEEP", "");
        assertEquals(500, r.status(), r.body());
    }

    @Test
    void drukujSerialSendsReceipt() throws Exception {
        com.received.clear();
        Response r = posnet("/posnet_online", "7", "DRUKUJ", "," + PARAGON);
        assertEquals(200, r.status(), r.body());
        // Polls up to 50 times at 100 ms, about 5 s at most, until all eight frames have arrived.
        for (int i = 0; i < 50 && com.received.size() < 8; i++) {
            TestSupport.sleep(100); // odpowiedź wraca, zanim socat przekaże ostatnie ramki
        }
        assertEquals(8, com.received.size(), com.received.toString());
        // Index 6 is the seventh frame, matching the place of trftrln in the TCP sequence.
        assertEquals("trftrln\tid0\tnaPA/7/2024\tsw0\tsh0\t", com.received.get(6));
    }

    @Test
    void drukarkaSerial() throws Exception {
        com.received.clear();
        Response r = posnet("/posnet_online", "7", "DRUKARKA", "");
        assertEquals(200, r.status(), r.body());
        assertEquals("[getrealid\t]", com.received.toString());
    }

    @Test
    void dumpDrukujLogsReceiptAndSendsNothing() throws Exception {
        tcp.received.clear();
        BufferLogger.clear();
        Response r = posnet("/posnet_online_dump", "127.0.0.1:" + tcp.getPort(), "DRUKUJ", "," + PARAGON);
        assertEquals(200, r.status(), r.body());
        assertTrue(r.body().contains("OK."), r.body());
        // An empty list shows that the dump route sent no frame to the printer.
        assertEquals("[]", tcp.received.toString());
        assertTrue(BufferLogger.get().contains("trline\tnaChleb\tvt0\tjmszt\til2\tpr250\twa500\t"), BufferLogger.get());
    }

    @Test
    void crcIsXmodem() {
        assertEquals(0x31C3, CRC16_v3.crceruj("123456789".getBytes()));
        assertEquals(0x81CE, CRC16_v3.crceruj("Łódź".getBytes(java.nio.charset.StandardCharsets.UTF_8))); // bajty > 0x7F
    }
}
