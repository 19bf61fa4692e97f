package pl.com.cydavan.stx.enums

/**
 * Entries carry no numeric value, unlike the other clerk counter enums.
 */
enum class ClerkCounterFiscalPrintout {
    /** nr paragonu/rachunku */
    NumberOfReceiptsIssued,

    /** liczba anulowanych paragonów */
    NumberOfReceiptsCanceled,

    /** liczba wydanych faktur*/
    NumberOfInvoiceIssued,

    /** liczba anulowanych faktur*/
    NumberOfInvoiceCanceled
}
