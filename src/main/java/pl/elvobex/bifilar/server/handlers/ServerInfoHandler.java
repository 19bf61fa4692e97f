/*
 * Reports the validity period and PEM form of the localhost TLS certificate as JSON, on both the
 * HTTPS and the plain HTTP listener. Any failure while reading the keystore or certificate is
 * swallowed, and the client then gets an empty JSON object with the default status.
 */
package pl.elvobex.bifilar.server.handlers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;
import io.undertow.util.HeaderMap;
import io.undertow.util.Headers;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import pl.elvobex.bifilar.misc.Utils;

public class ServerInfoHandler implements HttpHandler {
    @Override
    public void handleRequest(HttpServerExchange exchange) throws Exception {
        HeaderMap responseHeaders = exchange.getResponseHeaders();
        responseHeaders.put(Headers.CONTENT_TYPE, HandlerUtils.MIME_JSON);
        responseHeaders.put(HandlerUtils.AC_HEADER, "*");

        ObjectNode json = new ObjectMapper().createObjectNode();

        try {
            KeyStore keystore = Utils.getLocalhostSSLKeystore();
            // Uses whichever alias the keystore lists first, assuming it holds an X.509
            // certificate; a non-X.509 entry throws ClassCastException, and an empty store throws
            // NoSuchElementException.
            X509Certificate cert = (X509Certificate) keystore.getCertificate(keystore.aliases().nextElement());

            // Both bounds are converted to GMT so the output does not depend on the host's time
            // zone.
            ZonedDateTime notBefore = ZonedDateTime.ofInstant(cert.getNotBefore().toInstant(), ZoneId.of("GMT"));
            ZonedDateTime notAfter = ZonedDateTime.ofInstant(cert.getNotAfter().toInstant(), ZoneId.of("GMT"));

            // The "VV" field prints the zone ID, so values end in "GMT".
            DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss VV");

            json.put("notBefore", dtf.format(notBefore));
            json.put("notAfter", dtf.format(notAfter));
            json.put("pem", Utils.getEnvelopedCertificate(cert));
        } catch (Exception ignored) {
        }

        // When the try block failed partway, only the fields put before the failure are sent, down
        // to "{}" if none were.
        exchange.getResponseSender().send(json.toString());
    }
}
