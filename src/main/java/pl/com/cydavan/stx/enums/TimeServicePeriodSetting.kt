/*
 * Maps each period setting to a text descriptor and resolves a descriptor string back to its enum
 * constant.
 */
package pl.com.cydavan.stx.enums

enum class TimeServicePeriodSetting(internal val descriptos: String) {
    PeriodName("A"),
    PeriodBegin("B"),
    PeriodEnd("C"),
    /**
     * The weekday descriptors are two characters each: "D" followed by a distinct second
     * character.
     */
    IsActiveInMonday("D "),
    IsActiveInTuesday("D!"),
    IsActiveInWednesday("D\""),
    IsActiveInThursday("D#"),
    IsActiveInFriday("D$"),
    IsActiveInSaturday("D%"),
    IsActiveInSunday("D&"),
    TimeUnit("E"),
    Unit("F"),
    Repeats("G"),
    Price("H");

    companion object {
        /**
         * Scans the constants in declaration order and returns the one whose descriptor equals
         * value exactly. Any other string throws, including "D" on its own.
         */
        internal fun getFromValue(value: String): TimeServicePeriodSetting {
            for (it in values()) {
                if (it.descriptos == value) {
                    return it
                }
            }
            throw Exception("TimeServicePricingSettings UnKnown value")
        }
    }
}
