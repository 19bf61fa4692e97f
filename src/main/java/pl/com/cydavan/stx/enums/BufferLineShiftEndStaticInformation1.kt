package pl.com.cydavan.stx.enums

/**
 * First of three shift-end summaries for one clerk shift. Counts start at -1 rather than 0, so an
 * unfilled count differs from a real zero. Amounts are kept as text.
 */
class BufferLineShiftEndStaticInformation1 : BufferLine() {
    /** numer kasjera */
    var clerkNumber: Int = -1

    /** numer zmiany */
    var clerkShiftNumber: Int = -1

    /** data i czas operacji */
    var bufferItemTime: DateTimeType =
        DateTimeType()

    /** Liczba paragonów fiskalnych */
    var clerkShiftReceiptNumber: Int = -1

    /** Kwota paragonów fiskalnych */
    var clerkShiftReceiptAmount: String = ""

    /** Liczba korekt */
    var clerkShiftCorrectItemNumber: Int = -1

    /** Kwota korekt */
    var clerkShiftCorrectItemAmount: String = ""

    /** Liczba anulowanych paragonów fiskalnych */
    var clerkShiftCancelReceiptNumber: Int = -1

    /** Kwota anulowanych paragonów fiskalnych */
    var clerkShiftCancelReceiptAmount: String = ""

    /** Liczba otwarć szuflady kasowej */
    var clerkShiftDrawerOpenNumber: Int = -1

    /** Liczba wydanych faktur */
    var clerkShiftInvoiceNumber: Int = -1

    /** Liczba anulowanych faktur */
    var clerkShiftCancelInvoiceNumber: Int = -1

    /** Kwota anulowanych faktur */
    var clerkShiftCancelInvoiceAmount: String = ""

    /** Kwota zaplaty faktur */
    var clerkShiftInvoiceAmount: String = ""

    init {
        // Sets kind once, so every instance reports ShiftEndStaticInformation1.
        kind = BufferItemKind.ShiftEndStaticInformation1
    }
}
