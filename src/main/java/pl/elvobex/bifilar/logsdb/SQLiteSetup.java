/*
 * Checks once, when its single instance is first requested, that sqlite.db exists, then loads the
 * SQLite JDBC driver and opens a test connection to log the driver name. The URI it keeps turns on
 * foreign key enforcement and is the one LogDAO uses for all of its connections.
 */
package pl.elvobex.bifilar.logsdb;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SQLiteSetup {

    private static final Logger log = Logger.getLogger(SQLiteSetup.class.getName());
    private static SQLiteSetup instance;
    private String sqliteUri;

    public static SQLiteSetup getInstance() {
        if (instance == null) {
            instance = new SQLiteSetup();
        }
        return instance;
    }

    public String getSqliteUri() {
        return sqliteUri;
    }

    private SQLiteSetup() {
        try {
            boolean dbFileFound;
            // Paths.get resolves the relative name against the process working directory, the same
            // directory the jdbc:sqlite URI points to.
            dbFileFound = Files.exists(Paths.get("sqlite.db"));
            if (!dbFileFound) {
                throw new RuntimeException("SQLite database file not found");
            }
            sqliteUri = "jdbc:sqlite:sqlite.db?foreign_keys=on";

            // Loads the driver class so that DriverManager can find a driver for the jdbc:sqlite
            // URI.
            Class.forName("org.sqlite.JDBC");
            try (Connection conn = DriverManager.getConnection(sqliteUri)) {
                if (conn != null) {
                    DatabaseMetaData meta = conn.getMetaData();
                    log.info("The driver name is " + meta.getDriverName());
                    log.info("Loaded SQLite database");
                } else {
                    throw new RuntimeException("Database connection is null");
                }
            }
        } catch (Throwable e) {
            log.log(Level.SEVERE, "SQLite database setup failed", e);
        }
    }
}
