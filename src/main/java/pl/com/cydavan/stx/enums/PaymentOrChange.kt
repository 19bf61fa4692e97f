/*
 * Distinguishes change (0) from an amount paid (1).
 */
package pl.com.cydavan.stx.enums

enum class PaymentOrChange(val value: Int) {
    Change(0), Payment(1);

    companion object {
        /**
         * Throws NoSuchElementException when no entry matches, e.g. from(2).
         */
        fun from(findValue: Int): PaymentOrChange = values().first { it.value == findValue }
    }
}
