package pl.elvobex.bifilar.server.handlers;

import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;
import io.undertow.util.HeaderMap;
import io.undertow.util.HttpString;

/***
 * Obsługa żądań typu pre-flight CORS
 */
public class CorsOptionsHandler implements HttpHandler
{
    @Override
    public void handleRequest(HttpServerExchange exchange)
    {
        HeaderMap responseHeaders = exchange.getResponseHeaders();
        responseHeaders.put(HttpString.tryFromString("Access-Control-Allow-Origin"), "*");
        responseHeaders.put(HttpString.tryFromString("Access-Control-Allow-Methods"), "POST, GET, OPTIONS");

        //Zezwolenie na dostęp z sieci publicznej do usługi w sieci prywatnej
        responseHeaders.put(HttpString.tryFromString("Access-Control-Allow-Private-Network"), "true");
        // Status 204 with no body answers the preflight. The browser reads only the Access-Control
        // headers set above before sending the real request.
        exchange.setStatusCode(204);
    }
}
