/*
 * Creates a timestamped .txt log file under a fixed subdirectory of the JVM temporary directory,
 * creating the directory and the file when missing, and returns it so a caller such as
 * TerminalLogger can open it.
 */
package pl.elvobex.bifilar.app.logs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogsUtils {

    public static File createLogFile(String fileName) throws IOException {
        Path logDirPath = Paths.get(System.getProperty("java.io.tmpdir"), "BIFILAR_LOGS");
        if (!Files.exists(logDirPath)) {
            Files.createDirectory(logDirPath);
        }
        // kk is hour-of-day 1–24; two calls with the same prefix in the same second build the same
        // name, and the existing file is reused.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_kk-mm-ss");
        Date date = new Date(System.currentTimeMillis());
        String logFileName = fileName + formatter.format(date) + ".txt";
        Path filePath = Paths.get(logDirPath + File.separator + logFileName);
        if (!Files.exists(filePath)) {
            Files.createFile(filePath);
        }
        return filePath.toFile();
    }
}
