/*
 * Maps the single pricing bit setting to a one-character descriptor and back.
 */
package pl.com.cydavan.stx.enums

enum class TimeServicePricingBitSetting(internal val descriptor: Char) {
    RecalculateWhenPeroidChange(' ');

    companion object {
        /**
         * There is only one constant, so any character other than its descriptor throws.
         */
        internal fun getFromValue(value: Char): TimeServicePricingBitSetting {
            for (it in values()) {
                if (it.descriptor == value) {
                    return it
                }
            }
            throw Exception("TimeServicePricingBitSetting UnKnown value")
        }
    }
}
