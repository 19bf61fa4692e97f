/*
 * Polish user-facing texts, grouped as shared port and parameter messages, dialog labels, button
 * captions, printer messages and communication test results.
 */
package pl.elvobex.bifilar.sdf.consts;

/**
 * Stałe stringi
 */
public interface Strings {
	
	// wspólne:
	//------------------------------------------------------
	public static final String PORTS_READ = "porty odczytane prawidłowo";
	/**
	 * Reports that a different port is already open.
	 */
	public static final String PORTS_OTHER = "aktualnie inny port jest otwarty";
	public static final String PORTS_OPENED = "porty prawidłowo otwarte";
	public static final String PORTS_NO_PORT = "nie ma otwartego portu";
	public static final String PORTS_CLOSED = "port prawidłowo zamknięty";
	/**
	 * Says parameter b has a bad length and that only even lengths are accepted.
	 */
	public static final String ERROR_MSG_B = "zła dlugosc b, przyjmuje parzyste";
	/**
	 * Says the content of b is not a hexadecimal number.
	 */
	public static final String ERROR_MSG_B2 = "zawartosc b to nie liczba Hex";
	/**
	 * Says the content of r is not a number.
	 */
	public static final String ERRORS_MSG_R = "zawartość r to nie liczba";
	
	public static final String MSG_1 = "otrzymano odpowiedź";
	/**
	 * Ends with a space so a parameter name can be appended directly.
	 */
	public static final String PARAM_NO = "brak parametru ";
	/**
	 * Reports a missing serial port definition for either of the two printer types the dialogs
	 * address.
	 */
	public static final String NO_PORTS_DEF = "brak definicji portu szeregowego (Posnet lub Cydavan)";
	//------------------------------------------------------
	
	// etykiety GUI
	public static final String LBL_DIALOG_TITLE_EL = "Porty szeregowe drukarki Cydavan";
	public static final String LBL_DIALOG_TITLE_POS = "Porty szeregowe drukarki POSNET";
	public static final String LBL_SEARCH_AVAILABLE_PORTS= "Wyszukiwanie dostępnych portów...";
	public static final String LBL_AVAILABLE_PORTS = "Dostępne porty:";
	/**
	 * The html and small tags only take effect in components that render HTML text.
	 */
	public static final String LBL_CLICK_FUNC = "<html><small>Wybierz port i kliknij przycisk danej funkcji</small></html>";
	public static final String LBL_CHOOSE_PORT = "wybierz port";

	// przyciski GUI
	public static final String BTN_LBL_CHECK_TYPE = "Sprawdź typ";
	public static final String BTN_LBL_CHECK_STATE = "Sprawdź stan";
	public static final String BTN_LBL_PRN_STATE = "Drukuj stan";
	public static final String BTN_LBL_PRN_REPORT = "Drukuj raport dobowy";
	public static final String BTN_LBL_CLEAR_BUFFER = "Czyść bufor";
	public static final String BTN_LBL_CLOSE = "Zamknij";
	
	// komunikaty GUI
	public static final String MSG_TEST_CONN_EL = "Przetestuj połączenie z drukarką Cydavan";
	public static final String MSG_TEST_CONN_POS = "Przetestuj połączenie z drukarką Posnet";
	/**
	 * Asks the user to check that the printed report is correct.
	 */
	public static final String MSG_TEST_PRN_STATE = "Po wydrukowaniu sprawdź poprawność raportu.";
	public static final String MSG_PRN_TYPE_EL = "Typ drukarki";	
	
	// komunikaty Posnet
	public static final String MSG_CONN_FAULT_POS = "Błąd statusu, drukarka Posnet nie podłączona lub brak zasilania.";	
	/**
	 * Tells the user that hearing a sound means the connection works.
	 */
	public static final String MSG_CONN_OK_POS = "Jeśli słychać dźwięk to połączenie z drukarką działa.";
	
	// komunikaty testu komunikacji
	public static final String MSG_COMM_TEST_EL_OK = "Komunikacja z drukurką prawidłowa";
	public static final String MSG_COMM_TEST_EL_FAIL = "Brak komunikacji z drukarką";	
	


}
