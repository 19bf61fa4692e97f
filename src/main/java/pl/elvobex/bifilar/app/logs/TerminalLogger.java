/*
 * Appends lines to one timestamped log file opened when the class is first used; if the file
 * cannot be created, a notice goes to standard output and every later log call does nothing.
 */
package pl.elvobex.bifilar.app.logs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class TerminalLogger {

    private static FileOutputStream fileOutStream;

    static {
        configure();
    }

    private static void configure() {
        try {
            File logfile = LogsUtils.createLogFile("TERMINAL_LOG_");
            fileOutStream = new FileOutputStream(logfile);
            System.out.println("Created log file: " + logfile.getAbsolutePath());
        } catch (IOException e) {
            System.out.println("Failed to create log file. Continuing...");
        }
    }

    public static void log(String line) {
        // no log file could be created; logging is skipped
        if (fileOutStream == null) {
            return;
        }
        try {
            // The text is written as UTF-8 and the separator in the platform charset, straight to
            // the unbuffered stream; a write error surfaces as an unchecked exception.
            fileOutStream.write(line.getBytes(StandardCharsets.UTF_8));
            fileOutStream.write(System.getProperty("line.separator").getBytes());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
