/*
 * Kinds of fiscal line: a sale or package return, or a correction, each in a receipt or invoice
 * that is either normal or cancelled.
 */
package pl.com.cydavan.stx.enums

enum class FiscalLineType {
    SellOrReturnPackageInReceipt,
    CorrectionInReceipt,
    SellOrPackageReturnInCanceledReceipt,
    CorrectedPositionInCanceledReceipt,
    SellOrReturnPackageInInvoice,
    CorrectionInInvoice,
    SellOrPackageReturnInCanceledInvoice,
    CorrectedPositionInCanceledInvoice
}
