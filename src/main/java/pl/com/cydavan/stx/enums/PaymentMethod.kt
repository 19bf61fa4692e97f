package pl.com.cydavan.stx.enums

class PaymentMethod {


    /**
     * Only number and name are set here. Terminal number, external device number, kind and both
     * flags stay null until assigned, and no range or length is checked.
     */
    constructor(number: Int, name: String) {
        this.number = number
        this.name = name
    }

    /**
     * Number of payment (1-10)
     */
    var number: Int

    /**
     * Payment name (10 znaków)
     */
    var name: String

    /**
     * Terminal unique number (from CI-Pay). If such number is not defined, leave
     * property null.
     */
    var terminalNumber: Int? = null

    /**
     * Payment method number on external card payment device. E.g. if this field
     * equals Visa, and paymentNumber is four, then a driver will send such
     * paymentNumber to card payment device.
     */
    var externalDeviceNumber: String? = null

    /**
     * Set payment type. 1-10: 1 Used as cash 2 Used as card 3 Used as
     * foreign currency 4 Used as bon 5 Used as check 6 Used as credit 7
     * Used as transfer 8 Used as voucher 9 Used as mobile payment 10 Used
     * as other payment
     */
    var paymentKind: PaymentKind? = null
    /**
     * Set paymentMethod is over travel (to true) or summing up change
     */
    var isOverReceipt: Boolean? = null
    /**
     * Set if it’s on the receipt printing payment date and number of
     * transaction (used especially in BON payment or check payment)
     */
    var hasPaymentdate: Boolean? = null
}
