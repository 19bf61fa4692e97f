package pl.com.cydavan.stx.enums

/**
 * Values are even, 4 to 10. The registered-currency counters take the odd ones.
 */
enum class ClerkCounterForeignCurrency(val value: Int) {
    /** zapłacono */
    PaidByCustomer(4),

    /** stan kasy */
    CashRegisterStatus(6),

    /** suma wpłat*/
    TotalAmountOfDeposits(8),

    /** Suma wypłat */
    SumOfThePayments(10)
}
