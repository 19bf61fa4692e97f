/*
 * Holds one financial entry of a clerk's shift end, tagged ShiftEndFinancialInformation in init,
 * with Int fields at -1 and the amount empty.
 */
package pl.com.cydavan.stx.enums

/// <summary>
/// Informacje finansowe kasjera na koniec zmiany.
/// </summary>
class BufferLineShiftEndFinancialInformation : BufferLine()
{
    var clerkNumber: Int
    var clerkShiftNumber: Int
    var paymentNumber: Int
    var currencyNumber: Int
    /**
     * Left unset by init, so it must be assigned before it is read, or the read throws.
     */
    lateinit var amountMeaning: AmountMeaning
    var amountInCurrency: String
    var startShiftDate: DateTimeType
    var endShiftDate: DateTimeType

    init
    {
        this.setKind(BufferItemKind.ShiftEndFinancialInformation)
        this.clerkNumber = -1
        this.clerkShiftNumber = -1
        this.paymentNumber = -1
        this.currencyNumber = -1
        this.amountInCurrency = ""
        this.startShiftDate = DateTimeType()
        this.endShiftDate = DateTimeType()
    }
}
