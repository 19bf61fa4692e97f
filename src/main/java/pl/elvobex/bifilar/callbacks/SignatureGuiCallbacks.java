/*
 * Swing implementation of SignatureCallbacks: asks for a password and lets the user pick a
 * certificate or DSS private key entry from a table in a modal dialog. Each public Get method
 * builds a JAAS callback, hands it to an inner handler that shows the dialog and fills the
 * callback, then reads the result back. Picks come from the certificates or dssPrivateKeyEntries
 * list, which must be set beforehand and whose order matches the table rows. Cancelling or closing
 * any dialog throws CancellationException out of the Get method, and static row builders format
 * subject, issuer, serial and expiry for the tables.
 */
package pl.elvobex.bifilar.callbacks;

import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CancellationException;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.ChoiceCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

import pl.elvobex.bifilar.misc.Utils;

public class SignatureGuiCallbacks implements SignatureCallbacks {
    private static final Logger log = Logger.getLogger(SignatureGuiCallbacks.class.getName());
    private Image img;
    /**
     * Source of the certificate table; the returned certificate is the one at the selected row
     * index.
     */
    private List<X509Certificate> certificates;
    /**
     * Source of the key table, read by GetDssPrivateKeyListCallback in the same row-to-index way.
     */
    private List <DSSPrivateKeyEntry> dssPrivateKeyEntries;
    /**
     * Title of the password dialog only; the list dialogs use fixed titles.
     */
    private String dialogTitle = "Zaloguj się do urządzenia zabezpieczającego";
    /**
     * Label text above the password field, read when GetPasswordFromCallback creates its
     * PasswordCallback, so it must be set before that call.
     */
    private String passwordDialogText = "Hasło:";

    public SignatureGuiCallbacks(){}

    public SignatureGuiCallbacks(List<X509Certificate> certificates){
        this.certificates = certificates;
    }

    public SignatureGuiCallbacks(Image image) {
        this.img = image;
    }

    /**
     * Returns the typed password as a String. The handler either fills the PasswordCallback or
     * throws CancellationException, which is unchecked and so passes through the catch clause to
     * the caller.
     */
    @Override
    public String GetPasswordFromCallback() {
        CallbackHandler callbackHandler = new MyCallbackHandler();
        PasswordCallback passwordCallback = new PasswordCallback(passwordDialogText, false);

        try {
            callbackHandler.handle(new Callback[]{passwordCallback});
        } catch (IOException | UnsupportedCallbackException e) {
            log.info(e.getMessage());
        }

        return new String(passwordCallback.getPassword());
    }

    /**
     * Requires certificates to be set. The one-element choice array only satisfies
     * ChoiceCallback's constructor; the handler overwrites the selected index with the table row
     * picked.
     */
    @Override
    public X509Certificate GetCertificateListCallback() {
        CallbackHandler callbackHandler = new MyCallbackHandler();

        ChoiceCallback choiceCallback = new ChoiceCallback(
                "Hasło:",
                new String[]{" "}, 0,
                false
        );
        try {
            callbackHandler.handle(new Callback[]{choiceCallback});
        } catch (IOException | UnsupportedCallbackException e) {
            log.info(e.getMessage());
        }

        return certificates.get(choiceCallback.getSelectedIndexes()[0]);
    }

    /**
     * Same pattern as GetCertificateListCallback, but routed to DssPrivateKeyCallbackHandler and
     * indexed into dssPrivateKeyEntries, which must be set first.
     */
    @Override
    public DSSPrivateKeyEntry GetDssPrivateKeyListCallback() {
        CallbackHandler callbackHandler = new DssPrivateKeyCallbackHandler();

        ChoiceCallback choiceCallback = new ChoiceCallback(
                "Hasło:",
                new String[]{" "}, 0,
                false
        );
        try {
            callbackHandler.handle(new Callback[]{choiceCallback});
        } catch (IOException | UnsupportedCallbackException e) {
            log.info(e.getMessage());
        }

        return dssPrivateKeyEntries.get(choiceCallback.getSelectedIndexes()[0]);
    }

    /**
     * Handles only choice callbacks: each one is cast straight to ChoiceCallback, so another type
     * ends in ClassCastException rather than UnsupportedCallbackException.
     */
    private class DssPrivateKeyCallbackHandler implements CallbackHandler{

        @Override
        public void handle(Callback[] callbacks) {
            for (Callback callback : callbacks) {
                getDssPrivateKeyCallback((ChoiceCallback) callback);
            }
        }

        /**
         * Shows one row per key entry, built by dssPrivateKeyRow in list order, and stores the
         * chosen row as the callback's selected index.
         */
        private void getDssPrivateKeyCallback(ChoiceCallback choiceCallback){
            JPanel panel = new JPanel();
            panel.setLayout(new GridLayout(1, 1));

            Vector<String> headers = new Vector();
            Vector<Vector> rowData = new Vector();

            headers.addElement("Podmiot");
            headers.addElement("Wystawca");
            headers.addElement("Numer seryjny");
            headers.addElement("Wygasa dnia");

            for (DSSPrivateKeyEntry key : dssPrivateKeyEntries) {
                rowData.addElement(dssPrivateKeyRow(key));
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
            // Preselects the first row so pressing OK without clicking picks index 0; the key list
            // must not be empty for this call.
            table.setRowSelectionInterval(0, 0);
            // With no default editor for Object, cells cannot be edited, as the Vector-backed
            // model reports Object for every column.
            table.setDefaultEditor(Object.class, null);


            // Widens each column from its minimum to the widest rendered cell plus intercell
            // spacing, capped at its maximum; headers are not measured. Example: minimum 15, cells
            // of 90 and 140 pixels, spacing 1, give 141.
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

            // Undecorated frame with no content used as dialog owner to carry the icon; an
            // IOException while reading the image keeps the default icon.
            JFrame wrapper = new JFrame("Wybierz certyfikat");
            wrapper.setUndecorated(true);
            wrapper.setLocationRelativeTo(null);
            try {
                BufferedImage image = ImageIO.read(getClass().getResourceAsStream("/elvobex_pion2.gif"));
                wrapper.setIconImage(image);
            } catch (IOException ignored) {}

            JOptionPane pane = new JOptionPane(panel, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
            JDialog dialog = pane.createDialog(wrapper,"Lista certyfikatów");
            dialog.setAlwaysOnTop(true);
            dialog.setSize(760, 400);
            dialog.setLocationRelativeTo(null);
            // Showing the modal dialog blocks until it closes; both windows are then disposed
            // before the result is read from the pane.
            wrapper.setVisible(true);
            dialog.setVisible(true);
            dialog.dispose();
            wrapper.dispose();

            // Closing the dialog window leaves a null value, mapped to Cancel here.
            int retVal = pane.getValue() != null ? (int) pane.getValue() : JOptionPane.CANCEL_OPTION;

            // OK stores the selected row; Cancel throws CancellationException, which propagates to
            // the Get method's caller.
            switch (retVal) {
                case JOptionPane.OK_OPTION:
                    choiceCallback.setSelectedIndex(table.getSelectedRow());
                    break;
                case JOptionPane.CANCEL_OPTION:
                    throw new CancellationException("Anulowane przez użytkownika");
            }

        }
    }

    /**
     * Dispatches password callbacks to the password dialog and choice callbacks to the certificate
     * table; any other type raises UnsupportedCallbackException.
     */
    private class MyCallbackHandler implements CallbackHandler {
        @Override
        public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
            for (Callback callback : callbacks) {
                if (callback instanceof PasswordCallback) {
                    getPasswordCallback((PasswordCallback) callback);
                } else {
                    if (!(callback instanceof ChoiceCallback))
                        throw new UnsupportedCallbackException(callback, "Callback error " + callback.getClass().getName());
                    getCertificateCallback((ChoiceCallback) callback);
                }
            }
        }

        /**
         * Shows a masked field under the callback's prompt; OK stores the typed characters in the
         * callback, while Cancel or closing the window throws CancellationException.
         */
        private void getPasswordCallback(PasswordCallback passwordCallback){
            final JTextField JTextField_Password = new JPasswordField(20);
            JPanel panel = new JPanel();
            panel.setLayout(new GridLayout(2, 1));
            JLabel label = new JLabel(passwordCallback.getPrompt());
            label.setFont(new Font("Arial", Font.PLAIN, 12));
            panel.add(label);
            panel.add(JTextField_Password);
            JFrame wrapper = new JFrame("Podaj hasło");
            wrapper.setUndecorated(true);
            wrapper.setLocationRelativeTo(null);
            try {
                BufferedImage image = ImageIO.read(SignatureGuiCallbacks.class.getResourceAsStream("/elvobex_pion2.gif"));
                wrapper.setIconImage(image);
            } catch (IOException ignored) {}

            JOptionPane pane = new JOptionPane(panel, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
            pane.setIcon(new ImageIcon(getClass().getResource("/btn_key.png")));

            JDialog dialog = pane.createDialog(wrapper,dialogTitle);
            dialog.setAlwaysOnTop(true);

            // Moves keyboard focus into the password field once the dialog window opens, so typing
            // starts there without a click.
            dialog.addWindowListener(new WindowAdapter() {
                @Override
                public void windowOpened(WindowEvent e) {
                    JTextField_Password.requestFocusInWindow();
                }
            });

            wrapper.setVisible(true);

            dialog.setVisible(true);
            dialog.dispose();
            wrapper.dispose();

            // A null value from closing the window counts as Cancel; only OK returns normally.
            int retVal = pane.getValue() != null ? (int) pane.getValue() : JOptionPane.CANCEL_OPTION;

            if (retVal == JOptionPane.OK_OPTION) {
                passwordCallback.setPassword(JTextField_Password.getText().toCharArray());
                return;
            }

            throw new CancellationException("Anulowane przez użytkownika");
        }

        /**
         * Builds the certificate table from certificates via certificateRow, in list order, and
         * writes the selected row back as the choice index; layout and result handling match
         * getDssPrivateKeyCallback.
         */
        private void getCertificateCallback(ChoiceCallback choiceCallback) {
            JPanel panel = new JPanel();
            panel.setLayout(new GridLayout(1, 1));

            Vector<String> headers = new Vector<String>();
            Vector<Vector> rowData = new Vector<Vector>();

            headers.addElement("Podmiot");
            headers.addElement("Wystawca");
            headers.addElement("Numer seryjny");
            headers.addElement("Wygasa dnia");

            for (X509Certificate cert : certificates) {
                rowData.addElement(certificateRow(cert));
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
            // Needs at least one certificate, as the first row is preselected.
            table.setRowSelectionInterval(0, 0);
            table.setDefaultEditor(Object.class, null);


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

            JFrame wrapper = new JFrame("Wybierz certyfikat");
            wrapper.setUndecorated(true);
            wrapper.setLocationRelativeTo(null);
            try {
                BufferedImage image = ImageIO.read(getClass().getResourceAsStream("/elvobex_pion2.gif"));
                wrapper.setIconImage(image);
            } catch (IOException ignored) {}

            JOptionPane pane = new JOptionPane(panel, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
            JDialog dialog = pane.createDialog(wrapper,"Lista certyfikatów");
            dialog.setAlwaysOnTop(true);
            dialog.setSize(760, 400);
            dialog.setLocationRelativeTo(null);
            wrapper.setVisible(true);
            dialog.setVisible(true);
            dialog.dispose();
            wrapper.dispose();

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

    /** Wiersz listy kluczy: podmiot, wystawca, numer seryjny, data wygaśnięcia certyfikatu. */
    static Vector<String> dssPrivateKeyRow(DSSPrivateKeyEntry key) {
        // A new formatter per call keeps this static method free of shared SimpleDateFormat state,
        // which is not thread-safe; dates use the default time zone.
        final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy");
        Vector<String> singleRow = new Vector();
        CertificateToken certificate = key.getCertificate();

        // Starts with the full RFC 2253 subject as a fallback. If the subject has no CN, indexing
        // the empty RDN array throws and the fallback stays; otherwise the first CN value is used,
        // e.g. "CN=Signer,O=Org" gives "Signer".
        String subjectName = certificate.getSubject().getRFC2253();
        try {
            X500Name x500Name = new X500Name(certificate.getSubject().getRFC2253());
            RDN cn = x500Name.getRDNs(BCStyle.CN)[0];
            subjectName = IETFUtils.valueToString(cn.getFirst().getValue());
        } catch (Exception ignored){}
        singleRow.addElement(subjectName);

        // Takes the issuer CN by splitting the RFC 2253 string on commas; the last part containing
        // "CN=" wins, and without one the full DN is shown. Example: "CN=Issuer CA,O=Org,C=PL"
        // gives "Issuer CA".
        String DN = certificate.getIssuer().getRFC2253();
        String[] split = DN.split(",");
        for (String x : split) {
            if (x.contains("CN=")) {
                DN = x.trim().replace("CN=", "");
            }
        }
        singleRow.addElement(DN);
        // Only the low 32 bits of the serial survive intValue, shown as uppercase hex after a
        // fixed "00:" prefix; serial 255 gives "00:FF" and serial 0x1234567890 gives
        // "00:34567890".
        singleRow.addElement("00" + ":" + Integer.toHexString(certificate.getSerialNumber().intValue()).toUpperCase());
        singleRow.addElement(DATE_FORMAT.format(certificate.getNotAfter()));
        return singleRow;
    }

    /** Wiersz listy certyfikatów: podmiot, wystawca, numer seryjny, data wygaśnięcia. */
    static Vector<String> certificateRow(X509Certificate cert) {
        final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy");
        Vector<String> singleRow = new Vector<String>();

        String subjectName = Utils.getCnFromDn(cert.getSubjectX500Principal());
        singleRow.addElement(subjectName);

        String issuerName = Utils.getCnFromDn(cert.getIssuerX500Principal());
        singleRow.addElement(issuerName);

        // Same serial format as dssPrivateKeyRow: low 32 bits of the serial in uppercase hex after
        // "00:".
        singleRow.addElement("00" + ":" + Integer.toHexString(cert.getSerialNumber().intValue()).toUpperCase());

        singleRow.addElement(DATE_FORMAT.format(cert.getNotAfter()));
        return singleRow;
    }

    /**
     * Replaces the list backing the certificate table; call before GetCertificateListCallback.
     */
    @Override
    public void setCertificates(List<X509Certificate> certificates) {
        this.certificates = certificates;
    }

    /**
     * Replaces the list backing the key table; call before GetDssPrivateKeyListCallback.
     */
    @Override
    public void setDssPrivateKeyEntries(List<DSSPrivateKeyEntry> dssPrivateKeyEntries) {
        this.dssPrivateKeyEntries = dssPrivateKeyEntries;
    }

    /**
     * Applies to the password dialog only, from the next GetPasswordFromCallback onwards.
     */
    public void setDialogTitle(String dialogTitle) {
        this.dialogTitle = dialogTitle;
    }

    public void setPasswordDialogText(String passwordDialogText) {
        this.passwordDialogText = passwordDialogText;
    }
}
