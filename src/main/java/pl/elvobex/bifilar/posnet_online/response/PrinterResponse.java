/*
 * Reads an identification reply from fixed positions. Elements 1, 2 and 3 carry values behind the
 * prefixes "nm", "vr" and "nu". The prefixes are stripped, and the values are stored under
 * "urzadzenie", "wersja" and "numer", together with "error" set to "0" and a summary "msg".
 */
package pl.elvobex.bifilar.posnet_online.response;

import java.util.HashMap;
import java.util.Map;

public class PrinterResponse implements IResponse {
	private pl.elvobex.bifilar.posnet_online.errors.Error error;
	private Map<String, String> parsed_response = new HashMap<String, String>();

	@Override
	public void parse(String[] response) {
		// replaceFirst removes only the first match. A reply with fewer than four elements throws
		// ArrayIndexOutOfBoundsException.
		String urzadzenie = response[1].replaceFirst("nm", "");
		String wersja = response[2].replaceFirst("vr", "");
		String numer = response[3].replaceFirst("nu", "");
		parsed_response.put("error", "0");
		parsed_response.put("msg", "Odczytano dane drukarki. Urządzenie " + urzadzenie + ". Wersja " + wersja + ". Numer " + numer);
		parsed_response.put("urzadzenie", urzadzenie);
		parsed_response.put("wersja", wersja);
		parsed_response.put("numer", numer);
	}

	@Override
	public void setError(pl.elvobex.bifilar.posnet_online.errors.Error error) {
	}

	@Override
	public pl.elvobex.bifilar.posnet_online.errors.Error getError() {
		return null;
	}

	@Override
	public Map<String, String> getParsedResponse() {
		return parsed_response;
	}

}
