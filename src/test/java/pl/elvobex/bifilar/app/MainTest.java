/*
 * Runs the started program end to end through TestSupport. It checks the core routes on both the
 * HTTPS and HTTP listeners, the websocket server's first message, and the tray icon's popup menu,
 * which it drives by calling the menu item listeners directly. The server is started once for the
 * whole class. The tray tests carry @Order 1 to 4. Under JUnit's order annotation, methods without
 * @Order run after them. The exit test swaps in a security manager that turns System.exit into an
 * exception, so the JVM survives for whatever runs later.
 */
package pl.elvobex.bifilar.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URI;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.security.Permission;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import javax.swing.JTextArea;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import pl.elvobex.bifilar.TestSupport;
import pl.elvobex.bifilar.TestSupport.Response;
import pl.elvobex.bifilar.misc.Utils;
import pl.elvobex.bifilar.sdf.BufferLogger;

/**
 * Start programu (Main), trasy rdzenia na obu portach, websocket i menu w zasobniku systemowym.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainTest {

    /**
     * Runs once before any test, so the routes, the websocket listener and the tray icon exist
     * when tests start.
     */
    @BeforeAll
    static void start() throws Exception {
        TestSupport.startServer();
    }

    @Test
    void versionAndServerInfoOnBothListeners() throws Exception {
        // Covers four combinations, two listeners times two methods. Each one must give the same
        // JSON from /version and /serverInfo whatever the method.
        for (String base : new String[]{TestSupport.HTTPS, TestSupport.HTTP}) {
            for (String method : new String[]{"GET", "POST"}) {
                JSONObject version = new JSONObject(TestSupport.send(method, base + "/version", null, null).body());
                assertEquals(VersionInfo.getVersionNo(), version.getString("version"));
                // Only a prefix of the certificate's end date is checked, so the exact day and
                // time are not pinned.
                assertTrue(version.getString("serverCertNotAfter").startsWith("2122-10-"));
                JSONObject info = new JSONObject(TestSupport.send(method, base + "/serverInfo", null, null).body());
                assertTrue(info.getString("pem").startsWith("-----BEGIN CERTIFICATE-----"));
            }
        }
    }

    @Test
    void corsPreflightAndSimpleRoutes() throws Exception {
        // A CORS preflight needs only the 204 status; no body or headers are checked.
        Response preflight = TestSupport.send("OPTIONS", TestSupport.HTTPS + "/signature", null, null);
        assertEquals(204, preflight.status());
        // The form value is URL-encoded, and %20 must come back as a space, so this proves the
        // route decodes its parameters before echoing them.
        Response test = TestSupport.send("GET", TestSupport.HTTPS + "/test", "test12=ok%20123", "application/x-www-form-urlencoded");
        assertEquals("ok 123", test.body());
        // These flag routes answer with bare "0"/"1" text rather than JSON.
        assertEquals("0", TestSupport.get("/isWindowsKeystoreSupported").body());
        assertEquals("1", TestSupport.get("/isWebsocketServerEnabled").body());
    }

    @Test
    void websocketServerGivesEachClientItsKey() throws Exception {
        // Completed by the first text frame. The default onOpen requests one message, which is
        // enough for the init frame.
        CompletableFuture<String> message = new CompletableFuture<>();
        // TestSupport's client is used so the wss connection to the local port accepts the
        // server's certificate setup.
        WebSocket ws = TestSupport.client().newWebSocketBuilder()
                .buildAsync(URI.create("wss://localhost:8089"), new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                        message.complete(data.toString());
                        return null;
                    }
                }).get(10, TimeUnit.SECONDS);
        // The client sends nothing, so the server must push the init action with a key on its own
        // once the connection is made.
        JSONObject init = new JSONObject(message.get(10, TimeUnit.SECONDS));
        assertEquals("init", init.getString("action"));
        assertTrue(init.has("key"));
        // abort drops the connection at once without a closing handshake.
        ws.abort();
    }

    @Test
    @Order(1)
    void trayMenuShowsLogAndAbout() throws Exception {
        // The line is logged after the window is requested. The check therefore holds only if the
        // window shows buffer lines added after the click, together with the "Current date:"
        // header.
        click("Log transmisji");
        BufferLogger.log("linia testowa");
        JTextArea log = waitForFrameText("Log transmisji");
        assertTrue(log.getText().contains("Current date:"));
        assertTrue(log.getText().contains("linia testowa"));
        click("O programie");
        assertTrue(waitForFrame("O programie").isShowing());
    }

    @Test
    @Order(2)
    void trayMenuSavesLogsAndCertificates() throws Exception {
        File dir = TestSupport.tempDir("bifilar-save");
        // Answers are queued before the click because click runs the menu action on this thread
        // and may block while its dialogs are open.
        CompletableFuture<Void> logs = answerSaveDialogs("Pobieranie logów", dir);
        click("Pobierz logi");
        // Fails if the three chained dialogs are not all answered within 60 seconds.
        logs.get(60, TimeUnit.SECONDS);
        // The archive name is fixed. Only the prefix of the entry names is checked.
        try (ZipFile zip = new ZipFile(new File(dir, "BIFILAR_LOGS.zip"))) {
            assertTrue(zip.stream().anyMatch(e -> e.getName().startsWith("BIFILAR_LOG_")));
        }
        CompletableFuture<Void> certs = answerSaveDialogs("Zapis certyfikatu", dir);
        click("Pobierz certyfikaty na dysk");
        certs.get(60, TimeUnit.SECONDS);
        // The saved root file must parse back to exactly the certificate Utils holds.
        assertEquals(Utils.getElvobexRootCaCertificate(),
                Utils.buildCertFromBytes(Files.readAllBytes(dir.toPath().resolve("EXAMPLECORP ROOT CA.cer"))));
        assertTrue(new File(dir, "BIFILAR CA.cer").exists());
    }

    @Test
    @Order(3)
    void secondStartOnBusyPortShowsMessageAndKeepsSettings() throws Exception {
        // A second JVM with the same classpath and user.home reads the same settings. It runs
        // headless, with the PKCS#11 wrapper export it needs. The first instance already holds the
        // ports, so this start must fail.
        Process p = new ProcessBuilder("java", "--add-exports=jdk.crypto.cryptoki/sun.security.pkcs11.wrapper=ALL-UNNAMED",
                "-Djava.awt.headless=true", "-Duser.home=" + System.getProperty("user.home"),
                "-cp", System.getProperty("java.class.path"), Main.class.getName())
                .redirectErrorStream(true).start();
        // All output is read before waitFor so the child cannot block on a full pipe.
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(255, p.waitFor());
        assertTrue(out.contains("Program prawdopodobnie jest już uruchomiony"), out);
        // The printed setting shows the value written earlier is still there after the failed
        // start.
        assertTrue(out.contains("certDialogWasHandled: 1"), out);
    }

    @Test
    @Order(4)
    @SuppressWarnings("removal")
    void trayMenuExitEndsProgram() throws Exception {
        // A one-element array lets the anonymous security manager write the exit code.
        int[] status = {-1};
        // checkPermission allows everything, so only exit is intercepted.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                // The exception stops the exit and travels back out of the listener through click.
                throw new SecurityException("exit");
            }
        });
        try {
            click("Zamknij ISOF-BIFILAR");
        } catch (SecurityException expected) {
            // System.exit przechwycone
        } finally {
            // Removed in finally so no later code runs under this manager.
            System.setSecurityManager(null);
        }
        // Status 0 proves a normal exit was requested; -1 means System.exit was never reached.
        assertEquals(0, status[0]);
    }

    /**
     * Three waiters chained with thenCompose answer the windows strictly in order: the titled save
     * prompt, the directory chooser filled with dir's path, then a final window with an empty
     * title. Each one is confirmed with option 0.
     */
    private static CompletableFuture<Void> answerSaveDialogs(String title, File dir) {
        return TestSupport.answerDialog(title, null, 0)
                .thenCompose(v -> TestSupport.answerDialog("Wybór katalogu", dir.getPath(), 0))
                .thenCompose(v -> TestSupport.answerDialog("", null, 0));
    }

    /**
     * Uses the first tray icon only. It matches the label exactly and fires every listener
     * synchronously on the calling thread, not on the event thread. It throws AssertionError if no
     * item matches.
     */
    private static void click(String label) {
        PopupMenu menu = SystemTray.getSystemTray().getTrayIcons()[0].getPopupMenu();
        for (int i = 0; i < menu.getItemCount(); i++) {
            MenuItem item = menu.getItem(i);
            if (label.equals(item.getLabel())) {
                for (ActionListener l : item.getActionListeners()) {
                    l.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, label));
                }
                return;
            }
        }
        throw new AssertionError("Brak pozycji menu: " + label);
    }

    private static Frame waitForFrame(String title) throws Exception {
        // Polls 100 times at 100 ms, so it gives up after about 10 seconds. A frame with the right
        // title that is not yet showing does not count.
        for (int i = 0; i < 100; i++) {
            for (Frame f : Frame.getFrames()) {
                if (title.equals(f.getTitle()) && f.isShowing()) {
                    return f;
                }
            }
            TestSupport.sleep(100);
        }
        throw new AssertionError("Brak okna: " + title);
    }

    private static JTextArea waitForFrameText(String title) throws Exception {
        Frame frame = waitForFrame(title);
        // Two empty tasks drain the event queue, so text set by queued events, and by events those
        // events post, is in the area before it is read.
        EventQueue.invokeAndWait(() -> { });
        EventQueue.invokeAndWait(() -> { });
        return TestSupport.find(frame, JTextArea.class);
    }
}
