package pl.com.cydavan.stx.enums

/**
 * Number and kindNumber start at -1, and isShiftOpen starts false.
 */
class ClerkData {
    /** Numer kasjera */
    var number: Int = -1

    /** Nazwa kasjera */
    var name: String = ""

    /** hasło kasjera */
    var password: String = ""

    /** Numer rodzaju kasjera */
    var kindNumber: Int = -1

    /** Stan zmiany kasjera odczytany z danych ogólnych */
    var isShiftOpen: Boolean = false
}
