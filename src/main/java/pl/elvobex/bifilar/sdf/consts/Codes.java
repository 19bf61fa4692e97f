package pl.elvobex.bifilar.sdf.consts;

/**
 * Result codes: success and status values are positive, error values are negative.
 */
public class Codes {
	public static final int RESPONSE_OK = 1; // wszystko ok, odpowiedź
	public static final int NO_OPENED_PORT = 2; // nie ma otwartego portu
	public static final int PORT_CLOSED = 3; // port zamknięty ok
	public static final int RECEIVED_VALUE = 4; // wszystko ok, odebrana wartość

	public static final int ERROR_PARAM = -1;
	public static final int ERROR_OPENED_PORT = -2; // port jest już otwarty
	/**
	 * Same condition as NO_OPENED_PORT, but with the negative error sign.
	 */
	public static final int ERROR_NO_PORT = -3; // nie ma otwartego portu
	public static final int ERROR_SYNTAX_PARAM = -4; // błąd skladni parametru
	public static final int ERROR_NO_PORT_DEF = -5; // brak definicji portu
}
