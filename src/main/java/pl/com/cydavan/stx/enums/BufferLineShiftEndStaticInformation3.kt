package pl.com.cydavan.stx.enums

/**
 * Third shift-end summary. Barcode and keyboard item counts start at -1, and amounts are kept as
 * text.
 */
class BufferLineShiftEndStaticInformation3 : BufferLine() {
    /** numer kasjera */
    var clerkNumber: Int = -1

    /** numer zmiany */
    var clerkShiftNumber: Int = -1

    /** data i czas operacji */
    var bufferItemDate: DateTimeType =
        DateTimeType()

    /** kwota anulowanego rabatu */
    var cancelDiscountAmount: String = ""

    /** kwota anulowanego narzutu */
    var cancelSurchargeAmount: String = ""

    /** liczba pozycji sprzedaży z kodem kreskowym */
    var sellByBarcodeItemNumber: Int = -1

    /** liczba pozycji sprzedaży z klawiatury */
    var sellByKeyBoardItemNumber: Int = -1

    /** Kwota wypłat */
    var caschBackAmount: String = ""

    init {
        // Kind is fixed here for every instance.
        kind = BufferItemKind.ShiftEndStaticInformation3
    }
}
