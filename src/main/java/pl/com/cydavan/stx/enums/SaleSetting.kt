/*
 * Names sale settings keyed by descriptor letters 'A' to 'J', with 'H' skipped.
 */
package pl.com.cydavan.stx.enums

enum class SaleSetting(internal val fieldDes:Char){
    MaxDiscount('A'),
    MaxSurcharge('B'),
    MaxReceiptTotal('C'),
    EquivalentExchangeRate('D'),
    BarcodeLengh('E'),
    MaxDrawerTotal('F'),
    BarcodeLeadingChar('G'),
    BarcodeTrailingChar('I'),
    LogoutTime('J');

    companion object {
        /**
         * Scans all constants in order; a character with no match, such as 'H', throws an
         * Exception.
         */
        internal fun getFromValue(des:Char): SaleSetting {
            for (it in SaleSetting.values()) {
                if (it.fieldDes == des) return it
            }
            throw Exception("undefinded descriptor")
        }
    }
}
