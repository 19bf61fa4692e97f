/*
 * Payment key definition for a key code; payment number and value start at zero.
 */
package pl.com.cydavan.stx.enums

class PaymentKeyDefinition : KeyDefinition {

    override val type: KeyDefinitionType = KeyDefinitionType.Payment

    var paymentNumber: Int = 0

    // Wartość w groszach
    var value: Int = 0

    constructor(keyNumber: KeyCode) : super(keyNumber)
}
