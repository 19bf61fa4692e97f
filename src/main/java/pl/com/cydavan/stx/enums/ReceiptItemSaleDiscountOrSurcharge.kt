/*
 * Holds eight separate flags, all false at first, that record how a discount or surcharge was
 * granted: by card, manually or automatically, to a receipt, group or position.
 */
package pl.com.cydavan.stx.enums

class ReceiptItemSaleDiscountOrSurcharge {
    var grantedByCardToReceipt = false
    var manuallyGrantedToReceipt = false
    var automaticDiscount = false
    var automaticGrantedToReceipt = false
    var automaticGrantedToGroupInReceipt = false
    var automaticGrantedToPosition = false

    var surchargeGrantedManuallyOrAutomaticToPosition = false

    var discountGrantedManuallyOrAutomaticToPosition = false

}
