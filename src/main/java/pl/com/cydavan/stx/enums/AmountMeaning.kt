/*
 * Meanings of a cash amount, with integer codes 0 to 3 and a reverse lookup.
 */
package pl.com.cydavan.stx.enums

enum class AmountMeaning(val value: Int) {
    PayOut(0),
    PayIn(1),
    InitialAmount(2),
    ClosingAmount(3);
    companion object{
        /**
         * Scans entries in order, so fromValue(2) gives InitialAmount; any code with no match
         * throws a plain Exception.
         */
        fun fromValue(value: Int): AmountMeaning{
            for (v in AmountMeaning.values()){
                if (v.value == value) return v
            }
            throw Exception("Unknown value")
        }
    }
}
