/*
 * Article record keyed by PLU number: number, name and tax rate are required, while every other
 * attribute is nullable and stays null until set.
 */
package pl.com.cydavan.stx.enums

class Article(var pluNumber: Int
    , var name: String
    , var taxRate: TaxRateSymbol) {
    var groupNumber: Int? = null

    var quantityPrecision: Int? = null

    var unitNumber: Int? = null

    var saleBlock: Boolean? = null

    var barkode: String? = null

    var price: Int? = null

    var isPack: Boolean? = null

    var discountSurchargeBlock: Boolean? = null

    var allowFreePrice: Boolean? = null

    var onHandyList: Boolean? = null

    var scaleNumber: Int? = null

    var lastSaleDataTime: String? = null

    var linkPlu: Int? = null

    /**
     * No-argument form gives PLU 0, an empty name and TaxRateSymbol.All.
     */
    constructor() : this(0, "", TaxRateSymbol.All)
}
