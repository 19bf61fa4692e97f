/*
 * Opens a named serial port, parallel port or file for output, plus an input stream for serial
 * ports, then writes bytes and polls reads, recording actions and errors in text buffers. OpenName
 * stores the name and calls OpenPort, which picks the branch. Names containing "USB" or "COM", or
 * resolving to a serial identifier, open a serial port with DefinicjaPortu settings. Names
 * containing "FILE" append to output.dat, other unlisted names are used as a file path, and listed
 * non-serial ports open as parallel. init must run first, and the static port identifier is shared
 * by all instances.
 */
package pl.elvobex.bifilar.sdf;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.ParallelPort;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import pl.elvobex.bifilar.sdf.drukarka.DefinicjaPortu;

/**
 * Komunikacja z portem szeregowym, równoległym lub plikiem.
 * użycie:
 * zainicjować
 * SerialLink serial = new SerialLink();
 * serial.init();
 * 
 * otworzyć port po nazwie
 * serial.OpenName(nazwaPortu, definicjaPortu);
 * 
 * czytać lub zapisywać
 * serial.WriteByte((byte) b);
 * serial.ReadByte(100); // czeka na dane, najwyżej 100 prób co 5 ms
 * zamknąc
 * serial.ClosePort();
 * 
 * wypisać (można na bierząco) co się działo
 * System.out.println(serial.getLog());
 * 
 * zobaczyć błędy
 * System.out.println(serial.getErrDesc());
 */

public class SerialLink {

	private static final Logger log = Logger.getLogger(SerialLink.class.getName());

	StringBuffer buffer;
	StringBuffer buffIN;
	StringBuffer buffOUT;
	StringBuffer sErr;
	String _sIN;

	String sPortName;
	volatile SerialPort serialPort;
	volatile ParallelPort parallelPort;

	OutputStream outputStream;
	InputStream inputStream;

	/**
	 * Static, so every SerialLink instance shares it and each OpenPort call overwrites it; null
	 * means the name was not resolved to a listed port.
	 */
	static CommPortIdentifier portId;

	/**
	 * Must run before any other method, since they all append to these buffers and would otherwise
	 * meet null.
	 */
	public void init() {
		buffer = new StringBuffer("");
		buffIN = new StringBuffer("IN: ");
		buffOUT = new StringBuffer("OUT:");
		sErr = new StringBuffer("ERR:");
	}

	// Open port
	private String OpenPort(DefinicjaPortu port_def) {
		buffer.append("OpenPort:" + sPortName.toString() + ";");

		// Names containing uppercase "FILE", and names isOnTheList does not find, skip the lookup
		// and leave portId null, which routes them to a file branch or to the "No such port"
		// error.
		if (!sPortName.contains("FILE") && isOnTheList(sPortName)) {

			try {
				portId = CommPortIdentifier.getPortIdentifier(sPortName);
			} catch (NoSuchPortException e) {
				log.log(Level.SEVERE, e.getMessage(), e);
				sErr.append(e.getMessage());
				return sErr.toString();
			}
		} else {
			portId = null;
		}

		// A name with "USB" or "COM" in any case counts as serial even when unlisted, so an
		// unlisted "COM3" fails with "No such port: COM3".
		if (sPortName.toUpperCase().contains("USB") || sPortName.toUpperCase().contains("COM")
				|| (portId != null && portId.getPortType() == CommPortIdentifier.PORT_SERIAL)) {
			if (portId == null) {
				sErr.append("No such port: " + sPortName);
				return sErr.toString();
			}
			try {
				// Waits up to 2000 ms for the port to become free, registering this owner name.
				serialPort = (SerialPort) portId.open("SerialLink", 2000);
			} catch (PortInUseException e) {
				log.log(Level.SEVERE, e.getMessage(), e);
				sErr.append(e.getMessage());
				return sErr.toString();
			}

			serialPort.notifyOnDataAvailable(true);

			try {
				outputStream = serialPort.getOutputStream();
				inputStream = serialPort.getInputStream();
			} catch (IOException e) {
				log.log(Level.SEVERE, e.getMessage(), e);
				sErr.append(e.getMessage());
			}
			try {
				// A null definition falls back to whatever the no-argument DefinicjaPortu
				// constructor sets.
				if (port_def == null) {
					port_def = new DefinicjaPortu();
				}
				serialPort.setSerialPortParams(port_def.getSpeed(), port_def.getDatabits(), port_def.getStopbits(), port_def.getParity());
			} catch (UnsupportedCommOperationException e) {
				sErr.append(e.getMessage());
			}

		}
		else if (sPortName.toUpperCase().contains("FILE")) {
			try {
				// Append mode, so output from earlier sessions stays in output.dat.
				outputStream = new FileOutputStream(new File("output.dat"), true);
			} catch (IOException e) {
				log.log(Level.SEVERE, e.getMessage(), e);
				sErr.append(e.getMessage());
			}

		} else {
			if (portId == null) {
				try {
					buffer.append("Otwórz strumień plikowy o nazwie " + sPortName);
					System.out.println("Otwórz strumień plikowy o nazwie " + sPortName);
					// Without the append flag this truncates an existing file of that name.
					outputStream = new FileOutputStream(new File(sPortName));
				} catch (IOException e) {
					log.log(Level.SEVERE, e.getMessage(), e);
					sErr.append(e.getMessage());
				}

			} else {
				try {
					parallelPort = (ParallelPort) portId.open("ParallelLink", 2000);
				} catch (gnu.io.PortInUseException e) {
					log.log(Level.SEVERE, e.getMessage(), e);
					sErr.append(e.getMessage());
					return sErr.toString();
				}
				try {
					buffer.append("Port o nazwie " + sPortName);
					outputStream = parallelPort.getOutputStream();
				} catch (IOException e) {
					log.log(Level.SEVERE, e.getMessage(), e);
					sErr.append(e.getMessage());
				}
			}
		}

		buffer.append("OpenPort. OK;");
		if (!sErr.toString().equals("")) {
			buffer.append(sErr.toString() + ";");
		}
		// Returns every error gathered since init, not only this call's, because sErr is never
		// cleared.
		return sErr.toString();
	}

	// open serial port by name
	public int OpenName(String sPort, DefinicjaPortu definicja_portu) {

		sPortName = new String(sPort);
		buffer.append("OpenName:" + sPortName + ";");
		// The error text OpenPort returns is dropped; callers see failures only through
		// getErrDesc, as this method returns 1 either way.
		OpenPort(definicja_portu);
		buffer.append("OpenName. OK;");
		return 1;
	}

	public int ClosePort() {
		buffer.append("ClosePort;");

		if (serialPort != null)
			serialPort.close();
		if (parallelPort != null)
			parallelPort.close();

		try {
			if (outputStream != null) {
				outputStream.flush();
				outputStream.close();
			}

		} catch (IOException e) {
			log.log(Level.SEVERE, e.getMessage(), e);
		}

		// Always returns 0; a flush or close failure goes only to the logger.
		return 0;
	}
	
	// get the ports on this machine
	public String EnumPorts2() {
		StringBuffer sPorts = new StringBuffer("");

		Enumeration portList = CommPortIdentifier.getPortIdentifiers();
		while (portList.hasMoreElements()) {
			CommPortIdentifier portId = (CommPortIdentifier) portList.nextElement();

			sPorts.append(portId.getName());
			sPorts.append(":");
		}

		if (sPorts.length() > 0) {
			// Drops the trailing colon, so ports COM1 and COM3 give "COM1:COM3", and no ports give
			// an empty string.
			sPorts.deleteCharAt(sPorts.length() - 1);
		}
		return sPorts.toString();
	}

	// get the ports on this machine
	public String EnumPorts() {
		// The leading "::" and one after each name give for example "::COM1::COM3::"; with no
		// ports the result is "::".
		StringBuffer sPorts = new StringBuffer("::");

		Enumeration portList = CommPortIdentifier.getPortIdentifiers();
		while (portList.hasMoreElements()) {
			CommPortIdentifier portId = (CommPortIdentifier) portList.nextElement();
			sPorts.append(portId.getName());
			sPorts.append("::");
		}
		buffer.append(sPorts.toString());
		return sPorts.toString();
	}

	// write to the opened port
	public String WriteByte(byte bIn) {
		try {
			outputStream.write(bIn);
			buffOUT.append(">");
			// StringBuffer appends the byte as signed decimal, so 0xFF is logged as -1.
			buffOUT.append(bIn);
		} catch (IOException e) {
			log.log(Level.SEVERE, e.getMessage(), e);
			sErr.append(e.getMessage());
		}
		return sErr.toString();
	}

	public String WriteByteBuf(byte[] bIn) {
		try {
			outputStream.write(bIn);
			buffOUT.append(">");
			buffOUT.append(bIn);
		} catch (IOException e) {
			sErr.append(e.getMessage());
		}
		return sErr.toString();
	}

	public String WriteInt(int bIn) {
		try {
			// OutputStream.write(int) sends only the low 8 bits, so 0x1FF sends 0xFF while the log
			// shows 511.
			outputStream.write(bIn);
			buffOUT.append(">");
			buffOUT.append(bIn);
		} catch (IOException e) {
			sErr.append(e.getMessage());
		}
		return sErr.toString();
	}

	/**
	 * Polls every 5 ms up to bRetries times, so 100 retries wait about 500 ms; returns the byte as
	 * 0 to 255, or -1 on timeout or IOException. Only the serial branch of OpenPort assigns
	 * inputStream.
	 */
	public int ReadByte(int bRetries) {
		try {
			buffOUT.append("<");
			while (inputStream.available() == 0 && bRetries > 0) {
				// An interrupt is swallowed and the countdown simply continues.
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
				}
				bRetries--;
				buffOUT.append("?");
			}

			// Checked again because the loop also ends when retries run out with nothing received.
			if (inputStream.available() == 0) {
				return -1;
			} else {
				int ch = inputStream.read();
				System.out.println("<<" + ch);
				buffOUT.append(ch);
				return ch;
			}
		} catch (IOException e) {
			System.out.println(e);
			sErr.append(e.getMessage());
			return -1;
		}
	}

	/**
	 * Needs an exact, case-sensitive name match; it sleeps 300 ms before listing and 300 ms per
	 * port checked, so a match at the third port takes about 1.2 s.
	 */
	private boolean isOnTheList(String portName) {
		boolean flag = false;
		buffer.append("Wyszukiwanie portów ...");
		System.out.println("Wyszukiwanie portów ...");
		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
			log.log(Level.SEVERE, e.getMessage(), e);
		}
		Enumeration portList = CommPortIdentifier.getPortIdentifiers();

		while (portList.hasMoreElements()) {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				log.log(Level.SEVERE, e.getMessage(), e);
			}
			CommPortIdentifier portId = (CommPortIdentifier) portList.nextElement();

			buffer.append("Port : " + portId.getName());
			System.out.println("Port : " + portId.getName());

			if (portId.getName().equals(portName)) {
				flag = true;
				System.out.println("portName found on portList: " + portName);
				break;
			}

		}

		return flag;
	}

	/**
	 * The text starts with the "ERR:" prefix from init, so no errors reads as "ERR:".
	 */
	public String getErrDesc() {
		return sErr.toString();
	}

	/**
	 * Returns only the action log; the byte trace kept in buffOUT is not part of it.
	 */
	public String getLog() {
		return buffer.toString();
	}

}
