/*
 * Shows a window listing serial port names and sends a test signal to a printer on the chosen
 * port. run sets the static portyVisible flag, shows the window, and fills the shared list model
 * from a background thread that walks the CommPortIdentifier names. dispose clears the flag, and
 * the tray menu checks it so a second copy is not opened. beepPosnet writes two bytes through
 * SerialLink, waits, and reads one byte to judge whether a printer answered.
 */
package pl.elvobex.bifilar.sdf;

import gnu.io.CommPortIdentifier;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;

/**
 * Wyświetla dostępne porty szeregowe.
 * 
 */
public class PortyDialog extends JFrame {

	private static final long serialVersionUID = -1223003357106891064L;
	private final JPanel contentPanel = new JPanel();

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		try {
			PortyDialog dialog = new PortyDialog();
			dialog.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			dialog.setVisible(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shared between the window and the search thread, which adds names to it. run installs it in
	 * place of the placeholder model.
	 */
	final DefaultListModel<String> model = new DefaultListModel<String>();
	private JList<String> list;
	private JLabel lbTytul;
	public static boolean portyVisible = false;

	/**
	 * Create the dialog.
	 */
	public PortyDialog() {
		setTitle("Porty szeregowe");
		setBounds(100, 100, 357, 218);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		// The panel has no layout manager, so every component added to it needs its own setBounds.
		contentPanel.setLayout(null);

		lbTytul = new JLabel("Wyszukiwanie dostępnych portów...");
		lbTytul.setBounds(34, 5, 259, 15);
		contentPanel.add(lbTytul);

		list = new JList<String>();
		// This fixed "com1"/"com2" model is only what appears when the window is opened through
		// main. run replaces it.
		list.setModel(new AbstractListModel<String>() {
			private static final long serialVersionUID = 1L;
			String[] values = new String[] { "com1", "com2" };

			public int getSize() {
				return values.length;
			}

			public String getElementAt(int index) {
				return values[index];
			}
		});
		list.setBorder(new BevelBorder(BevelBorder.LOWERED, null, null, null, null));
		list.setBounds(95, 32, 122, 67);
		contentPanel.add(list);
		
		JLabel lblNewLabel_1 = new JLabel("<html><small>Wybierz port i kliknij 'Dźwięk Posnet' aby wygenerować testowy sygnał dźwiękowy na drukarkach Posnet</small></html>");
		lblNewLabel_1.setBounds(34, 111, 280, 38);
		contentPanel.add(lblNewLabel_1);

		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
		{
			JButton okButton = new JButton("Dźwięk Posnet");
			okButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					beepPosnet();
				}
			});
			{
				buttonPane.add(okButton);
				// Makes Enter trigger the beep.
				getRootPane().setDefaultButton(okButton);
			}
		}
		
		JLabel lblNewLabel = new JLabel("            ");
		buttonPane.add(lblNewLabel);
		{
			JButton cancelButton = new JButton("Cancel");
			cancelButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					dispose();
				}
			});
			cancelButton.setActionCommand("Cancel");
			buttonPane.add(cancelButton);
		}
	}

	protected void beepPosnet() {
		String portName = list.getSelectedValue();
		// With nothing selected, a message is shown and no port is opened.
		if(portName==null) {
			JOptionPane.showMessageDialog(this, "wybierz port");
			return;
		}
		SerialLink sl = new SerialLink();
		sl.init();		
		sl.OpenName(portName, null);
		sl.WriteByte((byte) 0x04); // dźwięk
		sl.WriteByte((byte) 0x05);
		// The 300 ms pause gives the device time to answer before the single read.
		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
		}
		int res = sl.ReadByte(50);
		sl.ClosePort();
		// Any reply byte other than 'm', including a failed read, is reported as a missing or
		// unpowered printer.
		if(res!='m')				
			JOptionPane.showMessageDialog(this, "Błąd statusu, drukarka Posnet nie podłączona lub brak zasilania.\n");
	}

	/**
	 * Czyści listę, wyświetla dialog i wyszukuje porty w wątku obsługi.
	 */
	void run() {
		// The flag is set before the window appears, so a repeated menu click during the search is
		// ignored.
		portyVisible = true;
		model.clear();
		list.setModel(model);
		setVisible(true);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					try {
						// There is one pause before the search and another before each port, so
						// names show up one at a time about 300 ms apart.
						Thread.sleep(300);
					} catch (InterruptedException ignored) {
					}
					@SuppressWarnings("unchecked")
					Enumeration<CommPortIdentifier> portList = CommPortIdentifier.getPortIdentifiers();
					while (portList.hasMoreElements()) {
						try {
							Thread.sleep(300);
						} catch (InterruptedException ignored) {
						}
						CommPortIdentifier portId = portList.nextElement();
						model.addElement(portId.getName());
					}
					// This name is added after every search, whether or not it was found.
					model.addElement("/dev/ttyACM0");
					list.setModel(model);
				} finally {
					lbTytul.setText("Dostępne porty:");
				}
			}
		}).start();

	}

	/**
	 * Both Cancel and the window close button end here because of DISPOSE_ON_CLOSE. Resetting the
	 * flag lets the menu open the dialog again.
	 */
	public void dispose() {
		portyVisible = false;
		super.dispose();
	}

}
