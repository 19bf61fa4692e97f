/*
 * Shows a one-button information message in an undecorated, always-on-top frame that is shared
 * across calls. display stores the message as HTML in a static field. If the frame is not already
 * showing, display starts a helper thread that waits on the Swing event thread while displayDialog
 * shows the message and then disposes the frame.
 */
package pl.elvobex.bifilar.app;

import java.awt.EventQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class InfoDialog {


    private static final Logger log = Logger.getLogger(InfoDialog.class.getName());


    private static JFrame singletonFrame;


    /**
     * Creates the frame on first use; synchronized so concurrent first callers share one instance.
     */
    private synchronized static JFrame getSingletonFrame() {
        if (singletonFrame == null) {
            JFrame frame = new JFrame("Informacja");
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.setLocationRelativeTo(null);
            frame.setUndecorated(true);
            frame.setAlwaysOnTop(true);
            singletonFrame = frame;
        }
        return singletonFrame;
    }

    
    /**
     * Arguments go through String.format, so a literal % in textContent must be written %%.
     */
    public static void displayFormat(String textContent, Object... args) {
        display(String.format(textContent, args));
    }

    private static String dialogText;


    public static void display(String textContent) {
        dialogText = String.format("<html><p>%s</p></html>", textContent);
        // A visible frame means a dialog is already open; only dialogText is replaced, and the
        // open dialog keeps its text.
        if (!getSingletonFrame().isVisible()) {
            new Thread(() -> {
                try {
                    // The helper thread, not the caller, waits for invokeAndWait, which runs
                    // displayDialog on the event dispatch thread.
                    EventQueue.invokeAndWait(InfoDialog::displayDialog);
                } catch (Exception e) {
                    log.log(Level.SEVERE, e.getMessage(), e);
                }
            }).start();
        }
    }


    private static void displayDialog() {
        JFrame frame = getSingletonFrame();
        frame.setVisible(true);
        String text = dialogText;
        JOptionPane.showOptionDialog(frame, text,
                "Informacja", JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE, null,
                new String[]{"OK"}, null);
        // dispose hides the frame, so the next display call opens a new dialog.
        frame.dispose();
    }
}
