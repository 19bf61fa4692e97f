package pl.com.cydavan.stx.enums

/**
 * Second shift-end summary. It repeats the clerk and shift numbers of part one and adds discount,
 * surcharge and packaging totals.
 */
class BufferLineShiftEndStaticInformation2 : BufferLine() {
    /** numer kasjera */
    var clerkNumber: Int = -1

    /** numer zmiany */
    var clerkShiftNumber: Int = -1

    /** data i czas operacji */
    var bufferItemDate: DateTimeType =
        DateTimeType()

    /** Kwota rabatów na pozycje */
    var itemDiscountAmount: String = ""

    /** Kwota rabatów na paragony */
    var receiptDiscountAmount: String = ""

    /** Kwota narzutów na pozycje */
    var itemSurchargeAmount: String = ""

    /** Kwota narzutów na paragony */
    var receiptSurchargeAmount: String = ""

    /** Akumulacja wartości zwrotu opakowań */
    var packReturnAmount: String = ""

    /** Akumulacja wartości sprzedaży opakowań */
    var packSaleAmount: String = ""

    init {
        // Kind is fixed here for every instance.
        kind = BufferItemKind.ShiftEndStaticInformation2
    }
}
