/*
 * Swing window that lets the user pick a serial port and trigger the Posnet presence check, which
 * should make the printer give a test sound. showPosnetDialog() creates the window and calls
 * run(), which clears the list model and fills it with system port names on a background thread.
 * The button handler opens a SerialLink on the selected port with Posnet's port definition, runs
 * Posnet.sprawdzObecnoscDrukarki and shows its message. The static portyVisible flag is set in
 * run() and cleared in dispose(), and it keeps showPosnetDialog() from opening a second window.
 */
package pl.elvobex.bifilar.sdf.posnet;

import gnu.io.CommPortIdentifier;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.List;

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

import pl.elvobex.bifilar.sdf.PortyDialog;
import pl.elvobex.bifilar.sdf.SerialLink;

/**
 * Dialog listowy do obsługi drukarki Posnet
 *
 */
public class PosnetDialog extends JFrame{

	private static final long serialVersionUID = -1223003357106891064L;
	private final JPanel contentPanel = new JPanel();

	/**
	 * Standalone entry point; it doesn't call run(), so the list keeps the two fixed names set in
	 * the constructor and portyVisible stays false.
	 */
	public static void main(String[] args) {
		try {
			PosnetDialog dialog = new PosnetDialog();
			dialog.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			dialog.setVisible(true);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Shared model that run() clears and the background thread fills; it replaces the
	 * constructor's fixed model once run() is called.
	 */
	final DefaultListModel<String> model = new DefaultListModel<String>();
	private JList<String> list;
	private JLabel lbTytul;
	/**
	 * Static, so every instance shares it; it is true from run() until dispose().
	 */
	public static boolean portyVisible = false;
	Posnet posnet = new Posnet();
	
	/**
	 * Create the frame.
	 */

	public PosnetDialog() {
		setTitle("Porty szeregowe");
		setBounds(100, 100, 357, 218);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		// Null layout, so every child below is placed by its absolute bounds.
		contentPanel.setLayout(null);

		lbTytul = new JLabel("Wyszukiwanie dostępnych portów...");
		lbTytul.setBounds(34, 5, 259, 15);
		contentPanel.add(lbTytul);
		
		// Initial model with two fixed names; run() swaps in the model built from the system port
		// list.
		list = new JList<String>(
				new AbstractListModel<String>() {
					private static final long serialVersionUID = 1L;
					String[] values = new String[] {"com1", "com2"};
					public int getSize() {
						return values.length;
					}
					public String getElementAt(int index) {
						return values[index];
					}
				}
				);
		list.setBorder(new BevelBorder(BevelBorder.LOWERED, null, null, null, null));
		list.setBounds(95, 32, 122, 67);
		contentPanel.add(list);

		JLabel lblNewLabel_1 = new JLabel("<html><small>Wybierz port i kliknij 'Dźwięk Posnet' aby wygenerować testowy sygnał dźwiękowy na drukarkach Posnet</small></html>");
		lblNewLabel_1.setBounds(34, 111, 280, 38);
		contentPanel.add(lblNewLabel_1);

		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);

		JButton okButton = new JButton("Dźwięk Posnet");
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				sprawdzObecnoscDrukarki();
			}
		});
		buttonPane.add(okButton);
		// Pressing Enter in the window triggers the presence check.
		getRootPane().setDefaultButton(okButton);
		
		JLabel lblNewLabel = new JLabel("            ");
		buttonPane.add(lblNewLabel);

		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		cancelButton.setActionCommand("Cancel");
		buttonPane.add(cancelButton);
		
	}

	private void sprawdzObecnoscDrukarki() {
		// With nothing selected this is null, and the user is asked to pick a port instead of a
		// port being opened.
		String portName = list.getSelectedValue();
		if(portName == null) {
			JOptionPane.showMessageDialog(this, "wybierz port");
		}
		else {
			// sprawdza obecność drukarki
			SerialLink sl = new SerialLink();
			sl.init();
			// The port is opened with Posnet's parameters, which include parity none.
			sl.OpenName(portName, posnet.dajDefinicjePortu());
			
			List<String> wynik = posnet.sprawdzObecnoscDrukarki(sl);
			// Posnet's presence check always returns exactly one message, so the first element is
			// the whole result.
			if(wynik.size() > 0) {
				JOptionPane.showMessageDialog(this,  wynik.get(0));
			}
			sl.ClosePort();
		}
	}
	
	/**
	 * Call after construction: it sets the flag, shows the window with an empty list and returns
	 * at once while the port scan goes on in the thread below.
	 */
	public void run() {
		portyVisible = true;
		model.clear();
		list.setModel(model);
		setVisible(true);
		
		Thread t = new Thread(new Runnable() {	
			@Override
			public void run() {
				// odczyt nazw kanałów
				try {
					try {
						Thread.sleep(300); // przerwa żeb było widać komunikat bez migania z zawiesza się
					} catch (InterruptedException e) {}
					
					Enumeration<?> portList = CommPortIdentifier.getPortIdentifiers();
					while (portList.hasMoreElements()) {
						try {
							// Each port waits 300 ms before it is added, so with four ports the
							// title changes after about 1.5 s (300 ms first pause plus 4 × 300
							// ms).
							Thread.sleep(300); // nie można tego obejść i natychmiast uzyskać listy kanałów, trudno
						} catch (InterruptedException e) {}

						CommPortIdentifier portId = (CommPortIdentifier) portList.nextElement();
						model.addElement(portId.getName());
					}
					list.setModel(model);
				}
				finally {
					// Placed in finally so the title leaves the searching text even when the port
					// enumeration throws.
					lbTytul.setText("Dostępne porty:");
				}				
			}
		});
		t.start();		
	}

	@Override
	public void dispose() {
		// Clearing the flag lets showPosnetDialog() open a new window after this one closes,
		// whether by Cancel or by the window's close box.
		portyVisible = false;
		super.dispose();
	}
	
	
	
	public static void showPosnetDialog() {
		// Returns without doing anything while a window is open, so at most one window opened this
		// way exists at a time.
		if(portyVisible)
			return;
		
		final PosnetDialog dialog = new PosnetDialog();
		dialog.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		dialog.setLocationRelativeTo(null);
		dialog.run();
	}
}
