/*
 * A key definition of type ValueDiscountSurcharge whose settings can be changed and default to a
 * Position Discount with value 0.
 */
package pl.com.cydavan.stx.enums

class ValueDiscountSurchargeKeyDefinition(keyNumber : KeyCode) : KeyDefinition(keyNumber) {
    override val type: KeyDefinitionType = KeyDefinitionType.ValueDiscountSurcharge

    var discountOrSurcharge = DiscountOrSurcharge.Discount
    var discountType = KeyDefinitionDiscountType.Position
    var value: Int = 0
}
