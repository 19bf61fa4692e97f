/*
 * Redirects standard output and standard error so that each write goes both to the console and to
 * one log file opened for appending.
 */
package pl.elvobex.bifilar.app.logs;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Kopiuje System.out i System.err do pliku w katalogu logów (RuntimeVars.logDirPath).
 */
public class StandardOutputLogger {

    public static void startLoggingToFile() {
        try {
            // Both replaced streams share this one file stream, opened in append mode.
            OutputStream file = new FileOutputStream(LogsUtils.createLogFile("BIFILAR_LOG_"), true);
            System.setOut(tee(System.out, file));
            System.setErr(tee(System.err, file));
        } catch (IOException e) {
            // On failure, output stays on the console only.
            System.err.println("Nie można utworzyć pliku logu: " + e);
        }
    }

    private static PrintStream tee(PrintStream console, OutputStream file) {
        return new PrintStream(new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                console.write(b);
                // The console is written first; if that write throws, the file misses the byte.
                file.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                console.write(b, off, len);
                file.write(b, off, len);
            }

            @Override
            public void flush() throws IOException {
                console.flush();
                file.flush();
            }
        }, true);
    }
}
