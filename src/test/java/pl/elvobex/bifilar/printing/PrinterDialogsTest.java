/*
 * Drives the POSNET and Cydavan Swing dialogs against a pseudo-terminal serial port whose other
 * end is served by a stub printer. Setup is skipped when RXTX reads are not usable; otherwise it
 * opens the pty pair with Ports.pty and attaches LegacySerialPrinter to the peer end, and teardown
 * destroys that process. Each test opens its dialog, waits in selectPort until the port list is
 * filled and picks the first entry, then clicks buttons located by their text with the depth-first
 * find and compares the messages the dialog shows.
 */
package pl.elvobex.bifilar.printing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pl.elvobex.bifilar.TestSupport;
import pl.elvobex.bifilar.sdf.cydavan.CydavanDialog;
import pl.elvobex.bifilar.sdf.posnet.PosnetDialog;
import pl.elvobex.bifilar.stubs.LegacySerialPrinter;

/** Okna z zasobnika "Drukarka POSNET" i "Drukarka Cydavan" na porcie RXTX (pty) z zastępnikiem drukarki. */
class PrinterDialogsTest {

    /**
     * Stays null when the assumption in start aborts setup, which is why stop checks it.
     */
    static Process socat;

    @BeforeAll
    static void start() throws Exception {
        assumeTrue(Ports.rxtxReads(), "odczyt RXTX wywraca 64-bitową JVM");
        socat = Ports.pty(Ports.RXTX_PORT);
        // The stub listens on the peer end, so whatever the dialog writes to RXTX_PORT reaches it.
        LegacySerialPrinter.serial(Ports.peer(Ports.RXTX_PORT));
    }

    @AfterAll
    static void stop() {
        if (socat != null) {
            socat.destroy();
        }
    }

    @Test
    void posnetBeep() throws Exception {
        PosnetDialog.showPosnetDialog();
        Window w = selectPort(PosnetDialog.class);
        // invokeLater keeps the test thread free to poll for the option pane the click opens;
        // invokeAndWait would not return while a modal pane is still open.
        EventQueue.invokeLater(() -> find(w, AbstractButton.class, b -> b.getText().equals("Dźwięk Posnet")).doClick());
        String msg = null;
        // Polls at most 100 times at 100 ms, about 10 s, and stops once a message has been read.
        for (int i = 0; i < 100 && msg == null; i++) {
            TestSupport.sleep(100);
            for (Window d : Window.getWindows()) {
                JOptionPane p = d.isShowing() ? find(d, JOptionPane.class, x -> true) : null;
                if (p != null) {
                    msg = String.valueOf(p.getMessage());
                    // Disposed on the event thread and waited for, so the same pane is not read
                    // again on the next poll.
                    EventQueue.invokeAndWait(d::dispose);
                }
            }
        }
        w.dispose();
        // msg is still null when no pane showed within the wait, and the assertion fails.
        assertEquals("Jeśli słychać dźwięk to połączenie z drukarką działa.", msg);
    }

    @Test
    void cydavanTypeStateReportBuffer() throws Exception {
        CydavanDialog.showCydavanDialog();
        Window w = selectPort(CydavanDialog.class);
        JTextArea out = find(w, JTextArea.class, x -> true);
        StringBuilder all = new StringBuilder();
        // Clicked in this order; the expected string shows that each click leaves only its own
        // message in the text area.
        for (String button : new String[] {"Sprawdź typ", "Sprawdź stan", "Drukuj raport dobowy", "Czyść bufor"}) {
            // Click and read run in one event-thread task, so output written synchronously by the
            // button handler is already in the text area when it is read.
            EventQueue.invokeAndWait(() -> {
                find(w, AbstractButton.class, b -> b.getText().equals(button)).doClick();
                all.append(out.getText().trim()).append('|');
            });
        }
        w.dispose();
        assertEquals("FP-600A w wersji 5-cio stawkowej|OK.Można rozpocząć pracę z drukarką.|"
                + "Po wydrukowaniu sprawdź poprawność raportu.|bufor wyczyszczony|", all.toString());
    }

    /** Czeka na okno typu type z portem RXTX na liście i go wybiera. */
    static Window selectPort(Class<?> type) throws Exception {
        // Waits up to about 10 s for a showing window of the given class whose port list is not
        // empty.
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) {
                JList<?> list = type.isInstance(w) && w.isShowing() ? find(w, JList.class, x -> true) : null;
                if (list != null && list.getModel().getSize() > 0) {
                    // Index 0 is expected to be RXTX_PORT, and the assertion fails when another
                    // port is listed first.
                    EventQueue.invokeAndWait(() -> list.setSelectedIndex(0));
                    assertEquals(Ports.RXTX_PORT.toString(), list.getSelectedValue());
                    return w;
                }
            }
            TestSupport.sleep(100);
        }
        throw new AssertionError("brak okna z portem: " + type);
    }

    @SuppressWarnings("unchecked")
    static <T> T find(Component c, Class<T> type, Predicate<T> p) {
        if (type.isInstance(c) && p.test((T) c)) {
            return (T) c;
        }
        if (c instanceof Container k) {
            for (Component child : k.getComponents()) {
                T f = find(child, type, p);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }
}
