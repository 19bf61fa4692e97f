/*
 * Maps pricing settings to one-character descriptors and resolves a descriptor back to its
 * constant.
 */
package pl.com.cydavan.stx.enums

enum class TimeServicePricingSettings(internal val descriptor: Char) {
    PricingName('A'),
    PricingPluName('B');

    companion object {
        /**
         * Does a linear scan over values(). An unknown character throws a plain Exception instead
         * of returning null.
         */
        internal fun getFromValue(value: Char): TimeServicePricingSettings {
            for (it in values()) {
                if (it.descriptor == value) {
                    return it
                }
            }
            throw Exception("TimeServicePricingSettings UnKnown value")
        }
    }
}
