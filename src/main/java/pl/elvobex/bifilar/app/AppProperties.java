/*
 * Loads settings once, when the class loads: built-in defaults come from a classpath resource, and
 * a per-user file is layered over them. get reads through both layers. set stores one change and
 * rewrites the whole user file. getAll merges both layers into one flat copy.
 */
package pl.elvobex.bifilar.app;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Ustawienia programu: wartości domyślne z zasobu bifilar.properties,
 * nadpisane plikiem użytkownika ~/.bifilar/bifilar.properties, do którego zapisuje {@link #set}.
 */
public class AppProperties {

    private static final Logger log = Logger.getLogger(AppProperties.class.getName());

    private static final Path userFile = Paths.get(System.getProperty("user.home"), ".bifilar", "bifilar.properties");

    private static final Properties defaults = new Properties();

    /**
     * Chained to defaults, so getProperty falls back to them. store, however, writes only the
     * entries of this layer, so defaults never reach the user file.
     */
    private static final Properties properties = new Properties(defaults);

    static {
        try (InputStream is = AppProperties.class.getResourceAsStream("/bifilar.properties")) {
            defaults.load(is);
        } catch (Exception e) {
            // A missing resource gives a null stream, which load rejects. The exception is logged
            // here, and the defaults stay empty.
            log.log(Level.SEVERE, "Nie można załadować bifilar.properties", e);
        }
        if (Files.exists(userFile)) {
            try (InputStream is = Files.newInputStream(userFile)) {
                properties.load(is);
            } catch (IOException e) {
                log.log(Level.SEVERE, "Nie można załadować " + userFile, e);
            }
        }
    }

    /**
     * Wartość ustawienia lub "" gdy go brak.
     */
    public static String get(String key) {
        return properties.getProperty(key, "");
    }

    /**
     * Zmienia ustawienie i zapisuje je w pliku użytkownika.
     */
    public static synchronized void set(String key, String value) throws IOException {
        properties.setProperty(key, value);
        // Creates the folder on the first save.
        Files.createDirectories(userFile.getParent());
        try (OutputStream os = Files.newOutputStream(userFile)) {
            properties.store(os, "BIFILAR");
        }
    }

    public static Set<Map.Entry<Object, Object>> getAll() {
        Properties all = new Properties();
        // Defaults go in first, so user values overwrite them on equal keys.
        all.putAll(defaults);
        all.putAll(properties);
        return all.entrySet();
    }
}
