/*
 * Holds one pay-in, pay-out or initial-amount entry of a clerk shift, tagged PayInOrOutOrInitial
 * in init, with Int fields at -1 and the amount empty.
 */
package pl.com.cydavan.stx.enums

/// <summary>
/// Linia z informacją o wpłacie, wypłacie lub kwocie początkowej.
/// </summary>
class BufferLinePayInOrOutOrInitial : BufferLine()
{
    var clerkNumber: Int
    var clerkShiftNumber: Int
    var paymentNumber: Int
    var currencyNumber: Int
    /**
     * Not set in init; reading it before a caller assigns it throws.
     */
    lateinit var amountMeaning: AmountMeaning
    var amountInCurrency: String
    var bufferItemDate: DateTimeType

    init
    {
        this.setKind(BufferItemKind.PayInOrOutOrInitial)
        this.clerkNumber = -1
        this.clerkShiftNumber = -1
        this.paymentNumber = -1
        this.currencyNumber = -1
        this.amountInCurrency = ""
        this.bufferItemDate = DateTimeType()
    }
}
