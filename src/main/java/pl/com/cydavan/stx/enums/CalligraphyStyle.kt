package pl.com.cydavan.stx.enums

/**
 * Print size styles, each mapped to the one-character code that toChar returns.
 */
enum class CalligraphyStyle(private val char: Char) {
    Normal('A'),
    EnlargedHeight('B'),
    EnlargedWidth('C'),
    EnlargedWidthAndHeight('D');

    fun toChar(): Char = char
}
