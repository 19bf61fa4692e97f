/*
 * Lists the ways a clerk can be logged out, each tied to a number from 1 to 6.
 */
package pl.com.cydavan.stx.enums

enum class ClerkLogoutMethod(val value: Int) {
    AfterReceipt(1),
    AfterClerkCloseShiftReport(2),
    AfterCloseShiftFromPC(3),
    CashRegisterPowerOff(4),
    ByClerkFromMenu(5),
    AfterSetTime(6);

    companion object {
        /**
         * Returns the constant whose number matches; 0, 7 or any other value outside 1 to 6 throws
         * a plain Exception.
         */
        fun fromValue(value: Int) : ClerkLogoutMethod {
            for (it in values()) {
                if (it.value == value) {
                    return it
                }
            }
            throw Exception("Unknown value")
        }
    }
}
