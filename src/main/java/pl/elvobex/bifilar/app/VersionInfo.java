/*
 * Exposes build metadata that is loaded once from build.properties on the classpath when the class
 * initializes. Each getter returns one property, or a fixed fallback text when the key is absent.
 * getFullVersion joins version and revision with a dot: version 2.1 with revision 7 gives "2.1.7".
 */
package pl.elvobex.bifilar.app;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class VersionInfo {

    private static final Logger log = Logger.getLogger(VersionInfo.class.getName());

    private static final Properties properties = new Properties();

    static {
        // Laduje build.properties z zasobow aplikacji

        try (InputStream is = VersionInfo.class.getClassLoader().getResourceAsStream("build.properties")){
            // A missing resource makes requireNonNull throw NullPointerException, which this catch
            // does not handle, so class initialization fails.
            properties.load(new InputStreamReader(Objects.requireNonNull(is)));
        } catch (IOException e) {
            log.log(Level.SEVERE, "Nie można załadować build.properties", e);
            // Any read failure ends the whole JVM with status 1.
            System.exit(1);
        }
    }
    

    public static String getVersionNo() {
        return properties.getProperty("version", "brak wersji");
    }
    

    public static String getRevision() {
        return properties.getProperty("revision", "");
    }
    

    public static String getFullVersion() {
        String revision = getRevision();
        // An empty revision, including the default for a missing key, returns the version number
        // alone.
        if (revision.isEmpty()) {
            return getVersionNo();
        }
        return String.format("%s.%s", getVersionNo(), revision);
    }


    public static String getDate() {
        return properties.getProperty("date", "brak daty");
    }


    public static String getYear() {
        return properties.getProperty("year", "brak roku");
    }


    public static String getProgramName() {
        return properties.getProperty("programName", "brak nazwy programu");
    }
}
