package pl.com.cydavan.stx.enums

/**
 * Flags held by ClerkKind.clearReportSet. Every flag starts false.
 */
class ClearReportSet {
    /** Raport dobowy */
    var dailyReport: Boolean = false

    /** Szczegółowa sprzedaż */
    var detailedSale: Boolean = false

    /** Sprzedaż wg działów */
    var saleByDepartment: Boolean = false

    /** Zwrócone opakowania */
    var returnPackage: Boolean = false

    /** Raport zamknięcia zmiany walutowej */
    var endOfCurrencyShift: Boolean = false
}
