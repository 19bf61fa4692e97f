/*
 * Exposes three HTTP endpoints that open, use and close one payment terminal connection, held in a
 * static field shared by all three handlers. The open call must succeed before a transaction can
 * run; the transaction handler answers 404 with ERROR_TERMINAL_CONNECTION while no connection is
 * held, and the close handler releases it. Each handler reads the request body as URL-encoded form
 * pairs through HandlerUtils and returns a JSON content type.
 */
package pl.elvobex.bifilar.server.handlers;

import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;
import io.undertow.util.Headers;

import java.util.Map;

import pl.elvobex.bifilar.eService.Procedure;
import pl.elvobex.bifilar.eService.eServiceTerminal;
import pl.elvobex.bifilar.sdf.BufferLogger;

public class EserviceHandlers
{
    /**
     * Set only by the open handler after a reply containing CONNECTED, and cleared by close or by
     * a later open; null means there is no usable connection.
     */
    private static eServiceTerminal terminal;

    public static class EserviceOpenHandler implements HttpHandler
    {
        @Override
        public void handleRequest(HttpServerExchange exchange)
        {
            //Allow all origins
            exchange.getResponseHeaders().put(HandlerUtils.AC_HEADER, "*");
            exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "application/json");
            try
            {
                byte[] requestBytes = HandlerUtils.readDataFromInputStream(exchange.getInputStream());
                Map<String, String> params = HandlerUtils.parseRequestData(requestBytes);
                // A second open request replaces any existing connection, so the old one is
                // disconnected first.
                if(terminal != null)
                {
                    //Gdy jest już połączenie z terminalem i z jakiegoś powodu przyszło żądanie na połączenie to zamykamy aktualne połączenie
                    terminal.disconnectFromTerminal();
                    terminal = null;
                }
                terminal = new eServiceTerminal();
                String message = terminal.connectToTerminal(params);

                // The terminal reply is the only success signal: when it lacks the CONNECTED text
                // the field is cleared, yet the reply is still returned to the caller.
                if(!message.contains("CONNECTED"))
                    terminal = null;

                exchange.getResponseSender().send(message);
            }
            catch(Exception e)
            {
                // Failures are only logged here; this code sends no response body on that path.
                BufferLogger.log("Wystąpił błąd przy łączeniu - " + e);
            }
        }
    }

    public static class EserviceTransactionHandler implements HttpHandler
    {
        @Override
        public void handleRequest(HttpServerExchange exchange)
        {
            //Allow all origins
            exchange.getResponseHeaders().put(HandlerUtils.AC_HEADER, "*");
            exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "application/json");
            try
            {
                if(terminal == null)
                {
                    exchange.setStatusCode(404);
                    exchange.getResponseSender().send("{\"transactionResult\":\"ERROR_TERMINAL_CONNECTION\"}");
                    return;
                }

                byte[] requestBytes = HandlerUtils.readDataFromInputStream(exchange.getInputStream());
                Map<String, String> params = HandlerUtils.parseRequestData(requestBytes);
                // Order matters for startProcedure: amount first, then service; a missing key puts
                // null in its slot.
                String[] args = new String[]{params.get("amount"), params.get("service")};

                Procedure procedure = new Procedure();
                String message = procedure.startProcedure(args, terminal.getTerminal());

                System.out.println(message);

                exchange.getResponseSender().send(message);
            }
            catch(Exception e)
            {
                BufferLogger.log("Błąd przy transakcji. " + e);
            }
        }
    }

    public static class EserviceCloseHandler implements HttpHandler
    {
        @Override
        public void handleRequest(HttpServerExchange exchange)
        {
            //Allow all origins
            exchange.getResponseHeaders().put(HandlerUtils.AC_HEADER, "*");
            exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "application/json");
            try
            {
                String response = "";
                if(terminal == null)
                    response = "{\"transactionResult\":\"ERROR_TERMINAL_CONNECTION\"}";
                else
                {
                    // The disconnect reply becomes the response, and the field is cleared so that
                    // a following transaction gets the 404 answer.
                    String message = terminal.disconnectFromTerminal();
                    terminal = null;
                    response = message;
                }

                exchange.getResponseSender().send(response);
            }
            catch(Exception e)
            {
                BufferLogger.log("Błąd przy rozłączaniu. " + e);
            }
        }
    }
}
