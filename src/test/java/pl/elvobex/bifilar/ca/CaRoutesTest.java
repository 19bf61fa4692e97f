/*
 * Drives the certificate-authority HTTP routes end to end against a running server, answering its
 * dialog windows from background futures. Results are checked with JDK certificate parsing and
 * with external keytool, openssl and pkcs11-tool runs. Start-up creates one PKCS#12 CA keystore
 * with alias kaca, which several tests reuse, and a run suffix that keeps token objects from
 * different runs apart. Each route call goes through call, which registers the expected dialog
 * answers before posting, asserts success and then waits for every answer. The CA and enrolment
 * flows are written once and run for both the PKCS#11 token and PKCS#12 files.
 */
package pl.elvobex.bifilar.ca;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.cms.CMSSignedData;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pl.elvobex.bifilar.TestSupport;
import pl.elvobex.bifilar.TestSupport.Response;
import pl.elvobex.bifilar.misc.Utils;

/**
 * Trasy CA i tokenów (CakHandlers) na tokenie softhsm2 (PKCS#11) i w plikach PKCS#12;
 * okna slotu/PIN-u/hasła obsługiwane jak przez użytkownika.
 */
class CaRoutesTest {

    static final String PASS = "haslo1";
    /**
     * Dialog scripts are title, text pairs consumed two at a time by call; P11 answers the device
     * list window with null text and then the login window with the token PIN.
     */
    static final String[] P11 = {"Lista urządzeń", null, "Zaloguj", TestSupport.TOKEN_PIN};
    static final String[] P12 = {"Podaj hasło", PASS};
    /**
     * LOGIN serves routes that show a login window over a PKCS#12 file, and NONE a call that needs
     * no window at all.
     */
    static final String[] LOGIN = {"Zaloguj", PASS};
    static final String[] NONE = {};
    /**
     * 40 hex digits, i.e. 160 bits, so this serial only fits a BigInteger.
     */
    static final String LONG_SERIAL = "7E3B5C0F2A9D41866B1C0E5FD2A4B39780C1D2E3";
    static String lib, run, caP12;
    static File dir;

    @BeforeAll
    static void start() throws Exception {
        TestSupport.startServer();
        lib = TestSupport.softHsmToken();
        dir = TestSupport.tempDir("ca");
        run = Long.toString(System.currentTimeMillis(), 36); // token zostaje między uruchomieniami
        caP12 = new File(dir, "ca.p12").getPath();
        // The CA key gets the bc:c extension and is stored under alias kaca with password PASS;
        // genClientCert, enrol, getPkcs11Infos and getPkcs12Infos read it back.
        TestSupport.run("keytool", "-genkeypair", "-alias", "kaca", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=Kaca CA",
                "-ext", "bc:c", "-validity", "3650", "-storetype", "PKCS12", "-keystore", caP12, "-storepass", PASS);
    }

    /** POST formularza (pary klucz, wartość); odpowiada na okna (pary tytuł, tekst). */
    static JSONObject call(String path, String[] dialogs, String... kv) throws Exception {
        // Answerers start before the POST so they are already waiting when the server opens its
        // windows.
        List<CompletableFuture<Void>> answers = new ArrayList<>();
        for (int i = 0; i < dialogs.length; i += 2) {
            answers.add(TestSupport.answerDialog(dialogs[i], dialogs[i + 1], 0));
        }
        Map<String, String> form = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            form.put(kv[i], kv[i + 1]);
        }
        Response r = TestSupport.post(path, form);
        JSONObject json = new JSONObject(r.body());
        // Fails on any non-200 status or a non-empty error field, showing the path and the raw
        // body.
        assertFalse(r.status() != 200 || !json.optString("error").isEmpty(), path + ": " + r.body());
        // Each answerer must finish within 60 s, so a window that never appears also fails the
        // test.
        for (CompletableFuture<Void> a : answers) {
            a.get(60, TimeUnit.SECONDS);
        }
        return json;
    }

    static X509Certificate cert(byte[] data) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(data));
    }

    static X509Certificate cert(String pem) throws Exception {
        return cert(pem.getBytes());
    }

    /** Certyfikat zapisany pod aliasem w pliku PKCS#12 albo na tokenie (pkcs11-tool). */
    static X509Certificate stored(String method, String path, String alias, String pass) throws Exception {
        // Any method other than pkcs12 is treated as the token: the certificate is exported by
        // label from the token labelled bifilar into a DER file under dir, and pass is not used.
        if (method.equals("pkcs12")) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(path)) {
                ks.load(in, pass.toCharArray());
            }
            return (X509Certificate) ks.getCertificate(alias);
        }
        File out = new File(dir, alias + ".der");
        TestSupport.run("pkcs11-tool", "--module", lib, "--token-label", "bifilar", "--login", "--pin", TestSupport.TOKEN_PIN,
                "--read-object", "--type", "cert", "--label", alias, "--output-file", out.getPath());
        return cert(Files.readAllBytes(out.toPath()));
    }

    /** root → CSR pośredniego → podpis → import → CRL; pośredni PKCS#12 w osobnym pliku (trasa zakłada nowy plik). */
    void caFlow(String method, String rootPath, String intPath, String[] dlg) throws Exception {
        // Symbols carry the run suffix because objects on the token persist between runs.
        String root = "root" + run, inter = "int" + run;
        X509Certificate rootCert = cert(call("/genRootCaCrypto", dlg, "ca_symbol", root, "dn_cn", "Root " + run, "dn_o", "Elvobex",
                "dn_c", "PL", "req_sn", "1", "req_start", "2024-01-01", "req_end", "2034-01-01",
                "pkcs_method", method, "pkcs_path", rootPath).getString("cert"));
        // A self-signed root must verify with its own public key.
        rootCert.verify(rootCert.getPublicKey());

        String csr = call("/genIntermediateCaCryptoAndCsr", dlg, "ca_symbol", inter, "dn_cn", "Inter " + run, "dn_o", "Elvobex",
                "dn_c", "PL", "pkcs_method", method, "pkcs_path", intPath).getString("csr");
        // The root signs the CSR with serial 2, so the root's path is passed here, not the
        // intermediate's.
        X509Certificate interCert = cert(call("/signIntermediateCaCsr", dlg, "signing_ca_symbol", root, "csr", csr, "req_sn", "2",
                "req_start", "2024-01-01", "req_end", "2030-01-01", "crl_url", "http://127.0.0.1/ca.crl",
                "pkcs_method", method, "pkcs_path", rootPath).getString("signedCert"));
        interCert.verify(rootCert.getPublicKey());
        // Compares encoded DER names, so the issuer must match the root subject byte for byte.
        assertArrayEquals(rootCert.getSubjectX500Principal().getEncoded(), interCert.getIssuerX500Principal().getEncoded());

        call("/importCaCert", dlg, "cert", Utils.getEnvelopedCertificate(interCert), "ca_symbol", inter,
                "pkcs_method", method, "pkcs_path", intPath);
        assertEquals(interCert, stored(method, intPath, inter, PASS));

        // Three entries are revoked, with hex serials 1A, 2B and LONG_SERIAL, each given its own
        // revocation date and reason.
        String crl = call("/genCRL", dlg, "ca_symbol", inter, "generation_date", "2025-01-03 00:00:00",
                "next_update_date", "2025-02-03 00:00:00", "pkcs_method", method, "pkcs_path", intPath,
                "revoked_certs", "[{\"serial_hex\":\"1A\",\"date\":\"2025-01-02 10:00:00\",\"reason\":1},"
                        + "{\"serial_hex\":\"2B\",\"date\":\"2025-01-02 11:00:00\",\"reason\":4},"
                        + "{\"serial_hex\":\"" + LONG_SERIAL + "\",\"date\":\"2025-01-02 12:00:00\",\"reason\":1}]").getString("crl");
        X509CRL x509Crl = (X509CRL) CertificateFactory.getInstance("X.509")
                .generateCRL(new ByteArrayInputStream(Base64.getDecoder().decode(crl)));
        // The CRL signature must verify with the intermediate's key, since the intermediate symbol
        // signed it.
        x509Crl.verify(interCert.getPublicKey());
        assertArrayEquals(interCert.getSubjectX500Principal().getEncoded(), x509Crl.getIssuerX500Principal().getEncoded());
        assertEquals(3, x509Crl.getRevokedCertificates().size());
        assertNotNull(x509Crl.getRevokedCertificate(BigInteger.valueOf(0x2B)));
        assertNotNull(x509Crl.getRevokedCertificate(new BigInteger(LONG_SERIAL, 16))); // numer seryjny dłuższy niż long
    }

    @Test
    void caFlowPkcs11() throws Exception {
        // On PKCS#11 both CAs live on the same token, so the module path stands for both root and
        // intermediate.
        caFlow("pkcs11", lib, lib, P11);
    }

    @Test
    void caFlowPkcs12() throws Exception {
        // Both files are created in dir and are opened with PASS through the P12 dialog.
        caFlow("pkcs12", new File(dir, "root.p12").getPath(), new File(dir, "int.p12").getPath(), P12);
    }

    @Test
    void genClientCertFromPkcs10AndSpkac() throws Exception {
        String key = new File(dir, "client.key").getPath();
        File req = new File(dir, "client.csr");
        // openssl makes an unencrypted key and a PEM PKCS#10 request; the same key then signs an
        // SPKAC, to which a CN line is appended.
        TestSupport.run("openssl", "req", "-new", "-newkey", "rsa:2048", "-nodes", "-keyout", key, "-subj", "/CN=Klient", "-out", req.getPath());
        String pkcs10 = Files.readString(req.toPath());
        String spkac = TestSupport.run("openssl", "spkac", "-key", key, "-challenge", "x").trim() + "\nCN=Klient SPKAC";
        X509Certificate ca = stored("pkcs12", caP12, "kaca", PASS);
        // Both request formats go through the same route and must yield a certificate that
        // verifies with the kaca key.
        for (String request : new String[]{pkcs10, spkac}) {
            JSONObject json = call("/genclientcert", LOGIN, "KSAlias", "Kaca", "requestMethod", "pkcs12", "pkcsPath", caP12,
                    "request", request, "sn", "7", "startDate", "2025-01-02 12:30:00", "validDays", "30", "keyUsage", "128",
                    "extKeyUsage", "1.3.6.1.5.5.7.3.2", "isSubCA", "0", "DNSName", "", "IPAddr", "");
            X509Certificate client = cert(json.getString("X509"));
            client.verify(ca.getPublicKey());
            assertTrue(client.getSubjectX500Principal().getName().startsWith("CN=Klient"));
            // SimpleDateFormat parses in the JVM default time zone, so notBefore must equal
            // 12:30:00 local time.
            assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2025-01-02 12:30:00"), client.getNotBefore());
            // Strips PEM armour lines and all whitespace so the rest is plain Base64 for the
            // decoder.
            String p7 = json.getString("PKCS7").replaceAll("-----[A-Z0-9 ]+-----|\\s", "");
            // getMatches(null) returns every certificate in the PKCS#7 bundle, and exactly two are
            // expected.
            assertEquals(2, new CMSSignedData(Base64.getDecoder().decode(p7)).getCertificates().getMatches(null).size());
        }
    }

    /** Żądanie PKCS#10 z podpisem, który nie pasuje do jego klucza: CA nie wystawia certyfikatu ani klienta, ani pośredniego. */
    @Test
    void requestWithBrokenSignatureIsRefused() throws Exception {
        File req = new File(dir, "zly.csr");
        TestSupport.run("openssl", "req", "-new", "-newkey", "rsa:2048", "-nodes", "-keyout", new File(dir, "zly.key").getPath(),
                "-subj", "/CN=Zly", "-out", req.getPath());
        // The MIME decoder tolerates the line breaks left after removing the PEM header and
        // footer.
        byte[] der = Base64.getMimeDecoder().decode(Files.readString(req.toPath()).replaceAll("-----[A-Z ]+-----", ""));
        // XOR 1 flips the lowest bit of the final DER byte, so the request still parses but its
        // signature no longer verifies.
        der[der.length - 1] ^= 1; // ostatni bajt podpisu
        String broken = "-----BEGIN CERTIFICATE REQUEST-----\n" + Base64.getMimeEncoder().encodeToString(der)
                + "\n-----END CERTIFICATE REQUEST-----\n";
        CompletableFuture<Void> login = TestSupport.answerDialog("Zaloguj", PASS, 0);
        // Map.of takes at most ten pairs, so the last two empty fields are added with put.
        Map<String, String> form = new LinkedHashMap<>(Map.of("KSAlias", "Kaca", "requestMethod", "pkcs12", "pkcsPath", caP12,
                "request", broken, "sn", "8", "startDate", "2025-01-02 12:30:00", "validDays", "30", "keyUsage", "128",
                "extKeyUsage", "1.3.6.1.5.5.7.3.2", "isSubCA", "0"));
        form.put("DNSName", "");
        form.put("IPAddr", "");
        Response client = TestSupport.post("/genclientcert", form);
        login.get(60, TimeUnit.SECONDS);
        // genclientcert refuses with HTTP 500, while signIntermediateCaCsr is checked only through
        // its JSON error field, not its status.
        assertEquals(500, client.status());
        assertTrue(client.body().contains("niepoprawny podpis"), client.body());
        // The intermediate-signing route asks for the keystore password under a different window
        // title than genclientcert does.
        login = TestSupport.answerDialog("Podaj hasło", PASS, 0);
        JSONObject ca = new JSONObject(TestSupport.post("/signIntermediateCaCsr", Map.of("signing_ca_symbol", "kaca", "csr", broken,
                "req_sn", "9", "req_start", "2024-01-01", "req_end", "2030-01-01", "pkcs_method", "pkcs12", "pkcs_path", caP12)).body());
        login.get(60, TimeUnit.SECONDS);
        assertTrue(ca.getString("error").contains("Niepoprawny podpis żądania PKCS#10"), ca.toString());
    }

    /** /genCSR, podpis żądania przez CA (keytool), /importCER; certyfikat ma się znaleźć na tokenie / w pliku. */
    void enrol(String method, String[] dlg) throws Exception {
        String cn = "User" + method + run, dn = "CN=" + cn + ",O=Elvobex";
        // PIN 5555 also locates the result: pkcs11 stores it under label cn_5555, while pkcs12
        // writes cn.p12 in the user's home with password 5555.
        String csr = call("/genCSR", dlg, "requestDN", dn, "requestPIN", "5555", "requestMethod", method, "libraryPath", lib)
                .getString("PKCS10");
        File csrFile = new File(dir, cn + ".csr"), certFile = new File(dir, cn + ".pem");
        Files.writeString(csrFile.toPath(), csr);
        // keytool, not the server, signs the CSR with kaca, so only genCSR and importCER are
        // exercised.
        TestSupport.run("keytool", "-gencert", "-alias", "kaca", "-keystore", caP12, "-storepass", PASS, "-rfc",
                "-infile", csrFile.getPath(), "-outfile", certFile.getPath());
        X509Certificate signed = cert(Files.readAllBytes(certFile.toPath()));
        call("/importCER", dlg, "requestDN", dn, "requestPIN", "5555", "requestMethod", method, "libraryPath", lib,
                "clientCert", Files.readString(certFile.toPath()));
        boolean p11 = method.equals("pkcs11");
        assertEquals(signed, stored(method, p11 ? lib : System.getProperty("user.home") + "/" + cn + ".p12",
                p11 ? cn + "_5555" : cn, "5555"));
    }

    @Test
    void genCsrAndImportCerPkcs11() throws Exception {
        enrol("pkcs11", P11);
    }

    @Test
    void genCsrAndImportCerPkcs12() throws Exception {
        enrol("pkcs12", NONE);
    }

    @Test
    void caCheck() throws Exception {
        // Only checks that the reply carries the version label.
        Response r = TestSupport.send("POST", TestSupport.HTTPS + "/cacheck", null, null);
        assertTrue(r.body().contains(" wersja: "), r.body());
    }

    @Test
    void getPkcs11Infos() throws Exception {
        File der = new File(dir, "infos.der");
        // Copies the kaca certificate onto the token under a run-unique label, so the listing
        // check cannot match an object from an earlier run.
        Files.write(der.toPath(), stored("pkcs12", caP12, "kaca", PASS).getEncoded());
        TestSupport.run("pkcs11-tool", "--module", lib, "--token-label", "bifilar", "--login", "--pin", TestSupport.TOKEN_PIN,
                "--write-object", der.getPath(), "--type", "cert", "--label", "infos" + run);
        JSONObject json = call("/getPkcs11Infos", P11, "libraryPath", lib, "getCerts", "1");
        assertEquals("bifilar", json.getString("tokenLabel"));
        assertTrue(json.getJSONArray("certs").toString().contains("\"label\":\"infos" + run + "\""), json.toString());
    }

    @Test
    void getPkcs12Infos() throws Exception {
        JSONObject json = call("/getPkcs12Infos", LOGIN, "keystorePath", caP12, "getCerts", "1");
        // kaca, made at start-up, is expected as the first listed entry.
        assertEquals("kaca", json.getJSONArray("certs").getJSONObject(0).getString("alias"));
    }

    @Test
    void missingParameter() throws Exception {
        // Only three of the route's form fields are sent, which must give status 500 and the fixed
        // parameter error.
        Response r = TestSupport.post("/genclientcert", Map.of("KSAlias", "Kaca", "requestMethod", "pkcs12", "pkcsPath", caP12));
        assertEquals(500, r.status());
        assertEquals("Błędne parametry wywołania funkcji!", new JSONObject(r.body()).getString("error"));
    }
}
