package pl.com.cydavan.stx.enums

/// <summary>
/// Linia z informacją o rabacie na fakturze udzielonym kartą rabatową.
/// </summary>
class BufferLineInvoiceDiscountByDiscountCard : BufferLine()
{
    var fiscalReportNumber: Int
    var receiptNumber: Int
    var percent: String
    var cardText: String
    var printoutNumber: Int

    init
    {
        this.setKind(BufferItemKind.InvoiceDiscountByDiscountCard)
        // Numbers start at -1, and the percentage and card text as empty strings, until the line
        // is filled.
        this.fiscalReportNumber = -1
        this.receiptNumber = -1
        this.percent = ""
        this.cardText = ""
        this.printoutNumber = -1
    }
}
