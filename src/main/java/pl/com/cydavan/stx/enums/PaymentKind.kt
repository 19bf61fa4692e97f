package pl.com.cydavan.stx.enums

import pl.com.cydavan.stx.exceptions.CydavanDrException

enum class PaymentKind(val value: Int) {

    /**
     * 1 Used as cash
     */
    Cash(1),

    /**
     * 2 Used as card
     */
    Card(2),

    /**
     * 3 Used as foreign currency
     */
    ForeignCurrency(3),

    /**
     * 4 Used as bon
     */
    Bon(4),

    /**
     * 5 Used as check
     */
    Check(5),

    /**
     * 6 Used as credit
     */
    Credit(6),

    /**
     * 7 Used as transfer
     */
    Transfer(7),

    /**
     *  8 Used as voucher
     */
    Voucher(8),

    /**
     * 9 Used as mobile payment
     */
    MobilePayment(9),

    /**
     * 10 Used as other payment
     */
    Other(10);

    companion object {
        /**
         * Linear search over all ten entries by code. Any code outside 1-10, such as 0 or 11,
         * throws CydavanDrException with code 1 instead of returning null.
         */
        internal fun fromValue(num: Int): PaymentKind {
            for (v in values()) {
                if (v.value == num) {
                    return v
                }

            }
            throw CydavanDrException(1, "unknown value")
        }
    }
}
