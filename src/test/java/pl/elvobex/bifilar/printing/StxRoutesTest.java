/*
 * Posts receipts and status requests as dane JSON to /stx, /stx_status and /stx_dump, and checks
 * the commands the shared StxPrinter stub received. The stub keeps every command across tests.
 * Each test therefore notes the list size first and compares only the newer commands through
 * odebrane. Bodies are built with pozycja and paragon, and replies are parsed as JSON with error
 * and msg fields.
 */
package pl.elvobex.bifilar.printing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pl.elvobex.bifilar.TestSupport;
import pl.elvobex.bifilar.stubs.StxPrinter;

/** Trasy /stx, /stx_status, /stx_dump z zastępczą drukarką STX (stubs/StxPrinter). */
class StxRoutesTest {

    private static StxPrinter printer;

    @BeforeAll
    static void start() throws Exception {
        TestSupport.startServer();
        printer = new StxPrinter(0);
    }

    /**
     * Builds one item whose original price and value equal the current ones, with no discount.
     */
    private static JSONObject pozycja(String towar, String cena, String ilosc, String wartosc, String ptu) {
        return new JSONObject(Map.of("Towar", towar, "Cena", cena, "CenaOrg", cena, "Ilosc", ilosc, "Wartosc", wartosc,
                "WartoscOrg", wartosc, "RabatProc", "0", "RabatWart", "0", "PTU", ptu, "Jm", "szt"));
    }

    /**
     * Payments are card 5.00, cash 5 and transfer 1.25, a total of 11.25. This equals the two
     * items, 7.00 + 4.25, and appears in the closing LCL command.
     */
    private static JSONObject paragon(String port) {
        return new JSONObject(Map.of("PortName", port, "NIPNabywcy", "5260250274", "do_symbol", "PA/7/2024", "SPlatnosci", "",
                "karta", "5.00", "gotowka", "5", "przelew", "1.25", "zaliczka", "0",
                "Pozycje", new JSONArray(List.of(pozycja("Mleko", "3.50", "2", "7.00", "A"), pozycja("Chleb", "4.25", "1", "4.25", "B")))));
    }

    private static JSONObject post(String path, JSONObject dane) throws Exception {
        return new JSONObject(TestSupport.post(path, Map.of("dane", dane.toString())).body());
    }

    /** Rozkazy odebrane przez drukarkę od n-tego, z GS jako | i RS jako ^. */
    private static List<String> odebrane(int od) {
        List<String> r = printer.received();
        // The subList from od leaves out commands sent by earlier tests, including the last one
        // before this request.
        return r.subList(od, r.size()).stream().map(s -> s.replace('\u001D', '|').replace('\u001E', '^')).collect(Collectors.toList());
    }

    private String adres() {
        return "127.0.0.1:" + printer.getPort();
    }

    @Test
    void paragon() throws Exception {
        int od = printer.received().size();
        assertEquals("0", post("/stx", paragon(adres())).getString("error"));
        // Amounts go out with a comma and two decimals, so quantity 2 becomes 2,00. The payments
        // are sent card, cash, transfer, each with its own K and X values. LCL closes with the
        // 11,25 total.
        assertEquals(List.of("LOR",
                "LIT|GAMleko^BA^C2,00^D3,50^E7,00^F1^Gszt",
                "LIT|GAChleb^BB^C1,00^D4,25^E4,25^F1^Gszt",
                "LNP|OA5260250274",
                "YFW|A1|BPA/7/2024|E0",
                "LBP|KA2^BKARTA^C5,00^D1^G2^X2",
                "LBP|KA1^BGOTÓWKA^C5,00^D1^G2^X1",
                "LBP|KA3^BPRZELEW^C1,25^D1^G2^X7",
                "SAR|C3",
                "LCL|RA11,25"), odebrane(od));
    }

    @Test
    void status() throws Exception {
        int od = printer.received().size();
        assertEquals("0", post("/stx_status", new JSONObject(Map.of("PortName", adres()))).getString("error"));
        // A status request sends the single RRP command.
        assertEquals(List.of("RRP|I4|J1"), odebrane(od));
    }

    /** /stx_dump wypisuje pozycje na System.out; 4,99 zł to 499 groszy (Float * 100 = 498,99997). */
    @Test
    void dump() throws Exception {
        // One item at 4.99 with quantity 1.01. Port 1 has no listener, so the dump completes
        // without a printer.
        JSONObject dane = paragon("127.0.0.1:1").put("Pozycje", new JSONArray(List.of(pozycja("Piwo", "4.99", "1.01", "4.99", "A"))));
        PrintStream out = System.out;
        ByteArrayOutputStream wypis = new ByteArrayOutputStream();
        // System.out is swapped for a UTF-8 buffer inside try/finally. This lets the test read the
        // dump's printed line, and the real stream is put back even if the post fails.
        System.setOut(new PrintStream(wypis, true, StandardCharsets.UTF_8));
        try {
            assertEquals("Poprawnie wydrukowy paragon", post("/stx_dump", dane).getString("msg"));
        } finally {
            System.setOut(out);
        }
        // The line joins name, price 499, quantity 1.01 times 100 = 101, unit, and value 499.
        // Since 4.99 x 100 as a float is 498.99997, getting 499 and not 498 shows the value is
        // rounded rather than truncated.
        assertTrue(wypis.toString(StandardCharsets.UTF_8).contains("Piwo499101szt499"), wypis.toString(StandardCharsets.UTF_8));
    }

    @Test
    void bladDrukarki() throws Exception {
        // The stub fails the next command with 449, and the route reports that number after its
        // generic printing-error prefix.
        printer.failNext(449);
        JSONObject r = post("/stx_status", new JSONObject(Map.of("PortName", adres())));
        assertEquals("Błąd podczas drukowania.BŁĄD DRUKARKI 449", r.getString("msg"));
    }

    @Test
    void brakAdresu() throws Exception {
        // An empty PortName gives the missing-address message.
        JSONObject r = post("/stx", paragon(""));
        assertEquals("Błąd komunikacji z BIFilarem.Brak zdefiniowanego adresu drukarki fiskalnej", r.getString("msg"));
    }
}
