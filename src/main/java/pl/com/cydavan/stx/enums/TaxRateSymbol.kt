/*
 * Pairs the tax rate letters A to G with codes 1 to 7, while All uses code 0.
 */
package pl.com.cydavan.stx.enums

enum class TaxRateSymbol(val value:Int) {
    All(0),
    A(1),
    B(2),
    C(3),
    D(4),
    E(5),
    F(6),
    G(7);

    /**
     * All yields an empty string.
     */
    override fun toString(): String = when (value) {
        1 -> "A"
        2 -> "B"
        3 -> "C"
        4 -> "D"
        5 -> "E"
        6 -> "F"
        7 -> "G"
        else -> ""
    }

    /**
     * All yields a space character.
     */
    fun toChar() = when (value) {
        1 -> 'A'
        2 -> 'B'
        3 -> 'C'
        4 -> 'D'
        5 -> 'E'
        6 -> 'F'
        7 -> 'G'
        else -> ' '
    }

    companion object {
        /**
         * A code outside 0 to 7 makes first throw NoSuchElementException.
         */
        fun from(findValue: Int): TaxRateSymbol =  TaxRateSymbol.values().first { it.value == findValue }
        /**
         * Any other string, such as lowercase "a", returns All rather than throwing.
         */
        fun from(char: String): TaxRateSymbol = when (char) {
            "A" -> A
            "B" -> B
            "C" -> C
            "D" -> D
            "E" -> E
            "F" -> F
            "G" -> G
            else -> All
        }
    }
}
