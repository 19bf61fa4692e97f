/*
 * Returns JSON with the build version, date and revision, plus the validity period of the local
 * HTTPS server certificate when it can be read.
 */
package pl.elvobex.bifilar.server.handlers;

import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;
import io.undertow.util.HeaderMap;
import io.undertow.util.Headers;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.json.JSONObject;

import pl.elvobex.bifilar.app.VersionInfo;
import pl.elvobex.bifilar.misc.Utils;

public class VersionHandler implements HttpHandler
{
    @Override
    public void handleRequest(HttpServerExchange exchange)
    {
        HeaderMap responseHeaders = exchange.getResponseHeaders();
        responseHeaders.put(Headers.CONTENT_TYPE, HandlerUtils.MIME_JSON);
        responseHeaders.put(HandlerUtils.AC_HEADER, "*");
        
        JSONObject json = new JSONObject();
        json.put("version", VersionInfo.getVersionNo());
        json.put("date", VersionInfo.getDate());
        json.put("revision", VersionInfo.getRevision());
        
        // Any failure while reading the keystore or certificate is ignored, so the response still
        // carries the version fields, just without the two certificate dates.
        try
        {
            KeyStore localhostKeystore = Utils.getLocalhostSSLKeystore();
            // Uses the certificate under the first alias in the keystore; an empty keystore throws
            // here, and the certificate fields are left out.
            X509Certificate serverCert = (X509Certificate)localhostKeystore.getCertificate(localhostKeystore.aliases().nextElement());
            ZonedDateTime notBefore = ZonedDateTime.ofInstant(serverCert.getNotBefore().toInstant(), ZoneId.of("Europe/Warsaw"));
            ZonedDateTime notAfter = ZonedDateTime.ofInstant(serverCert.getNotAfter().toInstant(), ZoneId.of("Europe/Warsaw"));
            // Both validity dates are converted to the Europe/Warsaw zone and printed with the
            // offset and the zone id after the time.
            DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss xx VV");
            
            json.put("serverCertNotBefore", dtf.format(notBefore));
            json.put("serverCertNotAfter", dtf.format(notAfter));
        }
        catch(Exception ignore){}
        
        exchange.getResponseSender().send(json.toString());
    }
}
