/*
 * Discount or surcharge kind, with its numeric code.
 */
package pl.com.cydavan.stx.enums

enum class DiscountOrSurcharge(val value: Int) {
    Discount(0),
    Surcharge(1);

    companion object {
        /**
         * Any code other than 0 or 1 throws.
         */
        fun getFromValue(value: Int): DiscountOrSurcharge =
            values().firstOrNull { it.value == value } ?: throw Exception("DiscountOrSurcharge UnKnown value")
    }
}
