package pl.com.cydavan.stx.enums

class PaymentData {

    /**
     * Only number, name and value are required. A payment defaults to PaymentOrChange.Payment,
     * while set/add/subtract mode and kind default to null. Arguments are stored as given, so the
     * ranges documented below are not checked here.
     */
    constructor(paymentNumber: Int, paymentName: String, paymentValue: Int, paymentOrChange: PaymentOrChange = PaymentOrChange.Payment, paymentSetOrAddOrSub: PaymentSetOrAddOrSubtract? = null, paymentKind: PaymentKind? = null) {
        this.paymentNumber = paymentNumber
        this.paymentName = paymentName
        this.paymentValue = paymentValue
        this.paymentOrChange = paymentOrChange
        this.paymentSetOrAddOrSub = paymentSetOrAddOrSub
        this.paymentKind = paymentKind

    }

    /**
     * Number of payment (char 1-10)
     */
    var paymentNumber: Int

    /**
     * Payment Name (string max. 10 znaków)
     */
    var paymentName: String

    /**
     * Value of payment in cents (in range 0-999999999)
     */
    var paymentValue: Int

    /**
     * Set payment or change
     *  - 0 Change (reszta)
     *  - 1 Amount paid (wpłata)
     *  - Default 1
     */
    var paymentOrChange: PaymentOrChange

    /**
     * Set paid amount or add or substract
     */
    var paymentSetOrAddOrSub: PaymentSetOrAddOrSubtract?

    /**
     * Set payment type (char 1-10)
     * - 1 Used as cash
     * - 2 Used as card
     * - 3 Used as foreign currency
     * - 4 Used as bon
     * - 5 Used as check
     * - 6 Used as credit
     * - 7 Used as transfer
     * - 8 Used as voucher
     * - 9 Used as mobile payment
     * - 10 Used as other payment
     */
    var paymentKind: PaymentKind?

}
