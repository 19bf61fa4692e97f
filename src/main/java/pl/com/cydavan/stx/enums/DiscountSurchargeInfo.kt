/*
 * Discount or surcharge request. The defaults describe a zero-value amount discount on all tax
 * rates for a normal line.
 */
package pl.com.cydavan.stx.enums

class DiscountSurchargeInfo(
    var value: Int = 0,
    var type: AmountOrPercent = AmountOrPercent.Amount,
    var discountOrSurcharge: DiscountOrSurcharge = DiscountOrSurcharge.Discount,
    var taxRate: TaxRateSymbol = TaxRateSymbol.All,
    var description: String = "",
    var normalOrCorrection: NormalOrCorrection = NormalOrCorrection.Normal
)
