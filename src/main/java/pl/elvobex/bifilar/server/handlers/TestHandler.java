/*
 * Echoes back the value of the test12 form field from the request body with a wildcard
 * Access-Control-Allow-Origin header, letting a page from any origin check that it can reach the
 * service.
 */
package pl.elvobex.bifilar.server.handlers;

import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;
import io.undertow.util.Headers;

import java.io.IOException;
import java.util.Map;

/***
 * Testuje czy wszystkie źródła/origins mogą uzyskać dostęp do usługi.
 */
public class TestHandler implements HttpHandler
{
    @Override
    public void handleRequest(HttpServerExchange exchange) throws IOException
    {
        //Allow all origins
        exchange.getResponseHeaders().put(HandlerUtils.AC_HEADER, "*");
        exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, HandlerUtils.MIME_TEXT_PLAIN);
        exchange.getQueryParameters();
        byte[] data = HandlerUtils.readDataFromInputStream(exchange.getInputStream());
        Map<String, String> params = HandlerUtils.parseRequestData(data);
        // A body without test12 passes null to send.
        exchange.getResponseSender().send(params.get("test12"));
    }
}
