/*
 * Exercises the HTTP endpoints that pass raw bytes to serial ports and files, calling them through
 * TestSupport.get and checking the code markers and values in each response body. Setup starts the
 * server, a pty for RXTX_PORT and the stub printer on its peer. The numbered tests run in Order
 * sequence because the open port survives between requests; the two unnumbered tests run after
 * them and do not depend on port state.
 */
package pl.elvobex.bifilar.printing;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import pl.elvobex.bifilar.TestSupport;
import pl.elvobex.bifilar.TestSupport.Response;
import pl.elvobex.bifilar.stubs.LegacySerialPrinter;

/**
 * Surowe przekazywanie bajtów: /enum, /typel (RXTX), /open (pty przez jssc i plik), /send, /recv, /write2file,
 * /timeprop, /close, /sleep. Kolejność ma znaczenie: stan portów w PrintingHandlers jest statyczny
 * (otwarty przez /open port jssc zostaje w polu serial_port i przejmuje /send).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SerialPassThroughTest {

    /**
     * A second pty path, created and destroyed only inside openSerialSendRecvClose.
     */
    static final Path COM8 = Ports.DIR.resolve("COM8");
    static Process socat;

    @BeforeAll
    static void start() throws Exception {
        TestSupport.startServer();
        socat = Ports.pty(Ports.RXTX_PORT);
        LegacySerialPrinter.serial(Ports.peer(Ports.RXTX_PORT));
    }

    @AfterAll
    static void stop() {
        socat.destroy();
    }

    static Response get(String pathAndQuery) throws Exception {
        return TestSupport.get(pathAndQuery);
    }

    @Test
    @Order(1)
    void enumListsSerialPort() throws Exception {
        Response r = get("/enum");
        // The body must report code 1 and list the RXTX port name.
        assertTrue(r.body().contains("'code' : '1'") && r.body().contains(Ports.RXTX_PORT.toString()), r.body());
    }

    @Test
    @Order(2)
    void typelReadsCydavanType() throws Exception {
        // Unlike PrinterDialogsTest, only this test is skipped when RXTX reads are unusable.
        assumeTrue(Ports.rxtxReads(), "odczyt RXTX wywraca 64-bitową JVM");
        Response r = get("/typel?p=" + Ports.RXTX_PORT);
        assertTrue(r.body().contains("FP-600A"), r.body());
        assertEquals(200, get("/close").status());
    }

    @Test
    @Order(3)
    void openFileSendClose() throws Exception {
        Path lp = Ports.DIR.resolve("lp0.prn");
        // p names a plain file under Ports.DIR, so the bytes sent next land in that file.
        assertTrue(get("/open?d=5&p=" + lp).body().contains("'code' : '1'"));
        // b is hex: 1b4041 becomes the three bytes 0x1b, 0x40, 0x41 checked below.
        assertTrue(get("/send?b=1b4041").body().contains("'code' : '1'"));
        // The file is read only after close, which answers code 3.
        assertTrue(get("/close").body().contains("'code' : '3'"));
        assertArrayEquals(new byte[] {0x1b, 0x40, 0x41}, Files.readAllBytes(lp));
    }

    @Test
    @Order(4)
    void write2fileWritesOutputDat() throws Exception {
        // The test expects the hex bytes 0a0b in output.dat under Ports.DIR.
        assertTrue(get("/write2file?b=0a0b").body().contains("'code' : '1'"));
        assertArrayEquals(new byte[] {0x0a, 0x0b}, Files.readAllBytes(Ports.DIR.resolve("output.dat")));
    }

    @Test
    @Order(5)
    void openSerialSendRecvClose() throws Exception {
        // This local pty shadows the field and is destroyed in finally even when an assertion
        // fails.
        Process socat = Ports.pty(COM8);
        try {
            // The stub records every byte it receives; bytes() is compared with what /send wrote.
            LegacySerialPrinter posnet = LegacySerialPrinter.serial(Ports.peer(COM8));
            assertTrue(get("/open?d=5&p=" + COM8).body().contains("'code' : '1'"));
            assertTrue(get("/send?b=05").body().contains("'code' : '1'"));
            // r=1 asks for one byte; the stub's reply to 0x05 comes back as code 4 with the hex
            // value 6d.
            Response r = get("/recv?r=1");
            assertTrue(r.body().contains("'code' : '4'") && r.body().contains("'value' : '6d'"), r.body());
            assertTrue(get("/close").body().contains("'code' : '3'"));
            assertArrayEquals(new byte[] {0x05}, posnet.bytes());
        } finally {
            socat.destroy();
        }
    }

    @Test
    @Order(6)
    void openMissingSerialPortFails() throws Exception {
        // COM9 is never created, so the open fails with status 500.
        Response r = get("/open?d=5&p=" + Ports.DIR.resolve("COM9"));
        assertEquals(500, r.status(), r.body());
        // A close after the failed open answers status 202.
        assertEquals(202, get("/close").status());
    }

    @Test
    void timepropGivesReadTimeout() throws Exception {
        // The reported read timeout must be T=100.
        assertTrue(get("/timeprop").body().contains("'value' : 'T=100'"));
    }

    @Test
    void sleepWaits() throws Exception {
        long t = System.currentTimeMillis();
        assertTrue(get("/sleep?s=300").body().contains("'code' : '1'"));
        // Elapsed wall time must be at least the requested 300.
        assertTrue(System.currentTimeMillis() - t >= 300);
    }
}
