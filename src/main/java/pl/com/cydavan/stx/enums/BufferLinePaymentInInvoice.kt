/*
 * Holds one payment of an invoice, tagged PaymentInInvoice in init; Int fields start at -1 and
 * both amounts start as empty text.
 */
package pl.com.cydavan.stx.enums

/// <summary>
/// Linia z informacją o płatności w fakturze.
/// </summary>
class BufferLinePaymentInInvoice : BufferLine()
{
    var fiscalReportNumber: Int
    var receiptNumber: Int
    var paymentNumber: Int
    var ammountInBasicCurrency: String
    var printoutNumber: Int
    var currencyNumber: Int
    /**
     * Starts false; the amounts in basic currency and in the payment currency are stored
     * separately.
     */
    var isChange: Boolean = false
    var amountInCurency: String

    init
    {
        this.setKind(BufferItemKind.PaymentInInvoice)
        this.fiscalReportNumber = -1
        this.receiptNumber = -1
        this.paymentNumber = -1
        this.ammountInBasicCurrency = ""
        this.printoutNumber = -1
        this.currencyNumber = -1
        this.amountInCurency = ""
    }
}
