/*
 * Checks that the TPM routes answer 500 with a fixed JSON error when not on Windows. Comparing
 * TestSupport.Response objects with equals matches status and body together.
 */
package pl.elvobex.bifilar.eservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pl.elvobex.bifilar.TestSupport;

/** /gettpm i metoda tpm-win działają tylko w Windows x64; poza nim odpowiadają błędem. */
class TpmRoutesTest {

    @BeforeAll
    static void server() throws Exception {
        TestSupport.startServer();
    }

    @Test
    void gettpmOffWindows() throws Exception {
        assertEquals(new TestSupport.Response(500,
                "{\"error\":\"Funkcja pobrania informacji o TPM jest dostępna tylko dla systemu Microsoft Windows.\"}"),
                TestSupport.get("/gettpm"));
    }

    @Test
    void tpmWinOffWindows() throws Exception {
        String error = "{\"error\":\"Metoda certyfikacji TPM (Windows) jest dostępna tylko dla systemu Microsoft Windows!\"}";
        // The same form goes to /genCSR and /importCER, and both must return the identical error.
        Map<String, String> form = Map.of("requestMethod", "tpm-win", "requestDN", "CN=Jan", "requestPIN", "1234",
                "userName", "jan", "clientCert", "x");
        assertEquals(new TestSupport.Response(500, error), TestSupport.post("/genCSR", form));
        assertEquals(new TestSupport.Response(500, error), TestSupport.post("/importCER", form));
    }
}
