/*
 * Quantity counter kinds, each carrying the integer code it is identified by.
 */
package pl.com.cydavan.stx.enums

enum class QuantityCounterKind(val value: Int) {

    DailyReceipt(1), DailyCanceledReceipt(2),
    DailyInvoice(3), DailyCanceledInvoice(4),
    GrandTotalInvoice(5), // obrot fiskalny

    DailyReports(6), FreeDailyReports(7),
    RAMReset(8),
    TaxRateChanges(9),
    Prints(10),

    NumberOfChangesInArticlesDataBase(11),
    UsedPositionsInArticleDataBase(12), FreePositionsInDataBase(13),
    NumberOfBlockedArticles(14),
    /**
     * Codes 15 to 18 are skipped here; EventCounter is 19.
     */
    EventCounter(19),
    NonfiscalDocuments(20),
    CertificateChange(21)

}
