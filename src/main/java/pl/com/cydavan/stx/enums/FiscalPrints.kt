/*
 * Fiscal print kinds with numeric codes; the only kind is Receipt, with code 0.
 */
package pl.com.cydavan.stx.enums

enum class FiscalPrints(val value: Int) {
    Receipt(0)
}
