/*
 * Parses a transaction status reply into a map keyed by each field's two-letter prefix. "to" and
 * "fp" keep one character. Every other field keeps the rest of the text minus its last character.
 * toString joins the entries as key=value pairs.
 */
package pl.elvobex.bifilar.posnet_online.response;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import pl.elvobex.bifilar.posnet_online.errors.Error;

public class TranStatusResponse implements IResponse{
	private String[] response;
	private Error error;
	private Map<String, String> parsed_response = new HashMap<String, String>();

	@Override
	public void parse(String[] response) {
		this.response = response;
		// The first and last elements are skipped. For example, a field "xy1234" stores "123"
		// under "xy", while "to1" stores "1".
		for(int i=1; i<response.length-1; i++) {
			String key = response[i].substring(0, 2);
			if(key.equals("to") || key.equals("fp"))
				parsed_response.put(key, response[i].substring(2, 3));
			else
				parsed_response.put(key, response[i].substring(2, response[i].length()-1));
		}
	}	
	public String toString() {
		StringBuffer buf = new StringBuffer();
		Set<String> keye = parsed_response.keySet();
		for(String key:keye) {
			buf.append(key+"="+parsed_response.get(key)+",");
		}
		if(buf.length()==0)
			return "";
		// Removes the final comma. Entry order follows HashMap iteration, not the order of the
		// reply.
		return buf.toString().substring(0,buf.toString().length()-1);
	}
	@Override
	public Map<String, String> getParsedResponse() {
		return parsed_response;
	}
	@Override
	public void setError(Error error) {
		this.error = error;
		
	}
	@Override
	public Error getError() {
		return error;
	}	
	
}
