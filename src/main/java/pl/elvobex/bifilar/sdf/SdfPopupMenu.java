/*
 * Builds the tray popup menu and routes its clicks. This object is the single listener for every
 * item and dispatches on the event source. The ports and Cydavan items do nothing while
 * PortyDialog.portyVisible is true, and the Posnet item does nothing while
 * PosnetDialog.portyVisible is true; otherwise each opens a new centered dialog and calls its run
 * method. The log and about items open their dialogs, and the exit item ends the process.
 */
package pl.elvobex.bifilar.sdf;

import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.WindowConstants;

import pl.elvobex.bifilar.app.AboutDialog;
import pl.elvobex.bifilar.sdf.cydavan.CydavanDialog;
import pl.elvobex.bifilar.sdf.posnet.PosnetDialog;

public class SdfPopupMenu implements ActionListener, ItemListener {
	/**
	 * This field is static and package-visible, and it is never assigned in this class.
	 * actionPerformed treats an event from this icon the same as the about item.
	 */
	static TrayIcon trayIcon;
	private MenuItem exitItem;
	private MenuItem aboutItem;
	private MenuItem portyItem;
	private MenuItem drukarkaCydavan;
	private MenuItem drukarkaPosnet;
	private MenuItem settingsItem;
	private MenuItem logItem;
	private final PopupMenu popup = new PopupMenu();

	public SdfPopupMenu() {
		createPopupMenu();
	}

	/**
	 * Tworzenie menu popup przycisku tray.
	 */
	private void createPopupMenu() {
		logItem = new MenuItem("Log transmisji");
		logItem.addActionListener(this);
		popup.add(logItem);

		portyItem = new MenuItem("Pokaz porty szeregowe");
		portyItem.addActionListener(this);
		popup.add(portyItem);
		popup.addSeparator();

		drukarkaPosnet = new MenuItem("Drukarka POSNET");
		drukarkaPosnet.addActionListener(this);
		popup.add(drukarkaPosnet);

		drukarkaCydavan = new MenuItem("Drukarka Cydavan");
		drukarkaCydavan.addActionListener(this);
		popup.add(drukarkaCydavan);
		popup.addSeparator();

		settingsItem = new MenuItem("Ustawienia");
		settingsItem.addActionListener(this);
		popup.add(settingsItem);

		popup.addSeparator();

		aboutItem = new MenuItem("O programie");
		popup.add(aboutItem);
		aboutItem.addActionListener(this);
		exitItem = new MenuItem("Zakończ ISOF-SDF");
		exitItem.addActionListener(this);
		popup.add(exitItem);
	}

	@Override
	public void itemStateChanged(ItemEvent arg0) {
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Sources are compared by identity, so only the exact MenuItem instances created in
		// createPopupMenu match. An event from any other source is ignored.
		if (e.getSource() == trayIcon) {
			AboutDialog.showAboutDialog();
			return;
		} else if (e.getSource() == exitItem) {
			System.out.println("bye");
			// System.exit stops the JVM at once, including any open dialog or port-search thread.
			System.exit(0);
			return;
		} else if (e.getSource() == aboutItem) {
			AboutDialog.showAboutDialog();
			return;
		} else if (e.getSource() == portyItem) {
			if (PortyDialog.portyVisible)
				return;
			PortyDialog dialog = new PortyDialog();
			dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			dialog.setLocationRelativeTo(null);
			// run shows the window and starts the background port search. Setting the location
			// before that call centers the window when it first appears.
			dialog.run();
			return;
		} else if (e.getSource() == drukarkaCydavan) {
			if (PortyDialog.portyVisible)
				return;
			CydavanDialog dialog = new CydavanDialog();
			dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			dialog.setLocationRelativeTo(null);
			dialog.run();
			return;
		} else if (e.getSource() == drukarkaPosnet) {
			if (PosnetDialog.portyVisible)
				return;
			PosnetDialog dialog = new PosnetDialog();
			dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			dialog.setLocationRelativeTo(null);
			dialog.run();
			return;
		} else if (e.getSource() == logItem) {
			LogDialog.showLogDialog();
			return;
		}

	}

	/**
	 * Returns the single menu built in the constructor, with all its items already wired to this
	 * listener.
	 */
	public PopupMenu getPopup() {
		return popup;
	}

}
