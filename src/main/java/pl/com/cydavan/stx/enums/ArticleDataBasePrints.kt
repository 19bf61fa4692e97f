/*
 * Stages of an article database printout; toChar maps Start, Line and End to 'K', 'L' and 'M'.
 */
package pl.com.cydavan.stx.enums

enum class ArticleDataBasePrints(val value: Int){
    Start(0),
    Line(1),
    End(2);

    fun toChar(): Char {
        return when(value){
            0 -> 'K'
            1 -> 'L'
            2 -> 'M'
            else -> ' '
        }
    }
}
