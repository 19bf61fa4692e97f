/*
 * Lists serial data-bit counts from five to eight.
 */
package pl.com.cydavan.stx.enums

enum class DataBits(internal val value: Int) {
    Five(5),
    Six(6),
    Seven(7),
    Eight(8);

    companion object {
        /**
         * Linear lookup by count; any value outside 5 to 8 throws a plain Exception.
         */
        internal fun getFromValue(value: Int) : DataBits  {
            for (it in values()) {
                if (it.value == value) {
                    return it
                }
            }
            throw Exception("DataBits UnKnown value")
        }
    }
}
