/*
 * Serial-port parity setting, stored as the codes 1 to 5.
 */
package pl.com.cydavan.stx.enums

enum class Parity(internal val value: Int) {
    NoParity(1),EvenPParity(2),OddParity(3),SpaceParity(4),MarkParity(5);
    companion object{
        /**
         * Returns the matching constant, so 2 gives EvenPParity, and throws a plain Exception for
         * any other code.
         */
        internal fun fromValue(value: Int): Parity{
            Parity.values().forEach {
                if(it.value == value)
                    return it
            }
            throw Exception("Parity UnKnown value")
        }
    }
}
