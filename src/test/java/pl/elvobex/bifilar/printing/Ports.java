package pl.elvobex.bifilar.printing;

import java.nio.file.Files;
import java.nio.file.Path;

import pl.elvobex.bifilar.TestSupport;

/** Pary pty (socat) dla testów portów szeregowych; katalog roboczy testów to katalog budowania. */
final class Ports {

    static final Path DIR = Path.of("").toAbsolutePath();
    /** Port, który RXTX pokazuje (gnu.io.rxtx.SerialPorts); nazwa z COM, bo SerialLink tylko takie otwiera jako szeregowe. */
    static final Path RXTX_PORT = DIR.resolve("COM1");

    static {
        System.setProperty("gnu.io.rxtx.SerialPorts", RXTX_PORT.toString());
    }

    /** RXTX odczyt w 64-bitowej JVM (aarch64, amd64) wywraca ją (SIGSEGV w librxtxSerial read_byte_array). */
    static boolean rxtxReads() {
        return !System.getProperty("sun.arch.data.model").equals("64");
    }

    /** Para pty: port programu i jego drugi koniec (dla zastępnika). */
    static Process pty(Path port) throws Exception {
        Path peer = Path.of(port + ".peer");
        Files.deleteIfExists(port);
        Files.deleteIfExists(peer);
        Process p = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + peer).start();
        for (int i = 0; i < 50 && !(Files.exists(port) && Files.exists(peer)); i++) {
            TestSupport.sleep(100);
        }
        return p;
    }

    static String peer(Path port) {
        return port + ".peer";
    }
}
