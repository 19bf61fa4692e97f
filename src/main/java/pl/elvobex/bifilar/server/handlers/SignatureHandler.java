/*
 * Handles a document signing request: the form-encoded body is parsed into a map, validated,
 * turned into either a PAdES request for PDF or a XAdES request for the XML variants, and passed
 * to SignatureService. Progress callbacks go to the GUI by default, or to a registered websocket
 * context when the request asks for it. The signed bytes come back wrapped in SignatureResponse,
 * and any exception becomes a JSON body holding code 500 and the message.
 */
package pl.elvobex.bifilar.server.handlers;

import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;
import io.undertow.util.HeaderMap;
import io.undertow.util.Headers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;

import pl.elvobex.bifilar.callbacks.SignatureCallbacks;
import pl.elvobex.bifilar.callbacks.SignatureGuiCallbacks;
import pl.elvobex.bifilar.callbacks.SignatureWebsocketCallbacks;
import pl.elvobex.bifilar.misc.Utils;
import pl.elvobex.bifilar.server.SignatureWebsocketContext;
import pl.elvobex.bifilar.server.SignatureWebsocketServer;
import pl.elvobex.bifilar.signature.SignatureService;
import pl.elvobex.bifilar.signature.model.PadesSigningRequest;
import pl.elvobex.bifilar.signature.model.PadesVisibleSignatureConfig;
import pl.elvobex.bifilar.signature.model.SigningRequest;
import pl.elvobex.bifilar.signature.model.XadesSignatureType;
import pl.elvobex.bifilar.signature.model.XadesSigningRequest;
import pl.elvobex.bifilar.signature.temp.SignatureResponse;

public class SignatureHandler implements HttpHandler
{
    private static final Logger log = Logger.getLogger(SignatureHandler.class.getName());

    @Override
    public void handleRequest(HttpServerExchange exchange)
    {
        // The body is read asynchronously in full, and handle runs in the callback with the
        // exchange passed to it there.
        exchange.getRequestReceiver().receiveFullBytes((e, bytes) ->
        {
            Map<String, String> data = HandlerUtils.parseRequestData(bytes);
            handle(data, e);
        });
    }

    private void handle(Map<String, String> data, HttpServerExchange exchange)
    {
        try
        {
            HeaderMap responseHeaders = exchange.getResponseHeaders();
            responseHeaders.put(Headers.CONTENT_TYPE, HandlerUtils.MIME_TEXT_PLAIN);
            responseHeaders.put(HandlerUtils.AC_HEADER, "*");

            String cert = data.get("cert");
            // Values pass through HandlerUtils.parseRequestData, which URL-decodes each pair, so a
            // base64 file must have its '+' characters percent-encoded or they arrive as spaces.
            String file = data.get("file");
            String pkcs = data.get("pkcs");
            String pass = data.get("pass");
            String fileName = data.get("fileName");
            String fileFormat = data.get("fileFormat");
            String addWatermark = data.get("addWatermark");
            String useWebsockets = data.get("useWebsockets");
            String websocketKey = data.get("websocketKey");
            String visibleSig = data.get("visibleSig");
            String reason = data.get("reason");

            log.info("cert: " + cert +
                "\npkcs: " + pkcs +
                "\nfileName: " + fileName +
                "\nfileFormat: " + fileFormat +
                "\nfile length: " + (file != null ? file.length() : "null") +
                "\naddWatermark: " + addWatermark +
                "\nuseWebsockets: " + useWebsockets +
                "\nwebsocketKey: " + websocketKey +
                "\nvisibleSig: " + (visibleSig != null && visibleSig.length() > 250 ? visibleSig.substring(0, 250) + "..." : visibleSig) +
                "\nreason: " + reason);

            // Because && binds tighter than ||, cert is required only when pkcs is not tpm-win,
            // while file, pkcs and fileFormat are always required; a null pkcs fails here, which
            // keeps the later pkcs.equalsIgnoreCase calls from seeing null.
            if(!"tpm-win".equalsIgnoreCase(pkcs) && HandlerUtils.checkParam(cert) ||
                HandlerUtils.checkParam(file) ||
                HandlerUtils.checkParam(pkcs) ||
                HandlerUtils.checkParam(fileFormat))
            {
                throw new Exception("Niepoprawne parametry; wymagane: cert, file, pkcs, fileFormat");
            }

            if(pkcs.equalsIgnoreCase("tpm-win"))
            {
                if(!Utils.IS_WINDOWS_OS)
                    throw new Exception("Podpis z wykorzystaniem TPM jest dostępny tylko dla systemu Microsoft Windows");
            }
            else
            {
                // For non-TPM signing, cert is a local file path that must exist; the result of
                // Utils.fileDigestMD5 for it is only logged.
                if(Files.notExists(Paths.get(cert)))
                    throw new Exception(String.format("Plik: %s nie istnieje", cert));
                log.info(Utils.fileDigestMD5(cert));
            }

            SigningRequest request;
            // Only the text pdf, in any letter case, selects PAdES; every other format goes to the
            // XAdES branch.
            if(fileFormat.equalsIgnoreCase("pdf"))
            {
                PadesSigningRequest padesSigningRequest = new PadesSigningRequest();

                PadesVisibleSignatureConfig visibleConfig = null;
                // visibleSig is a JSON string describing the visible signature; when it is blank
                // no config is built and null is passed on. The reason is copied into the config
                // as well as into the request.
                if(!HandlerUtils.checkParam(visibleSig))
                {
                    visibleConfig = PadesVisibleSignatureConfig.createConfigfromJsonString(visibleSig);
                    visibleConfig.setReason(reason);
                }

                request = padesSigningRequest
                    .pass(pass)
                    .reason(reason)
                    .padesVisibleSignatureConfig(visibleConfig);

            }
            else
            {
                XadesSigningRequest xadesSigningRequest = new XadesSigningRequest();

                XadesSignatureType xadesSignatureType;
                // Matched case-sensitively, unlike the pdf check: xml and xades1 both give
                // ENVELOPED, while for example XML is rejected with an exception.
                switch(fileFormat)
                {
                    case "xml", "xades1" -> xadesSignatureType = XadesSignatureType.ENVELOPED;
                    case "xades2" -> xadesSignatureType = XadesSignatureType.ENVELOPING;
                    case "xades3" -> xadesSignatureType = XadesSignatureType.DETACHED;
                    case "xades4" -> xadesSignatureType = XadesSignatureType.PARALLEL;
                    default -> throw new Exception("niepoprawny parametr fileFormat: " + fileFormat);
                }
                request = xadesSigningRequest
                    .xadesSignatureType(xadesSignatureType);
            }

            // Fields shared by both request kinds are set after the branch, on the common
            // SigningRequest.
            request
                .signingMethod(pkcs)
                .pkcsPath(cert)
                .fileContent(file)
                .fileFormat(fileFormat)
                .fileName(fileName);

            SignatureCallbacks callbacks = new SignatureGuiCallbacks();
            // Only the exact value 1 switches to websocket callbacks, and websocketKey must then
            // name a context known to SignatureWebsocketServer.
            if("1".equals(useWebsockets))
            {
                SignatureWebsocketContext context = SignatureWebsocketServer.getContext(websocketKey);
                if(context == null)
                    throw new Exception("Brak połączenia websocket o kluczu: " + websocketKey);
                callbacks = new SignatureWebsocketCallbacks(context);
            }

            SignatureService service = new SignatureService(callbacks);
            byte[] result = service.sign(request);

            // PDF output is binary, so it is sent as base64; XAdES output is XML and is sent as
            // UTF-8 text.
            String resultStr = fileFormat.equalsIgnoreCase("pdf") ?
                new String(Base64.encodeBase64(result), StandardCharsets.UTF_8) :
                new String(result, StandardCharsets.UTF_8);

            exchange.getResponseSender().send(new SignatureResponse(resultStr, 200, "OK").toString());
        }
        catch(Exception e)
        {
            log.log(Level.SEVERE, e.getMessage(), e);
            // The error is reported inside the body with code 500; the HTTP status code is not
            // changed here, and the Content-Type stays text/plain.
            JSONObject json = new JSONObject();
            json.put("code", 500);
            json.put("msg", e.getMessage());
            exchange.getResponseSender().send(json.toString());
        }
    }
}
