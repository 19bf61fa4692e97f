/*
 * Port definition for Posnet printers: the inherited settings with parity set to none, returned by
 * Posnet.dajDefinicjePortu().
 */
package pl.elvobex.bifilar.sdf.posnet;

import gnu.io.SerialPort;

import pl.elvobex.bifilar.sdf.drukarka.DefinicjaPortu;

/**
 * Parametry portu posnet
 * @see 'dajDefinicjePortu()'
 *
 */
public class PortPosnet extends DefinicjaPortu {
	
	public PortPosnet() {
		this.setParity(SerialPort.PARITY_NONE);
	}

}
