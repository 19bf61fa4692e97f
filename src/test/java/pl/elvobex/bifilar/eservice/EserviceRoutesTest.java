/*
 * Tests the eService payment-terminal routes against the substitute ecrlib terminal. Before each
 * test the server is started and a TCP connection opened, so every test begins connected unless it
 * closes the link itself. Replies are JSON built around transactionResult. tx posts a service with
 * its amount, and details gathers the fields that sales and completions are compared on. Several
 * tests compare whole bodies as exact strings, which fixes key order and empty fields.
 */
package pl.elvobex.bifilar.eservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import pl.elvobex.bifilar.TestSupport;

/** Trasy eService z zastępczym terminalem ecrlib (stubs/ecrlib). */
class EserviceRoutesTest {

    /**
     * The ip type takes host:port in value.
     */
    private static final Map<String, String> TCP = Map.of("timeout", "5000", "type", "ip", "value", "127.0.0.1:4000",
            "cashid", "K1", "cashier", "Jan");

    @BeforeEach
    void open() throws Exception {
        TestSupport.startServer();
        // The reply is not checked here; openTcp checks the same call.
        TestSupport.post("/eserviceOpen", TCP);
    }

    private static JSONObject json(TestSupport.Response r) {
        return new JSONObject(r.body());
    }

    private static JSONObject tx(String service, String amount) throws Exception {
        return json(TestSupport.post("/eserviceTransaction", Map.of("service", service, "amount", amount)));
    }

    /**
     * Only the length of the authorization code is compared.
     */
    private static List<Object> details(JSONObject j) {
        return List.of(j.get("transactionResult"), j.get("transactionType"), j.get("transactionAmount"), j.get("transactionCurrency"),
                j.get("terminalID"), j.get("transactionDate"), j.getString("authorizationCode").length());
    }

    @Test
    void openTcp() throws Exception {
        // The exact string pins key order and the empty terminalStatus.
        assertEquals("{\"transactionResult\":\"CONNECTED\",\"terminalStatus\":\"\",\"status\":\"ECR_OK\"}",
                TestSupport.post("/eserviceOpen", TCP).body());
    }

    @Test
    void openSerial7O1() throws Exception {
        // The serial type adds a data mode and a baud rate.
        JSONObject j = json(TestSupport.post("/eserviceOpen", Map.of("timeout", "5000", "type", "serial", "value", "/dev/ttyS0",
                "datamode", "7O1", "baud", "9600", "cashid", "K1", "cashier", "Jan")));
        assertEquals("CONNECTED", j.get("transactionResult"));
    }

    @Test
    void openWrongAddress() throws Exception {
        // Without a port the address is refused.
        JSONObject j = json(TestSupport.post("/eserviceOpen", Map.of("timeout", "5000", "type", "ip", "value", "127.0.0.1",
                "cashid", "K1", "cashier", "Jan")));
        assertEquals("ERROR_WRONG_ADDRESS", j.get("transactionResult"));
    }

    @Test
    void closeThenTransactionBeforeOpen() throws Exception {
        // After close, a transaction gets 404 with a connection error. The next test's setup
        // reopens the link.
        assertEquals("DISCONNECTED", json(TestSupport.post("/eserviceClose", Map.of())).get("transactionResult"));
        TestSupport.Response r = TestSupport.post("/eserviceTransaction", Map.of("service", "sale", "amount", "100"));
        assertEquals(404, r.status());
        assertEquals("ERROR_TERMINAL_CONNECTION", json(r).get("transactionResult"));
    }

    @Test
    void sale() throws Exception {
        // Amounts are strings in the smallest unit as sent, and the date must be today in the
        // JVM's local date.
        assertEquals(List.of("RESULT_TRANS_ACCEPTED", "TRANS_SALE", "1250", "PLN", "T0000001", LocalDate.now().toString(), 6),
                details(tx("sale", "1250")));
    }

    @Test
    void preauthThenCompletion() throws Exception {
        assertEquals("TRANS_PREAUTH", tx("preauth", "5000").get("transactionType"));
        // A completion for less than the preauth amount is still accepted.
        assertEquals(List.of("RESULT_TRANS_ACCEPTED", "TRANS_COMPLETION", "4200", "PLN", "T0000001", LocalDate.now().toString(), 6),
                details(tx("completion", "4200")));
    }

    @Test
    void saleThenReversalOfIt() throws Exception {
        // Procedure nie przekazuje numeru transakcji do cofnięcia: terminal cofa ostatnią przyjętą, tylko raz.
        String sale = tx("sale", "1250").getString("transactionNumber");
        JSONObject j = tx("reversal", "1250");
        assertEquals(List.of("RESULT_TRANS_ACCEPTED", "TRANS_REVERSAL", "1250"),
                List.of(j.get("transactionResult"), j.get("transactionType"), j.get("transactionAmount")));
        // The reversal gets its own number, not the sale's.
        assertNotEquals(sale, j.getString("transactionNumber"));
        // A second reversal is refused because the last accepted one was already reversed.
        assertEquals("RESULT_TRANS_REFUSED", tx("reversal", "1250").get("transactionResult"));
    }

    @Test
    void lasttran() throws Exception {
        String number = tx("sale", "700").getString("transactionNumber");
        // The last transaction must return the number and amount of the sale just made.
        JSONObject j = tx("lasttran", "");
        assertEquals(List.of("RESULT_TRANS_ACCEPTED", number, "700"), List.of(j.get("transactionResult"), j.get("transactionNumber"), j.get("transactionAmount")));
    }

    @Test
    void info() throws Exception {
        JSONObject j = tx("info", "");
        assertEquals(List.of("RESULT_TRANS_ACCEPTED", "T0000001", "M000000000001", "Terminal zastępczy ecrlib, ul. Testowa 1, 00-001 Warszawa"),
                List.of(j.get("transactionResult"), j.get("ID"), j.get("merchantID"), j.get("address")));
    }

    @Test
    void status() throws Exception {
        assertEquals("{\"transactionResult\":\"RESULT_TRANS_ACCEPTED\",\"terminalStatus\":\"STATUS_READY_FOR_NEW_TRAN\",\"status\":\"ECR_OK\"}",
                TestSupport.post("/eserviceTransaction", Map.of("service", "status", "amount", "")).body());
    }

    @Test
    void finishWithNothingPending() throws Exception {
        // With nothing pending, finish reports no operation rather than an error.
        assertEquals("NO_OPERATION", tx("finish", "").get("transactionResult"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"get_ready", "recon", "test", "tms"})
    void acceptedService(String service) throws Exception {
        // These four services reply with empty terminalStatus and status fields.
        assertEquals("{\"transactionResult\":\"RESULT_TRANS_ACCEPTED\",\"terminalStatus\":\"\",\"status\":\"\"}",
                TestSupport.post("/eserviceTransaction", Map.of("service", service, "amount", "")).body());
    }
}
