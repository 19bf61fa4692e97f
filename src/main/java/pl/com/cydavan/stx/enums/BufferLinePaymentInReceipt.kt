/*
 * Holds one payment of a receipt, tagged PaymentInReceipt in init; Int fields start at -1 and both
 * amounts start as empty text.
 */
package pl.com.cydavan.stx.enums

/// <summary>
/// Linia z informacją o płatności w paragonie.
/// </summary>
class BufferLinePaymentInReceipt : BufferLine()
{
    var fiscalReportNumber: Int
    var receiptNumber: Int
    var paymentNumber: Int
    var currencyNumber: Int
    /**
     * Starts false and is the only field init does not assign.
     */
    var isChange: Boolean = false
    var amountInCurrency: String
    var amountInBasicCurrency: String
    var printoutNumber: Int

    init
    {
        this.setKind(BufferItemKind.PaymentInReceipt)
        this.fiscalReportNumber = -1
        this.receiptNumber = -1
        this.paymentNumber = -1
        this.currencyNumber = -1
        this.amountInCurrency = ""
        this.amountInBasicCurrency = ""
        this.printoutNumber = -1

    }
}
