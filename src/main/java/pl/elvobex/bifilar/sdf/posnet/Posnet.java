/*
 * Drukarka implementation for Posnet printers in which only the presence check talks to the
 * device. It writes two bytes over an already opened SerialLink, waits, reads one reply byte and
 * turns it into a user message, while the other operations return null.
 */
package pl.elvobex.bifilar.sdf.posnet;

import java.util.ArrayList;
import java.util.List;

import pl.elvobex.bifilar.sdf.SerialLink;
import pl.elvobex.bifilar.sdf.drukarka.DefinicjaPortu;
import pl.elvobex.bifilar.sdf.drukarka.Drukarka;

/**
 * Implementajca dla drukarki posnet
 *
 */
public class Posnet implements Drukarka{

	
	@Override
	public DefinicjaPortu dajDefinicjePortu() {
		return new PortPosnet();
	}

	@Override
	public List<String> drukujRaportDobowy(SerialLink sl) {
		return null;
	}

	@Override
	public List<String> testujStanDrukarki(SerialLink sl) {
		return null;

	}

	@Override
	public List<String> sprawdzObecnoscDrukarki(SerialLink sl) {
		List<String> komunikaty = new ArrayList<>();

		// The caller must already have opened the link with the port definition from
		// dajDefinicjePortu().
		sl.WriteByte((byte) 4);
		sl.WriteByte((byte) 5);
		try {
			// The pause gives the printer time to answer before the single read.
			Thread.sleep(300);
		} catch (InterruptedException e) {
		}

		int res = sl.ReadByte(50);
		sl.ClosePort();
		// Only a reply equal to 109 counts as success; any other value gives the error message, so
		// the list always holds exactly one message.
		if ( (res!=109) )
			komunikaty.add("Błąd statusu, drukarka Posnet nie podłączona lub brak zasilania.");
		else
			komunikaty.add("Jeśli słychać dźwięk to połączenie z drukarką działa.");
		return komunikaty;

	}

	@Override
	public String dajTypDrukarki(SerialLink sl) {
		return null;
	}

}
