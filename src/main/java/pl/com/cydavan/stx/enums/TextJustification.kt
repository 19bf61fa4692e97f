/*
 * Codes text alignment: 0 none, 1 left, 2 center, 3 right.
 */
package pl.com.cydavan.stx.enums

enum class TextJustification(val value: Int) {
    None(0),
    Left(1),
    Center(2),
    Right(3)
}
