/*
 * Whether a payment amount is set (1), added (2) or subtracted (3).
 */
package pl.com.cydavan.stx.enums

enum class PaymentSetOrAddOrSubtract(val value: Int) {
    Set(1), Add(2), Subtract(3)

}
