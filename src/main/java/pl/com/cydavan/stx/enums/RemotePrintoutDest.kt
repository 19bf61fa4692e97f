/*
 * Maps the printer and computer printout destinations to codes 1 and 2.
 */
package pl.com.cydavan.stx.enums

enum class RemotePrintoutDest(val value: Int) {
    Printer(1),
    Computer(2)
}
