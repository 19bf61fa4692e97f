/*
 * Lets the user pick one PKCS#11 token from a list in a modal Swing dialog and returns the chosen
 * position in that list. getPkcs11SlotCallback wraps a placeholder ChoiceCallback and passes it to
 * the inner handler, which calls getSlotCallback to show a table of token labels and serials and
 * writes the selected row back into the callback. Cancelling or closing the dialog raises
 * CancellationException, which propagates out of getPkcs11SlotCallback.
 */
package pl.elvobex.bifilar.callbacks;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CancellationException;

import javax.imageio.ImageIO;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.ChoiceCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import pl.elvobex.bifilar.pkcs11.Pkcs11TokenInfo;

public class Pkcs11GuiCallbacks implements Pkcs11Callbacks {
    /**
     * Token list shown as table rows in list order, so a selected row number is also an index into
     * this list.
     */
    private List<Pkcs11TokenInfo> infos;

    public Pkcs11GuiCallbacks(List<Pkcs11TokenInfo> infos){
        this.infos = infos;
    }

    /**
     * The single " " choice only satisfies ChoiceCallback's need for a non-empty array; the real
     * options come from infos, and the index the handler sets is read back here.
     */
    @Override
    public int getPkcs11SlotCallback() {
        CallbackHandler callbackHandler = new MyCallbackHandler();
        ChoiceCallback choiceCallback = new ChoiceCallback(
                "Hasło:",
                new String[]{" "}, 0,
                false
        );
        try {
            callbackHandler.handle(new Callback[]{choiceCallback});
        } catch (IOException | UnsupportedCallbackException e) {
        }

        return choiceCallback.getSelectedIndexes()[0];
    }

    /**
     * Handles each callback in turn and rejects any type other than ChoiceCallback with
     * UnsupportedCallbackException.
     */
    private class MyCallbackHandler implements CallbackHandler {
        @Override
        public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
            for (Callback callback : callbacks) {
                if (!(callback instanceof ChoiceCallback))
                    throw new UnsupportedCallbackException(callback, "Callback error " + callback.getClass().getName());
                getSlotCallback((ChoiceCallback) callback);
            }
        }
    }

    private void getSlotCallback(ChoiceCallback choiceCallback) {
        JPanel panel = new JPanel();
        panel.setLayout(new GridLayout(1, 1));

        Vector<String> headers = new Vector<String>();
        Vector<Vector> rowData = new Vector<Vector>();

        headers.addElement("Nazwa");
        headers.addElement("Numer seryjny");

        for (Pkcs11TokenInfo info : infos) {
            Vector<String> singleRow = new Vector<String>();
            singleRow.addElement(info.tokenLabel);
            singleRow.addElement(info.tokenSerial);
            rowData.addElement(singleRow);
        }

        JTable table = new JTable(rowData, headers);
        table.setShowGrid(false);
        table.setRowSelectionAllowed(true);
        panel.add(new JScrollPane(table));
        table.setPreferredScrollableViewportSize(table.getPreferredSize());
        table.setFillsViewportHeight(true);
        table.setSelectionMode(
                ListSelectionModel.SINGLE_SELECTION);
        table.setFont(new Font("Arial", Font.PLAIN, 14));
        table.setRowHeight(24);
        // Preselects the first row, so OK without a click returns index 0; this call needs at
        // least one token in infos.
        table.setRowSelectionInterval(0, 0);
        // Removing the default editor for Object makes every cell read-only, since the
        // Vector-based model reports Object as each column class.
        table.setDefaultEditor(Object.class, null);

        // Sizes each column to its widest rendered cell plus intercell spacing, starting from the
        // minimum width and capped at the maximum; e.g. cells 80 and 120 wide with spacing 1 give
        // 121. Header text is not measured.
        for (int column = 0; column < table.getColumnCount(); column++) {
            TableColumn tableColumn = table.getColumnModel().getColumn(column);
            int preferredWidth = tableColumn.getMinWidth();
            int maxWidth = tableColumn.getMaxWidth();

            for (int row = 0; row < table.getRowCount(); row++) {
                TableCellRenderer cellRenderer = table.getCellRenderer(row, column);
                Component c = table.prepareRenderer(cellRenderer, row, column);
                int width = c.getPreferredSize().width + table.getIntercellSpacing().width;
                preferredWidth = Math.max(preferredWidth, width);

                if (preferredWidth >= maxWidth) {
                    preferredWidth = maxWidth;
                    break;
                }
            }
            tableColumn.setPreferredWidth(preferredWidth);
        }

        // An undecorated frame with no content acts as the dialog owner and carries the icon
        // image; an IOException while reading leaves the default icon.
        JFrame wrapper = new JFrame("Wybierz urządzenie");
        wrapper.setUndecorated(true);
        wrapper.setLocationRelativeTo(null);
        try {
            BufferedImage image = ImageIO.read(getClass().getResourceAsStream("/elvobex_pion2.gif"));
            wrapper.setIconImage(image);
        } catch (IOException ignored) {}

        JOptionPane pane = new JOptionPane(panel, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
        JDialog dialog = pane.createDialog(wrapper,"Lista urządzeń");
        dialog.setAlwaysOnTop(true);
        dialog.setSize(640, 300);
        dialog.setLocationRelativeTo(null);
        // The owner is shown first; the modal dialog then blocks here until closed, after which
        // both windows are released.
        wrapper.setVisible(true);
        dialog.setVisible(true);
        dialog.dispose();
        wrapper.dispose();

        // A closed window leaves a null value, handled as Cancel; OK copies the selected row into
        // the callback and Cancel throws CancellationException.
        int retVal = pane.getValue() != null ? (int) pane.getValue() : JOptionPane.CANCEL_OPTION;

        switch (retVal) {
            case JOptionPane.OK_OPTION:
                choiceCallback.setSelectedIndex(table.getSelectedRow());
                break;
            case JOptionPane.CANCEL_OPTION:
                throw new CancellationException("Anulowane przez użytkownika");
        }
    }
}
