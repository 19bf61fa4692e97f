/*
 * Guides the user through saving two CA certificates into a chosen folder so they can be trusted
 * by hand in a browser or the system. showDialogForTheFirstTime shows the guidance only until one
 * save has succeeded, which is recorded in AppProperties as certDialogWasHandled, while
 * showCertDialog shows it every time. The message and then the folder chooser run on the event
 * dispatch thread, started from a helper thread, and the shared frame is disposed at the end.
 */
package pl.elvobex.bifilar.app;

import java.awt.EventQueue;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import pl.elvobex.bifilar.ca.ClientCertReq;
import pl.elvobex.bifilar.misc.Utils;

public class CertSaveOnDiskDialog 
{
	private static final Logger log = Logger.getLogger(CertSaveOnDiskDialog.class.getName());
	
	// Singleton
	private static JFrame singletonFrame;
	private static synchronized JFrame getSingletonFrame()
	{
		if(singletonFrame == null)
		{
			JFrame frame = new JFrame("Zapis certyfikatu");
			frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			frame.setLocationRelativeTo(null);
			
			frame.setUndecorated(true);
			frame.setAlwaysOnTop(true);
		
			singletonFrame = frame;
		}
		
		return singletonFrame;
	}
	
	public static void showDialogForTheFirstTime() 
	{
		if(! certDialogWasHandled())
		{
			showCertDialog();
		}
	}
	
	public static void showCertDialog() 
	{
		// This skips a new request while the message, or the chooser opened from it, is still up.
		if(! getSingletonFrame().isVisible())
		{
			// invokeAndWait cannot run on the event dispatch thread, so a helper thread waits on
			// it and logs failures, and the caller returns at once.
			Thread thread = new Thread(()->
			{
				try
				{
					EventQueue.invokeAndWait(CertSaveOnDiskDialog::displayDialog);
				}
				catch(Exception ex)
				{
					log.log(Level.SEVERE, "Nie udało się wyświetlić CertSaveOnDiskDialog", ex);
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
        		+ "<p>Aby umożliwić komunikację serwera Bifilar z przeglądarką internetową,<br>"
        		+ "należy najpierw zapisać certyfikat EXAMPLECORP ROOT CA w wybranej lokalizacji na dysku.<br>"
        		+ "<br>Zapisany certyfikat należy następnie dodać do zaufanych certyfikatów wykorzystując odpowiednie<br>"
        		+ "funkcjonalności udostępnione przez wybraną przeglądarkę lub system operacyjny.<br><br>"
        		+ "</p>"
        		+ "</html>";
        // The single button "wybierz katalog" has index 0, which equals OK_OPTION. Closing the
        // message returns CLOSED_OPTION and skips the save.
        if(JOptionPane.showOptionDialog(frame, text, "Zapis certyfikatu", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, new String[]{"wybierz katalog"}, null) == JOptionPane.OK_OPTION)
        {
        	choosePathAndSaveCertificate();
        }
        frame.dispose();
	}

	private static void choosePathAndSaveCertificate() 
	{
		try
		{
			JFileChooser fc = new JFileChooser();
			fc.setMultiSelectionEnabled(false);
			fc.setDialogTitle("Wybór katalogu");
			fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			
			fc.setVisible(true);
			int dialogResult = fc.showSaveDialog(CertSaveOnDiskDialog.getSingletonFrame());
			
			if(dialogResult == JFileChooser.APPROVE_OPTION)
			{
				File selectedDir = fc.getSelectedFile();
				
				//Bifilar CA
				X509Certificate bifilarCaCert = Utils.getCertificateFromSSLKeystore(1);
				// This certificate comes from index 1 of the SSL keystore. Each file is named
				// after the subject's common name plus ".cer", and Files.write replaces an
				// existing file of that name.
				Path bifilarCaCertPath = Paths.get(selectedDir.getAbsolutePath(), ClientCertReq.getCnFromDn(bifilarCaCert.getSubjectDN().toString())+".cer");	
				byte[] bifilarCaCertBytes = Utils.encodeCertificate(bifilarCaCert);
				Files.write(bifilarCaCertPath, bifilarCaCertBytes);
				
				//Root CA
				X509Certificate elvobexCaCert = Utils.getElvobexRootCaCertificate();
				Path elvobexCaCertPath = Paths.get(selectedDir.getAbsolutePath(), ClientCertReq.getCnFromDn(elvobexCaCert.getSubjectDN().toString())+".cer");
				byte[] elvobexCaCertBytes = Utils.encodeCertificate(elvobexCaCert);
				Files.write(elvobexCaCertPath, elvobexCaCertBytes);

				// The flag is set only after both writes succeed. If the second write fails, the
				// first file stays on disk, the flag stays unset, and the first-time dialog
				// appears again later.
				AppProperties.set("certDialogWasHandled", "1");
				
				// The success message names only the root CA file.
				JOptionPane.showMessageDialog(CertSaveOnDiskDialog.getSingletonFrame(), "<html>"+"Zapisano pomyślnie!<br>Plik:<br>"+elvobexCaCertPath+"</html>");
			}
		}
		catch(Exception ex)
		{
			log.log(Level.SEVERE, ex.getMessage(), ex);
			// The exception message is appended so the user can report the cause.
			String errorText = "<html>"
					+ "Nie udało się zapisać certyfikatu w podanej lokalizacji.<br>"
					+ "Proszę spróbować ponownie w innej lokalizacji, a w razie dalszych niepowodzeń – skontaktować się z administratorem."
					+" | "+ex.getMessage()
					+"</html>";
			JOptionPane.showMessageDialog(CertSaveOnDiskDialog.getSingletonFrame(), errorText);
		}
	}

	private static boolean certDialogWasHandled() 
	{
		// Only the exact string "1" counts as handled.
		return AppProperties.get("certDialogWasHandled").equals("1");
	}
}
