/*
 * Signs PDFs and XML through POST /signature with one RSA key held both in a PKCS#12 file and on a
 * softhsm2 PKCS#11 token. The server's Swing dialogs are answered through
 * TestSupport.answerDialog, or over a WebSocket in one test. Every result is then checked
 * independently: PDFs with PDFBox and BouncyCastle in verifyPdf, and XAdES with DSS in
 * verifyXades. setUp must run first, because it creates the keystore, copies its key to the token
 * and counts the token's keys, which the sign helper reads to decide which dialogs to expect.
 */
package pl.elvobex.bifilar.signature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.europa.esig.dss.diagnostic.SignatureWrapper;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.InMemoryDocument;
import eu.europa.esig.dss.validation.CommonCertificateVerifier;
import eu.europa.esig.dss.validation.SignedDocumentValidator;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.AuthProvider;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.swing.JDialog;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdfwriter.compress.CompressParameters;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pl.elvobex.bifilar.TestSupport;

/** POST /signature: PAdES i XAdES tokenem PKCS#11 (softhsm2) i plikiem PKCS#12, jak użytkownik. */
class SignatureRouteTest {
    /**
     * Used as store password for both keystores and to read the key back in setUp.
     */
    static final String P12_PASS = "haslo12";
    static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><faktura><pozycja>Zażółć gęślą jaźń</pozycja></faktura>";
    /**
     * p12 is the keystore file; p11 is the token library path, used both in the provider
     * configuration and as the cert form value for pkcs11.
     */
    static String p12, p11;
    /**
     * More than one key on the token makes the server show a certificate list, which sign must
     * then answer.
     */
    static int keysOnToken;

    @BeforeAll
    static void setUp() throws Exception {
        TestSupport.startServer();
        p12 = new File(TestSupport.tempDir("sign"), "podpis.p12").getPath();
        // Creates a 2048-bit RSA key with a self-signed certificate valid 30 days and the
        // digitalSignature and nonRepudiation key usages; the CN reappears in the refusal message
        // checked in pdfWithBrokenSignatureIsRefused.
        TestSupport.run("keytool", "-genkeypair", "-alias", "podpis", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=Łukasz Podpisujący,O=Bifilar", "-validity", "30", "-storetype", "PKCS12",
                "-keystore", p12, "-storepass", P12_PASS, "-ext", "KU=digitalSignature,nonRepudiation");
        p11 = TestSupport.softHsmToken();
        // ten sam klucz i certyfikat na token softhsm2
        KeyStore src = KeyStore.getInstance("PKCS12");
        src.load(new FileInputStream(p12), P12_PASS.toCharArray());
        // A configuration string starting with "--" is read inline by SunPKCS11; slotListIndex=0
        // selects the first slot.
        Provider p = Security.getProvider("SunPKCS11").configure("--name=signtest\nlibrary=" + p11 + "\nslotListIndex=0");
        KeyStore token = KeyStore.getInstance("PKCS11", p);
        // With a null stream the PKCS11 keystore logs in with the PIN.
        token.load(null, TestSupport.TOKEN_PIN.toCharArray());
        // The key is copied only when the alias is missing, so a token that keeps its contents
        // gets no duplicate entry.
        if (!token.containsAlias("podpis"))
            token.setKeyEntry("podpis", src.getKey("podpis", P12_PASS.toCharArray()), null, src.getCertificateChain("podpis"));
        // Counts every key entry on the token, including keys left by other tests.
        for (String alias : Collections.list(token.aliases()))
            if (token.isKeyEntry(alias))
                keysOnToken++;
        ((AuthProvider) p).logout();
    }

    /** Podpis przez /signature z odpowiedziami na okna slotu, PIN-u i listy certyfikatów. */
    static JSONObject sign(String pkcs, String fileFormat, byte[] file, Map<String, String> extra) throws Exception {
        // Copying into a HashMap lets the fixed fields overwrite any matching keys from extra.
        Map<String, String> form = new HashMap<>(extra);
        // For pkcs11 the cert field carries the token library path, otherwise the keystore file;
        // the file travels Base64-encoded and is named dokument.<fileFormat>.
        form.putAll(Map.of("pkcs", pkcs, "cert", pkcs.equals("pkcs11") ? p11 : p12, "fileFormat", fileFormat,
                "file", Base64.getEncoder().encodeToString(file), "fileName", "dokument." + fileFormat));
        if (pkcs.equals("pkcs11")) {
            // Dialog answers are registered before the post: slot list index 0, then the PIN, then
            // the first certificate when the token holds several keys.
            TestSupport.answerDialog("Lista urządzeń", null, 0);
            TestSupport.answerDialog("Zaloguj się", TestSupport.TOKEN_PIN, 0);
            if (keysOnToken > 1) // klucze innych testów na tym samym tokenie
                TestSupport.answerDialog("Lista certyfikatów", null, 0);
        } else {
            // The PKCS#12 password dialog is titled differently for pdf than for the XML formats.
            TestSupport.answerDialog(fileFormat.equals("pdf") ? "Podaj hasło" : "Zaloguj się", P12_PASS, 0);
        }
        return new JSONObject(TestSupport.post("/signature", form).body());
    }

    static byte[] signedPdf(JSONObject r) {
        // Code 200 is required, and value carries the Base64-encoded signed PDF.
        assertEquals(200, r.getInt("code"), r.toString());
        return Base64.getDecoder().decode(r.getString("value"));
    }

    static byte[] newPdf() throws Exception {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            doc.addPage(new PDPage());
            doc.getDocumentInformation().setTitle("Umowa testowa");
            // Without compression the title stays as plain bytes, which
            // pdfWithBrokenSignatureIsRefused edits in place.
            doc.save(out, CompressParameters.NO_COMPRESSION);
            return out.toByteArray();
        }
    }

    /** Każdy podpis CMS w PDF zgadza się z podpisanymi bajtami (PDFBox + BouncyCastle); zwraca podmioty podpisujących. */
    static List<String> verifyPdf(byte[] pdf) throws Exception {
        List<String> signers = new ArrayList<>();
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            for (PDSignature sig : doc.getSignatureDictionaries()) {
                // getSignedContent yields the bytes covered by the signature's byte range and
                // getContents the CMS blob, so each signature is checked against exactly what it
                // signs.
                CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(sig.getSignedContent(pdf)), sig.getContents(pdf));
                // Only the first signer of each CMS is checked, with its certificate matched by
                // signer id.
                SignerInformation si = cms.getSignerInfos().getSigners().iterator().next();
                X509CertificateHolder cert = (X509CertificateHolder) cms.getCertificates().getMatches(si.getSID()).iterator().next();
                assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
                // The subject DN, e.g. "CN=Drugi" in the WebSocket test.
                signers.add(cert.getSubject().toString());
            }
            return signers;
        }
    }

    /** Liczba podpisów XAdES poprawnych technicznie wg DSS (wszystkie muszą być poprawne). */
    static int verifyXades(String xml, byte[] detached) {
        SignedDocumentValidator v = SignedDocumentValidator.fromDocument(new InMemoryDocument(xml.getBytes(StandardCharsets.UTF_8)));
        // The certificate verifier has no trust anchors, so only technical B-level validity is
        // asserted, not trust in the signer.
        v.setCertificateVerifier(new CommonCertificateVerifier());
        // The detached content is named dokument.xades3, the fileName sign sends for that format.
        if (detached != null)
            v.setDetachedContents(List.<DSSDocument>of(new InMemoryDocument(detached, "dokument.xades3")));
        List<SignatureWrapper> sigs = v.validateDocument().getDiagnosticData().getSignatures();
        sigs.forEach(s -> assertTrue(s.isBLevelTechnicallyValid(), s.getId()));
        return sigs.size();
    }

    @Test
    void pdfInvisiblePkcs11() throws Exception {
        // Exactly one signature made with the token key.
        assertEquals(1, verifyPdf(signedPdf(sign("pkcs11", "pdf", newPdf(), Map.of()))).size());
    }

    @Test
    void pdfSignedAgainVisiblyWithAndWithoutPicture() throws Exception {
        // The same PDF is signed three times: invisibly with PKCS#12, visibly with a reason, then
        // visibly with the token and a picture; all three must verify.
        byte[] once = signedPdf(sign("pkcs12", "pdf", newPdf(), Map.of()));
        // The box is given from the page top. On the default 612×792 page, top 50 gives an
        // upper-right Y of 792 − 50 = 742 and left 40 gives a lower-left X of 40; the height of 0
        // comes back as 75.
        String box = "{\"top\":50,\"left\":40,\"width\":220,\"height\":0,\"page\":1,\"fontSize\":10,";
        byte[] twice = signedPdf(sign("pkcs12", "pdf", once, Map.of("reason", "Akceptuję",
                "visibleSig", box + "\"reason\":\"Akceptuję\",\"insertImage\":0}")));
        String png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";
        byte[] thrice = signedPdf(sign("pkcs11", "pdf", twice, Map.of("visibleSig", box
                + "\"insertImage\":1,\"alphaValue\":0.5,\"pictureAlignment\":\"img-left;text-right\",\"pictureBytesB64\":\"" + png + "\"}")));
        assertEquals(3, verifyPdf(thrice).size());
        try (PDDocument doc = Loader.loadPDF(thrice)) {
            var fields = doc.getDocumentCatalog().getAcroForm().getFields();
            // Field 1 is the second, first visible, signature; field 2 is the third, with the
            // picture.
            var rect = fields.get(1).getWidgets().get(0).getRectangle();
            assertEquals(40, rect.getLowerLeftX(), 0.01);
            assertEquals(792 - 50, rect.getUpperRightY(), 0.01);
            assertEquals(75, rect.getHeight(), 0.01);
            var res = fields.get(2).getWidgets().get(0).getNormalAppearanceStream().getResources();
            // An XObject in the appearance resources stands for the picture; the font must be
            // embedded.
            assertTrue(res.getXObjectNames().iterator().hasNext(), "obraz w polu podpisu");
            assertTrue(res.getFont(res.getFontNames().iterator().next()).isEmbedded());
        }
    }

    /** useWebsockets=1: hasło i wybór certyfikatu (PKCS#12 z dwoma) odpowiada klient wss://localhost:8089, bez okien. */
    @Test
    void pdfPkcs12AnsweredThroughWebsocket() throws Exception {
        // Two keys in one keystore make the server ask which certificate to use.
        String two = new File(TestSupport.tempDir("ws"), "dwa.p12").getPath();
        for (String cn : List.of("Pierwszy", "Drugi"))
            TestSupport.run("keytool", "-genkeypair", "-alias", cn, "-keyalg", "RSA", "-dname", "CN=" + cn, "-validity", "30",
                    "-storetype", "PKCS12", "-keystore", two, "-storepass", P12_PASS);
        LinkedBlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
        WebSocketClient client = new WebSocketClient(new URI("wss://localhost:8089")) {
            public void onOpen(ServerHandshake h) { }
            public void onMessage(String m) { received.add(new JSONObject(m)); }
            public void onClose(int code, String reason, boolean remote) { }
            public void onError(Exception e) { }
        };
        // wss needs the SSL context from TestSupport.
        client.setSocketFactory(TestSupport.ssl().getSocketFactory());
        // Waits up to about 10 s for port 8089 to accept connections.
        for (int i = 0; i < 100 && !TestSupport.listening(8089); i++) // serwer websocket startuje w tle
            TestSupport.sleep(100);
        assertTrue(client.connectBlocking(10, TimeUnit.SECONDS));
        try {
            // The first message after connecting carries the key that ties requests to this client
            // as websocketKey.
            String key = received.poll(10, TimeUnit.SECONDS).getString("key");
            Supplier<TestSupport.Response> sign = () -> {
                try {
                    return TestSupport.post("/signature", Map.of("pkcs", "pkcs12", "cert", two, "fileFormat", "pdf",
                            "file", Base64.getEncoder().encodeToString(newPdf()), "useWebsockets", "1", "websocketKey", key));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            };
            // Posted asynchronously because the response comes only after the password and index
            // are sent over the socket.
            CompletableFuture<TestSupport.Response> response = CompletableFuture.supplyAsync(sign);
            assertEquals("getPass", received.poll(30, TimeUnit.SECONDS).getString("action"));
            client.send(new JSONObject().put("action", "notifyPass").put("key", key).put("pass", P12_PASS).toString());
            // Certificate entries arrive next; index 1 is chosen, and the first string of that
            // entry, prefixed with "CN=", must be the only signer.
            JSONArray entries = received.poll(30, TimeUnit.SECONDS).getJSONArray("entries");
            assertEquals(2, entries.length());
            client.send(new JSONObject().put("action", "notifyIndex").put("key", key).put("index", 1).toString());
            byte[] pdf = signedPdf(new JSONObject(response.get(60, TimeUnit.SECONDS).body()));
            assertEquals(List.of("CN=" + entries.getJSONArray(1).getString(0)), verifyPdf(pdf));
            // No visible dialog may be showing, since every answer went through the socket.
            assertTrue(Arrays.stream(Window.getWindows()).noneMatch(w -> w instanceof JDialog && w.isShowing()));

            // A second request is abandoned after the password prompt; closing the client makes
            // the server answer code 500.
            CompletableFuture<TestSupport.Response> abandoned = CompletableFuture.supplyAsync(sign);
            assertEquals("getPass", received.poll(30, TimeUnit.SECONDS).getString("action"));
            client.closeBlocking(); // klient odchodzi bez hasła: podpis kończy się błędem
            assertEquals(500, new JSONObject(abandoned.get(60, TimeUnit.SECONDS).body()).getInt("code"));
        } finally {
            client.closeConnection(CloseFrame.NORMAL, "koniec"); // klient zamyka TCP pierwszy: port 8089 bez TIME_WAIT
        }
        // Key "0" with no matching client is refused with code 500.
        JSONObject unknownKey = new JSONObject(TestSupport.post("/signature", Map.of("pkcs", "pkcs12", "cert", two, "fileFormat", "pdf",
                "file", "AAAA", "useWebsockets", "1", "websocketKey", "0")).body());
        assertEquals(500, unknownKey.getInt("code"));
    }

    @Test
    void pdfWithBrokenSignatureIsRefused() throws Exception {
        byte[] pdf = signedPdf(sign("pkcs12", "pdf", newPdf(), Map.of()));
        // ISO-8859-1 maps each byte to one char and back, and both titles are 13 characters, so
        // offsets stay aligned while the signed bytes change and the existing signature no longer
        // matches.
        String s = new String(pdf, StandardCharsets.ISO_8859_1).replace("Umowa testowa", "Umowa podrobi");
        JSONObject r = sign("pkcs12", "pdf", s.getBytes(StandardCharsets.ISO_8859_1), Map.of());
        assertEquals(500, r.getInt("code"));
        // The refusal names the signer's CN and says it cannot sign.
        assertTrue(r.getString("msg").contains("Łukasz Podpisujący") && r.getString("msg").contains("jest niepoprawny.\nNie można podpisać."), r.getString("msg"));
    }

    @Test
    void xadesEnvelopedPkcs11ThenParallel() throws Exception {
        // The output of the first signing is signed again with xades4, so two valid signatures
        // must be found.
        JSONObject r = sign("pkcs11", "xades1", XML.getBytes(StandardCharsets.UTF_8), Map.of());
        assertEquals(1, verifyXades(r.getString("value"), null));
        r = sign("pkcs12", "xades4", r.getString("value").getBytes(StandardCharsets.UTF_8), Map.of());
        assertEquals(2, verifyXades(r.getString("value"), null));
    }

    @Test
    void xadesEnvelopingPkcs12() throws Exception {
        String xml = sign("pkcs12", "xades2", XML.getBytes(StandardCharsets.UTF_8), Map.of()).getString("value");
        // The signed document is wrapped in an Object element.
        assertTrue(xml.contains("Object"));
        assertEquals(1, verifyXades(xml, null));
    }

    @Test
    void xadesDetachedPkcs12() throws Exception {
        byte[] doc = XML.getBytes(StandardCharsets.UTF_8);
        String xml = sign("pkcs12", "xades3", doc, Map.of()).getString("value");
        // The detached signature does not embed the document text, so verification needs the
        // original bytes.
        assertTrue(!xml.contains("pozycja"));
        assertEquals(1, verifyXades(xml, doc));
    }

    @Test
    void missingKeystoreFile() throws Exception {
        // A missing keystore path is reported in msg by name.
        JSONObject r = new JSONObject(TestSupport.post("/signature", Map.of("pkcs", "pkcs12", "cert", "/brak/podpis.p12",
                "fileFormat", "pdf", "file", "AAAA")).body());
        assertEquals("Plik: /brak/podpis.p12 nie istnieje", r.getString("msg"));
    }

    @Test
    void noSigningKeyIsRefusedBeforeTheChooser() {
        // An empty key list is rejected by the filter itself, with no HTTP request or dialog.
        assertThrows(SignatureServiceException.class, () -> SignatureServiceUtils.filterDssPrivateKeys(List.of()));
    }
}
