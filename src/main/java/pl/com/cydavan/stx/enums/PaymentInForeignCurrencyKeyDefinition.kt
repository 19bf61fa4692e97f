/*
 * Payment-in-foreign-currency key definition for a key code; payment number and cent value start
 * at zero.
 */
package pl.com.cydavan.stx.enums

class PaymentInForeignCurrencyKeyDefinition : KeyDefinition {

    override val type: KeyDefinitionType = KeyDefinitionType.PaymentInForeignCurrency

    var paymentNumber: Int = 0

    // In cents
    var value: Int = 0

    constructor(keyNumber: KeyCode) : super(keyNumber)
}
