package pl.elvobex.bifilar.posnet_online.response;

import java.util.Map;

import pl.elvobex.bifilar.posnet_online.errors.Error;

public interface IResponse {
	/**
	 * Receives the response already split into fields; implementations read them by index.
	 */
	public void parse(String[] response);
	public void setError(Error error);
	public Error getError();
	public Map<String,String> getParsedResponse();
}
