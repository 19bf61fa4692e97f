/*
 * Shows one shared Swing window with the buffered log text and keeps it current: BufferLogger's
 * observer appends each new message on the event thread, and the clear button empties both the
 * buffer and the view.
 */
package pl.elvobex.bifilar.sdf;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Okno "Log transmisji": pokazuje BufferLogger i dopisuje nowe linie.
 */
public class LogDialog {

    private static JFrame frame;

    private static JTextArea textArea;

    /**
     * Defers all window work to the event dispatch thread, so this can be called from any thread.
     */
    public static void showLogDialog() {
        SwingUtilities.invokeLater(LogDialog::run);
    }

    private static void run() {
        // The window and the observer are created only once; later calls reload the full text and
        // bring the same window to the front.
        if (frame == null) {
            frame = new JFrame("Log transmisji");
            textArea = new JTextArea(30, 80);
            textArea.setEditable(false);
            JButton clearButton = new JButton("Wyczyść");
            clearButton.addActionListener(e -> {
                BufferLogger.clear();
                textArea.setText("");
            });
            frame.add(new JScrollPane(textArea), BorderLayout.CENTER);
            frame.add(clearButton, BorderLayout.SOUTH);
            frame.pack();
            frame.setLocationRelativeTo(null);
            BufferLogger.setObserver(msg -> SwingUtilities.invokeLater(() -> textArea.append(msg + "\n")));
        }
        textArea.setText(BufferLogger.get());
        frame.setVisible(true);
        frame.toFront();
    }
}
