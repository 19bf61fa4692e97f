/*
 * Opens a named RXTX port as serial, parallel or file output, then writes bytes to it and reads
 * bytes by polling. The name decides the kind. "FILE" appends to output.dat. Names containing USB
 * or COM open a serial port with DefinicjaPortu settings. Any other name opens a parallel port if
 * it is listed, or otherwise a file of that name. init must run first, because every log buffer is
 * created there. Most methods return the accumulated error text, which starts as "ERR:" and only
 * grows.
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

import pl.elvobex.bifilar.sdf.drukarka.DefinicjaPortu;

public class SerialLink {
	/**
	 * buffer is the general log returned by getLog; buffOUT traces traffic with ">" for writes and
	 * "<" for reads; sErr collects error messages.
	 */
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
	 * portId is static, so it is shared by all instances and overwritten by each OpenPort.
	 */
	static CommPortIdentifier portId;

	/**
	 * Must be called before any other method; calling it again resets the logs and the error text.
	 */
	public void init() {
		buffer = new StringBuffer("");
		buffIN = new StringBuffer("IN: ");
		buffOUT = new StringBuffer("OUT:");
		sErr = new StringBuffer("ERR:");
	}

	/**
	 * The first "FILE" check is case-sensitive but the later ones are not. A name like "file" is
	 * therefore searched in the port list first and then still opens output.dat.
	 */
	private String OpenPort(DefinicjaPortu port_def) {
		buffer.append("OpenPort:" + sPortName.toString() + ";");
		if (!sPortName.contains("FILE")) {
			if (isOnTheList(sPortName)) {
				try {
					// The identifier is looked up only after the enumeration has found the exact
					// name.
					portId = CommPortIdentifier.getPortIdentifier(sPortName);
				} catch (NoSuchPortException e) {
					e.printStackTrace();
					sErr.append(e.getMessage());
					return sErr.toString();
				}
			} else {
				portId = null;
			}
		} else {
			portId = null;
		}

		// For example "COM3" or "/dev/ttyusb0" take the serial branch, and an unlisted name here
		// fails with "not found".
		if (sPortName.toUpperCase().contains("USB")
				|| sPortName.toUpperCase().contains("COM")) {
			if (portId == null) {
				sErr.append("Port " + sPortName + " not found;");
				return sErr.toString();
			}
			try {
				// Waits up to 2000 ms for another owner to release the port before
				// PortInUseException.
				serialPort = (SerialPort) portId.open("SerialLink", 2000);
			} catch (PortInUseException e) {
				e.printStackTrace();
				sErr.append(e.getMessage());
				return sErr.toString();
			}

			serialPort.notifyOnDataAvailable(true);

			try {
				this.outputStream = serialPort.getOutputStream();
				this.inputStream = serialPort.getInputStream();
			} catch (IOException e) {
				e.printStackTrace();
				sErr.append(e.getMessage());
			}
			try {
				// A null definition falls back to the defaults of a new DefinicjaPortu.
				if (port_def == null)
					port_def = new DefinicjaPortu();
				serialPort.setSerialPortParams(port_def.getSpeed(),
						port_def.getDatabits(), port_def.getStopbits(),
						port_def.getParity());
			} catch (UnsupportedCommOperationException e) {
				sErr.append(e.getMessage());
			}

		} else {
			if (sPortName.toUpperCase().contains("FILE")) {
				try {
					// Append mode means each open adds to the end of output.dat.
					this.outputStream = new FileOutputStream(new File(
							"output.dat"), true);
				} catch (IOException e) {
					e.printStackTrace();
					sErr.append(e.getMessage());
				}
			} else {
				if (portId == null) {

					try {
						buffer.append("Otwórz strumień plikowy o nazwie "
								+ sPortName);
						System.out.println("Otwórz strumień plikowy o nazwie "
								+ sPortName);
						// Opened without append, so an existing file of that name is overwritten.
						this.outputStream = new FileOutputStream(new File(
								sPortName));
					} catch (IOException e) {
						e.printStackTrace();
						sErr.append(e.getMessage());
					}

				} else {
					try {
						parallelPort = (ParallelPort) portId.open(
								"ParallelLink", 2000);
					} catch (PortInUseException e) {
						e.printStackTrace();
						sErr.append(e.getMessage());
						return sErr.toString();
					}

					try {
						buffer.append("Port o nazwie " + sPortName);
						this.outputStream = parallelPort.getOutputStream();
					} catch (IOException e) {
						e.printStackTrace();
						sErr.append(e.getMessage());
					}
				}
			}
		}
		// "OpenPort. OK;" is logged even when errors were collected; callers must inspect the
		// returned text.
		buffer.append("OpenPort. OK;");
		if (!sErr.toString().equals("")) {
			buffer.append(sErr.toString() + ";");
		}
		return sErr.toString();
	}

	/**
	 * The result of OpenPort is ignored and 1 is always returned, so errors are visible only
	 * through getErrDesc or getLog.
	 */
	public int OpenName(String sPort, DefinicjaPortu definicja_portu) {
		this.sPortName = new String(sPort);
		buffer.append("OpenName:" + sPortName + ";");
		this.OpenPort(definicja_portu);
		buffer.append("OpenName. OK;");

		return 1;
	}

	/**
	 * Closes whichever port objects were opened and flushes the output; the fields keep their
	 * references and 0 is always returned.
	 */
	public int ClosePort() {
		buffer.append("ClosePort;");
		if (this.serialPort != null) {
			this.serialPort.close();

		}
		if (this.parallelPort != null) {
			this.parallelPort.close();
		}
		try {
			if (this.outputStream != null) {
				this.outputStream.flush();
				this.outputStream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;

	}

	/**
	 * Names are joined with ':' and the trailing separator removed, for example "COM1:COM2"; with
	 * no ports the result is "".
	 */
	public String EnumPorts2() {

		StringBuffer sPorts = new StringBuffer("");

		Enumeration<?> portList = CommPortIdentifier.getPortIdentifiers();

		while (portList.hasMoreElements()) {
			CommPortIdentifier portId = (CommPortIdentifier) portList
					.nextElement();
			sPorts.append(portId.getName());
			sPorts.append(":");
		}

		if (sPorts.length() > 0)
			sPorts.deleteCharAt(sPorts.length() - 1);
		return sPorts.toString();

	}

	/**
	 * Every name is wrapped in "::", for example "::COM1::COM2::"; with no ports the result is
	 * "::". The list is also logged.
	 */
	public String EnumPorts() {

		StringBuffer sPorts = new StringBuffer("::");

		Enumeration<?> portList = CommPortIdentifier.getPortIdentifiers();

		while (portList.hasMoreElements()) {
			CommPortIdentifier portId = (CommPortIdentifier) portList
					.nextElement();
			sPorts.append(portId.getName());
			sPorts.append("::");
		}
		buffer.append(sPorts.toString());
		return sPorts.toString();

	}

	/**
	 * buffOUT records ">" followed by the signed decimal value, and the returned error text is
	 * cumulative, not just for this call.
	 */
	public String WriteByte(byte bIn) {

		try {
			this.outputStream.write(bIn);

			buffOUT.append(">");
			buffOUT.append(bIn);
		} catch (IOException e) {
			e.printStackTrace();
			sErr.append(e.getMessage());
		}
		return sErr.toString();
	}

	/**
	 * The whole array is sent in one write; a failure is recorded without a stack trace.
	 */
	public String WriteByteBuf(byte[] bIn) {
		try {
			this.outputStream.write(bIn);
			buffOUT.append(">");
			buffOUT.append(bIn);
		} catch (IOException e) {
			sErr.append(e.getMessage());
		}
		return sErr.toString();
	}

	/**
	 * OutputStream.write(int) sends only the low 8 bits, for example 0x141 goes out as 0x41.
	 */
	public String WriteInt(int bIn) {
		try {
			this.outputStream.write(bIn);

			buffOUT.append(">");
			buffOUT.append(bIn);
		} catch (IOException e) {
			sErr.append(e.getMessage());
		}
		return sErr.toString();
	}

	/**
	 * Polls available() every 5 ms up to bRetries times, so 20 retries wait about 100 ms. Each
	 * empty poll logs "?". The result is 0 to 255, or -1 on no data or IOException.
	 */
	public int ReadByte(int bRetries) {

		try {

			buffOUT.append("<");

			while ((this.inputStream.available() == 0) && (bRetries > 0)) {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
				}
				bRetries--;
				buffOUT.append("?");
			}

			if (this.inputStream.available() == 0) // wyjdz
			{
				return -1;
			}

			int ch = this.inputStream.read();
			System.out.println("<<" + ch);
			buffOUT.append(ch);
			return ch;
		} catch (IOException e) {
			System.out.println(e);
			sErr.append(e.getMessage());
		}
		return -1;
	}

	/**
	 * Sleeps 300 ms before the scan and before each port, so matching the third port takes at
	 * least 1200 ms; it stops at the first exact, case-sensitive match.
	 */
	private boolean isOnTheList(String portName) {
		boolean flag = false;
		Enumeration portList;
		buffer.append("Wyszukiwanie portów ...");
		System.out.println("Wyszukiwanie portów ...");
		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		portList = CommPortIdentifier.getPortIdentifiers();
		while (portList.hasMoreElements()) {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			CommPortIdentifier portId = (CommPortIdentifier) portList
					.nextElement();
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
	 * Returns every error collected since init, not just the last one.
	 */
	public String getErrDesc() {

		return sErr.toString();
	}

	public String getLog() {
		return buffer.toString();
	}

}
