/*
 * Holds a single period setting, isActive, keyed by the space descriptor.
 */
package pl.com.cydavan.stx.enums

enum class TimeServicePeriodBitSetting(internal val descriptos: Char) {
    isActive(' ');

    companion object {
        /**
         * Only a space matches, and any other character throws.
         */
        internal fun getFromValue(value: Char): TimeServicePeriodBitSetting {
            for (it in TimeServicePeriodBitSetting.values()) {
                if (it.descriptos == value) return it
            }
            throw Exception("TimeServicePricingSettings UnKnown value")
        }
    }
}
