/*
 * Builds and shows one program-information window with the program name, version and build date,
 * Java runtime version, server certificate expiry, a logo, a library notice and an OK button.
 * getInstance creates the window once and reuses it, and showAboutDialog only makes it visible
 * again, so the content reflects the moment of first creation. All labels sit at fixed pixel
 * positions in a panel with no layout manager.
 */
package pl.elvobex.bifilar.app;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import pl.elvobex.bifilar.misc.Utils;

public class AboutDialog extends JFrame{

	// Singleton
	private static AboutDialog singleton;
	/**
	 * Synchronized so two first calls cannot create two windows. The close operation disposes
	 * rather than exits, so setVisible(true) can show a closed window again.
	 */
	private static synchronized AboutDialog getInstance()
	{
		if(singleton == null)
		{
			AboutDialog aboutDialog = new AboutDialog();
			aboutDialog.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			// Runs after the constructor's setBounds, so the 477x363 size is kept and only the
			// position moves to the screen centre.
			aboutDialog.setLocationRelativeTo(null);
			singleton = aboutDialog;
		}
		
		return singleton;
	}
	
	public static void showAboutDialog()
	{
		getInstance().setVisible(true);
	}
	
	
	private AboutDialog() {
		
		setTitle("O programie");
		setBounds(100, 100, 477, 363);
		getContentPane().setLayout(new BorderLayout());
		
		setAlwaysOnTop(true);
			
		JPanel contentPanel = new JPanel();
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		// With a null layout every child needs explicit bounds, and a label added without
		// setBounds would have zero size.
		contentPanel.setLayout(null);
		{
			JLabel nameLabel = new JLabel(VersionInfo.getProgramName());
			nameLabel.setFont(new Font("SansSerif", Font.BOLD, 12));
			nameLabel.setBounds(164, 12, 300, 15);
			contentPanel.add(nameLabel);
		}
		{
			JLabel descriptionLabel = new JLabel(VersionInfo.getProgramName()+" dla systemu ISOF.");
			descriptionLabel.setFont(new Font("SansSerif", Font.PLAIN, 12));
			descriptionLabel.setBounds(65, 39, 318, 15);
			contentPanel.add(descriptionLabel);
		}
		{
			try 
			{
		    	JLabel logoLabel = new JLabel("");
		    	URL logoURL = this.getClass().getClassLoader().getResource("elvobex_pion2.gif");
		    	// requireNonNull turns a missing resource into an exception instead of passing
		    	// null to ImageIO. An IOException from reading leaves the logo out, and the rest
		    	// of the window is still built.
		    	BufferedImage image = ImageIO.read(Objects.requireNonNull(logoURL));
		    	// Scaled to 80x80 whatever the source size, to match the label bounds set below.
		    	ImageIcon scaledIcon = new ImageIcon(image.getScaledInstance(80, 80, Image.SCALE_SMOOTH));
		    	logoLabel.setIcon(scaledIcon);
		    	logoLabel.setBounds(65, 80, 80, 80);
		    	
		    	contentPanel.add(logoLabel);
				
			} 
			catch (IOException e)
			{
				
			}
		}
		{
			JLabel versionLabel = new JLabel(String.format("Wersja programu: %s (%s)",VersionInfo.getFullVersion(), VersionInfo.getDate()));
			versionLabel.setFont(new Font("SansSerif", Font.PLAIN, 12));
			versionLabel.setBounds(164, 80, 300, 15);
			contentPanel.add(versionLabel);
		}
		
		
		{
			JLabel javaLabel = new JLabel("Wersja Java: " + System.getProperty("java.version"));
			javaLabel.setFont(new Font("SansSerif", Font.PLAIN, 12));
			javaLabel.setBounds(164, 100, 300, 15);
			contentPanel.add(javaLabel);
		}
		
		//Certyfikat SSL
		try
		{
			// Index 0 selects the first certificate given by Utils. Any exception before the
			// labels are added drops both expiry labels, so the caption never appears without a
			// value.
			X509Certificate cert = Utils.getCertificateFromSSLKeystore(0);
			
			// Converting to UTC keeps the shown time independent of the machine's zone, and the VV
			// pattern makes the text end with "UTC".
			ZonedDateTime notAfter = ZonedDateTime.ofInstant(cert.getNotAfter().toInstant(), ZoneId.of("UTC"));
			DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss VV");
			String formatted = dtf.format(notAfter);
			
			{
				JLabel sslCertLabel = new JLabel("Data wygasania certyfikatu serwera:");
				sslCertLabel.setFont(new Font("SansSerif", Font.PLAIN, 12));
				sslCertLabel.setBounds(164, 120, 300, 15);
				contentPanel.add(sslCertLabel);
			}
			{
				JLabel sslCertLabel = new JLabel(formatted);
				sslCertLabel.setFont(new Font("SansSerif", Font.PLAIN, 12));
				sslCertLabel.setBounds(164, 140, 300, 15);
				contentPanel.add(sslCertLabel);
			}
			
		}
		catch(Exception ex)
		{
			
		}
				
		{
			JLabel copyrightLabel = new JLabel();
			copyrightLabel.setBounds(12, 185, 438, 79);
			// HTML content lets the notice wrap inside the 438x79 box and use smaller text.
			copyrightLabel.setText("<html>"
			+ "<small>RXTX<br>\n"
			+ "Copyright 1997-2012 by Jan Kowalski jkowalski@mail.example,"
			+ " jk@www.mail.example</small>\n"
			+ "</html>");
			contentPanel.add(copyrightLabel);
		}
		
		
		{
			JLabel lblcElvobex = new JLabel("(c) EXAMPLECORP "+VersionInfo.getYear());
			lblcElvobex.setFont(new Font("SansSerif", Font.PLAIN, 12));
			lblcElvobex.setBounds(65, 53, 318, 15);
			contentPanel.add(lblcElvobex);
		}
		{
			JPanel buttonPanel = new JPanel();
			getContentPane().add(buttonPanel, BorderLayout.SOUTH);
			buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));
			{
				JButton okButton = new JButton("OK");
				okButton.addActionListener(e->dispose());
				okButton.setActionCommand("OK");
				buttonPanel.add(okButton);
				// As the default button, pressing Enter also disposes the window.
				getRootPane().setDefaultButton(okButton);
			}
		}
	}
}
