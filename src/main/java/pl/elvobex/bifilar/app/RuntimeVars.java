/*
 * Process-wide values: a log directory under the system temp directory and a library-loaded flag.
 */
package pl.elvobex.bifilar.app;

import java.nio.file.Path;
import java.nio.file.Paths;

public class RuntimeVars {

    public static final Path logDirPath = Paths.get(System.getProperty("java.io.tmpdir"), "BIFILAR_LOGS");

    public static boolean tpmLibraryLoaded = false;
}
