package pl.com.cydavan.stx.enums

/**
 * Values are odd, 3 to 9. Each one sits next to its foreign-currency counterpart.
 */
enum class ClerkCounterRegisteredCurrency(val value: Int) {
    /** zapłacono */
    PaidByCustomer(3),

    /** stan kasy */
    CashRegisterStatus(5),

    /** suma wpłat*/
    TotalAmountOfDeposits(7),

    /** Suma wypłat */
    SumOfThePayments(9)
}
