/*
 * Scope of a discount key, stored with a numeric code; fromValue(3) gives PositionOrReceipt.
 */
package pl.com.cydavan.stx.enums

enum class KeyDefinitionDiscountType(internal val value: Int)  {
    Position(1), Receipt(2), PositionOrReceipt(3);
    companion object{
        /**
         * Scans the constants linearly, so any code outside 1 to 3 throws a plain Exception.
         */
        internal fun fromValue(value: Int): KeyDefinitionDiscountType{
            KeyDefinitionDiscountType.values().forEach {
                if(it.value == value)
                    return it
            }
            throw Exception("błędna wartość")
        }
    }
}
