/*
 * Parses a status reply into a map from two-letter key to one character, except that the "ds"
 * value is replaced by descriptive text. toString joins the entries as key=value pairs.
 */
package pl.elvobex.bifilar.posnet_online.response;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import pl.elvobex.bifilar.posnet_online.errors.Error;

public class TranDevStatusResponse implements IResponse{
	private Error error;
	private Map<String, String> parsed_response = new HashMap<String, String>();
	@Override
	public void parse(String[] response) {
		System.out.println(response.toString());
		// The first and last elements are skipped, so only the middle fields are stored.
		for(int i=1; i<response.length-1; i++) {
			String key = response[i].substring(0, 2);			
			if(key.equals("ds")) {
				String val = response[i].substring(2, 3);
				// Any "ds" value other than 1, 2 or 3, including 0, falls back to this default
				// text.
				String wynik = "gotowość";
				if(val.equals("1"))
					wynik = "w menu";
				else if(val.equals("2"))
					wynik = "oczekiwanie na klawisz";
				else if(val.equals("3"))
					wynik = "oczekiwanie na reakcję użytkownika";
				parsed_response.put(key, wynik);
			}
			else
				parsed_response.put(key, response[i].substring(2, 3));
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
	
	public String toString() {
		StringBuffer buf = new StringBuffer();
		Set<String> keye = parsed_response.keySet();
		for(String key:keye) {
			buf.append(key+"="+parsed_response.get(key)+",");
		}
		if(buf.length()==0)
			return "";
		// Drops the trailing comma, so {ds=w menu, xy=1} prints in HashMap iteration order, for
		// example "ds=w menu,xy=1". An empty map gives "".
		return buf.toString().substring(0,buf.toString().length()-1);
	}
	

}
