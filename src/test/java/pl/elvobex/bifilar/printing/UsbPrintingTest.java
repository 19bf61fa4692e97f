package pl.elvobex.bifilar.printing;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pl.elvobex.bifilar.TestSupport;

/** /usbPrinting_* przez CUPS: surowa kolejka do socket://127.0.0.1:port, gdzie test odbiera bajty wydruku. */
class UsbPrintingTest {

    static final String QUEUE = "BIFILAR_RAW";
    static ServerSocket printer;
    static CompletableFuture<byte[]> printed;

    @BeforeAll
    static void start() throws Exception {
        TestSupport.startServer();
        // After starting cupsd, waits up to 50 x 100 ms for lpstat to stop reporting it as not
        // running.
        if (TestSupport.run("lpstat", "-r").contains("not running")) {
            TestSupport.run("cupsd");
            for (int i = 0; i < 50 && TestSupport.run("lpstat", "-r").contains("not running"); i++) {
                TestSupport.sleep(100);
            }
        }
        // Port 0 picks a free port, with a backlog of 1, bound to loopback only. The queue is
        // added after this so its device URI can name the real port.
        printer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // accept blocks in the background until CUPS connects. readAllBytes returns once the
        // sender closes the connection, so the future then holds the whole job.
        printed = CompletableFuture.supplyAsync(() -> {
            try (Socket s = printer.accept()) {
                return s.getInputStream().readAllBytes();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // -E enables the new queue so it takes jobs at once.
        TestSupport.run("lpadmin", "-p", QUEUE, "-E", "-v", "socket://127.0.0.1:" + printer.getLocalPort());
    }

    @AfterAll
    static void stop() throws Exception {
        printer.close();
        TestSupport.run("lpadmin", "-x", QUEUE);
    }

    @Test
    void getServicesListsCupsQueue() throws Exception {
        String body = TestSupport.post("/usbPrinting_getServices", Map.of()).body();
        assertTrue(body.contains("\"status\":1") && body.contains(QUEUE), body);
    }

    @Test
    void printDocSendsDocumentBytesToPrinter() throws Exception {
        String text = "Zażółć gęślą jaźń\n";
        String body = TestSupport.post("/usbPrinting_printDoc", Map.of("service_name", QUEUE, "document_content", text)).body();
        assertEquals("{\"status\":1}", body);
        // The received bytes must equal the UTF-8 text exactly. The wait allows CUPS up to 60
        // seconds to deliver the job.
        assertArrayEquals(text.getBytes(StandardCharsets.UTF_8), printed.get(60, TimeUnit.SECONDS));
    }
}
