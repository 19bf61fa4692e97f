/*
 * Marks a pack item as a return (0) or a sale (1), with no lookup from a numeric value.
 */
package pl.com.cydavan.stx.enums

enum class PackSaleItemOrReturnItem(val value: Int) {
    Return(0),
    Sale(1);
}
