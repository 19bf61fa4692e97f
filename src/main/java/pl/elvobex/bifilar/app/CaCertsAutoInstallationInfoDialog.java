/*
 * Warns the user that the root CA certificate is about to be added to the operating system's
 * certificate store, then runs that installation through CaCertsAutoInstaller once the message
 * closes. A shared undecorated, always-on-top frame owns the message so it stays in front.
 */
package pl.elvobex.bifilar.app;

import java.awt.EventQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class CaCertsAutoInstallationInfoDialog 
{
	private static final Logger log = Logger.getLogger(CaCertsAutoInstallationInfoDialog.class.getName());
	
	// Singleton
	private static JFrame singletonFrame;
	private static synchronized JFrame getSingletonFrame()
	{
		if(singletonFrame == null)
		{
			JFrame frame = new JFrame("Automatyczne wgranie certyfikatu ROOT CA");
			frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			frame.setLocationRelativeTo(null);
			
			frame.setUndecorated(true);
			frame.setAlwaysOnTop(true);
		
			singletonFrame = frame;
		}
		
		return singletonFrame;
	}
	
	public static void show() 
	{
		// This skips a request while the message is showing, and after dispose the frame can be
		// shown again.
		if(! getSingletonFrame().isVisible())
		{
			// invokeAndWait may not be called from the event dispatch thread, so a helper thread
			// waits on it and logs any failure. show() can therefore be called from any thread and
			// returns at once.
			Thread thread = new Thread(()->
			{
				try
				{
					EventQueue.invokeAndWait(CaCertsAutoInstallationInfoDialog::displayDialog);
				}
				catch(Exception ex)
				{
					log.log(Level.SEVERE, "Nie udało się wyświetlić CaCertsAutoInstallationInfoDialog", ex);
				}
			});
			thread.start();
		}
	}
	
	private static void displayDialog()
	{
		JFrame frame = getSingletonFrame();
		frame.setVisible(true);
		
        String text = "<html>"
        		+ "<p>Za chwilę zostanie podjęta próba automatycznego dodania certyfikatu ROOT CA EXAMPLECORP<br>do magazynu certyfikatów systemu operacyjnego.<br>"
        		+ "Proszę zaakceptować dodanie sugerowanego certyfikatu.</p>"
        		+ "</html>";
        // The single option "OK" returns 0, but the result is ignored, so closing the message also
        // goes on to the installation.
        JOptionPane.showOptionDialog(frame, text, "Automatyczne wgranie certyfikatu CA", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, new String[]{"OK"}, null);
        frame.dispose();
        
        try {
        	
        	CaCertsAutoInstaller.installRootCaCertificate();
			
		} 
        catch (Exception e) 
		{
        	log.log(Level.SEVERE, 
        			"Nie udało się zainstalować certyfikatu ROOT CA EXAMPLECORP w magazynie certyfikatów systemu operacyjnego", e);
		}
	}
}
