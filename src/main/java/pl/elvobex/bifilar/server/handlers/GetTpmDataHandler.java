/*
 * Serves the machine's TPM data as JSON on the HTTPS route, which wraps this handler in a
 * BlockingHandler. It refuses with an error unless the OS is Windows on x86-64. Any failure,
 * including those platform checks, is logged and answered with status 500 and a JSON object
 * holding the exception message under "error".
 */
package pl.elvobex.bifilar.server.handlers;

import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;
import io.undertow.util.Headers;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import pl.elvobex.bifilar.misc.Utils;
import pl.elvobex.bifilar.tpm.tpmData.TpmData;
import pl.elvobex.bifilar.tpm.tpmData.TpmDataSource;

public class GetTpmDataHandler implements HttpHandler {

    private static final Logger log = Logger.getLogger(GetTpmDataHandler.class.getName());

    @Override
    public void handleRequest(HttpServerExchange exchange) throws Exception {
        try {
            // Headers are set before the checks so that error responses also carry the CORS header
            // and the JSON content type.
            exchange.getResponseHeaders().put(HandlerUtils.AC_HEADER, "*");
            exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, HandlerUtils.MIME_JSON);

            if (!Utils.IS_WINDOWS_OS) {
                throw new RuntimeException("Funkcja pobrania informacji o TPM jest dostępna tylko dla systemu Microsoft Windows.");
            }
            if (!Utils.IS_X86_64) {
                throw new RuntimeException("Funkcja pobrania informacji o TPM jest dostępna tylko dla systemu Microsoft Windows w wersji 64 bitowej.");
            }

            TpmData tpmData = TpmDataSource.getTpmData();
            // The TpmData object is serialized by Jackson, so the JSON field names follow its
            // getters.
            exchange.getResponseSender().send(HandlerUtils.objectToJsonString(tpmData));

        } catch (Exception e) {
            log.log(Level.SEVERE, e.getMessage(), e);

            exchange.setStatusCode(500);

            JSONObject json = new JSONObject();
            // A null exception message gives an object without the "error" key, because org.json's
            // put removes a key when its value is null.
            json.put("error", e.getMessage());

            exchange.getResponseSender().send(json.toString());
        }
    }
}
