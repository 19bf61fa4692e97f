/*
 * Holds six independent login flags, all false until set; nothing here derives one flag from
 * another.
 */
package pl.com.cydavan.stx.enums

class ClerkLoginBits {
    var isPasswordIncorect = false
    var isCancelLoginOrInitialAmount = false
    var isSpecialPassword = false
    var isCashierShiftOpenedDuringLogin = false
    var isPassEnteredFromReaderInSaleModeOrInLoginFunction = false
    var isPassEnteredFromReaderInSaleMode = false
}
