package pl.com.cydavan.stx.enums

/** Macierz zawierajaca odczyt liczników kasowych PLU */
class CashRegisterCounters {

    /** Numer PLU */
    var pluNumber: Int = 0

    /** Wartość licznika PLU + 1 czyste i zwrócone (LLL.LLL) */
    var quantity: String = ""

    /** Wartość licznika PLU + 3 czyste i zwrócone (CCCCCCCC) */
    var amount: Int = 0
}
