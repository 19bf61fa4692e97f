/*
 * Holds a fixed table of cash-register error codes, each entry pairing a numeric code with a
 * symbolic name and a Polish message, and looks entries up by code. The first call to getInstance
 * builds the single object, and its private constructor fills the list through errors_list, so the
 * table is complete before any caller can reach it. find walks the list in the order entries were
 * added and returns the first one whose code matches. If nothing matches it returns a new empty
 * Error rather than null. getErrors hands out the same list object that find scans.
 */
package pl.elvobex.bifilar.posnet_online.errors;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton przechowujący listę kodów błędów kasy.
 */

public class Errors30 {

    /**
     * Stays null until the first getInstance call and is never reset afterwards, so every later
     * caller shares the one object and its single list.
     */
    private static Errors30 INSTANCE;
    /**
     * The field initializer runs before the constructor body, so the list already exists when
     * errors_list starts adding to it. The list is unsorted and may hold the same code more than
     * once; find relies on insertion order to settle which entry wins.
     */
    private List<Error> errors = new ArrayList<>();

    /**
     * prywatny konstruktor, wypełnia listę kodów błędów
     */
    private Errors30() {
        // Filling the table inside the constructor means the list is complete before getInstance
        // first returns the object. Without this call, find would return an empty Error for every
        // code and getErrors would return an empty list.
        errors_list();
    }

    /**
     * Lazy creation: nothing is built and no table is filled until the first call. Every later
     * call returns that same object, so entries added to its list through getErrors stay visible
     * to all callers.
     */
    public static Errors30 getInstance() {
        // Only the null check decides whether to build. Once INSTANCE is assigned it is never
        // replaced, so errors_list runs once per class load in single-threaded use.
        if (INSTANCE == null) {
            // Calls the private constructor, which fills the whole table before the reference is
            // stored and returned.
            INSTANCE = new Errors30();
        }
        // Returns the stored instance on both paths, whether it was just built or already existed.
        return INSTANCE;
    }

    /**
     * lista kodów błędów
     */
    private void errors_list() {
        // The first entry, and so the first one find compares. Its message describes an atypical
        // error: the user gave up or the function was interrupted.
        errors.add(new Error(30, "ERR_CANCEL", "Błąd nietypowy - rezygnacja, przerwanie funkcji"));
        // Codes 50 to 56 all carry the same message about the register failing to perform an
        // operation. Only the symbolic name tells them apart, so a screen that shows just the
        // message cannot distinguish them.
        errors.add(new Error(50, "ERR_UNKN", "Błąd wykonywania operacji przez kasę."));
        errors.add(new Error(51, "ERR_ASSERT_FM", "Błąd wykonywania operacji przez kasę."));
        errors.add(new Error(52, "ERR_ASSERT_DB", "Błąd wykonywania operacji przez kasę."));
        errors.add(new Error(53, "ERR_ASSERT_SALE", "Błąd wykonywania operacji przez kasę."));
        errors.add(new Error(54, "ERR_ASSERT_UI", "Błąd wykonywania operacji przez kasę."));
        errors.add(new Error(55, "ERR_ASSERT_CFG", "Błąd wykonywania operacji przez kasę."));
        errors.add(new Error(56, "ERR_ASSERT_CM", "Błąd wykonywania operacji przez kasę."));
        // Code 323 reports a function that is locked in the device configuration.
        errors.add(new Error(323, "ERR_OPER_BLOCKED", "Funkcja zablokowana w konfiguracji"));
        // Codes 360 and 361 are a pair: the service jumper was found, and the jumper was not
        // found.
        errors.add(new Error(360, "ERR_SERVICE_SWITCH_FOUND", "Znaleziono zworę serwisową"));
        errors.add(new Error(361, "ERR_SERVICE_SWITCH_NOT_FOUND", "Nie znaleziono zwory"));
        // Codes 364 and 365 split password failures into a syntax problem (364) and a mismatch
        // with the password stored in the database (365).
        errors.add(new Error(364, "ERR_WRONG_PASSWORD_FORMAT", "Błędne hasło w sensie niezgodności z poprawnością składniową"));
        errors.add(new Error(365, "ERR_WRONG_AUTHORIZATION", "Błędne hasło w sensie niezgodności z tym z bazy"));
        // Codes 382 to 384 cover an attempt to run a zero report, a missing daily report, and a
        // missing record in memory.
        errors.add(new Error(382, "ERR_RD_ZERO", "Próba wykonania raportu zerowego"));
        errors.add(new Error(383, "ERR_RD_NOT_PRINTED", "Brak raportu dobowego."));
        errors.add(new Error(384, "ERR_FM_NO_REC", "Brak rekordu w pamięci."));
        // Codes 400 and 404 report a wrong value and a wrong control code entered by the user.
        errors.add(new Error(400, "ERR_WRONG_VALUE", "Błędna wartość"));
        errors.add(new Error(404, "ERR_WRONG_CONTROL_CODE", "Wprowadzono nieprawidłowy kod kontrolny"));
        // Clock errors are split by mode: 460 in fiscal mode, 461 in non-fiscal mode. Code 464
        // then reports an invalid time zone.
        errors.add(new Error(460, "ERR_CLOCK_RTC_FSK", "Błąd zegara w trybie fiskalnym"));
        errors.add(new Error(461, "ERR_CLOCK_RTC_NFSK", "Błąd zegara w trybie niefiskalnym"));
        errors.add(new Error(464, "ERR_INVALID_ZONE", "Nieprawidłowa strefa czasowa"));
        // Codes 480 to 487 share the ERR_AUTH_ prefix. They track authorization, from "already
        // authorized" and "not started" through a wrong code to blocking after too many wrong
        // codes and running out of codes.
        errors.add(new Error(480, "ERR_AUTH_AUTHORIZED", "Drukarka już autoryzowana, bezterminowo"));
        errors.add(new Error(481, "ERR_AUTH_NOT_STARTED", "Nie rozpoczęto jeszcze autoryzacji"));
        errors.add(new Error(482, "ERR_AUTH_WAS_ADDED", "Kod już wprowadzony"));
        errors.add(new Error(483, "ERR_AUTH_DAY_CNT", "Próba wprowadzenia błędnych wartości"));
        errors.add(new Error(484, "ERR_AUTH_BLOCKED", "Minął czas pracy kasy, sprzedaż zablokowana"));
        errors.add(new Error(485, "ERR_AUTH_BAD_CODE", "Błędny kod autoryzacji"));
        errors.add(new Error(486, "ERR_AUTH_TOO_MANY_WRONG_CODES", "Blokada autoryzacji. Wprowadź kod z klawiatury."));
        errors.add(new Error(487, "ERR_AUTH_ALL_CODES_USED", "Użyto już maksymalnej liczby kodów"));
        // Code 499 asks the user to switch away from the active Thermal protocol. It is related to
        // 752, which says Thermal is not available over TCP/IP.
        errors.add(new Error(499, "ERR_ACTIVE_PROTO_THERMAL", "Aktywny protokół Thermal. Proszę zmienić protokół."));
        // Codes 500 to 503 cover overflow of the minimum and maximum statistics and of the cash
        // state, plus a withdrawal that would take the cash state below zero.
        errors.add(new Error(500, "ERR_STAT_MIN_OVF", "Przepełnienie statystyki minimalnej"));
        errors.add(new Error(501, "ERR_STAT_MAX_OVF", "Przepełnienie statystyki maksymalnej"));
        errors.add(new Error(502, "ERR_CASH_IN_MAX_OVF", "Przepełnienie stanu kasy"));
        errors.add(new Error(503, "ERR_CASH_OUT_BELOW_", "0 Wartość stanu kasy po wypłacie staje się ujemna (przyjmuje się stan zerowy kasy)"));
        // Codes 700 to 762 cover configuration and communication settings: IP address, tone,
        // drawer impulse, VAT rate, sleep and power-off times, display, ports, Ethernet, DHCP and
        // code page.
        errors.add(new Error(700, "ERR_INVALID_IP_ADDR", "Błędny adres IP"));
        errors.add(new Error(701, "ERR_INVALID_TONE_NUMBER", "Błąd numeru tonu"));
        errors.add(new Error(702, "ERR_ILLEGAL_DRAWER_IMPULSE_LEN", "Błąd długości impulsu szuflady"));
        errors.add(new Error(703, "ERR_ILLEGAL_VAT_RATE", "Błąd stawki VAT"));
        errors.add(new Error(705, "ERR_INVALID_SLEEP_TIME", "Błąd czasu uśpienia"));
        errors.add(new Error(706, "ERR_INVALID_TURNOFF_TIME", "Błąd czasu wyłączenia"));
        errors.add(new Error(713, "ERR_CONFIG_SET", "Błędne parametry konfiguracji"));
        errors.add(new Error(714, "ERR_ILLEGAL_DSP_CONTRAST", "Błędna wartość kontrastu wyświetlacza"));
        errors.add(new Error(715, "ERR_ILLEGAL_DSP_LUMIN", "Błędna wartość podświetlenia wyświetlacza"));
        errors.add(new Error(716, "ERR_ILLEGAL_DSP_OFF_DELAY", "Błędna wartość czasu zaniku podświetlenia"));
        // Code 717 is raised when a header or footer line is too long. The related 2095 covers a
        // header that is too long as a whole.
        errors.add(new Error(717, "ERR_LINE_TOO_LONG", "Za długa linia nagłówka albo stopki"));
        errors.add(new Error(718, "ERR_ILLEGAL_COMM_CFG", "Błędna konfiguracja komunikacji"));
        errors.add(new Error(719, "ERR_ILLEGAL_PROTOCOL_CFG", "Błędna konfiguracja protokołu kom."));
        errors.add(new Error(720, "ERR_ILLEGAL_PORT", "Błędny identyfikator portu"));
        errors.add(new Error(721, "ERR_ILLEGAL_INFO_TXT_NUM", "Błędny numer tekstu reklamowego"));
        errors.add(new Error(722, "ERR_ILLEGAL_TIME_DIFF", "Podany czas wychodzi poza wymagany zakres"));
        errors.add(new Error(723, "ERR_ILLEGAL_TIME", "Podana data/czas niepoprawne"));
        errors.add(new Error(724, "ERR_ILLEGAL_HOUR_DIFF", "Inna godzina w różnicach czasowych 0<=>23"));
        errors.add(new Error(726, "ERR_ILLEGAL_DSP_LINE_CONTENT", "Błędna zawartość tekstu w linii wyświetlacza"));
        errors.add(new Error(727, "ERR_ILLEGAL_DSP_SCROLL_VALUE", "Błędna wartość dla przewijania na wyświetlaczu"));
        errors.add(new Error(728, "ERR_ILLEGAL_PORT_CFG", "Błędna konfiguracja portu"));
        errors.add(new Error(729, "ERR_INVALID_MONITOR_CFG", "Błędna konfiguracja monitora transakcji"));
        // Codes 730 to 734 report a busy port and say what holds it: the computer, TCP/IP, the
        // transaction monitor, or tunnelling. Code 733 is the variant that names no holder.
        errors.add(new Error(730, "ERR_PORT_BUSY_PC", "Port zajęty przez komputer"));
        errors.add(new Error(731, "ERR_PORT_BUSY_TCPIP", "Port zajęty przez TCP/IP"));
        errors.add(new Error(732, "ERR_PORT_BUSY_SALE_MON", "Port zajęty przez monitor"));
        errors.add(new Error(733, "ERR_PORT_BUSY", "Port zajęty"));
        errors.add(new Error(734, "ERR_PORT_BUSY_TUNNEL", "Port zajęty przez tunelowanie"));
        errors.add(new Error(738, "ERR_ETH_CONFIG", "Nieprawidłowa konfiguracja Ethernetu"));
        errors.add(new Error(739, "ERR_ILLEGAL_DSP_ID", "Nieprawidłowy typ wyświetlacza"));
        errors.add(new Error(740, "ERR_ILLEGAL_DSP_ID_FOR_OFF_DELAY", "Dla tego typu wyświetlacza nie można ustawić czasu zaniku podświetlenia"));
        errors.add(new Error(741, "ERR_ILLEGAL_POWER_IND_INTERVAL", "Wartość czasu spoza zakresu"));
        errors.add(new Error(745, "ERR_ILLEGAL_CODE_PAGE_CFG", "Błędny numer strony kodowej"));
        errors.add(new Error(746, "ERR_INVALID_MONITOR_FRAME_CFG", "Błędna konfiguracja ramki monitora transakcji"));
        // Codes 747 and 748 deal with DHCP: a function is unavailable while DHCP is active, and
        // DHCP is allowed only over Ethernet transmission.
        errors.add(new Error(747, "ERR_DHCP_ACTIVE_FUNCTION_UNAVAILABLE", "DHCP aktywne. Funkcja niedostępna."));
        errors.add(new Error(748, "ERR_DHCP_FORBIDDEN", "DHCP dozwolone tylko przy transmisji ethernet."));
        errors.add(new Error(752, "ERR_THERMAL_OVER_TCPIP", "Protokół Thermal jest niedostępny po interfejsie TCP/IP."));
        errors.add(new Error(762, "ERR_IP_NOT_FOUND", "Nie znaleziono adresu IP"));
        // Codes 820 and 821 report a negative test result and a tested option that is absent from
        // the configuration.
        errors.add(new Error(820, "ERR_TEST", "Negatywny wynik testu"));
        errors.add(new Error(821, "ERR_TEST_NO_CONF", "Brak testowanej opcji w konfiguracji"));
        // Code 857 reports no memory for initialising the printer database. The ERR_DF_DB_ family
        // continues at 2101 to 2107.
        errors.add(new Error(857, "ERR_DF_DB_NO_MEM", "Brak pamięci na inicjalizację bazy drukarkowej"));
        // Codes 1000 to 1079 use the ERR_FM_ prefix. Their messages concern fiscal memory: fatal
        // errors, disconnection, read and write failures, checksums and record problems.
        errors.add(new Error(1000, "ERR_FATAL_FM", "Błąd fatalny pamięci fiskalnej"));
        errors.add(new Error(1001, "ERR_FM_NCONN", "Wypięta pamięć fiskalna"));
        errors.add(new Error(1002, "ERR_FM_WRITE", "Błąd zapisu"));
        errors.add(new Error(1003, "ERR_FM_UNKN", "Błąd nie ujęty w specyfikacji bios"));
        errors.add(new Error(1004, "ERR_FM_CHKSUM_CNT", "Błędne sumy kontrolne"));
        errors.add(new Error(1006, "ERR_FM_COMM", "Błąd komunikacji z pamięcią fiskalną"));
        errors.add(new Error(1007, "ERR_FM_BAD_REC_ID", "Błędny id rekordu"));
        // Codes 1010 to 1013 and 1025 concern the unique number: already written, missing in
        // fiscal mode, write failure, overflow, and bad format.
        errors.add(new Error(1010, "ERR_FM_NU_PRESENT", "Numer unikatowy już zapisany"));
        errors.add(new Error(1011, "ERR_FM_NU_NO_PRESENT_FSK", "Brak numeru w trybie fiskalnym"));
        errors.add(new Error(1012, "ERR_FM_NU_WRITE", "Błąd zapisu numeru unikatowego"));
        errors.add(new Error(1013, "ERR_FM_NU_FULL", "Przepełnienie numerów unikatowych"));
        errors.add(new Error(1015, "ERR_FM_TIN_CNT", "Więcej niż jeden NIP"));
        errors.add(new Error(1016, "ERR_FM_READ_ONLY_NFSK", "Kasa w trybie do odczytu bez rekordu fiskalizacji"));
        errors.add(new Error(1017, "ERR_FM_CLR_RAM_CNT", "Przekroczono liczbę zerowań RAM"));
        errors.add(new Error(1018, "ERR_FM_REP_DAY_CNT", "Przekroczono liczbę raportów dobowych"));
        errors.add(new Error(1025, "ERR_FM_NU_FORMAT", "Błędny format numeru unikatowego"));
        errors.add(new Error(1028, "ERR_FM_REC_EMPTY", "Rekord w pamięci fiskalnej nie istnieje - obszar pusty"));
        errors.add(new Error(1029, "ERR_FM_REC_DATE", "Rekord w pamięci fiskalnej z datą późniejszą od poprzedniego"));
        // Codes 1036, 1037 and 1040 carry identical messages about a protected-memory data
        // mismatch. Only the code and name separate them.
        errors.add(new Error(1036, "ERR_FM_EC_INTEGRITY", "Niezgodność danych pamięci chronionej"));
        errors.add(new Error(1037, "ERR_FM_PROTMEM_INTEGRITY", "Niezgodność danych pamięci chronionej"));
        errors.add(new Error(1038, "ERR_FM_PROTMEM_VERIFY_ERROR", "Błąd weryfikacji pamięci chronionej."));
        errors.add(new Error(1039, "ERR_FM_PROTMEM_FULL", "Pamięć chroniona zapełniona"));
        errors.add(new Error(1040, "ERR_FM_EC_INTEGRITY_DOC", "Niezgodność danych pamięci chronionej"));
        errors.add(new Error(1041, "ERR_FM_PROTMEM_ACCESS", "Błąd dostępu do pamięci chronionej"));
        errors.add(new Error(1044, "ERR_FM_INCOMPLETE_FSK", "Nieudana fiskalizacja"));
        errors.add(new Error(1045, "ERR_FM_REC_DATA_WITH_LATER_DATE", "Data i czas wcześniejsze od daty ostatniego zapisu do pamięci fiskalnej"));
        errors.add(new Error(1050, "ERR_FM_APP_MODE_FULL", "Przekroczona liczba zapisów trybów pracy"));
        errors.add(new Error(1051, "ERR_FM_APP_MODE_EMPTY", "Obszar konfiguracji trybów pracy jest pusty"));
        errors.add(new Error(1052, "ERR_FM_APP_MODE_READ", "Błąd odczytu trybu pracy"));
        errors.add(new Error(1053, "ERR_FM_READ", "Błąd odczytu"));
        errors.add(new Error(1054, "ERR_FM_READ_FACTORY_NUMBER", "Brak numeru fabrycznego!"));
        errors.add(new Error(1055, "ERR_FM_FACTORY_NUMBER_ALREADY_SET", "Numer fabryczny już zapisany!"));
        errors.add(new Error(1056, "ERR_FM_FACTORY_NUMBER_WRONG_FORMAT", "Nieprawidłowy format numeru fabrycznego"));
        errors.add(new Error(1057, "ERR_FM_FSK_INCOMPLETE_DATA", "Dane niekompletne"));
        // Codes 1060 to 1071 mirror ordinary file operations inside fiscal memory: missing file,
        // open failure, no resources, already open, read, write, create, already exists, no space,
        // and seek.
        errors.add(new Error(1060, "ERR_FM_FILE_NOT_FOUND", "Brak pliku w pamięci fiskalnej"));
        errors.add(new Error(1061, "ERR_FM_FILE_OPEN", "Błąd otwarcia pliku w pamięci fiskalnej"));
        errors.add(new Error(1062, "ERR_FM_FILE_OPEN_RESOURCES", "Brak zasobów do otwarcia pliku"));
        errors.add(new Error(1063, "ERR_FM_FILE_ALREADY_OPEN", "Plik w pamięci fiskalnej już otwarty"));
        errors.add(new Error(1064, "ERR_FM_FILE_READ", "Błąd odczytu pliku w pamięci fiskalnej"));
        errors.add(new Error(1066, "ERR_FM_FILE_WRITE", "Błąd zapisu pliku w pamięci fiskalnej"));
        errors.add(new Error(1067, "ERR_FM_FILE_CREATE", "Błąd utworzenia pliku w pamięci fiskalnej"));
        errors.add(new Error(1068, "ERR_FM_FILE_ALREADY_EXIST", "Plik w pamięci fiskalnej już istnieje"));
        errors.add(new Error(1069, "ERR_FM_NO_MEM", "Brak wolnej przestrzeni w pamięci fiskalnej"));
        errors.add(new Error(1070, "ERR_FM_FILE_NO_MEM", "Brak wolnej przestrzeni w pliku"));
        errors.add(new Error(1071, "ERR_FM_FILE_SEEK", "Błąd ustawienia offsetu w pliku"));
        // Codes 1072 and 1077 share the message that a checksum has not been computed. The names
        // differ only in CRC versus SHA.
        errors.add(new Error(1072, "ERR_FM_CRC_NOT_READY", "Suma kontrolna niewyliczona"));
        errors.add(new Error(1073, "ERR_FM_IS_LOCKED", "Próba zapisu do zablokowanej pamięci fiskalnej"));
        // Codes 1074 and 1075 report that fiscal memory was swapped or that changes in it were
        // detected.
        errors.add(new Error(1074, "ERR_FM_UNREGISTERED", "Wykryto podmianę pamięci fiskalnej"));
        errors.add(new Error(1075, "ERR_FM_LOST", "Wykryto zmiany w pamięci fiskalnej"));
        errors.add(new Error(1076, "ERR_FM_TRANSACTION_GET", "Błąd utworzenia transakcji w pamięci fiskalnej"));
        errors.add(new Error(1077, "ERR_FM_SHA_NOT_READY", "Suma kontrolna niewyliczona"));
        errors.add(new Error(1078, "ERR_FM_NOT_READY", "Pamięć fiskalna niegotowa."));
        errors.add(new Error(1079, "ERR_FM_WRONG_FIRMWARE_VERSION", "Niezgodny firmware pamięci fiskalnej"));
        // Codes 1100 to 1107 come in read/write pairs for ticket data: even codes are read
        // failures and odd codes are write failures, for group, category, daily report and sale
        // record.
        errors.add(new Error(1100, "ERR_TM_READ_GROUP", "Błąd odczytu grupy biletowej"));
        errors.add(new Error(1101, "ERR_TM_WRITE_GROUP", "Błąd zapisu grupy biletowej"));
        errors.add(new Error(1102, "ERR_TM_READ_CATEGORY", "Błąd odczytu kategorii biletowej"));
        errors.add(new Error(1103, "ERR_TM_WRITE_CATEGORY", "Błąd zapisu kategorii biletowej"));
        errors.add(new Error(1104, "ERR_TM_READ_DAYREP", "Błąd odczytu raportu dziennego biletowego"));
        errors.add(new Error(1105, "ERR_TM_WRITE_DAYREP", "Błąd zapisu raportu dziennego biletowego"));
        errors.add(new Error(1106, "ERR_TM_READ_SALEINFO", "Błąd odczytu rekordu sprzedaży biletowej"));
        errors.add(new Error(1107, "ERR_TM_WRITE_SALEINFO", "Błąd zapisu rekordu sprzedaży biletowej"));
        // Code 1200 reports a wrong working mode. Codes 1210 and 1211 report fiscal memory that
        // does not match the device type, and a failure to read that type.
        errors.add(new Error(1200, "ERR_APP_MODE_WRONG", "Niewłaściwy tryb pracy"));
        errors.add(new Error(1210, "ERR_FM_DEVICE_ID", "Pamięć fiskalna niezgodna z typem urządzenia"));
        errors.add(new Error(1211, "ERR_FM_DEVICE_ID_READ", "Błąd odczytu identyfikatora typu urządzenia"));
        // Codes 1950 and 1951 start the receipt-transaction overflow group. The list continues at
        // 1952 only after the 3916 to 4255 block, so numerically adjacent codes are not adjacent
        // in the list.
        errors.add(new Error(1950, "ERR_TR_TOT_OVR", "Przekroczony zakres totalizerów paragonu."));
        errors.add(new Error(1951, "ERR_TR_PF_OVR",
                "Wpłata formą płatności przekracza max. wpłatę."));
        // The codes 3916 to 4255 added from here on are added again near the end of this method
        // with the same codes. find stops at the first match, so these earlier entries are what
        // lookups return.
        errors.add(new Error(3916, "ERR_REPOSITORY_FISCALIZATION_FISCALMEM_CLOSE", "Odmowa fiskalizacji, pamięć fiskalna zamknięta"));
        errors.add(new Error(3917, "ERR_REPOSITORY_FISCALIZATION_NIP_REGISTRACTION_NUM", "Odmowa fiskalizacji, błędny numer NIP lub numer ewidencyjny BER"));
        errors.add(new Error(3918, "ERR_REPOSITORY_FISCALIZATION_PREV_FISCALMEM_NOT_CLOSE", "Odmowa fiskalizacji, poprzednia pamięć fiskalna nie zamknięta"));
        errors.add(new Error(3919, "ERR_REPOSITORY_FISCALIZATION_UNKNOWN_ERROR", "Odmowa fiskalizacji, błąd techniczny, skontaktuj się z administratorem"));
        errors.add(new Error(3920, "ERR_REPOSITORY_SEND_DOCUMENT", "Operacja nieudana"));
        errors.add(new Error(3921, "ERR_REPOSITORY_PARAMETER", "Błędne dane z Ministerstwa"));
        errors.add(new Error(3922, "ERR_TAXOFFICE_TOO_SHORT", "Zbyt krótki identyfikator Urzędu Skarbowego"));
        errors.add(new Error(3923, "ERR_TAXOFFICE_ONLY_DIGIT", "Dozwolone tylko cyfry w ident. Urzędu Skarbowego"));
        errors.add(new Error(3924, "ERR_REPOSITORY_ADDRESS_TOO_SHORT", "Adres zbyt krótki"));
        // Codes 4100 and 4105 concern event queries: no events in the given range, and a wrong
        // event type.
        errors.add(new Error(4100, "ERR_NO_EVENTS_IN_RANGE", "Brak zdarzeń w podanym zakresie"));
        errors.add(new Error(4105, "ERR_EVENTS_INVALID_TYPE", "Błędny typ zdarzenia"));
        // Codes 4201 to 4209 each name one part of the taxpayer data that is missing or wrong:
        // company, postal code, city, post office, street, house number, unit number, extra data,
        // and postal code format.
        errors.add(new Error(4201, "ERR_COMPANY_NAME_MISSING_OR_WRONG", "Brak lub błędna nazwa firmy w danych podatnika"));
        errors.add(new Error(4202, "ERR_POSTAL_CODE_MISSING_OR_WRONG", "Brak lub błędny kod pocztowy w danych podatnika"));
        errors.add(new Error(4203, "ERR_CITY_MISSING_OR_WRONG", "Brak lub błędna nazwa miasta w danych podatnika"));
        errors.add(new Error(4204, "ERR_POST_OFFICE_MISSING_OR_WRONG", "Brak lub błędna nazwa urzędu pocztowego w danych podatnika"));
        errors.add(new Error(4205, "ERR_STREET_MISSING_OR_WRONG", "Brak lub błędna nazwa ulicy w danych podatnika"));
        errors.add(new Error(4206, "ERR_NUMBER_MISSING_OR_WRONG", "Brak lub błędny numer domu w danych podatnika"));
        errors.add(new Error(4207, "ERR_SUB_NUMBER_MISSING_OR_WRONG", "Brak lub błędny numer lokalu w danych podatnika"));
        errors.add(new Error(4208, "ERR_ADDITIONAL_DATA_MISSING_OR_WRONG", "Brak lub błędne dodatkowe dane w danych podatnika"));
        errors.add(new Error(4209, "ERR_INVALID_POSTAL_CODE", "Błędny format kodu pocztowego"));
        // Example: find(4255) reaches this entry before the later one for the same code. It
        // therefore returns this message, not the shorter text added at the end of the method.
        errors.add(new Error(4255, "ERR_EPARAGON_INCORRECT_URL", "Nieprawidłowy adres urlx. wpłatę."));
        // Resumes the transaction group at 1952. Codes 1952 to 1966 cover payment-form sums,
        // change, totals, packaging and advance amounts that exceed their allowed range or are
        // zero.
        errors.add(new Error(1952, "ERR_TR_PF_SUM_OVR",
                "Suma form płatności przekracza max. wpłatę."));
        errors.add(new Error(1953, "ERR_PAYMENT_OVR",
                "Formy płatności pokrywają już do zapłaty."));
        errors.add(new Error(1954, "ERR_TR_CHANGE_OVR",
                "Wpłata reszty przekracza max. wpłatę."));
        // Code 1955 carries the same message as 1952. The names show that 1952 concerns payment
        // forms and 1955 concerns change.
        errors.add(new Error(1955, "ERR_TR_CHANGE_SUM_OVR",
                "Suma form płatności przekracza max. wpłatę."));
        errors.add(new Error(1956, "ERR_TR_TOTAL_OVR",
                "Przekroczony zakres total."));
        errors.add(new Error(1957, "ERR_TR_FISC_OVR",
                "Przekroczony maksymalny zakres paragonu."));
        errors.add(new Error(1958, "ERR_TR_PACK_OVR",
                "Przekroczony zakres wartości opakowań."));
        errors.add(new Error(1959, "ERR_TR_PACK_STORNO_OVR",
                "Przekroczony zakres wartości opakowań przy stornowaniu."));
        errors.add(new Error(1961, "ERR_TR_PF_REST_TOO_BIG",
                "Wpłata reszty zbyt duża"));
        errors.add(new Error(1962, "ERR_TR_PF_ZERO",
                "Wpłata formą płatności wartości 0"));
        errors.add(new Error(1963, "ERR_TR_ADVANCE_OVR",
                "Przekroczony zakres zaliczki"));
        errors.add(new Error(1964, "ERR_TR_ADVANCE_BASE_OVR",
                "Przekroczony zakres podstawy zaliczki"));
        errors.add(new Error(1965, "ERR_TR_PACK_CNT_OVR",
                "Przekroczona ilość różnych opakowań zwrotnych"));
        errors.add(new Error(1966, "ERR_TR_ADVANCE_ZERO",
                "Zaliczka zerowa"));
        // Codes 1980 to 1985 concern discount or surcharge calculation: the base or result is out
        // of range, the calculation failed, or a value is zero or negative.
        errors.add(new Error(1980, "ERR_TR_DISCNT_BASE_OVR",
                "Przekroczony zakres kwoty bazowej rabatu/narzutu"));
        errors.add(new Error(1981, "ERR_TR_DISCNT_AFTER_OVR",
                "Przekroczony zakres kwoty po rabacie / narzucie"));
        errors.add(new Error(1982, "ERR_TR_DISCNT_CALC",
                "Błąd obliczania rabatu/narzutu"));
        errors.add(new Error(1983, "ERR_TR_DISCNT_BASE_NEGATIVE_OR_ZERO",
                "Wartość bazowa ujemna lub równa 0"));
        errors.add(new Error(1984, "ERR_TR_DISCNT_ZERO",
                "Wartość rabatu/narzutu zerowa"));
        errors.add(new Error(1985, "ERR_TR_DISCNT_AFTER_NEGATIVE_OR_ZERO",
                "Wartość po rabacie ujemna lub równa 0"));
        // Codes 1990 to 1992 reject a void or a discount because of the transaction state, and
        // reject a receipt with no items.
        errors.add(new Error(1990, "ERR_TR_STORNO_NOT_ALLOWED",
                "Niedozwolone stornowanie towaru.Błędny stan transakcji."));
        errors.add(new Error(1991, "ERR_TR_DISCNT_NOT_ALLOWED",
                "Niedozwolony rabat/narzut.Błędny stan transakcji."));
        errors.add(new Error(1992, "ERR_TR_EMPTY",
                "Brak pozycji na paragonie."));
        // Codes 2000 to 2010 check receipt fields and day totals. Their messages give the
        // conditions, for example price <= 0 for 2006 and quantity <= 0 for 2007.
        errors.add(new Error(2000, "ERR_TR_FLD_VAT",
                "Błąd pola VAT ( błędny numer stawki lub nieaktywna stawka)"));
        errors.add(new Error(2001, "ERR_TR_FLD_QUANT_FRACTIONAL",
                "Ilość niecałkowita"));
        errors.add(new Error(2002, "ERR_NO_HDR", "Brak nagłówka"));
        errors.add(new Error(2003, "ERR_HDR", "Zaprogramowany nagłówek"));
        errors.add(new Error(2004, "ERR_NO_VAT", "Brak aktywnych stawek VAT."));
        errors.add(new Error(2005, "ERR_NO_TRNS_MODE", "Brak trybu transakcji."));
        errors.add(new Error(2006, "ERR_TR_FLD_PRICE",
                "Błąd pola cena ( cena <= 0 )"));
        errors.add(new Error(2007, "ERR_TR_FLD_QUANT",
                "Błąd pola ilość ( ilość <= 0 )"));
        errors.add(new Error(2008, "ERR_TR_FLD_TOTAL",
                "Błąd kwoty total"));
        errors.add(new Error(2009, "ERR_TR_FLD_TOTAL_ZERO",
                "Błąd kwoty total, równa zero"));
        errors.add(new Error(2010, "ERR_TOT_OVR",
                "Przekroczony zakres totalizerów dobowych."));
        // Codes 2020 to 2026 concern the clock. The message for 2023 limits user-mode changes in
        // fiscal mode to two hours, and 2025 rejects a date earlier than the last write to the
        // module.
        errors.add(new Error(2020, "ERR_RTC_DAY_CHANGED",
                "Zmiana daty niedozwolona."));
        errors.add(new Error(2022, "ERR_RTC_DIFF", "Zbyt duża różnica dat"));
        errors.add(new Error(2023, "ERR_RTC_HOUR",
                "Różnica większa niż 2 godziny w trybie użytkownika w trybie fiskalnym."));
        errors.add(new Error(2024, "ERR_RTC_BAD_FORMAT",
                "Zły format daty (np. 13 miesiąc )"));
        errors.add(new Error(2025, "ERR_RTC_FM_DATE", "Data wcześniejsza od ostatniego zapisu do modułu"));
        errors.add(new Error(2026, "ERR_RTC", "Błąd zegara."));
        // Codes 2027 to 2030 guard VAT rate changes: too many changes, identical rates, wrong
        // values, and all rates inactive.
        errors.add(new Error(2027, "ERR_VAT_CHNG_CNT",
                "Przekroczono maksymalną liczbę zmian stawek VAT"));
        errors.add(new Error(2028, "ERR_VAT_SAME",
                "Próba zdefiniowana identycznych stawek VAT"));
        errors.add(new Error(2029, "ERR_VAT_VAL",
                "Błędne wartości stawek VAT"));
        errors.add(new Error(2030, "ERR_VAT_NO_ACTIVE",
                "Próba zdefiniowania stawek VAT wszystkich nieaktywnych"));
        errors.add(new Error(2031, "ERR_FLD_TIN",
                "Błąd pola NIP."));
        errors.add(new Error(2032, "ERR_FM_ID",
                "Błąd numeru unikatowego pamięci fiskalnej."));
        // Codes 2033 to 2039 report device state as opposite pairs: fiscal (2033) versus
        // non-fiscal (2034), read-only (2036) versus not read-only (2037), and non-zero (2035)
        // versus zero (2039) totals.
        errors.add(new Error(2033, "ERR_FISC_MODE",
                "Urządzenie w trybie fiskalnym."));
        errors.add(new Error(2034, "ERR_NO_FISC_MODE",
                "Urządzenie w trybie niefiskalnym."));
        errors.add(new Error(2035, "ERR_TOT_NOT_ZERO",
                "Niezerowe totalizery."));
        errors.add(new Error(2036, "ERR_READ_ONLY",
                "Urządzenie w stanie tylko do odczytu."));
        errors.add(new Error(2037, "ERR_NO_READ_ONLY",
                "Urządzenie nie jest w stanie tylko do odczytu."));
        errors.add(new Error(2038, "ERR_TRNS_MODE",
                "Urządzenie w trybie transakcji."));
        errors.add(new Error(2039, "ERR_TOT_ZERO",
                "Zerowe totalizery."));
        errors.add(new Error(2040, "ERR_CURR_CALC",
                "Błąd obliczeń walut, przepełnienie przy mnożeniu lub dzieleniu."));
        errors.add(new Error(2041, "ERR_TR_END_VAL_",
                "0 Próba zakończenia pozytywnego paragonu z wartością 0"));
        // Codes 2042 to 2050 validate periodic report ranges. They cover bad start or end date
        // formats, dates past today or before fiscalization, zero or too-large numbers, and a
        // start after the end.
        errors.add(new Error(2042, "ERR_REP_PER_DATE_FORMAT_FROM",
                "Błędy format daty początkowej"));
        errors.add(new Error(2043, "ERR_REP_PER_DATE_FORMAT_TO",
                "Błędy format daty końcowej"));
        errors.add(new Error(2045, "ERR_REP_PER_DATE_START_GT_CURR",
                "Data początkowa późniejsza od bieżącej daty"));
        errors.add(new Error(2046, "ERR_REP_PER_DATE_END_GT_FISK",
                "Data końcowa wcześniejsza od daty fiskalizacji"));
        errors.add(new Error(2047, "ERR_REP_PER_NUM_ZERO",
                "Numer początkowy lub końcowy równy zero"));
        errors.add(new Error(2048, "ERR_REP_NUMBER_RANGE",
                "Numer początkowy większy od numeru końcowego"));
        errors.add(new Error(2049, "ERR_REP_PER_NUM_TOO_BIG",
                "Numer raportu zbyt duży"));
        errors.add(new Error(2050, "ERR_REP_DATE_RANGE",
                "Data początkowa późniejsza od daty końcowej"));
        // Codes 2052 to 2067 cover the transaction buffer, payments not covering the amount due,
        // line and text limits, barcode format, transaction state, a partly printed document,
        // parameters, and print configuration.
        errors.add(new Error(2052, "ERR_TR_NO_MEM",
                "Brak pamięci w buforze transakcji"));
        errors.add(new Error(2054, "ERR_TR_END_PAYMENT",
                "Formy płatności nie pokrywają kwoty do zapłaty lub reszty."));
        errors.add(new Error(2055, "ERR_LINE",
                "Błędna linia"));
        errors.add(new Error(2056, "ERR_EMPTY_TXT",
                "Tekst pusty"));
        errors.add(new Error(2057, "ERR_SIZE",
                "Przekroczony rozmiar lub przekroczona liczba znaków formatujących"));
        errors.add(new Error(2058, "ERR_LINE_CNT",
                "Błędna liczba linii."));
        errors.add(new Error(2059, "ERR_BARCODE_FORMAT",
                "Błędny kod kreskowy"));
        errors.add(new Error(2060, "ERR_TR_BAD_STATE",
                "Błędny stan transakcji"));
        errors.add(new Error(2062, "ERR_PRN_START",
                "Jest wydrukowana część jakiegoś dokumentu"));
        errors.add(new Error(2063, "ERR_PAR",
                "Błąd parametru"));
        errors.add(new Error(2064, "ERR_FTR_NO_HDR",
                "Brak rozpoczęcia wydruku lub transakcji."));
        errors.add(new Error(2067, "ERR_PRN_CFG_SET",
                "Błąd ustawień konfiguracyjnych wydruków / drukarki"));
        errors.add(new Error(2070, "ERR_WRONG_MAINTENANCE_TIME",
                "Data przeglądu wcześniejsza od systemowej"));
        errors.add(new Error(2074, "ERR_WRONG_SERVICE_ID",
                "Błędna długość numeru ID serwisanta"));
        // Codes 2080 and 2081 reject HEX input with an odd count of characters or a value that is
        // not valid HEX.
        errors.add(new Error(2080, "ERR_HEX_ODD",
                "Nieparzysta liczba danych w formacie HEX"));
        errors.add(new Error(2081, "ERR_HEX_PARAM",
                "Niepoprawna wartość dla formatu HEX"));
        errors.add(new Error(2094, "ERR_TR_CHANGE_EXIST",
                "Występuje forma płatności jako reszta"));
        errors.add(new Error(2095, "ERR_HEADER_TOO_LONG",
                "Nagłówek za długi"));
        // Per its message, code 2096 requires a NIP of exactly 10 digits. A 9-digit or 11-digit
        // value would fall under this code.
        errors.add(new Error(2096, "ERR_TIN_LENGTH",
                "Błędna długość NIP. Wymagane dokładnie 10 cyfr."));
        // Codes 2101 to 2107 belong to the same ERR_DF_DB_ family as 857. They cover a full
        // database, inactive or invalid rates, name errors, locked goods, and a name not found.
        errors.add(new Error(2101, "ERR_DF_DB_OVR",
                "Zapełnienie bazy"));
        errors.add(new Error(2102, "ERR_DF_DB_VAT_INACTIVE",
                "Stawka nieaktywna"));
        errors.add(new Error(2103, "ERR_DF_DB_VAT_INVALID",
                "Nieprawidłowa stawka VAT"));
        errors.add(new Error(2104, "ERR_DF_DB_NAME",
                "Błąd nazwy"));
        errors.add(new Error(2105, "ERR_DF_DB_NAME_VAT",
                "Błąd przypisania stawki"));
        errors.add(new Error(2106, "ERR_DF_DB_LOCKED",
                "Towar zablokowany"));
        errors.add(new Error(2107, "ERR_DF_DB_NAME_NOT_FOUND",
                "Nie znaleziono w bazie drukarkowej"));
        errors.add(new Error(2110, "ERR_AUTHORIZATION",
                "Błąd autoryzacji"));
        // Codes 2501 to 2509 concern report forms: bad identifiers, too few parameters, started or
        // not started, an unknown command, a wide form on 57 mm paper, and a mask hiding too much
        // text.
        errors.add(new Error(2501, "ERR_FORM_ID",
                "Błędny identyfikator raportu"));
        errors.add(new Error(2502, "ERR_FORM_LINE_NO",
                "Błędny identyfikator linii raportu"));
        errors.add(new Error(2503, "ERR_FORM_HDR_NO",
                "Błędny identyfikator nagłówka raportu"));
        errors.add(new Error(2504, "ERR_FORM_PAR_CNT",
                "Zbyt mało parametrów raportu"));
        errors.add(new Error(2505, "ERR_FORM_NOT_STARTED",
                "Raport nie rozpoczęty"));
        errors.add(new Error(2506, "ERR_FORM_STARTED",
                "Raport rozpoczęty"));
        errors.add(new Error(2507, "ERR_FORM_CMD",
                "Błędny identyfikator komendy"));
        errors.add(new Error(2508, "ERR_FORM_NOT_WIDE",
                "Próba wydrukowania szerokiej formatki na papierze 57mm"));
        errors.add(new Error(2509, "ERR_FORM_MASK",
                "Maska zakrywa zbyt dużo tekstu"));
        // Codes 2521 to 2523 concern the PLU database report. Code 2522 shares its message with
        // 2505, so the name shows which report was meant.
        errors.add(new Error(2521, "ERR_DB_REP_PLU_ACTIVE",
                "Raport już rozpoczęty"));
        errors.add(new Error(2522, "ERR_DB_REP_PLU_NOT_ACTIVE",
                "Raport nie rozpoczęty"));
        errors.add(new Error(2523, "ERR_DB_REP_PLU_VAT_ID",
                "Błędna stawka VAT"));
        // Codes 2532 to 2535 validate invoices: copy count, empty number, print format, and empty
        // buyer data.
        errors.add(new Error(2532, "ERR_FV_COPY_CNT",
                "Błędna liczba kopii faktur"));
        errors.add(new Error(2533, "ERR_FV_EMPTY_NUMBER",
                "Pusty numer faktury"));
        errors.add(new Error(2534, "ERR_FV_FORMAT",
                "Błędny format wydruku"));
        errors.add(new Error(2535, "ERR_FV_EMPTY_BUYER",
                "Puste dane nabywcy"));
        errors.add(new Error(2600, "ERR_DISCNT_TYPE",
                "Błędny typ rabatu/narzutu"));
        errors.add(new Error(2601, "ERR_TR_DISCNT_VALUE",
                "Wartość rabatu/narzutu spoza zakresu"));
        // Codes 2701 to 2712 cover tax rate and footer identifiers, a weak battery, payment form
        // type, a missing charger, an inactive service, and a time value out of range.
        errors.add(new Error(2701, "ERR_VAT_ID", "Błąd identyfikatora stawki podatkowej."));
        errors.add(new Error(2702, "ERR_FTRLN_ID", "Błędny identyfikator dodatkowej stopki."));
        errors.add(new Error(2703, "ERR_FTRLN_CNT", "Przekroczona liczba dodatkowych stopek."));
        errors.add(new Error(2704, "ERR_ACC_LOW", "Zbyt słaby akumulator."));
        errors.add(new Error(2705, "ERR_PF_TYPE", "Błędny identyfikator typu formy płatności."));
        errors.add(new Error(2706, "ERR_CHARGER_NOT_CONNECTED", "Brak zasilacza."));
        errors.add(new Error(2710, "ERR_SERVICE_NOT_FOUND", "Usługa o podanym identyfikatorze nie jest uruchomiona."));
        errors.add(new Error(2712, "ERR_ILLEGAL_TIME_VALUE", "Wartość czasu poza zakresem"));
        // Codes 2801 to 2810 report failed verification of line, discount, packaging, payment and
        // change values. Code 2810 rejects closing a packaging settlement where both values are 0.
        errors.add(new Error(2801, "ERR_DISCNT_VERIFY",
                "Błąd weryfikacji wartości rabatu/narzutu"));
        errors.add(new Error(2802, "ERR_LNTOT_VERIFY",
                "Błąd weryfikacji wartości linii sprzedaż"));
        errors.add(new Error(2803, "ERR_PACKTOT_VERIFY",
                "Błąd weryfikacji wartości opakowania"));
        errors.add(new Error(2804, "ERR_CURRTOT_VERIFY",
                "Błąd weryfikacji wartości formy płatności"));
        errors.add(new Error(2805, "ERR_ENDTOT_VERIFY",
                "Błąd weryfikacji wartości fiskalnej"));
        errors.add(new Error(2806, "ERR_ENDPACKPLUS_VERIFY",
                "Błąd weryfikacji wartości opakowań dodatnich"));
        errors.add(new Error(2807, "ERR_ENDPACKMINUS_VERIFY",
                "Błąd weryfikacji wartości opakowań ujemnych"));
        errors.add(new Error(2808, "ERR_ENDPAYMENT_VERIFY",
                "Błąd weryfikacji wartości wpłaconych form płatności"));
        errors.add(new Error(2809, "ERR_ENDCHANGE_VERIFY",
                "Błąd weryfikacji wartości reszt"));
        errors.add(new Error(2810, "ERR_ENDPACK_EMPTY",
                "Próba zakończenia rozliczenia opakowań z wartościami 0 (przyjętych i wydanych)"));
        // Codes 2851 to 2853 reject a void with a wrong quantity, a wrong value, or packaging that
        // was not found.
        errors.add(new Error(2851, "ERR_STORNO_QNT",
                "Błąd stornowania, błędna ilość"));
        errors.add(new Error(2852, "ERR_STORNO_AMT",
                "Błąd stornowania, błędna wartość"));
        errors.add(new Error(2853, "ERR_STORNO_PACK_NOT_FOUND",
                "Błąd stornowania, nie znaleziono opakowania"));
        // Codes 2900 to 2930 concern protected memory and its medium. Code 2904 repeats the
        // message of 1039 under an ERR_EC_ name.
        errors.add(new Error(2900, "ERR_EC_NOT_ENOUGH_SPACE",
                "Stan pamięci chronionej nie pozwala na wydrukowanie tego dokumentu"));
        errors.add(new Error(2901, "ERR_EC_EDM_NOT_READY",
                "Nośnik niegotowy, operacja na nośniku trwa"));
        errors.add(new Error(2902, "ERR_EC_EDM_NOT_VERIFIED",
                "Nośnik nie jest poprawnie zweryfikowany"));
        errors.add(new Error(2903, "ERR_EC_DATA_PENDING",
                "Pamięć zawiera zbyt dużą ilość danych"));
        errors.add(new Error(2904, "ERR_EC_EDM_FULL",
                "Pamięć chroniona zapełniona"));
        errors.add(new Error(2907, "ERR_EC_EDM_MISSING",
                "Brak dostępu do pamięci chronionej"));
        errors.add(new Error(2908, "ERR_EC_EDM_INVALID",
                "Nośnik nieprawidłowy - nieodpowiedni dla wybranej operacji"));
        errors.add(new Error(2911, "ERR_EC_EDM_FILE_NOT_FOUND",
                "Brak pliku na nośniku."));
        errors.add(new Error(2916, "ERR_EC_EDM_VERIFY_IN_PROGRESS",
                "Trwa weryfikacja nośnika"));
        errors.add(new Error(2917, "ERR_EC_DOC_TYPE",
                "Błędny typ dokumentu"));
        errors.add(new Error(2918, "ERR_EC_UNAVAILABLE",
                "Dane niedostępne (nieaktualne)"));
        errors.add(new Error(2930, "ERR_EC_DOC_NOT_FOUND",
                "Nie znaleziono dokumentu"));
        // Codes 3051 to 3056 guard changes to the recording currency. Code 3051 allows only one
        // change after a daily report, according to its message.
        errors.add(new Error(3051, "ERR_CURRENCY_ALREADY_CHANGED",
                "Nie można zmienić dwa razy waluty ewidencyjnej po RD."));
        errors.add(new Error(3052, "ERR_CURRENCY_SAME",
                "Próba ustawienia już ustawionej waluty."));
        errors.add(new Error(3053, "ERR_CURRENCY_INVALID_NAME",
                "Błędna nazwa waluty."));
        errors.add(new Error(3054, "ERR_CURRENCY_SHOULD_CHANGE",
                "Automatyczna zmiana waluty."));
        errors.add(new Error(3055, "ERR_CURRENCY_RATE",
                "Błędna wartość przelicznika kursu."));
        errors.add(new Error(3056, "ERR_CURRENCY_CHNG_CNT",
                "Przekroczono maksymalną liczbę zmian walut."));
        // Codes 3080 to 3085 concern dated VAT changes: an old date, an automatic change, and a
        // missing date field.
        errors.add(new Error(3080, "ERR_VAT_RTC_OLD",
                "Próba zdefiniowania stawek VAT ze starą datą."));
        errors.add(new Error(3084, "ERR_VAT_SHOULD_CHANGE",
                "Automatyczna zmiana stawek VAT."));
        errors.add(new Error(3085, "ERR_VAT_INVALID_DATE",
                "Brak pola daty."));
        // Codes 3100 and 3101 separate a missing fiscalization authorization parameter from a
        // wrong one.
        errors.add(new Error(3100, "ERR_FISC_AUTH_MISSING",
                "Brak parametru autoryzacji fiskalizacji"));
        errors.add(new Error(3101, "ERR_FISC_AUTH_WRONG",
                "Nieprawidłowy kod autoryzacji fiskalizacji"));
        // Codes 3102 to 3105 validate the destination and transition parameters: too short, or
        // containing characters that are not allowed.
        errors.add(new Error(3102, "ERR_TF_PAR_DEST_SHORT",
                "za krotka nazwa parametru destination"));
        errors.add(new Error(3103, "ERR_TF_PAR_TRANS_SHORT",
                "za krotka nazwa parametru transition"));
        errors.add(new Error(3104, "ERR_TF_PAR_DEST_NAME",
                "niedozwolone znaki w porcie docelowym"));
        errors.add(new Error(3105, "ERR_TF_PAR_TRANS_NAME",
                "niedozwolone znaki w porcie tranzytowym"));
        // Codes 3106 and 3107 share the name ERR_TF_PAR_BLOCK. find compares only codes, so each
        // code still returns its own entry, and the message names the block.
        errors.add(new Error(3106, "ERR_TF_PAR_BLOCK",
                "1 błędne parametry w bloku 1"));
        errors.add(new Error(3107, "ERR_TF_PAR_BLOCK",
                "2 błędne parametry w bloku 2"));
        errors.add(new Error(3110, "ERR_ILLEGAL_DRAWER_VOLTAGE",
                "Błąd napięcia szuflady"));
        // Codes 3200 to 3210 all use the name ERR_CODE. The message text begins with a 2D_ tag
        // that identifies the specific two-dimensional code problem, so callers should tell them
        // apart by code or message.
        errors.add(new Error(3200, "ERR_CODE",
                "2D_NOTHING_TO_PRINT Próba wydruku pustego kodu"));
        errors.add(new Error(3201, "ERR_CODE",
                "2D_OUT_OF_PAPER Kod przekracza obszar papieru lub jest zbyt duży"));
        errors.add(new Error(3202, "ERR_CODE",
                "2D_SCALE Nieprawidłowa wartość skali wydruku"));
        errors.add(new Error(3203, "ERR_CODE",
                "2D_Y2X_RATIO Nieprawidłowa wartość parametru Y2X ratio"));
        errors.add(new Error(3205, "ERR_CODE",
                "2D_OUT_OF_MEMORY Kod przekracza dopuszczalny obszar pamięci"));
        errors.add(new Error(3206, "ERR_CODE",
                "2D_TOO_LONG_DATA_STREAM Strumień wejściowy przekracza dopuszczalną długość"));
        errors.add(new Error(3207, "ERR_CODE",
                "2D_COLUMN_COUNT_OVERRANGE Liczba kolumn poza zakresem"));
        errors.add(new Error(3208, "ERR_CODE",
                "2D_ROW_COUNT_OVERRANGE Liczba wierszy poza zakresem"));
        errors.add(new Error(3209, "ERR_CODE",
                "2D_ECC_LEVEL_OVERRANGE Poziom korekcji błędów poza zakresem"));
        errors.add(new Error(3210, "ERR_CODE",
                "2D_PIXEL_PER_MODULE Liczba pikseli na moduł poza zakresem"));
        // Codes 3220 to 3222 cover an unsupported barcode type and barcode write and read
        // failures.
        errors.add(new Error(3220, "ERR_UNSUPPORTED_BARCODE",
                "Nieobsługiwany typ kodu kreskowego"));
        errors.add(new Error(3221, "ERR_BARCODE_WRITE",
                "Błąd zapisu kodu kreskowego"));
        errors.add(new Error(3222, "ERR_BARCODE_READ",
                "Błąd odczytu kodu kreskowego"));
        // Codes 3250 to 3263 concern stored graphics: slot number, empty slot, read-only, size and
        // memory limits, protected-memory and flash writes, name, read, existence, and archiving.
        errors.add(new Error(3250, "ERR_IMG_SLOT_NO_OVERRANGE",
                "numer grafiki poza zakresem"));
        errors.add(new Error(3251, "ERR_IMG_SLOT_EMPTY",
                "brak grafiki w slocie"));
        errors.add(new Error(3252, "ERR_IMG_READ_ONLY",
                "grafika tylko do odczytu"));
        errors.add(new Error(3253, "ERR_IMG_SIZE_OVERRANGE",
                "niepoprawny rozmiar grafiki"));
        errors.add(new Error(3254, "ERR_IMG_OUT_OF_MEMORY",
                "Przekroczony rozmiar pamięci przeznaczony na grafikę."));
        errors.add(new Error(3255, "ERR_IMG_EC",
                "Błąd zapisu grafiki na pamięć chronioną"));
        errors.add(new Error(3256, "ERR_IMG_FLASH_OPERATION",
                "błąd zapisu grafiki"));
        errors.add(new Error(3257, "ERR_IMG_EC_LEVEL",
                "poziom drukowalności grafik z kopii poza zakresem"));
        errors.add(new Error(3258, "ERR_IMG_DATA_SIZE",
                "niepoprawny rozmiar danych"));
        errors.add(new Error(3260, "ERR_IMG_NAME",
                "Niepoprawna nazwa grafiki"));
        errors.add(new Error(3261, "ERR_IMG_READ",
                "Błąd odczytu grafiki"));
        errors.add(new Error(3262, "ERR_IMG_ALREADY_EXIST",
                "Grafika już istnieje"));
        errors.add(new Error(3263, "ERR_IMG_ADD_PROTECTED_MEMORY",
                "Błąd archiwizowania grafiki"));
        // Codes 3280 to 3283 concern changing the working mode: already set, out of range, a write
        // failure, and a wrong change code.
        errors.add(new Error(3280, "ERR_APP_MODE_IS_SAME",
                "tryb pracy już zaprogramowany"));
        errors.add(new Error(3281, "ERR_APP_MODE_NOT_EXIST",
                "tryb pracy poza zakresem."));
        errors.add(new Error(3282, "ERR_APP_MODE_WRITE",
                "Błąd zapisu trybu pracy."));
        errors.add(new Error(3283, "ERR_APP_MODE_CODE",
                "Błędny kod zmiany trybu pracy."));
        // Code 3432 reports no active network connection, apart from the interface-specific WiFi
        // and Bluetooth codes below.
        errors.add(new Error(3432, "ERR_CONN_NOW",
                "Brak aktywnego połączenia z siecią"));
        // Codes 3440 to 3451 cover the WiFi module: module fault, connection, inactive interface,
        // SSID, readiness, in-use network deletion, unknown network, empty record, key charset,
        // and version.
        errors.add(new Error(3440, "ERR_WIFI_MODULE",
                "Błąd modułu WiFi"));
        errors.add(new Error(3441, "ERR_WIFI_NO_NETWORK",
                "Błąd połączenia z siecią WiFi"));
        errors.add(new Error(3442, "ERR_WIFI_INTERFACE_NO_ACTIVE",
                "Interfejs WiFi nieaktywny"));
        errors.add(new Error(3444, "ERR_WIFI_INVALID_SSID",
                "Niepoprawny SSID"));
        errors.add(new Error(3445, "ERR_WIFI_NOT_READY",
                "Moduł WiFi niegotowy"));
        errors.add(new Error(3446, "ERR_WIFI_UNKNOWN",
                "Nieznany błąd modułu WiFi"));
        errors.add(new Error(3447, "ERR_WIFI_NETWORK_IN_USE",
                "Nie można skasować połączonej sieci"));
        errors.add(new Error(3448, "ERR_WIFI_UNKNOWN_NETWORK",
                "Nieznana nazwa sieci"));
        errors.add(new Error(3449, "ERR_WIFI_EMPTY_RECORD",
                "Pusty rekord"));
        errors.add(new Error(3450, "ERR_WIFI_KEY_CHARSET",
                "Niepoprawny zestaw znaków"));
        errors.add(new Error(3451, "ERR_WIFI_VERSION_UNAVAILABLE",
                "Numer wersji modułu WiFi niedostępny"));
        // Codes 3459 to 3466 cover Bluetooth: PIN length, module fault, inactive interface, device
        // deletion, and pairing timeout.
        errors.add(new Error(3459, "ERR_BLUETOOTH_PIN_CODE_EDIT",
                "Błędna długość kodu PIN"));
        errors.add(new Error(3460, "ERR_BLUETOOTH_MODULE",
                "Błąd modułu Bluetooth"));
        errors.add(new Error(3461, "ERR_BLUETOOTH_INTERFACE_NO_ACTIVE",
                "Interfejs Bluetooth nieaktywny"));
        errors.add(new Error(3465, "ERR_BLUETOOTH_DEL_PAIR_RECORD",
                "Nie można skasować urządzenia"));
        errors.add(new Error(3466, "ERR_BLUETOOTH_PAIR_TIMEOUT",
                "Upłynął czas parowania urządzeń"));
        // Codes 3470 to 3472 report an absent interface. Code 3471 uses the same message as 3442.
        errors.add(new Error(3470, "ERR_BLUETOOTH_NO_PRESENT",
                "Interfejs Bluetooth niedostępny"));
        errors.add(new Error(3471, "ERR_WIFI_NO_PRESENT",
                "Interfejs WiFi nieaktywny"));
        errors.add(new Error(3472, "ERR_COM_NO_PRESENT",
                "Interfejs COM nieaktywny"));
        // Codes 3500 to 3504 cover external mass storage: opening, reading, writing, missing
        // medium, and a general operation error.
        errors.add(new Error(3500, "ERR_MASS_STORAGE_FILE_OPEN",
                "Błąd otwarcia pliku"));
        errors.add(new Error(3501, "ERR_MASS_STORAGE_READ",
                "Błąd odczytu nośnika"));
        errors.add(new Error(3502, "ERR_MASS_STORAGE_WRITE",
                "Błąd zapisu na nośnik"));
        errors.add(new Error(3503, "ERR_MASS_STORAGE_MISSING",
                "Brak pamięci zewnętrznej"));
        errors.add(new Error(3504, "ERR_MASS_STORAGE_ACCESS",
                "Błąd operacji na pamięci masowej"));
        errors.add(new Error(3520, "ERR_LOG_DIR_NOT_FOUND",
                "Nie znaleziono katalogu z logami."));
        // Codes 3700 to 3714 follow a firmware update from download, file access, HTTP and
        // decryption through busy, incomplete and unverified states to installation. Code 3714
        // reports readiness to install, yet it is stored like any other entry.
        errors.add(new Error(3700, "ERR_FIRMWARE_UPDATE_DOWNLOAD_PROBLEM",
                "Błąd pobierania aktualizacji"));
        errors.add(new Error(3701, "ERR_FIRMWARE_UPDATE_FILE_OPEN",
                "Błąd otwarcia pliku aktualizacji"));
        errors.add(new Error(3702, "ERR_FIRMWARE_UPDATE_FILE_READ",
                "Błąd odczytu z pliku aktualizacji"));
        errors.add(new Error(3703, "ERR_FIRMWARE_UPDATE_FILE_WRITE",
                "Błąd zapisu do pliku aktualizacji"));
        errors.add(new Error(3704, "ERR_FIRMWARE_UPDATE_HTTP_ERROR",
                "Błąd połączenia z serwerem aktualizacji"));
        errors.add(new Error(3705, "ERR_FIRMWARE_UPDATE_DECRYPTION_PROBLEM",
                "Błąd deszyfrowania aktualizacji"));
        errors.add(new Error(3706, "ERR_FIRMWARE_UPDATE_DECRYPTION_WRONG_CONTENT",
                "Niewłaściwa zawartość pobranego pliku aktualizacji"));
        errors.add(new Error(3707, "ERR_FIRMWARE_UPDATE_BUSY",
                "Trwa sprawdzanie aktualizacji. Spróbuj ponownie później"));
        errors.add(new Error(3708, "ERR_FIRMWARE_UPDATE_INCOMPLETE_FILE",
                "Niekompletny plik z aktualizacją"));
        errors.add(new Error(3709, "ERR_FIRMWARE_UPDATE_INVALID",
                "Brak weryfikacji aktualizacji!"));
        errors.add(new Error(3710, "ERR_FIRMWARE_UPDATE_INCORRECT_URL",
                "Nieprawidłowy adres url aktualizacji"));
        errors.add(new Error(3711, "ERR_FIRMWARE_UPDATE_MAKE_DAY_REP",
                "Nie można wykonać RD!"));
        errors.add(new Error(3712, "ERR_FIRMWARE_UPDATE_LOADER_ERR",
                "Aktualizacja zakończona błędem."));
        errors.add(new Error(3713, "ERR_FIRMWARE_UPDATE_CHANGE_KEYS",
                "Brak możliwości wymiany kluczy. Zakończ aktualizację."));
        errors.add(new Error(3714, "ERR_FIRMWARE_UPDATE_READY_TO_INSTALL",
                "Aktualizacja gotowa do instalacji."));
        // Codes 3720 to 3733 concern certificates: file create, copy, delete, size and read,
        // absence, CSR creation, wrong file, expiry, verification, not yet valid, missing
        // directory, and sale blocked without keys.
        errors.add(new Error(3720, "ERR_CERTIFICATE_FILE_CREATE",
                "Błąd utworzenia pliku z certyfikatem."));
        errors.add(new Error(3721, "ERR_CERTIFICATE_FILE_COPY",
                "Błąd kopiowania certyfikatu."));
        errors.add(new Error(3722, "ERR_CERTIFICATE_DELETE",
                "Błąd kasowania certyfikatu."));
        errors.add(new Error(3723, "ERR_CERTIFICATE_FILE_SIZE",
                "Zbyt duży rozmiar pliku z certyfikatem."));
        errors.add(new Error(3724, "ERR_CERTIFICATE_FILE_READ",
                "Błąd odczytu pliku z certyfikatem."));
        errors.add(new Error(3725, "ERR_CERTIFICATE_NOT_EXISTS",
                "Certyfikat nie istnieje."));
        errors.add(new Error(3726, "ERR_CSR_FILE_CREATE",
                "Błąd utworzenia pliku csr."));
        errors.add(new Error(3727, "ERR_CERTIFICATE_INCORRECT_FILE",
                "Nieprawidłowy plik certyfikatu."));
        errors.add(new Error(3728, "ERR_CERTIFICATE_EXPIRY",
                "Upłynął termin ważności certyfikatu."));
        errors.add(new Error(3729, "ERR_CERTIFICATE_INVALID",
                "Błąd weryfikacji certyfikatu."));
        errors.add(new Error(3730, "ERR_CERTIFICATE_FUTURE_EXPIRATION",
                "Certyfikat nie jest jeszcze ważny."));
        errors.add(new Error(3731, "ERR_CERTIFICATE_DIR_NOT_FOUND",
                "Nie znaleziono katalogu z certyfikatami."));
        errors.add(new Error(3733, "ERR_CERTIFICATE_LOCK_SALE",
                "Sprzedaż zablokowana. Brak przekazanych kluczy do Repozytorium."));
        // Codes 3750 to 3752 concern the encryption module: module fault, key generation, and
        // insufficient memory.
        errors.add(new Error(3750, "ERR_MODULE_TPM",
                "Błąd modułu szyfrującego."));
        errors.add(new Error(3751, "ERR_TPM_GENERATE_RSA_KEY",
                "Błąd podczas generowania kluczy."));
        errors.add(new Error(3752, "ERR_TPM_NOT_ENOUGH_MEMORY",
                "Za mało pamięci w module szyfrującym."));
        // Codes 3901 to 3904 cover repository file access, a busy operation, and communication
        // with the server.
        errors.add(new Error(3901, "ERR_REPOSITORY_FILE_READ",
                "Błąd odczytu z pliku"));
        errors.add(new Error(3902, "ERR_REPOSITORY_FILE_CREATE",
                "Błąd utworzenia pliku"));
        errors.add(new Error(3903, "ERR_REPOSITORY_BUSY",
                "Operacja w toku. Spróbuj ponownie."));
        errors.add(new Error(3904, "ERR_REPOSITORY_COMM_SERVER_CPD",
                "Błąd komunikacji z serwerem CPD"));
        // Codes 3905 to 3915 are fiscalization refusals. Each message names the rejected item,
        // such as the serial, unique or registration number, NIP, or technician permission.
        errors.add(new Error(3905, "ERR_REPOSITORY_FISCALIZATION_SERIAL_NUMBER",
                "Odmowa fiskalizacji, błędny numer fabryczny"));
        errors.add(new Error(3906, "ERR_REPOSITORY_FISCALIZATION_UNIQUE_NUMBER",
                "Odmowa fiskalizacji, błędny numer unikatowy"));
        errors.add(new Error(3907, "ERR_REPOSITORY_FISCALIZATION_REGISTRACTION_NUMBER",
                "Odmowa fiskalizacji, błędny numer ewidencyjny"));
        errors.add(new Error(3908, "ERR_REPOSITORY_FISCALIZATION_NIP",
                "Odmowa fiskalizacji, błędny numer NIP"));
        errors.add(new Error(3909, "ERR_REPOSITORY_FISCALIZATION_PERMISSION",
                "Odmowa fiskalizacji, brak uprawnień serwisanta"));
        errors.add(new Error(3910, "ERR_REPOSITORY_FISCALIZATION_SERIAL_UNIQUE_NUMBER",
                "Odmowa fiskalizacji, błędny numer fabryczny lub unikatowy"));
        errors.add(new Error(3911, "ERR_REPOSITORY_FISCALIZATION_SERIAL_REGISTRACTION_NUMBER",
                "Odmowa fiskalizacji, błędny numer fabryczny lub ewidencyjny"));
        errors.add(new Error(3912, "ERR_REPOSITORY_FISCALIZATION_OPERATION_UNACCEPTABLE",
                "Odmowa fiskalizacji, operacja niedopuszczalna"));
        errors.add(new Error(3913, "ERR_REPOSITORY_FISCALIZATION_DURING_FISCALIZATION",
                "Odmowa fiskalizacji, kasa w trakcie fiskalizacji z innym NIP"));
        errors.add(new Error(3914, "ERR_REPOSITORY_FISCALIZATION_NONE_REGISTRACTION_NUMBER",
                "Odmowa fiskalizacji, brak lub błędny numer ewidencyjny"));
        errors.add(new Error(3915, "ERR_REPOSITORY_FISCALIZATION_DEVICE_NOT_UNREGISTER",
                "Odmowa fiskalizacji, kasa nie wyrejestrowana"));
        // From here to the end, the codes 3916 to 4255 are added a second time. find always
        // returns the earlier copies first, so these entries surface only through getErrors, whose
        // list contains both copies.
        errors.add(new Error(3916, "ERR_REPOSITORY_FISCALIZATION_FISCALMEM_CLOSE",
                "Odmowa fiskalizacji, pamięć fiskalna zamknięta"));
        errors.add(new Error(3917, "ERR_REPOSITORY_FISCALIZATION_NIP_REGISTRACTION_NUM",
                "Odmowa fiskalizacji, błędny numer NIP lub numer ewidencyjny BER"));
        errors.add(new Error(3918, "ERR_REPOSITORY_FISCALIZATION_PREV_FISCALMEM_NOT_CLOSE",
                "Odmowa fiskalizacji, poprzednia pamięć fiskalna nie zamknięta"));
        errors.add(new Error(3919, "ERR_REPOSITORY_FISCALIZATION_UNKNOWN_ERROR",
                "Odmowa fiskalizacji, błąd techniczny, skontaktuj się z administratorem"));
        errors.add(new Error(3920, "ERR_REPOSITORY_SEND_DOCUMENT", "Operacja nieudana"));
        errors.add(new Error(3921, "ERR_REPOSITORY_PARAMETER", "Błędne dane z Ministerstwa"));
        errors.add(new Error(3922, "ERR_TAXOFFICE_TOO_SHORT", "Zbyt krótki identyfikator Urzędu Skarbowego"));
        errors.add(new Error(3923, "ERR_TAXOFFICE_ONLY_DIGIT", "Dozwolone tylko cyfry w ident. Urzędu Skarbowego"));
        errors.add(new Error(3924, "ERR_REPOSITORY_ADDRESS_TOO_SHORT", "Adres zbyt krótki"));
        errors.add(new Error(4100, "ERR_NO_EVENTS_IN_RANGE", "Brak zdarzeń w podanym zakresie"));
        errors.add(new Error(4105, "ERR_EVENTS_INVALID_TYPE", "Błędny typ zdarzenia"));
        errors.add(new Error(4201, "ERR_COMPANY_NAME_MISSING_OR_WRONG", "Brak lub błędna nazwa firmy w danych podatnika"));
        errors.add(new Error(4202, "ERR_POSTAL_CODE_MISSING_OR_WRONG", "Brak lub błędny kod pocztowy w danych podatnika"));
        errors.add(new Error(4203, "ERR_CITY_MISSING_OR_WRONG", "Brak lub błędna nazwa miasta w danych podatnika"));
        errors.add(new Error(4204, "ERR_POST_OFFICE_MISSING_OR_WRONG", "Brak lub błędna nazwa urzędu pocztowego w danych podatnika"));
        errors.add(new Error(4205, "ERR_STREET_MISSING_OR_WRONG", "Brak lub błędna nazwa ulicy w danych podatnika"));
        errors.add(new Error(4206, "ERR_NUMBER_MISSING_OR_WRONG", "Brak lub błędny numer domu w danych podatnika"));
        errors.add(new Error(4207, "ERR_SUB_NUMBER_MISSING_OR_WRONG", "Brak lub błędny numer lokalu w danych podatnika"));
        errors.add(new Error(4208, "ERR_ADDITIONAL_DATA_MISSING_OR_WRONG", "Brak lub błędne dodatkowe dane w danych podatnika"));
        errors.add(new Error(4209, "ERR_INVALID_POSTAL_CODE", "Błędny format kodu pocztowego"));
        // The message for 4255 here differs from the earlier entry with the same code. Because
        // find returns that earlier entry, this text is reachable only by walking getErrors.
        errors.add(new Error(4255, "ERR_EPARAGON_INCORRECT_URL", "Nieprawidłowy adres url"));
    }

    /**
     * zwraca błąd o podanym kodzie, a gdy go nie ma na liście - pusty obiekt Error
     */

    public Error find(int code) {
        // Created before the loop so that the method never returns null. This default comes back
        // when the code is absent, for example find(9999), and also when the list is empty.
        Error error = new Error();
        // Iterates in insertion order, the order errors_list added entries. Each call is a linear
        // scan, so a code near the end of the list is compared against every earlier entry first.
        for (Error e : errors) {
            // Only the numeric code is compared. Entries that share a name, such as ERR_CODE for
            // 3200 to 3210, are still told apart, and the name and message never affect the match.
            if (e.getCode() == code) {
                // Replaces the default object with the matching entry from the shared list itself,
                // so a caller that changes the returned object changes the table entry.
                error = e;
                // Stopping at the first match is what decides between entries with the same code.
                // For 3916 to 3924, 4100, 4105, 4201 to 4209 and 4255, the copy added earlier is
                // returned.
                break;
            }
        }
        // Returns either the matched entry or the new empty Error. Callers cannot test for null to
        // spot an unknown code and must inspect the object instead.
        return error;
    }

    /**
     * Metoda getter wyciąga listę kodów błędów
     */
    public List<Error> getErrors() {
        // Returns the list field itself, with no copy or wrapper. Anything a caller adds or
        // removes changes what find scans for every holder of the single instance, and the list
        // includes both copies of the repeated codes.
        return errors;
    }
}
