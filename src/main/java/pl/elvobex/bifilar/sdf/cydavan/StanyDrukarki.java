/*
 * Holds the status message table read by TesterStanow: three groups of eight Stan constants, one
 * group per status byte and one constant per bit. Within a group the masks run 1, 2, 4 up to 128,
 * so together they cover exactly the low eight bits of a byte.
 */
package pl.elvobex.bifilar.sdf.cydavan;

public interface StanyDrukarki {
	/**
	 * The same masks recur in every group, so a mask alone does not say which flag it is;
	 * TesterStanow picks the group from the status byte code before testing bits.
	 */
	public Stan BIT_0_54H = new Stan(1, "brak wolnego miejsca w bazie kontrolnej nazw i stawek");
	public Stan BIT_1_54H = new Stan(2, "w pamięci znajduje się dokument do wydrukowania");
	public Stan BIT_2_54H = new Stan(4, "w pamięci fiskalnej zostało mniej niż 30 rekordów do zapisania");
	public Stan BIT_3_54H = new Stan(8, "nie został wykonany raport dobowy za poprzedni dzień sprzedaży (nie można wystawić paragonu fiskalnego)");
	public Stan BIT_4_54H = new Stan(16, "błąd w pamięci CMOS (CMOS był kasowany)");
	public Stan BIT_5_54H = new Stan(32, "nastąpiło zablokowanie nazwy towaru w paragonie");
	public Stan BIT_6_54H = new Stan(64, "brak wyświetlacza klienta");
	public Stan BIT_7_54H = new Stan(128, "brak komunikacji z kontrolerem drukarki");
	/**
	 * Second-byte group, tested when the code is 85 or -107.
	 */
	public Stan BIT_0_55H = new Stan(1, "w buforze drukowania są znaki do wydrukowania");
	public Stan BIT_1_55H = new Stan(2, "brak papieru (zapalona jest LED PAPER OUT)");
	public Stan BIT_2_55H = new Stan(4, "awaria drukarki");
	public Stan BIT_3_55H = new Stan(8, "za niskie napięcie akumulatora, dalsza praca możliwa ale powiadom serwis");
	public Stan BIT_4_55H = new Stan(16, "nastąpiło unieważnienie paragonu");
	public Stan BIT_5_55H = new Stan(32, "w pamięci paragonu pozostało mniej niż 1 kB miejsca");
	public Stan BIT_6_55H = new Stan(64, "wydruk dokumentu zatrzymany z powodu braku papieru");
	public Stan BIT_7_55H = new Stan(128, "brak komunikacji z kontrolerem drukarki");
	/**
	 * Third-byte group, tested only for code 86.
	 */
	public Stan BIT_0_56H = new Stan(1, "wyświetlacz klienta LED 9 cyfr");
	public Stan BIT_1_56H = new Stan(2, "wyświetlacz klienta alfanumeryczny 2x20 znaków");
	public Stan BIT_2_56H = new Stan(4, "wyświetlacz klienta LED 9 cyfr PLUS");
	public Stan BIT_3_56H = new Stan(8, "szuflada 1 zamknięta");
	public Stan BIT_4_56H = new Stan(16, "szuflada 2 zamknięta");
	public Stan BIT_5_56H = new Stan(32, "szuflada 3 zamknięta");
	public Stan BIT_6_56H = new Stan(64, "");
	public Stan BIT_7_56H = new Stan(128, "brak komunikacji z kontrolerem drukarki");
}
