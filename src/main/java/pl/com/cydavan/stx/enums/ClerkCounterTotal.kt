package pl.com.cydavan.stx.enums

/**
 * Values 1 and 2 come just below the currency counters, which start at 3.
 */
enum class ClerkCounterTotal(val value: Int) {
    /** Suma całkowita Sprzedaż netto + VAT (zawiera Warte) */
    WithPackage(2),

    /** Suma całkowita Sprzedaż netto + VAT (nie zawiera Warte) */
    WithoutPackage(1)
}
