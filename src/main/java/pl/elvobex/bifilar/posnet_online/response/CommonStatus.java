/*
 * Turns a split status reply into a map keyed by each field's two-letter prefix and spells out the
 * transaction mode as text. The error stays null until setError is called.
 */
package pl.elvobex.bifilar.posnet_online.response;

import java.util.HashMap;
import java.util.Map;

import pl.elvobex.bifilar.posnet_online.errors.Error;

public class CommonStatus implements IResponse {

	private Error error;
	private Map<String, String> parsed_response = new HashMap<String, String>();

	@Override
	public void parse(String[] response) {
		// Elements 0 and length-1 are skipped. The map is never cleared, so repeated parse calls
		// merge into it, and a field shorter than two characters makes substring throw.
		for (int i = 1; i < response.length - 1; i++) {
			String key = response[i].substring(0, 2);
			if (key.equals("fs") || key.equals("tz") || key.equals("hr")) {
				parsed_response.put(key, response[i].substring(2, 3));
			} else if (key.equals("ts")) {	
				String transaction_mode = "";
				// After "ts", a "0" stores "brak transakcji". Otherwise two hex digits are read,
				// so "ts21" gives 0x21, which maps to "faktura". A code that is not listed stores
				// an empty string.
				if(response[i].substring(2, 3).equals("0")) {
					transaction_mode = "brak transakcji";
				}
				else {
					int no = Integer.parseInt(response[i].substring(2, 4), 16);
					switch (no) {
						case 0x10:
							transaction_mode = "paragon";
							break;
						case 0x11:
							transaction_mode = "paragon w tryb. blokowym";
							break;
						case 0x21:
							transaction_mode = "faktura";
							break;
						case 0x30:
							transaction_mode = "opakowania";
							break;
					}	
				}
				parsed_response.put(key,transaction_mode);
			} else if (key.equals("nu")) {
				// For "nu", everything after the key except the final character is kept. Any key
				// not tested above is dropped.
				parsed_response.put(key, response[i].substring(2, response[i].length() - 1));
			}
		}
	}

	@Override
	public void setError(Error error) {
		this.error = error;
	}

	@Override
	public Error getError() {
		return error;
	}

	@Override
	public Map<String, String> getParsedResponse() {
		return parsed_response;
	}	
}
