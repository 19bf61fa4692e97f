/*
 * Keeps the reply fields unparsed. parse only stores the array, and toString prints it.
 * getParsedResponse returns null, so a caller that needs values must use another IResponse type.
 */
package pl.elvobex.bifilar.posnet_online.response;

import java.util.Arrays;
import java.util.Map;

import pl.elvobex.bifilar.posnet_online.errors.Error;

public class CommonResponse implements IResponse{
	private String[] response;
	/**
	 * Starts as Error(0,"",""), so getError returns a non-null value even before setError is
	 * called.
	 */
	private Error error = new Error(0,"","");

	@Override
	public void parse(String[] response) {
		this.response = response;
	}
	
	@Override
	public String toString() {
		return "CommonResponse [response=" + Arrays.toString(response) + "]";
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
		return null;
	}

}
