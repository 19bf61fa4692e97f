/*
 * Maps service settings to one-character descriptors and looks a descriptor back up to its
 * constant.
 */
package pl.com.cydavan.stx.enums

enum class TimeServiceSetting(internal val descriptor: Char) {
    ServiceName('A'),
    CustomDataDescription1('B'),
    CustomDataDescription2('C');

    companion object {
        /**
         * Returns the constant with a matching descriptor. Unknown characters throw, so callers
         * must handle the Exception.
         */
        internal fun getFromValue(value: Char): TimeServiceSetting {
            for (it in values()) {
                if (it.descriptor == value) {
                    return it
                }
            }
            throw Exception("TimeServicesSetting UnKnown value")
        }

    }
}
