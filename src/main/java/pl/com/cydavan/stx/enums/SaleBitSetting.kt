/*
 * Names sale bit settings, each tied to a one-character descriptor; the descriptors run
 * consecutively from space through apostrophe.
 */
package pl.com.cydavan.stx.enums

enum class SaleBitSetting(internal val fieldDes: Char) {
    ChangeInLastCurrency(' '),
    PMEquiwalent('!'),
    VerificationBarcodeCHeckDigit('"'),
    PriceIsChangeable('#'),
    RequileEnterPaymentVale('$'),
    ExtraDiscountSurcharge('%'),
    BlockKeyboardAfterReceipr('&'),
    LogoutAfterReceipt('\'');

    companion object {
        /**
         * Scans all constants in order, and a character with no match throws a plain Exception
         * instead of returning null.
         */
        internal fun getFromValue(des: Char): SaleBitSetting {
            for (it in SaleBitSetting.values()) {
                if (it.fieldDes == des) return it
            }
            throw Exception("undefinded descriptor")
        }
    }
}
