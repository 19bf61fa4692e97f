/*
 * Discount card definition with an EAN checksum flag and a discount table.
 */
package pl.com.cydavan.stx.enums

class DiscountCardData(
    var number: Int,
    var definitionIndex: Int,
    var definition: String,
    var dateIndex: Int,
    var dateLength: Int,
    var eANField: Int
) {
    var EANCheckSumEnable: Boolean = false
        private set
    /**
     * Ten entries, each starting as "0".
     */
    var discountTableArray: Array<String> = Array(10) { "0" }

    fun setEANCheckSumEnable(v: Boolean) {
        EANCheckSumEnable = v
    }
}
