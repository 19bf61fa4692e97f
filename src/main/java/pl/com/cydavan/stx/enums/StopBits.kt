/*
 * Codes stop-bit counts as integers, where 3 stands for one and a half.
 */
package pl.com.cydavan.stx.enums

enum class StopBits(internal val value:Int){
    One(1),
    Two(2),
    OneAndHalf(3);

    companion object {
        /**
         * Any code other than 1, 2 or 3 throws an Exception.
         */
        internal fun getFromValue(value: Int):StopBits {
            for (it in StopBits.values()) {
                if(it.value == value) return it
            }
            throw Exception("StopBits UnKnown value")
        }
    }
}
