/*
 * Keeps one shared table of printer protocol errors with codes 0 to 15 and answers lookups by
 * code. The table is filled once, when getInstance first builds the instance. FramesSender's reply
 * reader asks it for codes 1 to 29 and turns to Errors30 for codes of 30 and above.
 */
package pl.elvobex.bifilar.posnet_online.errors;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Errors {

    private static Errors INSTANCE;

    private List<Error> errors = new ArrayList<Error>();

    private Errors() {
        errors_list();
    }

    public static Errors getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new Errors();
        }

        return INSTANCE;
    }

    /**
     * Entries follow code order, with codes 7 to 9 as placeholders named Zarezerwowane; the list
     * has no entries above 15.
     */
    private void errors_list() {
        errors.add(new Error(0, "PROTO_NO_ERR", "Instrukcja wykonana poprawnie"));
        errors.add(new Error(1, "PROTO_ERR_CMD_UNKNOWN", "Nierozpoznana komenda"));
        errors.add(new Error(2, "PROTO_ERR_CMD_MANDATORY_FIELDS", "Brak obowiązkowego pola"));
        errors.add(new Error(3, "PROTO_ERR_DATA_CONVERSION", "Błąd konwersji pola (np.: przesłana została wartość z przecinkiem w polu którego wartość przesyła się w częściach setnych np.: 12,34 zamiast 1234 lub przekroczony zakres danych)"));
        errors.add(new Error(4, "PROTO_ERR_TOKEN_INVALID", "Błędny token"));
        errors.add(new Error(5, "PROTO_ERR_CRC_INVALID", "Zła suma kontrolna"));
        errors.add(new Error(6, "PROTO_ERR_FLD_INVALID", "Błąd budowy ramki, brak mnemonika parametru"));
        errors.add(new Error(7, "Zarezerwowane", "Zarezerwowane"));
        errors.add(new Error(8, "Zarezerwowane", "Zarezerwowane"));
        errors.add(new Error(9, "Zarezerwowane", "Zarezerwowane"));
        errors.add(new Error(10, "PROTO_ERR_DATA_LENGTH", "Niewłaściwa długość pola danych"));
        errors.add(new Error(11, "PROTO_ERR_INPUT_BUFFER_OVERRUN", "Zapełniony bufor odbiorczy"));
        errors.add(new Error(12, "PROTO_ERR_CMD_IMMEDIATE_FORBIDDEN", "Nie można wykonać rozkazu w trybie natychmiastowym"));
        errors.add(new Error(13, "PROTO_ERR_TOKEN_NOT_FOUND", "Nie znaleziono rozkazu o podanym tokenie"));
        errors.add(new Error(14, "PROTO_ERR_INPUT_QUEUE_FULL", "Zapełniona kolejka wejściowa"));
        errors.add(new Error(15, "PROTO_ERR_SYNTAX", "Błąd budowy ramki, brak sumy kontrolnej"));
    }

    /**
     * Scans the list in order and returns the first entry with that code, e.g. 5 gives
     * PROTO_ERR_CRC_INVALID. An absent code such as 20 yields a new empty Error whose code is 0,
     * never null.
     */
    public Error find(int code) {

        Error error = new Error();

        for (Iterator<Error> it = errors.iterator(); it.hasNext();) {

            Error next = it.next();

            if (next.getCode() == code) {
                error = next;
                break;
            }

        }

        return error;
    }

    /**
     * Returns the live list, so changes made through it alter what find returns.
     */
    public List<Error> getErrors() {
        return errors;
    }

}
