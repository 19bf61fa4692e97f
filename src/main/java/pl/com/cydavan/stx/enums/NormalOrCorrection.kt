/*
 * Normal-or-correction flag; from() throws NoSuchElementException for any value other than 0 or 1.
 */
package pl.com.cydavan.stx.enums

enum class NormalOrCorrection(val value: Int) {
    Correction(0),
    Normal(1);

    companion object {
        fun from(findValue: Int): NormalOrCorrection = values().first { it.value == findValue }
    }
}
