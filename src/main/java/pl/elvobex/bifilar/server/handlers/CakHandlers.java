/*
 * Serves a local HTTP API, built on Undertow handlers, for inspecting PKCS#11 drivers and PKCS#12
 * keystores, generating client keys and certification requests, importing issued client
 * certificates (including into a Windows TPM through a native bridge), and building root CA
 * certificates, intermediate CA requests, signed CA certificates and CRLs. Most handlers follow
 * one path: read the request body, parse it into a string map, reject unusable fields (a true
 * result from HandlerUtils.checkParam means reject), build a PKCS#11 or PKCS#12 token or a
 * CertificateAuthority, call it, and send JSON. Failures become a JSON object with an "error"
 * field. Only the client-certificate and client-key handlers also set status 500; the others
 * answer errors with the default status. Apart from one logger per class, the only shared state
 * touched is the RuntimeVars.tpmLibraryLoaded flag, which is read before the native TPM library is
 * loaded.
 */
package pl.elvobex.bifilar.server.handlers;

import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;
import io.undertow.util.Headers;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.json.JSONObject;

import pl.elvobex.bifilar.app.ConfigData;
import pl.elvobex.bifilar.app.RuntimeVars;
import pl.elvobex.bifilar.ca.CAUtilities;
import pl.elvobex.bifilar.ca.CertificateAuthority;
import pl.elvobex.bifilar.ca.ClientCertReq;
import pl.elvobex.bifilar.ca.caGen.CRLGenerator;
import pl.elvobex.bifilar.ca.caGen.CaGenerator;
import pl.elvobex.bifilar.ca.caGen.model.CRLEntry;
import pl.elvobex.bifilar.ca.caGen.model.GenCRLData;
import pl.elvobex.bifilar.ca.caGen.model.GenCaData;
import pl.elvobex.bifilar.ca.caGen.model.GenRootCaData;
import pl.elvobex.bifilar.ca.caGen.model.PkcsMethod;
import pl.elvobex.bifilar.ca.caGen.model.SignCSRData;
import pl.elvobex.bifilar.common.PkcsXXToken;
import pl.elvobex.bifilar.misc.Tuple;
import pl.elvobex.bifilar.misc.Utils;
import pl.elvobex.bifilar.pkcs11.Pkcs11Token;
import pl.elvobex.bifilar.pkcs11.Pkcs11TokenInfo;
import pl.elvobex.bifilar.pkcs11.Pkcs11Utils;
import pl.elvobex.bifilar.pkcs12.Pkcs12KeystoreInfo;
import pl.elvobex.bifilar.pkcs12.Pkcs12Token;
import pl.elvobex.bifilar.pkcs12.Pkcs12Utils;
import pl.elvobex.bifilar.server.temp.JSONResponse;
import pl.elvobex.bifilar.tpm.TpmJniException;
import pl.elvobex.bifilar.tpm.TpmJniInterface;
import pl.elvobex.bifilar.tpm.TpmUtils;

/**
 * Holds no fields of its own. Each nested static class is an independent HttpHandler, and none of
 * them keeps per-request data in fields.
 */
public class CakHandlers {


    /**
     * Reads no request body. It returns the configured integer as plain text, so a configured
     * value of 1 produces the body "1".
     */
    public static class IsWebsocketServerEnabledHandler implements HttpHandler {
        @Override
        public void handleRequest(HttpServerExchange exchange) {
            int enabled = ConfigData.getWebsocketServerEnabled();
            exchange.getResponseHeaders().put(HandlerUtils.AC_HEADER, "*");
            exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "text/plain");
            exchange.getResponseSender().send(String.valueOf(enabled));
        }
    }
    /**
     * Maps the boolean to "1" or "0" rather than "true" or "false", so clients parse this answer
     * the same way as the numeric websocket flag.
     */
    public static class IsWindowsKeystoreSupportedHandler implements HttpHandler {
        @Override
        public void handleRequest(HttpServerExchange exchange) {
            boolean isSupported = Utils.isWindowsKeystoreSupported();
            exchange.getResponseHeaders().put(HandlerUtils.AC_HEADER, "*");
            exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "text/plain");
            exchange.getResponseSender().send(String.valueOf(isSupported ? 1 : 0));
        }
    }

    /**
     * Reports what a PKCS#11 driver exposes. It optionally includes certificates and returns the
     * information object serialized to JSON.
     */
    public static class GetPkcs11InfosHandler implements HttpHandler {
        private static final Logger log = Logger.getLogger(GetPkcs11InfosHandler.class.getName());

        @Override
        public void handleRequest(HttpServerExchange exchange) {
            try {
                exchange.getResponseHeaders().put(HandlerUtils.AC_HEADER, "*");
                exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "application/json");
                // The whole body is read before parsing. Any key missing from the parsed map
                // yields null from get, and checkParam then rejects it.
                byte[] requestBytes = HandlerUtils.readDataFromInputStream(exchange.getInputStream());
                Map<String, String> data = HandlerUtils.parseRequestData(requestBytes);
                String libraryPath = data.get("libraryPath");
                boolean getCerts = false;
                // The throw goes to the catch block below, which turns the message into an error
                // JSON object. Checking before the file lookup keeps a null path away from
                // checkIfFileExist.
                if(HandlerUtils.checkParam(libraryPath)){
                    throw new RuntimeException("Brak ścieżki do sterownika PKCS11!");
                }
                log.info("libraryPath: " + libraryPath);
                if (!Utils.checkIfFileExist(libraryPath)) {
                    throw new RuntimeException(String.format("Plik %s nie istnieje", libraryPath));
                }
                // Logs a digest of the driver file, so the log records which library binary
                // answered this request.
                log.info(Utils.fileDigestMD5(libraryPath));
                String getCertsPar = data.get("getCerts");
                // Only the exact value "1" enables certificate listing. "true", "01", an empty
                // value or a missing key all leave getCerts false.
                if(getCertsPar != null && getCertsPar.equals("1")){
                    getCerts = true;
                }
                log.info("getCerts: " + getCertsPar);
                Pkcs11TokenInfo pkcs11Infos = Pkcs11Utils.getPkcs11Infos(libraryPath, getCerts);
                String json = HandlerUtils.objectToJsonString(pkcs11Infos);
                log.info(json);
                exchange.getResponseSender().send(json);
            }catch (Exception e){
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("error", e.getMessage());
                String json = jsonObject.toString();
                log.info(json);
                exchange.getResponseSender().send(json);
            }
        }
    }

    /**
     * Does the same as the PKCS#11 info handler, but for a keystore file. It does not log a file
     * digest.
     */
    public static class GetPkcs12InfosHandler implements HttpHandler {
        private static final Logger log = Logger.getLogger(GetPkcs12InfosHandler.class.getName());

        @Override
        public void handleRequest(HttpServerExchange exchange) {
            try {
                exchange.getResponseHeaders().put(HandlerUtils.AC_HEADER, "*");
                exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "application/json");
                byte[] requestBytes = HandlerUtils.readDataFromInputStream(exchange.getInputStream());
                Map<String, String> data = HandlerUtils.parseRequestData(requestBytes);
                String keystorePath = data.get("keystorePath");
                boolean getCerts = false;
                if(HandlerUtils.checkParam(keystorePath)){
                    throw new RuntimeException("Brak ścieżki do pliku PKCS12!");
                }
                log.info("keystorePath: " + keystorePath);
                if (!Utils.checkIfFileExist(keystorePath)) {
                    throw new RuntimeException(String.format("Plik %s nie istnieje", keystorePath));
                }
                String getCertsPar = data.get("getCerts");
                // As in the PKCS#11 handler, certificates are requested only when the value is
                // exactly "1".
                if(getCertsPar != null && getCertsPar.equals("1")){
                    getCerts = true;
                }
                log.info("getCerts: " + getCertsPar);
                Pkcs12KeystoreInfo pkcs12Infos = Pkcs12Utils.getPkcs12Infos(keystorePath, getCerts);
                String json = HandlerUtils.objectToJsonString(pkcs12Infos);
                log.info(json);
                exchange.getResponseSender().send(json);
            }catch (Exception e){
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("error", e.getMessage());
                String json = jsonObject.toString();
                log.info(json);
                exchange.getResponseSender().send(json);
            }
        }
    }

    /**
     * Issues a client certificate from a request using a CA key held in a PKCS#11 token or a
     * PKCS#12 file. Afterwards it always tries to log out of any PKCS#11 session the
     * CertificateAuthority opened.
     */
    public static class CaGenClientCertHandler implements HttpHandler {
        private static final Logger log = Logger.getLogger(CaGenClientCertHandler.class.getName());
        @Override
        public void handleRequest(HttpServerExchange exchange) {
            // Declared outside the try so the finally block can reach the token. It stays null
            // when validation or the constructor throws, and in that case there is nothing to log
            // out.
            CertificateAuthority ca = null;

            try {
                exchange.getResponseHeaders().put(HandlerUtils.AC_HEADER, "*");

                byte[] requestBytes = HandlerUtils.readDataFromInputStream(exchange.getInputStream());
                Map<String, String> data = HandlerUtils.parseRequestData(requestBytes);
                String keyStoreAlias = data.get("KSAlias");
                String requestMethod = data.get("requestMethod");
                String pkcsPath = data.get("pkcsPath");
                String request = data.get("request");
                String reqSn = data.get("sn");
                String crlURL = data.get("crl_url");
                String reqStartDate = data.get("startDate");
                String reqValidDays = data.get("validDays");
                String reqKeyUsage = data.get("keyUsage");
                String reqExtKeyUsage = data.get("extKeyUsage");
                String altNameIP =  data.get("IPAddr");
                String altNameDNS =  data.get("DNSName");
                String reqSubCA = data.get("isSubCA");
                String extraInfo = data.get("extraInfo");

                // Required fields must pass checkParam. keyUsage and extKeyUsage only have to be
                // present, so empty strings pass. IPAddr, DNSName, crl_url and extraInfo are
                // optional and are handed on even when null.
                if(HandlerUtils.checkParam(request) || HandlerUtils.checkParam(keyStoreAlias) || HandlerUtils.checkParam(requestMethod)
                        || HandlerUtils.checkParam(pkcsPath)
                        || HandlerUtils.checkParam(reqSn)
                        || HandlerUtils.checkParam(reqStartDate)
                        || HandlerUtils.checkParam(reqValidDays)
                        || HandlerUtils.checkParam(reqSubCA)
                        ||  reqKeyUsage == null
                        ||  reqExtKeyUsage == null
                ){
                    throw new RuntimeException("Błędne parametry wywołania funkcji!");
                }
                // This is an exact, case-sensitive match, so "PKCS11" is rejected here, while the
                // key and import handlers compare methods ignoring case.
                if(!requestMethod.equals("pkcs11") && !requestMethod.equals("pkcs12")){
                    throw new RuntimeException("Niepoprawna wartość parametru requestMethod!");
                }
                // The path must exist for both methods: a driver library for pkcs11 and a keystore
                // file for pkcs12.
                if(!Utils.checkIfFileExist(pkcsPath)){
                    throw new RuntimeException(String.format("Plik %s nie istnieje", pkcsPath));
                }

                log.info("requestMethod: "+requestMethod);
                log.info("pkcsPath: "+pkcsPath);
                log.info("KSAlias: "+keyStoreAlias);
                log.info("sn: "+reqSn);
                log.info("DNSName: "+altNameDNS);
                log.info("IPAddr: "+altNameIP);
                log.info("crlAddress: " + crlURL);
                log.info("extraInfo: " + extraInfo);


                // The constructor takes fourteen positional strings. Any change to its parameter
                // order must be mirrored here, because swapped values would still compile.
                ca = new CertificateAuthority(
                        requestMethod, pkcsPath,keyStoreAlias, request, reqSn, reqStartDate, reqValidDays,
                        reqKeyUsage, reqExtKeyUsage, altNameDNS, altNameIP, reqSubCA, crlURL, extraInfo
                );


                // The content type is set only after generation succeeds, so the catch block can
                // label its error body application/json instead. The success body is JSON but is
                // labelled text/plain.
                HashMap<String, String> result = ca.generateClientCertificate();
                exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "text/plain");
                exchange.getResponseSender().send(JSONResponse.getJSON(result));

            }catch (Exception e){
                JSONObject jo = new JSONObject();
                // Some exceptions carry no message. The fallback text keeps the error field
                // filled, so the client always gets a readable reason.
                String msg = e.getMessage();
                if(msg==null){
                    msg="Nastąpił nieoczekiawny błąd.";
                }
                jo.put("error", msg);
                String json = jo.toString();
                log.info(json);
                exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "application/json");
                // Status 500 is set only by this handler and the two client-key handlers below.
                // The CA-building handlers further down report errors with the default status.
                exchange.setStatusCode(500);
                exchange.getResponseSender().send(json);
            } finally {
                // Runs after both the success and the error response. Failures during logout are
                // only printed, so they cannot replace a response that has already been sent.
                if(ca!=null){
                    Pkcs11Token pkcs11 = ca.getPkcs11Token();
                    if(pkcs11 !=null){
                        try {
                            ca.getPkcs11Token().logoutProvider();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }
    /**
     * Returns the version string reported by CertificateAuthority as plain text. It reads no
     * request body.
     */
    public static class CaCheckHandler implements HttpHandler {
        @Override
        public void handleRequest(HttpServerExchange exchange) {
            exchange.getResponseHeaders().put(HandlerUtils.AC_HEADER, "*");
            exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "text/plain");
            exchange.getResponseSender().send(CertificateAuthority.getVersion());
        }
    }

    /**
     * Creates a new client key pair and returns a PKCS#10 request. For "tpm-win" the key lives in
     * the Windows TPM through the native bridge; for any other method the work goes to
     * CertificateAuthority.
     */
    public static class CaGenNewKeyCSRHandler implements HttpHandler {
        private static final Logger log = Logger.getLogger(CaGenNewKeyCSRHandler.class.getName());
        @Override
        public void handleRequest(HttpServerExchange exchange) {
            try {
                exchange.getResponseHeaders().put(HandlerUtils.AC_HEADER, "*");
                exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "application/json");
                byte[] requestBytes = HandlerUtils.readDataFromInputStream(exchange.getInputStream());
                Map<String, String> data = HandlerUtils.parseRequestData(requestBytes);
                String requestDN = data.get("requestDN");
                String requestMethod = data.get("requestMethod");
                String requestPIN = data.get("requestPIN");
                String libraryPath = data.get("libraryPath");
                String userName = data.get("userName");
                // The PIN is deliberately left out of these log lines.
                log.info("requestDN: " + requestDN);
                log.info("requestMethod: " + requestMethod);
                log.info("libraryPath: " + libraryPath);
                log.info("userName: " + userName);
                // DN, PIN and method are required for every method. userName and libraryPath are
                // checked only on the branches that use them.
                if(HandlerUtils.checkParam(requestDN)
                        || HandlerUtils.checkParam(requestPIN)
                        || HandlerUtils.checkParam(requestMethod)){
                    throw new RuntimeException("Błędne parametry wywołania funkcji!");
                }

                // Matched ignoring case, so "TPM-WIN" also selects this branch.
                if (requestMethod.equalsIgnoreCase("tpm-win")) {
                    // The platform checks run before the native library is loaded, so an
                    // unsupported system gets a clear message instead of a load failure.
                    if(!Utils.IS_WINDOWS_OS){
                        throw new RuntimeException("Metoda certyfikacji TPM (Windows) jest dostępna tylko dla systemu Microsoft Windows!");
                    }
                    if(!Utils.IS_X86_64){
                        throw new RuntimeException("Metoda certyfikacji TPM (Windows) jest dostępna tylko dla systemu Microsoft Windows w wersji 64 bitowej!");
                    }
                    if (HandlerUtils.checkParam(userName)) {
                        throw new RuntimeException("Brak parametru userName");
                    }
                    // The DN attribute name is rewritten for the TPM call. For example,
                    // "CN=a,emailAddress=b" becomes "CN=a,E=b". Only this literal, case-sensitive
                    // spelling is replaced.
                    requestDN = requestDN.replace("emailAddress=", "E=");
                    // The key name comes from the user name and the PIN. The import handler
                    // derives its key name with the same call from the same two fields.
                    String keyName = TpmUtils.buildKeyName(userName, requestPIN);
                    // The native library is loaded only while RuntimeVars reports it as not yet
                    // loaded, which avoids repeating the load on every request.
                    if(!RuntimeVars.tpmLibraryLoaded){
                        TpmUtils.loadTpmJniDll();
                    }
                    String csrPem = TpmJniInterface.genKeyCsr(keyName, requestDN);
                    // The raw PEM from the native call is reformatted before it is returned and
                    // logged.
                    csrPem = CAUtilities.reformatRawPemPKCS10(csrPem);
                    log.info(csrPem);
                    {
                        // The response carries only the PEM request, under the key "PKCS10".
                        JSONObject json = new JSONObject();
                        json.put("PKCS10", csrPem);
                        exchange.getResponseSender().send(json.toString());
                    }
                } else {
                    // Only pkcs11 validates libraryPath. Other non-TPM methods pass it on
                    // unchecked, and it may be null.
                    if(requestMethod.equalsIgnoreCase("pkcs11")){
                        if(HandlerUtils.checkParam(libraryPath)){
                            throw new RuntimeException("Brak ścieżki do sterownika PKCS11!");
                        }
                        if(Files.notExists(Paths.get(libraryPath))){
                            throw new RuntimeException("Podana ścieżka do sterownika PKCS11 nie istnieje w lokalnym systemie plików.");
                        }
                    }
                    // An empty string fills the client-certificate slot, because no certificate
                    // exists yet when the key is generated.
                    CertificateAuthority enroll = new CertificateAuthority(requestDN, requestPIN, "", requestMethod, libraryPath);
                    HashMap<String, String> result = enroll.generateClientKeysAndCertificationRequest();
                    exchange.getResponseSender().send(JSONResponse.getJSON(result));
                }
            } catch (Throwable e) {
                if(e instanceof TpmJniException){
                    log.info(e.getMessage());
                }
                JSONObject json = new JSONObject();
                json.put("error", e.getMessage());
                exchange.setStatusCode(500);
                exchange.getResponseSender().send(json.toString());
            }

        }
    }

    /**
     * Stores an issued client certificate next to a key created earlier. It uses a PKCS#11 token,
     * the Windows TPM, or, for any other method, CertificateAuthority, which also takes a
     * browser-compatibility flag.
     */
    public static class CaImportCertHandler implements HttpHandler {
        private static final Logger log = Logger.getLogger(CaImportCertHandler.class.getName());
        @Override
        public void handleRequest(HttpServerExchange exchange) {
            try {
                exchange.getResponseHeaders().put(HandlerUtils.AC_HEADER, "*");
                exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "application/json");
                byte[] requestBytes = HandlerUtils.readDataFromInputStream(exchange.getInputStream());
                Map<String, String> data = HandlerUtils.parseRequestData(requestBytes);
                String requestDN = data.get("requestDN");
                String requestMethod = data.get("requestMethod");
                final String clientCert = data.get("clientCert");
                final String requestPIN = data.get("requestPIN");
                final String userName = data.get("userName");
                String chromeOrMSIE11 = data.get("chromeOrMSIE11");
                final String libraryPath = data.get("libraryPath");
                log.info("requestDN: " + requestDN);
                log.info("userName: " + userName);
                log.info("requestMethod: " + requestMethod);
                log.info("chromeOrMSIE11: " + chromeOrMSIE11);
                log.info("libraryPath: " + libraryPath);

                // These four fields are required for every method. libraryPath and userName are
                // checked only on the branches that need them.
                if(HandlerUtils.checkParam(requestDN)
                        || HandlerUtils.checkParam(requestPIN)
                        || HandlerUtils.checkParam(requestMethod)
                        || HandlerUtils.checkParam(clientCert)
                        ){
                    throw new RuntimeException("Błędne parametry wywołania funkcji!");
                }
                if(requestMethod.equalsIgnoreCase("pkcs11")){
                    if(HandlerUtils.checkParam(libraryPath)){
                        throw new RuntimeException("Brak ścieżki do sterownika PKCS11!");
                    }
                    if(Files.notExists(Paths.get(libraryPath))){
                        throw new RuntimeException("Podana ścieżka do sterownika PKCS11 nie istnieje w lokalnym systemie plików.");
                    }
                    // The certificate text is turned into bytes with the platform default charset.
                    // This does not affect PEM text, which is plain ASCII.
                    X509Certificate cert = CAUtilities.buildCertFromBytes(clientCert.getBytes());
                    Pkcs11Token pkcs11Token = new Pkcs11Token(libraryPath);
                    // The alias joins the DN's common name and the PIN with an underscore. For
                    // example, CN "k1" and PIN "1234" give the alias "k1_1234".
                    String alias = ClientCertReq.getCnFromDn(requestDN);
                    String newAlias = alias + "_" + requestPIN;
                    // The steps run in this order: store the certificate under the alias, log out
                    // of the provider, then update the public key from the stored certificate.
                    pkcs11Token.updateCertificate(newAlias, new X509Certificate[]{cert});
                    pkcs11Token.logoutProvider();
                    pkcs11Token.updatePublicKeyFromCertificate(newAlias);

                    JSONObject json = new JSONObject();
                    // Success is reported as the flag "1" under "importedToPKCS11".
                    json.put("importedToPKCS11", "1");
                    exchange.getResponseSender().send(json.toString());
                } else if(requestMethod.equalsIgnoreCase("tpm-win")) {
                    if(!Utils.IS_WINDOWS_OS){
                        throw new RuntimeException("Metoda certyfikacji TPM (Windows) jest dostępna tylko dla systemu Microsoft Windows!");
                    }
                    if(!Utils.IS_X86_64){
                        throw new RuntimeException("Metoda certyfikacji TPM (Windows) jest dostępna tylko dla systemu Microsoft Windows w wersji 64 bitowej!");
                    }
                    if (HandlerUtils.checkParam(userName)) {
                        throw new RuntimeException("Brak parametru userName");
                    }
                    String keyName = TpmUtils.buildKeyName(userName, requestPIN);
                    // The logged key name uses "****" in place of the PIN, so the real key name
                    // never reaches the log.
                    log.info(TpmUtils.buildKeyName(userName, "****"));
                    if(!RuntimeVars.tpmLibraryLoaded){
                        TpmUtils.loadTpmJniDll();
                    }
                    // The certificate text is passed to the native import exactly as received.
                    TpmJniInterface.importCert(keyName, clientCert);
                    JSONObject json = new JSONObject();
                    json.put("wynik", "wyniktest");
                    exchange.getResponseSender().send(json.toString());
                } else {
                    // Only the value "1" sets the flag. null, "0" or any other value leaves it
                    // false.
                    boolean browserCompatibleWithMSKS = chromeOrMSIE11 != null && chromeOrMSIE11.equalsIgnoreCase("1");
                    // libraryPath is passed even though this branch does not validate it.
                    CertificateAuthority enroll = new CertificateAuthority(requestDN, requestPIN, clientCert, requestMethod, libraryPath);
                    HashMap<String, String> result = enroll.importClientCertificate(browserCompatibleWithMSKS);
                    exchange.getResponseSender().send(JSONResponse.getJSON(result));
                }

            } catch (Throwable e) {
                if(e instanceof TpmJniException){
                    log.info(e.getMessage());
                }
                JSONObject json = new JSONObject();
                json.put("error", e.getMessage());
                exchange.setStatusCode(500);
                exchange.getResponseSender().send(json.toString());
            }

        }
    }

    /**
     * Creates a self-signed root CA in a PKCS#11 token or a PKCS#12 keystore and returns the
     * certificate in enveloped form. The serial number and validity dates come from the request.
     */
    public static class GenRootCaCryptoHandler implements HttpHandler {
        private static final Logger log = Logger.getLogger(GenRootCaCryptoHandler.class.getName());
        @Override
        public void handleRequest(HttpServerExchange exchange) {
            try {
                exchange.getResponseHeaders().put(HandlerUtils.AC_HEADER, "*");
                exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "application/json");
                byte[] requestBytes = HandlerUtils.readDataFromInputStream(exchange.getInputStream());
                Map<String, String> data = HandlerUtils.parseRequestData(requestBytes);
                String ca_symbol = data.get("ca_symbol");
                String dn_cn =  data.get("dn_cn");
                String dn_c =  data.get("dn_c");
                String dn_o =  data.get("dn_o");
                String dn_ou =  data.get("dn_ou");
                String dn_l =  data.get("dn_l");
                String email =  data.get("email");
                String req_sn =  data.get("req_sn");
                String req_start = data.get("req_start");
                String req_end = data.get("req_end");
                String pkcs_method = data.get("pkcs_method");
                String pkcs_path = data.get("pkcs_path");
                // Serial, dates, method and path are required. Of the DN parts, only dn_cn is
                // required; the others and the email may be null.
                if(HandlerUtils.checkParam(req_sn) || HandlerUtils.checkParam(req_start) || HandlerUtils.checkParam(req_end) || HandlerUtils.checkParam(pkcs_method) || HandlerUtils.checkParam(pkcs_path)){
                    throw new RuntimeException("Błędne parametry wywołania funkcji!");
                }
                if(HandlerUtils.checkParam(dn_cn)){
                    throw new RuntimeException("Niepoprawny parametr dn_cn");
                }
                if(HandlerUtils.checkParam(ca_symbol)){
                    throw new RuntimeException("Niepoprawny parametr ca_symbol");
                }
                // The path is checked for existence only for pkcs11. For other methods it is not
                // checked here, unlike the signing, import and CRL handlers, which check it for
                // every method.
                if(pkcs_method.equals("pkcs11") && !Utils.checkIfFileExist(pkcs_path)){
                    throw new RuntimeException(String.format("Plik %s nie istnieje", pkcs_path));
                }
                // parseDates returns a pair whose x is used as notBefore and whose y is used as
                // notAfter.
                Tuple<Date, Date> dates = HandlerUtils.parseDates(req_start, req_end);
                PkcsXXToken pkcsXXToken;
                // The method name is upper-cased before the enum lookup, so "pkcs12" resolves to
                // PKCS12 and takes the else branch. A name that matches no constant throws
                // IllegalArgumentException, which the catch reports as an error.
                if(PkcsMethod.valueOf(pkcs_method.toUpperCase()).equals(PkcsMethod.PKCS11)){
                    pkcsXXToken = new Pkcs11Token(pkcs_path);
                }else{
                    // The second argument here is false, while the signing, import and CRL
                    // handlers pass true for the same constructor.
                    pkcsXXToken = new Pkcs12Token(pkcs_path, false);
                }
                // ca_symbol names the CA inside the chosen token.
                CaGenerator caGenerator = new CaGenerator(ca_symbol, pkcsXXToken);
                GenRootCaData genCaData = new GenRootCaData();
                genCaData.setDn_cn(dn_cn);
                genCaData.setDn_o(dn_o);
                genCaData.setDn_ou(dn_ou);
                genCaData.setDn_c(dn_c);
                genCaData.setDn_l(dn_l);
                genCaData.setEmail(email);
                // The serial is parsed as a decimal integer: "4096" becomes 4096, while "0x10" or
                // an empty string throws NumberFormatException and ends in the error response.
                genCaData.setSerial(new BigInteger(req_sn));
                genCaData.setNotBefore(dates.x);
                genCaData.setNotAfter(dates.y);
                X509Certificate cert = caGenerator.generateRootCA(genCaData);
                JSONObject json = new JSONObject();
                json.put("cert", Utils.getEnvelopedCertificate(cert));
                exchange.getResponseSender().send(json.toString());
            }catch(Throwable e){
                JSONObject json = new JSONObject();
                json.put("error", e.getMessage());
                exchange.getResponseSender().send(json.toString());
            }
        }
    }

    /**
     * Creates the key material for an intermediate CA and returns its PKCS#10 request in enveloped
     * form. Signing happens in a separate call.
     */
    public static class GenIntermediateCaCryptoAndCsrHandler implements HttpHandler {
        private static final Logger log = Logger.getLogger(GenIntermediateCaCryptoAndCsrHandler.class.getName());
        @Override
        public void handleRequest(HttpServerExchange exchange) {
            try {
                exchange.getResponseHeaders().put(HandlerUtils.AC_HEADER, "*");
                exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "application/json");
                byte[] requestBytes = HandlerUtils.readDataFromInputStream(exchange.getInputStream());
                Map<String, String> data = HandlerUtils.parseRequestData(requestBytes);
                String ca_symbol = data.get("ca_symbol");
                String dn_cn =  data.get("dn_cn");
                String dn_c =  data.get("dn_c");
                String dn_o =  data.get("dn_o");
                String dn_ou =  data.get("dn_ou");
                String dn_l =  data.get("dn_l");
                String email =  data.get("email");
                String pkcs_method = data.get("pkcs_method");
                String pkcs_path = data.get("pkcs_path");
                // No serial or dates are required, because a certification request carries no
                // validity period.
                if(HandlerUtils.checkParam(pkcs_method) || HandlerUtils.checkParam(pkcs_path)){
                    throw new RuntimeException("Błędne parametry wywołania funkcji!");
                }
                if(HandlerUtils.checkParam(dn_cn)){
                    throw new RuntimeException("Niepoprawny parametr dn_cn");
                }
                if(HandlerUtils.checkParam(ca_symbol)){
                    throw new RuntimeException("Niepoprawny parametr ca_symbol");
                }
                if(pkcs_method.equals("pkcs11") && !Utils.checkIfFileExist(pkcs_path)){
                    throw new RuntimeException(String.format("Plik %s nie istnieje", pkcs_path));
                }
                PkcsXXToken pkcsXXToken;
                if(PkcsMethod.valueOf(pkcs_method.toUpperCase()).equals(PkcsMethod.PKCS11)){
                    pkcsXXToken = new Pkcs11Token(pkcs_path);
                }else{
                    pkcsXXToken = new Pkcs12Token(pkcs_path, false);
                }
                CaGenerator caGenerator = new CaGenerator(ca_symbol, pkcsXXToken);
                GenCaData genCaData = new GenCaData();
                genCaData.setDn_cn(dn_cn);
                genCaData.setDn_o(dn_o);
                genCaData.setDn_ou(dn_ou);
                genCaData.setDn_c(dn_c);
                genCaData.setDn_l(dn_l);
                genCaData.setEmail(email);
                // The request comes from the CA key just set up under ca_symbol and is returned
                // under "csr".
                PKCS10CertificationRequest csr = caGenerator.generateCSR(genCaData);
                JSONObject json = new JSONObject();
                json.put("csr", CAUtilities.envelopePKCS10Request(csr));
                exchange.getResponseSender().send(json.toString());
            }catch(Throwable e){
                JSONObject json = new JSONObject();
                json.put("error", e.getMessage());
                exchange.getResponseSender().send(json.toString());
            }
        }
    }

    /**
     * Signs an intermediate CA's request with the key of the CA named by signing_ca_symbol. It
     * returns the issued certificate under "signedCert".
     */
    public static class SignIntermediateCaCsrHandler implements HttpHandler {
        private static final Logger log = Logger.getLogger(SignIntermediateCaCsrHandler.class.getName());
        @Override
        public void handleRequest(HttpServerExchange exchange) {
            try {
                exchange.getResponseHeaders().put(HandlerUtils.AC_HEADER, "*");
                exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "application/json");
                byte[] requestBytes = HandlerUtils.readDataFromInputStream(exchange.getInputStream());
                Map<String, String> data = HandlerUtils.parseRequestData(requestBytes);
                String signing_ca_symbol = data.get("signing_ca_symbol");
                String csr = data.get("csr");
                String req_sn = data.get("req_sn");
                String req_start = data.get("req_start");
                String req_end = data.get("req_end");
                String crl_url = data.get("crl_url");
                String pkcs_method = data.get("pkcs_method");
                String pkcs_path = data.get("pkcs_path");
                // Separate messages for a missing request and a missing CA name, so the client can
                // tell which field is wrong.
                if(HandlerUtils.checkParam(csr)){
                    throw new RuntimeException("Brak/pusty CSR!");
                }
                if(HandlerUtils.checkParam(signing_ca_symbol)){
                    throw new RuntimeException("Brak/pusty singing_ca_symbol!");
                }
                if(HandlerUtils.checkParam(req_sn) || HandlerUtils.checkParam(req_start) || HandlerUtils.checkParam(req_end) || HandlerUtils.checkParam(pkcs_method) || HandlerUtils.checkParam(pkcs_path)){
                    throw new RuntimeException("Błędne parametry wywołania funkcji!");
                }
                // The file must exist here for both methods.
                if(!Utils.checkIfFileExist(pkcs_path)){
                    throw new RuntimeException(String.format("Plik %s nie istnieje", pkcs_path));
                }
                Tuple<Date, Date> dates = HandlerUtils.parseDates(req_start, req_end);
                PkcsXXToken pkcsXXToken;
                if(PkcsMethod.valueOf(pkcs_method.toUpperCase()).equals(PkcsMethod.PKCS11)){
                    pkcsXXToken = new Pkcs11Token(pkcs_path);
                }else{
                    pkcsXXToken = new Pkcs12Token(pkcs_path, true);
                }
                // The symbol selects which CA in the token signs. The request itself arrives in
                // enveloped text form and is unpacked inside the signing call.
                CaGenerator caGenerator = new CaGenerator(signing_ca_symbol, pkcsXXToken);
                SignCSRData signCSRData = new SignCSRData();
                signCSRData.setEnvelopedCsr(csr);
                signCSRData.setSerial(new BigInteger(req_sn));
                signCSRData.setNotBefore(dates.x);
                signCSRData.setNotAfter(dates.y);
                // crl_url is optional and is set even when null.
                signCSRData.setCrlURL(crl_url);
                X509Certificate cert = caGenerator.signCSR(signCSRData);
                JSONObject json = new JSONObject();
                json.put("signedCert", Utils.getEnvelopedCertificate(cert));
                exchange.getResponseSender().send(json.toString());
            }catch(Throwable e){
                JSONObject json = new JSONObject();
                json.put("error", e.getMessage());
                exchange.getResponseSender().send(json.toString());
            }
        }
    }

    /**
     * Stores a CA certificate that was signed elsewhere under ca_symbol in the chosen token.
     * Success is answered with an empty JSON object.
     */
    public static class ImportCaCertHandler implements HttpHandler {
        private static final Logger log = Logger.getLogger(ImportCaCertHandler.class.getName());
        @Override
        public void handleRequest(HttpServerExchange exchange) {
            try {
                exchange.getResponseHeaders().put(HandlerUtils.AC_HEADER, "*");
                exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "application/json");
                byte[] requestBytes = HandlerUtils.readDataFromInputStream(exchange.getInputStream());
                Map<String, String> data = HandlerUtils.parseRequestData(requestBytes);
                String cert = data.get("cert");
                String ca_symbol = data.get("ca_symbol");
                String pkcs_method = data.get("pkcs_method");
                String pkcs_path = data.get("pkcs_path");
                // Only cert and ca_symbol pass through checkParam. pkcs_method is used unchecked
                // further down.
                if(HandlerUtils.checkParam(cert)){
                    throw new RuntimeException("Brak/pusty certyfikat!");
                }
                if(HandlerUtils.checkParam(ca_symbol)){
                    throw new RuntimeException("Brak/pusty ca_symbol!");
                }
                if(!Utils.checkIfFileExist(pkcs_path)){
                    throw new RuntimeException(String.format("Plik %s nie istnieje", pkcs_path));
                }
                X509Certificate signedCaCertificate;
                // The inner try rewraps parse failures with a fixed prefix, so the client can tell
                // a bad certificate apart from a token failure.
                try {
                    signedCaCertificate = CAUtilities.buildCertFromBytes(cert.getBytes());
                }catch (Exception e){
                    throw new RuntimeException("Nie udało się odczytać certyfikatu;" + e.getMessage());
                }
                PkcsXXToken pkcsXXToken;
                if(PkcsMethod.valueOf(pkcs_method.toUpperCase()).equals(PkcsMethod.PKCS11)){
                    pkcsXXToken = new Pkcs11Token(pkcs_path);
                }else{
                    pkcsXXToken = new Pkcs12Token(pkcs_path, true);
                }
                CaGenerator caGenerator = new CaGenerator(ca_symbol, pkcsXXToken);
                caGenerator.updateSignedCertificate(signedCaCertificate);
                // On success an empty object "{}" is sent, so callers detect failure only by the
                // presence of the error key.
                JSONObject json = new JSONObject();
                exchange.getResponseSender().send(json.toString());
            }catch(Throwable e){
                JSONObject json = new JSONObject();
                json.put("error", e.getMessage());
                exchange.getResponseSender().send(json.toString());
            }
        }
    }

    /**
     * Builds a CRL for the CA named by ca_symbol from a list of revoked entries and the two dates.
     * It returns the DER encoding as Base64 under "crl".
     */
    public static class GenCRLHandler implements HttpHandler {
        private static final Logger log = Logger.getLogger(GenCRLHandler.class.getName());
        @Override
        public void handleRequest(HttpServerExchange exchange) {
            try {
                exchange.getResponseHeaders().put(HandlerUtils.AC_HEADER, "*");
                exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "application/json");
                byte[] requestBytes = HandlerUtils.readDataFromInputStream(exchange.getInputStream());
                Map<String, String> data = HandlerUtils.parseRequestData(requestBytes);
                String ca_symbol = data.get("ca_symbol");
                String revoked_certs = data.get("revoked_certs");
                String next_update_date = data.get("next_update_date");
                String generation_date = data.get("generation_date");
                String pkcs_method = data.get("pkcs_method");
                String pkcs_path = data.get("pkcs_path");
                // Four fields are required. pkcs_method is not checked here and is read only when
                // the token is chosen below.
                if(HandlerUtils.checkParam(ca_symbol)){
                    throw new RuntimeException("Brak/pusty ca_symbol!");
                }
                if(HandlerUtils.checkParam(revoked_certs)){
                    throw new RuntimeException("Brak/pusty revoked_certs!");
                }
                if(HandlerUtils.checkParam(next_update_date)){
                    throw new RuntimeException("Brak/pusty next_update!");
                }
                if(HandlerUtils.checkParam(generation_date)){
                    throw new RuntimeException("Brak/pusty generation_date!");
                }
                if(!Utils.checkIfFileExist(pkcs_path)){
                    throw new RuntimeException(String.format("Plik %s nie istnieje", pkcs_path));
                }

                // A new formatter is made per request because SimpleDateFormat is not thread-safe.
                // It parses in the JVM's default time zone, and by default it is lenient, so an
                // out-of-range field such as month 13 rolls over into the next year instead of
                // failing.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                // Text that does not match the pattern throws ParseException, which the catch
                // sends back as an error.
                Date nextUpdate = sdf.parse(next_update_date);
                Date generationDate = sdf.parse(generation_date);

                // The revoked-certificate text is converted into entries by HandlerUtils, before
                // any token is opened.
                List<CRLEntry> crlEntries = HandlerUtils.parseCrlEntries(revoked_certs);
                // The constructor takes the entries, then the generation date, then the
                // next-update date. Swapping the two Date arguments would still compile.
                GenCRLData crlData = new GenCRLData(crlEntries, generationDate, nextUpdate);
                PkcsXXToken pkcsXXToken;
                if(PkcsMethod.valueOf(pkcs_method.toUpperCase()).equals(PkcsMethod.PKCS11)){
                    pkcsXXToken = new Pkcs11Token(pkcs_path);
                }else{
                    pkcsXXToken = new Pkcs12Token(pkcs_path, true);
                }
                CRLGenerator crlGenerator = new CRLGenerator(ca_symbol, pkcsXXToken);
                X509CRLHolder crlHolder = crlGenerator.generateCRL(crlData);
                // getEncoded gives the DER bytes, and the standard Base64 encoder turns them into
                // a single padded line with no line breaks.
                byte[] encoded = crlHolder.getEncoded();
                String base64encodedCRL = Base64.getEncoder().encodeToString(encoded);
                JSONObject json = new JSONObject();
                json.put("crl", base64encodedCRL);
                exchange.getResponseSender().send(json.toString());

            }catch(Throwable e){
                JSONObject json = new JSONObject();
                json.put("error", e.getMessage());
                exchange.getResponseSender().send(json.toString());
            }
        }
    }


}
