/*
 * Serial port definition based on DefinicjaPortu, with parity set to even.
 */
package pl.elvobex.bifilar.sdf.cydavan;

import gnu.io.SerialPort;

import pl.elvobex.bifilar.sdf.drukarka.DefinicjaPortu;

public class PortCydavan extends DefinicjaPortu {
	
	public PortCydavan() {
		setParity(SerialPort.PARITY_EVEN);
	}
}
