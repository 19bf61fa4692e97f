/*
 * Lets the user export every regular file in the log directory into one zip archive, in a folder
 * they choose. showSaveLogsDialog has a helper thread run displayDialog on the Swing event thread.
 * displayDialog checks the directory and asks for confirmation, then choosePathAndSaveLogs picks
 * the folder and zipAndSaveFiles writes the archive. All dialogs are parented to one shared
 * undecorated, always-on-top frame that is shown while the dialogs run and disposed at the end.
 */
package pl.elvobex.bifilar.app.logs;

import java.awt.EventQueue;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.WindowConstants;

import pl.elvobex.bifilar.app.RuntimeVars;

public class SaveLogsDialog {

    private static final Logger log = Logger.getLogger(SaveLogsDialog.class.getName());

    /**
     * Created lazily and reused; its visibility doubles as the "export already open" flag tested
     * in showSaveLogsDialog.
     */
    private static JFrame singletonFrame;

    /**
     * Synchronized so two threads cannot both see null and build separate frames; dispose does not
     * clear the field, so a later call shows the same frame again.
     */
    private static synchronized JFrame getSingletonFrame() {
        if (singletonFrame == null) {
            JFrame frame = new JFrame("Zapis logów");
            frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            frame.setLocationRelativeTo(null);
            frame.setUndecorated(true);
            frame.setAlwaysOnTop(true);
            singletonFrame = frame;
        }
        return singletonFrame;
    }

    public static void showSaveLogsDialog() {
        // While a previous export is still on screen the call does nothing, so repeated triggers
        // open no second dialog.
        if (!getSingletonFrame().isVisible()) {
            // invokeAndWait throws if called on the event thread, so a fresh thread makes this
            // callable from any thread and blocks only that helper until the dialog ends.
            new Thread(() -> {
                try {
                    EventQueue.invokeAndWait(SaveLogsDialog::displayDialog);
                } catch (Exception e) {
                    log.log(Level.SEVERE, e.getMessage(), e);
                }
            }).start();
        }
    }


    private static void displayDialog() {
        JFrame frame = getSingletonFrame();
        frame.setVisible(true);
        if (checkIfLogDirExistsAndIsNotEmpty()) {
            String text = "<html><p>Proszę wybrać katalog do zapisu archiwum .zip zawierającego logi programu BIFILAR.</p></html>";
            // The only button is the custom one at index 0, which equals OK_OPTION; closing the
            // window returns CLOSED_OPTION (-1) and skips the export.
            int result = JOptionPane.showOptionDialog(frame,
                    text,
                    "Pobieranie logów",
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.PLAIN_MESSAGE,
                    null,
                    new String[]{"wybierz katalog"},
                    null);
            if (result == JOptionPane.OK_OPTION) {
                choosePathAndSaveLogs();
            }
        }
        // Reached on every path, including the missing or empty directory messages, so the frame
        // is hidden again and the next request is admitted.
        frame.dispose();
    }

    private static boolean checkIfLogDirExistsAndIsNotEmpty() {
        if (Files.exists(RuntimeVars.logDirPath)) {
            File dirFile = new File(String.valueOf(RuntimeVars.logDirPath));
            // listFiles returns null when the path is not a readable directory, so null and an
            // empty array are both treated as nothing to export.
            File[] fileList = dirFile.listFiles();
            if (fileList == null || fileList.length == 0) {
                JOptionPane.showMessageDialog(getSingletonFrame(), "<html>Katalog z logami BIFILAR jest pusty; nie można pobrać logów.</html>");
                return false;
            }
            return true;
        } else {
            JOptionPane.showMessageDialog(getSingletonFrame(), "<html>Katalog z logami BIFILAR nie istnieje; nie można pobrać logów.</html>");
            return false;
        }
    }

    private static void choosePathAndSaveLogs() {
        try {
            JFileChooser fc = new JFileChooser();
            fc.setMultiSelectionEnabled(false);
            fc.setDialogTitle("Wybór katalogu");
            fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            fc.setVisible(true);
            int dialogResult = fc.showSaveDialog(getSingletonFrame());
            if (dialogResult == JFileChooser.APPROVE_OPTION) {
                File saveDir = fc.getSelectedFile();
                // The archive name is fixed, so a file of that name already in the chosen folder
                // is overwritten.
                Path zipPath = Paths.get(saveDir.getAbsolutePath(), "BIFILAR_LOGS.zip");
                zipAndSaveFiles(new File(String.valueOf(RuntimeVars.logDirPath)).listFiles(), zipPath);
                JOptionPane.showMessageDialog(getSingletonFrame(), "<html>Zapisano pomyślnie!<br>Lokalizacja pliku: " + zipPath + "</html>");
            }
        } catch (Exception e) {
            // Any failure, from the chooser or while zipping, is logged and its message is
            // appended to the text shown to the user.
            log.log(Level.SEVERE, e.getMessage(), e);
            String errorText = "<html>Nie udało się zapisać logów w podanej lokalizacji.<br>" +
                    "Proszę spróbować ponownie w innej lokalizacji, a w razie dalszych niepowodzeń – skontaktować się z administratorem. | " + e.getMessage() + "</html>";
            JOptionPane.showMessageDialog(getSingletonFrame(), errorText);
        }
    }

    private static void zipAndSaveFiles(File[] files, Path zipPath) throws Exception {
        FileOutputStream fos = new FileOutputStream(String.valueOf(zipPath));
        ZipOutputStream zipOut = new ZipOutputStream(fos);

        // Subdirectories are skipped and each entry is named by the bare file name, so the archive
        // is flat.
        for (File fileToZip : files) {
            if (!fileToZip.isDirectory()) {
                FileInputStream fis = new FileInputStream(fileToZip);
                ZipEntry zipEntry = new ZipEntry(fileToZip.getName());
                zipOut.putNextEntry(zipEntry);
                final int chunk = 1024;
                byte[] bytes = new byte[chunk];
                int length;
                // read returns -1 only at end of stream; data is copied in 1024-byte chunks into
                // the current entry.
                while ((length = fis.read(bytes)) >= 0) {
                    zipOut.write(bytes, 0, length);
                }
                fis.close();
            }
        }
        zipOut.close();
        fos.close();
    }
}
