/*
 * Shared helpers for integration tests that drive the running program over HTTP and through its
 * Swing dialogs. startServer writes the user settings file and launches the program once per JVM;
 * HTTP calls then go through one lazily built client whose TLS context trusts only the bundled
 * test keystore. answerDialog plays the user by polling for a dialog on a background thread and
 * filling it on the event thread; a test starts it before the action that opens the dialog. Other
 * helpers prepare a softhsm2 token, run external commands, probe ports and sleep.
 */
package pl.elvobex.bifilar;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.SystemTray;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.text.JTextComponent;

import pl.elvobex.bifilar.app.Main;

/**
 * Wspólne narzędzia testów: serwer programu (https://localhost:8088, http://127.0.0.1:12659),
 * klient HTTP, odpowiadanie na okna dialogowe programu i token softhsm2.
 */
public final class TestSupport {

    public static final String HTTPS = "https://localhost:8088";
    public static final String HTTP = "http://127.0.0.1:12659";
    public static final String SOFTHSM_LIB = "/usr/lib/softhsm/libsofthsm2.so";
    public static final String TOKEN_PIN = "1234";

    /**
     * Set only after Main.main returns, so a start that throws is retried by the next call.
     */
    private static boolean started;
    private static HttpClient client;

    public record Response(int status, String body) {
    }

    /**
     * Startuje program raz na JVM przez Main.main (serwery 8088/12659, websocket 8089, tray),
     * z ustawieniami użytkownika: bez okna instalacji CA, z włączonym serwerem websocket.
     */
    public static synchronized void startServer() throws Exception {
        if (!started) {
            // Overwrites any existing user settings file with just these two settings on the first
            // start in each JVM.
            Path userProps = Path.of(System.getProperty("user.home"), ".bifilar", "bifilar.properties");
            Files.createDirectories(userProps.getParent());
            Files.writeString(userProps, "omitCaInstallation=1\nwebsocketServerEnabled=1\n");
            // Runs before Main.main so tray support is already available when the program starts.
            startTray();
            Main.main(new String[0]);
            started = true;
        }
    }

    /** Zasobnik systemowy pod Xvfb (Debian trayer), aby Main dodał ikonę z menu. */
    private static void startTray() throws Exception {
        // Starts trayer only with a display, no tray support yet and the binary present; otherwise
        // nothing is done.
        if (System.getenv("DISPLAY") != null && !SystemTray.isSupported() && new File("/usr/bin/trayer").exists()) {
            new ProcessBuilder("trayer").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // Polls at most 50 times with 100 ms sleeps, about 5 s in all, and continues even if
            // the tray never appears.
            for (int i = 0; i < 50 && !SystemTray.isSupported(); i++) {
                sleep(100);
            }
        }
    }

    public static synchronized HttpClient client() throws Exception {
        if (client == null) {
            // One client is shared by all requests; the 10 s limit applies only to opening
            // connections.
            client = HttpClient.newBuilder().sslContext(ssl()).connectTimeout(Duration.ofSeconds(10)).build();
        }
        return client;
    }

    /** TLS ufający łańcuchowi z /localhost.keystore (https://localhost:8088, wss://localhost:8089). */
    public static SSLContext ssl() throws Exception {
        // Trust-only context built from the bundled PKCS12 file; the null key managers mean no
        // client certificate is presented.
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream is = TestSupport.class.getResourceAsStream("/localhost.keystore")) {
            ks.load(is, "KEYSTORE_PASSWORD".toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(ks);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), null);
        return ctx;
    }

    /** Zapytanie na pełny adres; body może być null. */
    public static Response send(String method, String url, String body, String contentType) throws Exception {
        // Each request waits at most 120 s for a response.
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(120));
        if (contentType != null) {
            b.header("Content-Type", contentType);
        }
        // A null body sends no content; any other body is sent as a UTF-8 string.
        b.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        // Blocks until the whole body is read; non-2xx statuses are returned, not thrown.
        HttpResponse<String> r = client().send(b.build(), HttpResponse.BodyHandlers.ofString());
        return new Response(r.statusCode(), r.body());
    }

    /**
     * The path and query are appended to the HTTPS base unchanged, so the caller encodes query
     * values.
     */
    public static Response get(String pathAndQuery) throws Exception {
        return send("GET", HTTPS + pathAndQuery, null, null);
    }

    /** POST formularza (application/x-www-form-urlencoded) na https://localhost:8088. */
    public static Response post(String path, Map<String, String> form) throws Exception {
        return send("POST", HTTPS + path, form(form), "application/x-www-form-urlencoded");
    }

    public static String form(Map<String, String> form) {
        // Keys and values are URL-encoded as UTF-8 and joined in the map's iteration order; e.g. a
        // key "a b" with value "ą" gives a+b=%C4%85.
        return form.entrySet().stream()
                .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
    }

    /**
     * W tle czeka (do 60 s) na okno dialogowe, którego tytuł zawiera titlePart, wpisuje text
     * w jego pierwsze pole tekstowe (gdy text != null), wybiera wiersz row tabeli (gdy jest tabela)
     * i zatwierdza pierwszy przycisk (OK), jak użytkownik. W oknie wyboru pliku wybiera plik text.
     */
    public static CompletableFuture<Void> answerDialog(String titlePart, String text, int row) {
        // Runs on its own daemon thread per call, so a pending answer never keeps the JVM alive
        // and takes no shared pool thread.
        return CompletableFuture.runAsync(() -> {
            long end = System.currentTimeMillis() + 60_000;
            // Scans all windows every 100 ms until the deadline; the first showing dialog whose
            // title contains titlePart is handled and the task ends.
            while (System.currentTimeMillis() < end) {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog d && d.isShowing() && d.getTitle() != null && d.getTitle().contains(titlePart)) {
                        // JOptionPane zeruje wartość przy pokazaniu okna: odpowiedź dopiero po nim
                        sleep(300);
                        try {
                            // All Swing changes run on the event thread while this thread waits;
                            // any failure there completes the future exceptionally with an
                            // IllegalStateException.
                            EventQueue.invokeAndWait(() -> {
                                // A file chooser takes priority: text is used as the file path and
                                // nothing else in the dialog is touched.
                                JFileChooser chooser = find(d, JFileChooser.class);
                                if (chooser != null) {
                                    chooser.setSelectedFile(new File(text));
                                    chooser.approveSelection();
                                    return;
                                }
                                JTextComponent field = find(d, JTextComponent.class);
                                if (text != null && field != null) {
                                    field.setText(text);
                                }
                                JTable table = find(d, JTable.class);
                                if (table != null) {
                                    // row must be a valid row index for the table, or
                                    // setRowSelectionInterval throws.
                                    table.setRowSelectionInterval(row, row);
                                }
                                JOptionPane pane = find(d, JOptionPane.class);
                                // Setting the pane's value acts like pressing its first option, or
                                // OK when the pane has no custom options; the dialog must contain
                                // a JOptionPane.
                                pane.setValue(pane.getOptions() != null ? pane.getOptions()[0] : (Object) JOptionPane.OK_OPTION);
                            });
                            return;
                        } catch (Exception e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
                sleep(100);
            }
            // After 60 s without a matching dialog the future completes exceptionally with this
            // message.
            throw new IllegalStateException("Nie pojawiło się okno: " + titlePart);
        }, r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            t.start();
        });
    }

    @SuppressWarnings("unchecked")
    public static <T> T find(Component c, Class<T> type) {
        // Depth-first search in child order that checks the component itself first, so the first
        // match in layout order wins; returns null when nothing matches.
        if (type.isInstance(c)) {
            return (T) c;
        }
        if (c instanceof Container container) {
            for (Component child : container.getComponents()) {
                T found = find(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Token softhsm2 "bifilar" z PIN-em 1234 w katalogu z SOFTHSM2_CONF (ustawia go pom.xml);
     * zakłada go przy pierwszym wywołaniu. Zwraca ścieżkę biblioteki PKCS#11.
     */
    public static synchronized String softHsmToken() throws Exception {
        // SOFTHSM2_CONF must be set in the environment, otherwise Path.of receives null and
        // throws.
        Path conf = Path.of(System.getenv("SOFTHSM2_CONF"));
        // The token is created only when the config file is absent; an existing config is taken to
        // mean the token already exists.
        if (!Files.exists(conf)) {
            Path tokens = conf.resolveSibling("softhsm-tokens");
            Files.createDirectories(tokens);
            // Token files live in a softhsm-tokens directory next to the config file, using the
            // file backend.
            Files.writeString(conf, "directories.tokendir = " + tokens + "\nobjectstore.backend = file\n");
            // --free initialises the token in the first free slot.
            run("softhsm2-util", "--init-token", "--free", "--label", "bifilar", "--pin", TOKEN_PIN, "--so-pin", "5678");
        }
        return SOFTHSM_LIB;
    }

    /** Uruchamia polecenie i czeka na nie; wyjątek, gdy kod wyjścia != 0. */
    public static String run(String... cmd) throws Exception {
        // stderr is merged into stdout and read fully before waitFor, so a command with much
        // output cannot block on a full pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The exception message holds the command line and its combined output.
        if (p.waitFor() != 0) {
            throw new IllegalStateException(String.join(" ", cmd) + ": " + out);
        }
        return out;
    }

    public static boolean listening(int port) {
        // A successful TCP connect to localhost counts as listening; the socket is closed at once,
        // and any IOException gives false.
        try (Socket s = new Socket("localhost", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static File tempDir(String name) throws Exception {
        // Creates a new, uniquely named directory under the system temp directory with name as its
        // prefix; nothing here deletes it.
        return Files.createTempDirectory(name).toFile();
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see the interruption; the sleep
            // just ends early.
            Thread.currentThread().interrupt();
        }
    }
}
