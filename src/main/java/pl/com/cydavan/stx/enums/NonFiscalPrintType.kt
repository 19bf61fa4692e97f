/*
 * Stages of a non-fiscal printout; toChar gives 'K' for Start, 'N' for Line and 'M' for End.
 */
package pl.com.cydavan.stx.enums

enum class NonFiscalPrintType(val value: Int) {
    Start(0),
    Line(1),
    End(2);

    fun toChar() = when(value){
        0 -> 'K'
        1 -> 'N'
        2 -> 'M'
        else -> ' '
    }
}
