package pl.com.cydavan.stx.enums

/// <summary>
/// Linia z informacją o rabacie na paragonie udzielonym kartą rabatową.
/// </summary>
class BufferLineReceiptDiscountByDiscountCard : BufferLine()
{
    var fiscalReportNumber: Int
    var receiptNumber: Int
    var percentDiscount: String
    var cardText: String
    var printoutNumber: Int

    init
    {
        this.setKind(BufferItemKind.ReceiptDiscountByDiscountCard)
        // Numbers start at -1, and the percentage and card text as empty strings, until filled.
        this.fiscalReportNumber = -1
        this.receiptNumber = -1
        this.percentDiscount = ""
        this.cardText = ""
        this.printoutNumber = -1
    }
}
