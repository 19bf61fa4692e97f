/*
 * Maps the print and search choices to the codes 1 and 0.
 */
package pl.com.cydavan.stx.enums

enum class SearchOrPrint(val value:Int) {
    Print(1),
    Search(0)
}
