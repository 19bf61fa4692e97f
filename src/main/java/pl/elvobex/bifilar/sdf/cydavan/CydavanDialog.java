/*
 * Swing window for checking a printer over a serial port. Each action button takes the port chosen
 * in the list and opens it through SerialLink, using the definition from the shared Cydavan
 * instance. It then runs one Cydavan call, closes the port and writes the returned messages into
 * the text area. With nothing selected, a message box appears, that message is shown instead and
 * no port is opened. The static portyVisible flag, set by run() and cleared by dispose(), lets
 * showCydavanDialog keep a single window open.
 */
package pl.elvobex.bifilar.sdf.cydavan;

import gnu.io.CommPortIdentifier;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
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
import javax.swing.JTextArea;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;

import pl.elvobex.bifilar.sdf.SerialLink;

public class CydavanDialog extends JFrame {

	private static final long serialVersionUID = -1223003357106891064L;
	
	private final JPanel contentPanel = new JPanel();
	
	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// Shows the window without calling run(), so the list keeps the two fixed names from the
		// constructor and no port scan happens.
		try {
			CydavanDialog dialog = new CydavanDialog();
			dialog.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			dialog.setVisible(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	 /**
	  * Filled by the scanning thread in run(), which installs it in place of the list's initial
	  * fixed model.
	  */
	 final DefaultListModel<String> model = new DefaultListModel<>();
	 private JList<String> list;
	 private JTextArea output;
	 private JLabel lbTytul;
	 /**
	  * Static, so shared by every instance: true from run() until dispose(), and while it is true
	  * showCydavanDialog opens no other window.
	  */
	 public static boolean portyVisible=false;

	 /**
	  * Single Cydavan instance supplying the port definition and every printer command the buttons
	  * use.
	  */
	 Cydavan cydavan = new Cydavan();
	 
	/**
	 * Create the dialog.
	 */
	public CydavanDialog() {
		setTitle("Porty szeregowe drukarki Cydavan");
		setBounds(100, 100, 625, 450);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		// With no layout manager, each child below is placed by its setBounds pixel rectangle, so
		// moving a widget means editing its bounds.
		contentPanel.setLayout(null);
		
		lbTytul = new JLabel("Dostępne porty:");
		lbTytul.setBounds(34, 5, 259, 15);
		contentPanel.add(lbTytul);

		list = new JList<String>(new AbstractListModel<String>() {
			private static final long serialVersionUID = 1L;
			String[] values = new String[] {"com1", "com2"};
			public int getSize() {
				return values.length;
			}
			public String getElementAt(int index) {
				return values[index];
			}
		});
		list.setBorder(new BevelBorder(BevelBorder.LOWERED, null, null, null, null));
		list.setBounds(34, 30, 422, 70);
		contentPanel.add(list);

		output = new JTextArea();
		output.setText("Przetestuj połączenie z drukarką Cydavan");
		output.setFont(new Font("Arial", Font.PLAIN, 16));
		output.setEditable(false);
		output.setBackground(new Color(199, 202, 202));
		output.setBorder(new BevelBorder(BevelBorder.LOWERED, null, null, null, null));
		output.setBounds(34, 110, 420, 240);
		contentPanel.add(output);
		
		JLabel lblNewLabel_1 = new JLabel("<html><small>Wybierz port i kliknij przycisk danej funkcji</small></html>");
		lblNewLabel_1.setBounds(34, 360, 280, 20);
		contentPanel.add(lblNewLabel_1);

		{
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{
				JButton sprawdzTypButton = new JButton("Sprawdź typ");
				sprawdzTypButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						output.setText("");
						// sprawdzTypDrukarki always returns at least one entry, either the
						// selection message or the type string, so get(0) stays in range; only
						// that first entry is shown.
						output.append(sprawdzTypDrukarki().get(0));
					}
				});
				buttonPane.add(sprawdzTypButton);
				getRootPane().setDefaultButton(sprawdzTypButton);
			}
			{
				JButton sprawdzStanButton = new JButton("Sprawdź stan");
				sprawdzStanButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						output.setText("");
						List<String> wynik = sprawdzStanDrukarki();
						for(String string:wynik) {
							output.append(string+"\n");
						}
						
					}
				});
				buttonPane.add(sprawdzStanButton);
			}
			{
				JButton raportDobowyButton = new JButton("Drukuj raport dobowy");
				raportDobowyButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						output.setText("");
						List<String> wynik = drukujRaportDobowy();
						for(String string:wynik)
							output.append(string+"\n");
						
					}
				});
				buttonPane.add(raportDobowyButton);
			}
			JButton czyscBufforButton = new JButton("Czyść bufor");
			czyscBufforButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					output.append("czyszczenie bufora drukarki\n");
					output.setText("");
					List<String> wynik = czyscBufor();
					for (String string : wynik) {
						output.append(string + "\n");
					}

				}
			});
			buttonPane.add(czyscBufforButton);
			JLabel lblNewLabel = new JLabel("            ");
			buttonPane.add(lblNewLabel);
			{
				JButton cancelButton = new JButton("Zamknij");
				cancelButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						dispose();
					}
				});
				cancelButton.setActionCommand("Cancel");
				buttonPane.add(cancelButton);
			}
		}
	}
	/**
	 * Returns utworzPort's messages when it opened nothing, otherwise the single type string from
	 * Cydavan; the port is closed only on that second path, since the first has no link.
	 */
	private List<String> sprawdzTypDrukarki() {
			WynikFunkcji wf = utworzPort();
			List<String> wynik = new ArrayList<>();
			if(wf.getKomunikaty().size()>0) {
				wynik.addAll(wf.getKomunikaty());
			}else {
				wynik.add(cydavan.dajTypDrukarki(wf.getSl()));
				wf.getSl().ClosePort();
			}
			return wynik;
	}

	/**
	 * An empty list from testujStanDrukarki means no status messages, and it is replaced by one OK
	 * line so the user sees a confirmation rather than a blank area.
	 */
	private List<String> sprawdzStanDrukarki() {
		WynikFunkcji wf = utworzPort();
		List<String> wynik;
		if(wf.getKomunikaty().size()>0) {
			wynik=wf.getKomunikaty();
		}else {
			wynik = cydavan.testujStanDrukarki(wf.getSl());
			if(wynik.size()==0) {
				wynik = new ArrayList<>();
				wynik.add("OK.Można rozpocząć pracę z drukarką.");
			}
			wf.getSl().ClosePort();
		}
		return wynik;
	}		
	/**
	 * Same open, call, close pattern, asking Cydavan about the printer's presence; an empty answer
	 * becomes a reminder to check the printout.
	 */
	private List<String> drukujStanDrukarki() {
		WynikFunkcji wf = utworzPort();
		List<String>wynik;
		if(wf.getKomunikaty().size()>0) {
			wynik=wf.getKomunikaty();
		}else {
			wynik = cydavan.sprawdzObecnoscDrukarki(wf.getSl());
			if(wynik.size()==0) {
				wynik = new ArrayList<>();
				wynik.add("Po wydrukowaniu sprawdź poprawność raportu.");
			}
			wf.getSl().ClosePort();
		}
		return wynik;
	}

	/**
	 * An empty list from the daily report call is turned into a reminder to check the printed
	 * report.
	 */
	private List<String> drukujRaportDobowy() {
		WynikFunkcji wf = utworzPort();
		List<String>wynik;
		if(wf.getKomunikaty().size()>0) {
			wynik=wf.getKomunikaty();
		}else {
			wynik = cydavan.drukujRaportDobowy(wf.getSl());
			if(wynik.size()==0) {
				wynik = new ArrayList<>();
				wynik.add("Po wydrukowaniu sprawdź poprawność raportu.");
			}
			wf.getSl().ClosePort();
		}
		return wynik;
	}		

	
	/**
	 * Prints a test receipt; an empty result is reported as a correct printout.
	 */
	private List<String> drukujParagon() {
		WynikFunkcji wf = utworzPort();
		List<String>wynik;
		if(wf.getKomunikaty().size()>0) {
			wynik=wf.getKomunikaty();
		}else {
			wynik = cydavan.ParagonTestowy(wf.getSl());
			if(wynik.size()==0) {
				wynik = new ArrayList<>();
				wynik.add("Poprawny wydruk paragonu");
			}
			wf.getSl().ClosePort();
		}
		return wynik;
	}
	
	private List<String> drukujParagon4() {
		WynikFunkcji wf = utworzPort();
		List<String>wynik;
		if(wf.getKomunikaty().size()>0) {
			wynik=wf.getKomunikaty();
		}else {
			wynik = cydavan.ParagonTestowy4(wf.getSl());
			if(wynik.size()==0) {
				wynik = new ArrayList<>();
				wynik.add("Poprawny wydruk paragonu");
			}
			wf.getSl().ClosePort();
		}
		return wynik;
	}		
	
	/**
	 * Opens the selected port itself rather than through utworzPort and reads pending bytes; once
	 * a port is selected the result is always the single line "bufor wyczyszczony", whatever was
	 * read.
	 */
	private List<String> czyscBufor() {
		List<String> komunikaty = new ArrayList<>();
		komunikaty.add("bufor wyczyszczony");
		String portName = list.getSelectedValue();
		List<String> wynik = new ArrayList<>();
		if (portName == null) {

			JOptionPane.showMessageDialog(this, "wybierz port");
			wynik = new ArrayList<>();
			wynik.add("wybierz port");
			return wynik;
		}
		SerialLink sl = new SerialLink();
		sl.init();
		sl.OpenName(portName, cydavan.dajDefinicjePortu());
		
		// odczyt zalegajacych bajtow z portu
		for (int i = 0; i <= 5; i++) {
			// Called six times, for i from 0 to 5 inclusive; the returned values are ignored.
			sl.ReadByte(50);
		}
		sl.ClosePort();
		return komunikaty;
	}


	
	/**
	 * With no port selected, shows a message box and returns a null link plus the one message
	 * "wybierz port"; otherwise returns an opened link and an empty list. Callers branch on that
	 * list's size, so an empty list means getSl() can be used.
	 */
	private WynikFunkcji utworzPort() {
		String portName = list.getSelectedValue();
		List<String> wynik = new ArrayList<>();
		if (portName == null) {

			JOptionPane.showMessageDialog(this, "wybierz port");
			wynik = new ArrayList<>();
			wynik.add("wybierz port");
			return new WynikFunkcji(null,wynik);
		}
		SerialLink sl = new SerialLink();
		sl.init();
		sl.OpenName(portName, cydavan.dajDefinicjePortu());
		return new WynikFunkcji(sl,wynik);
	}
	
	/**
	 * Inner holder pairing the opened link, or null, with the messages explaining why none was
	 * opened.
	 */
	class WynikFunkcji{
		private SerialLink sl;
		private List<String>komunikaty;
		
		public WynikFunkcji(SerialLink sl,List<String>komunikaty) {
			this.sl=sl;
			this.komunikaty=komunikaty;
		}

		public List<String> getKomunikaty() {
			return komunikaty;
		}

		public void setKomunikaty(List<String> komunikaty) {
			this.komunikaty = komunikaty;
		}

		public SerialLink getSl() {
			return sl;
		}
		
	}

	/**
	 * Shows the window with an empty list, then a background thread waits 300 ms and adds each
	 * port name from CommPortIdentifier, pausing 300 ms before each. With three ports the list is
	 * complete after about 1.2 s (300 + 3 x 300).
	 */
	public void run() {
		portyVisible=true;
		model.clear();
		list.setModel(model);
		setVisible(true);
		new Thread(new Runnable() {

			@Override
			public void run() {
				try{
					// An interrupt only cuts the pause short; the scan still goes on.
					try {
						Thread.sleep(300);
					} catch (InterruptedException e1) {
					}

					@SuppressWarnings("rawtypes")
					Enumeration portList = CommPortIdentifier.getPortIdentifiers();

					while (portList.hasMoreElements()) {
						try {
							Thread.sleep(300);
						} catch (InterruptedException e1) {
						}

						CommPortIdentifier portId = (CommPortIdentifier) portList.nextElement();
						model.addElement(portId.getName());
					}

					list.setModel(model);
				}finally{
					// Runs even if the port enumeration throws.
					lbTytul.setText("Dostępne porty:");
				}
			}
		}).start();
	}
	/**
	 * Clears portyVisible before closing so showCydavanDialog can open a new window; both the
	 * Zamknij button and the DISPOSE_ON_CLOSE window close end here.
	 */
	@Override
	public void dispose() {
		portyVisible =false;
		super.dispose();
	}
	
	/**
	 * Returns at once while a window is open; otherwise builds one centred on screen and starts
	 * the port scan.
	 */
	public static void showCydavanDialog() {
		if(portyVisible)return;
		CydavanDialog dialog = new CydavanDialog();
		dialog.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		dialog.setLocationRelativeTo(null);
		dialog.run();

	}	
}
