/*
 * Loads native libraries by name, at most once per process, and records successful loads in a
 * shared set. Also reports the operating system family.
 */
package pl.elvobex.bifilar.misc;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Ładowanie bibliotek natywnych (RXTX).
 */
public class Library {

    private static final Logger log = Logger.getLogger(Library.class.getName());

    private static final Set<String> loaded = new HashSet<>();

    /**
     * Ładuje bibliotekę natywną raz; błąd tylko loguje.
     */
    public static synchronized void loadLibrary(String name) {
        // Only successful loads are recorded, so a name that failed is tried again on the next
        // call.
        if (loaded.contains(name)) {
            return;
        }
        try {
            System.loadLibrary(name);
            loaded.add(name);
        } catch (Throwable e) {
            log.log(Level.WARNING, "Nie można załadować biblioteki " + name + ": " + e);
        }
    }

    /**
     * Rodzina systemu operacyjnego: windows, linux, mac lub nazwa systemu.
     */
    public static String os() {
        String name = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        if (name.startsWith("windows")) {
            return "windows";
        } else if (name.startsWith("linux")) {
            return "linux";
        } else if (name.startsWith("mac")) {
            return "mac";
        }
        // Other systems return the whole lowercased name, for example "freebsd".
        return name;
    }
}
