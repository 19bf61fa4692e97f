/*
 * Maps receipt and invoice to the integer codes 0 and 1.
 */
package pl.com.cydavan.stx.enums

enum class ReceiptOrInvoice(val value: Int) {
    Receipt(0),
    Invoice(1)
}
