/*
 * Codes subtotal output: 0 prints and displays, 1 displays, 2 prints.
 */
package pl.com.cydavan.stx.enums

enum class SubtotalPrintKind(val value:Int) {
    PrintAndDisplay(0),
    Print(2),
    Display(1)
}
