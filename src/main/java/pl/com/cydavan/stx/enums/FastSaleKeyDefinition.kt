/*
 * Fast-sale key: the PLU number to sell, plus flags for one-piece sale, price entry and closing
 * the receipt.
 */
package pl.com.cydavan.stx.enums

class FastSaleKeyDefinition(keyNumber: KeyCode) : KeyDefinition(keyNumber) {
    override val type: KeyDefinitionType = KeyDefinitionType.FastSale
    var pLUNumber: Int = 0
    var saleOnePiece: Boolean = false
    var inputPrice: Boolean = false
    var finishReceipt: Boolean = false
}
