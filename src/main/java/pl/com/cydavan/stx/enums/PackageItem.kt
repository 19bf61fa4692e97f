/*
 * A mutable pack line item; packNumber starts at -1, and the defaults mark a normal sale.
 */
package pl.com.cydavan.stx.enums

class PackageItem {
    var quantityDecimalPoint: Int = 0
    var quantity: Int = 0
    var price: Int = 0
    var packNumber = -1
    var sellOrCorrection: NormalOrCorrection = NormalOrCorrection.Normal
    var saleOrReturn: PackSaleItemOrReturnItem = PackSaleItemOrReturnItem.Sale

}
