/*
 * Key definition for a percent discount or surcharge, defaulting to a position discount with value
 * zero.
 */
package pl.com.cydavan.stx.enums

class PercentDiscountSurchargeKeyDefinition : KeyDefinition {

    override val type: KeyDefinitionType = KeyDefinitionType.PercentDiscountSurcharge

    var discountOrSurcharge: DiscountOrSurcharge = DiscountOrSurcharge.Discount

    var discountType: KeyDefinitionDiscountType = KeyDefinitionDiscountType.Position

    /**
     * The percentage is held as a decimal string, not a number.
     */
    var value: String = "0.0"

    constructor(keyNumber: KeyCode) : super(keyNumber)

}
