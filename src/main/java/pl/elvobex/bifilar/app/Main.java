/*
 * Entry point of a desktop tray application that brings up a local HTTPS server, an optional
 * websocket signing server and a system-tray menu. main runs a fixed startup sequence: file
 * logging, a Java version gate, crypto provider and XML transformer setup, native serial libraries
 * on Windows, banner logging, servers, GUI, then CA certificate installation. Each fatal step
 * (version check, native libraries, either server) ends the process with exit code -1, so later
 * steps run only when earlier ones succeeded. Tray, look-and-feel and certificate steps only log
 * their failures, and startup continues.
 */
package pl.elvobex.bifilar.app;

import eu.europa.esig.dss.alert.LogOnStatusAlert;
import eu.europa.esig.dss.xml.common.TransformerFactoryBuilder;
import eu.europa.esig.dss.xml.common.XmlDefinerUtils;

import java.awt.GraphicsEnvironment;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.image.BufferedImage;
import java.net.BindException;
import java.net.URL;
import java.security.Security;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.xml.XMLConstants;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import pl.elvobex.bifilar.app.logs.SaveLogsDialog;
import pl.elvobex.bifilar.app.logs.StandardOutputLogger;
import pl.elvobex.bifilar.app.logs.TerminalLogger;
import pl.elvobex.bifilar.misc.Library;
import pl.elvobex.bifilar.misc.Utils;
import pl.elvobex.bifilar.sdf.BufferLogger;
import pl.elvobex.bifilar.sdf.LogDialog;
import pl.elvobex.bifilar.sdf.cydavan.CydavanDialog;
import pl.elvobex.bifilar.sdf.posnet.PosnetDialog;
import pl.elvobex.bifilar.server.BifilarHttpsServer;
import pl.elvobex.bifilar.server.SignatureWebsocketServer;

/*
 * bifilar - obsługa komunikacji po RS ISOF
 */
@SuppressWarnings("UseOfSystemOutOrSystemErr")
public class Main {

	private static final Logger log = Logger.getLogger(Main.class.getName());

	public static void main(String[] args) {

		// Set first so that everything started afterwards sees UTF-8 as the default encoding
		// property.
		System.setProperty("file.encoding", "UTF-8");

		// Started before any other step so the startup banners and any startup errors reach the
		// log file.
		StandardOutputLogger.startLoggingToFile();

		checkJavaVersion();

		// The provider is registered before the servers start, so later cryptographic code can use
		// it.
		Security.addProvider(new BouncyCastleProvider());

		setSystemProperties();

		configureXadesSigning();

		loadRXTXLibraries();

		printInfos();
		printTerminalInfos();

		startUndertowServer();
		// The websocket server is optional and starts only when the config value is exactly 1; it
		// runs after the HTTPS server, so a port conflict there exits before this point.
		if (ConfigData.getWebsocketServerEnabled() == 1) {
			startWebsocketServer();
		}
		setupGUI();

		// CA installation runs last, after the tray exists, and is skipped only when the property
		// is the string "1".
		if(!AppProperties.get("omitCaInstallation").equals("1")) {
			performCaCertsIstallation();
		}

	}

	/**
	 * Listens on port 8089; any start failure is treated as fatal and exits with -1 after a dialog
	 * and console message.
	 */
	private static void startWebsocketServer() {
		try {
			new SignatureWebsocketServer(8089).start();
		} catch (Exception e) {
			e.printStackTrace();
			Utils.tryShowDialog("Błąd uruchamiania serwera websocket: " + e);
			System.out.println("Błąd uruchamiania serwera websocket: " + e);
			System.exit(-1);
		}
	}

	/**
	 * Java versions below 11 stop the program before any provider or server is set up.
	 */
	private static void checkJavaVersion() {
		 if (Utils.getJavaVersion() < 11) {
			 String msg = "Wersja Java niższa od 11.";
			 Utils.tryShowDialog(msg);
			 System.err.println(msg);
			 System.exit(-1);
		 }
	}

	/**
	 * Writes the banner, the current time and every application property into the buffered
	 * transmission log. The port in the banner is a literal and is not read from the server.
	 */
	private static void printInfos() {
		BufferLogger.log("==================================================");
		BufferLogger.log(
				String.format("%s %s (%s)", VersionInfo.getProgramName(), VersionInfo.getFullVersion(), VersionInfo.getDate()));
		BufferLogger.log("Java: " + System.getProperty("java.version"));
		BufferLogger.log("Tylko do użytku z systemem ISOF.");
		BufferLogger.log("Wszelkie prawa zastrzeżone ELVOBEX Sp. z o.o. " + VersionInfo.getYear() + ".");
		BufferLogger.log("Only in use with ISOF system.");
		BufferLogger.log("Copyright ELVOBEX Sp. z o.o. " + VersionInfo.getYear() + ".");
		BufferLogger.log("==================================================");
		BufferLogger.log("Current date: " + Utils.currentDateTime());
		BufferLogger.log("Starting listening on localhost:" + "8088" + "...");
		BufferLogger.log("==================================================");
		printAllAppProperties();
		BufferLogger.log("==================================================");
	}

	/**
	 * Writes a shorter banner to the payment-terminal log, without the properties.
	 */
	private static void printTerminalInfos() {
		TerminalLogger.log("==================================================");
		TerminalLogger.log(
				String.format("%s %s (%s)", VersionInfo.getProgramName(), VersionInfo.getFullVersion(), VersionInfo.getDate()));
		TerminalLogger.log("Java: " + System.getProperty("java.version"));
		TerminalLogger.log("Tylko do użytku z systemem ISOF.");
		TerminalLogger.log("Wszelkie prawa zastrzeżone ELVOBEX Sp. z o.o. " + VersionInfo.getYear() + ".");
		TerminalLogger.log("Only in use with ISOF system.");
		TerminalLogger.log("Copyright ELVOBEX Sp. z o.o. " + VersionInfo.getYear() + ".");
		TerminalLogger.log("==================================================");
		TerminalLogger.log("");
		TerminalLogger.log("TERMINAL PŁATNICZY - LOG.");
		TerminalLogger.log("DATA LOGOWANIA: " + Utils.currentDateTime());
	}

	private static void printAllAppProperties() {
		for (Map.Entry<Object, Object> entry : AppProperties.getAll()) {
			BufferLogger.log(String.format("%s: %s", entry.getKey(), entry.getValue()));
		}
	}

	/**
	 * Any start failure exits with -1. A bind failure gets its own message saying the program may
	 * already be running or port 8088 is taken; every other exception gets a generic message with
	 * the exception text.
	 */
	public static void startUndertowServer() {
		try {
			BifilarHttpsServer server = new BifilarHttpsServer();
			try {
				server.start();
			} catch (RuntimeException re) {
				// Undertow opakowuje BindException w RuntimeException
				throw re.getCause() instanceof BindException ? (BindException) re.getCause() : re;
			}
		} catch (BindException be) {
			String msg = "Nie można uruchomić programu BIFILAR. "
					+ "Program prawdopodobnie jest już uruchomiony "
					+ "lub lokalny port sieciowy 8088 jest używany przez inny proces.";
			log.log(Level.SEVERE, msg, be);
			Utils.tryShowDialog(msg);
			System.exit(-1);
		} catch (Exception e) {
			log.log(Level.SEVERE, e.getMessage(), e);
			Utils.tryShowDialog("Błąd podczas uruchamiania serwera: " + e);
			System.exit(-1);
		}
	}

	/**
	 * Loads the native serial and parallel port libraries only on Windows. Any Throwable,
	 * including a missing-library link error, exits with -1.
	 */
	private static void loadRXTXLibraries() {
		if (Utils.IS_WINDOWS_OS) {
			// dll muszą być zainstalowane jako 64 lub 32 bit,
			// zależnie od wykorzystywanej wersji jdk
			try {
				System.loadLibrary("rxtxSerial");
				System.loadLibrary("rxtxParallel");
			} catch (Throwable e) {
				log.log(Level.SEVERE, "Błąd podczas wczytywania bibliotek RXTX", e);
				System.exit(-1);
			}
		}
	}

	/**
	 * Without tray support only a warning is logged; the dialog is skipped on Linux. Any tray
	 * error, such as a missing icon resource, is caught and logged, so startup goes on.
	 */
	private static void setupGUI() {
		try {
			if (!SystemTray.isSupported()) {
				log.warning("SystemTray is not supported!");
				if (!Library.os().equals("linux")) {
					JOptionPane.showMessageDialog(new JFrame(), "SystemTray is not supported!");
				}
			} else {
				ClassLoader cl = Main.class.getClassLoader();
				URL trayImageURL;
				if (Utils.IS_WINDOWS_OS) {
					// The 16 px icon is used on Windows and the 24 px icon on every other system.
					trayImageURL = cl.getResource("elvobex_pion2_16px.png");
				} else {
					trayImageURL = cl.getResource("elvobex_pion2_24px.png");
				}
				// A missing resource yields a null URL; requireNonNull turns that into an
				// exception handled by the catch below.
				BufferedImage trayIconImage = ImageIO.read(Objects.requireNonNull(trayImageURL));
				String info = String.format("%s %s (%s)",
						VersionInfo.getProgramName(),
						VersionInfo.getFullVersion(),
						VersionInfo.getDate());
				// The hover tooltip shows the program name, version and build date.
				TrayIcon trayIcon = new TrayIcon(trayIconImage, info, null);
				trayIcon.setPopupMenu(createPopupMenu());
				SystemTray.getSystemTray().add(trayIcon);
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.warning("TrayIcon could not be added.");
		}

		// set System L&F
		try {
			// Failure to switch to the system look and feel only logs a warning; the default look
			// and feel stays.
			UIManager.getLookAndFeel();
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			e.printStackTrace();
			log.warning("SystemLookAndFeel could not be set.");
		}
	}

	/**
	 * Builds the tray menu. The two printer entries appear only when the R3 config value is 1, and
	 * the install entry only when a Windows keystore is supported.
	 */
	private static PopupMenu createPopupMenu() {
		PopupMenu popup = new PopupMenu();
		MenuItem logItem = new MenuItem("Log transmisji");
		logItem.addActionListener(e -> LogDialog.showLogDialog());
		popup.add(logItem);
		MenuItem logDownloadItem = new MenuItem("Pobierz logi");
		logDownloadItem.addActionListener(e -> SaveLogsDialog.showSaveLogsDialog());
		popup.add(logDownloadItem);
		popup.addSeparator();
		if (ConfigData.getR3() == 1) {
			MenuItem drukarkaPosnetItem = new MenuItem("Drukarka POSNET");
			drukarkaPosnetItem.addActionListener(e -> PosnetDialog.showPosnetDialog());
			popup.add(drukarkaPosnetItem);
			MenuItem drukarkaCydavanItem = new MenuItem("Drukarka Cydavan");
			drukarkaCydavanItem.addActionListener(e -> CydavanDialog.showCydavanDialog());
			popup.add(drukarkaCydavanItem);
		}
		popup.addSeparator();
		MenuItem certsDownloadItem = new MenuItem("Pobierz certyfikaty na dysk");
		certsDownloadItem.addActionListener(e -> CertSaveOnDiskDialog.showCertDialog());
		popup.add(certsDownloadItem);

		if (Utils.isWindowsKeystoreSupported()) {
			MenuItem certsInstallationItem = new MenuItem("Zainstaluj certyfikaty");
			certsInstallationItem.addActionListener(
					e -> {
						try {
							// When the root CA is already in the Windows keystore, only an info
							// message is shown; otherwise installation starts. Errors are logged
							// and never propagate to the AWT event thread.
							if (CaCertsAutoInstaller.isRootCaCertificateInWindowsKeystore()) {
								InfoDialog.display("Oba potrzebne certyfikaty CA znajdują się już w Microsoft Keystore");
							} else {
								CaCertsAutoInstaller.installRootCaCertificate();
							}
						} catch (Exception exception) {
							log.log(
									Level.SEVERE,
									"Nie udało się zainstalować\u00a0certyfikatu/ów elvobex w Microsoft Keystore",
									exception);
						}
					});
			popup.add(certsInstallationItem);
		}

		MenuItem aboutItem = new MenuItem("O programie");
		aboutItem.addActionListener(e -> AboutDialog.showAboutDialog());
		popup.add(aboutItem);
		MenuItem exitItem = new MenuItem("Zamknij ISOF-BIFILAR");
		// Ends the whole process with status 0, stopping the servers as well.
		exitItem.addActionListener(e -> System.exit(0));
		popup.add(exitItem);

		return popup;
	}

	private static void setSystemProperties() {
		// JVM-wide default that lets parsers resolve external DTDs over the file and http
		// protocols.
		System.getProperties().setProperty("javax.xml.accessExternalDTD", "file,http");
	}

	private static void configureXadesSigning() {
		XmlDefinerUtils xmlDefinerUtils = XmlDefinerUtils.getInstance();
		// Transformers used for XAdES signing get their own settings. A security-feature failure
		// is logged at WARN instead of failing.
		TransformerFactoryBuilder transformerBuilder = TransformerFactoryBuilder.getSecureTransformerBuilder();
		transformerBuilder.setSecurityExceptionAlert(new LogOnStatusAlert(org.slf4j.event.Level.WARN));
		transformerBuilder.enableFeature(XMLConstants.FEATURE_SECURE_PROCESSING);
		// Empty values block all external DTD and stylesheet access for transformers from this
		// builder, whatever the JVM-wide property above allows.
		transformerBuilder.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		transformerBuilder.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
		xmlDefinerUtils.setTransformerFactoryBuilder(transformerBuilder);
	}

	/**
	 * Failures here are only logged at info level, so a problem with certificates never stops the
	 * program.
	 */
	private static void performCaCertsIstallation() {
		try {

			// windows - automatyczna instalacja
			if (Utils.isWindowsKeystoreSupported()) {
				if (!CaCertsAutoInstaller.isRootCaCertificateInWindowsKeystore()) {
					// On Windows this only shows an information dialog when the root CA is
					// missing.
					CaCertsAutoInstallationInfoDialog.show();
				}
			} else {
				// pozostałe systemy - zapisz certyfikaty na dysk
				try {
					// Headless systems cannot show a dialog, so the step is only logged.
					if (!GraphicsEnvironment.getLocalGraphicsEnvironment().isHeadlessInstance()) {
						CertSaveOnDiskDialog.showDialogForTheFirstTime();
					} else {
						log.info("CertDialog could not be displayed."
								+ " | LOCAL ENVIRONMENT IS HEADLESS");
					}
				}
				catch (Exception e) {
					e.printStackTrace();
					log.info("CertDialog could not be displayed. | " + e.getMessage());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.info("Wystąpił błąd podczas instalacji certyfikatu CA: " + e.getMessage());
		}
	}
}
