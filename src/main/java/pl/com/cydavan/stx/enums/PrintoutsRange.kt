/*
 * Ways of selecting printouts, coded 0 to 3.
 */
package pl.com.cydavan.stx.enums

enum class PrintoutsRange(val value: Int) {

    Date(0),
    Number(1),
    LastReceipt(2),
    LastInvoice(3)

}
