/*
 * Kinds of buffer items; each BufferLine subclass sets its own kind through setKind in its init
 * block, such as ClerkLogin.
 */
package pl.com.cydavan.stx.enums

enum class BufferItemKind {
    ReceiptLine,
    ReceiptDiscountByDiscountCard,
    PaymentInReceipt,
    PaymentInInvoice,
    PayInOrOutOrInitial,
    ShiftEndFinancialInformation,
    ShiftEndStaticInformation1,
    ShiftEndStaticInformation2,
    ShiftEndStaticInformation3,
    ClerkLogin,
    ClerkLogout,
    ConfirmReadMessage,
    SendMessage,
    InvoiceDiscountByDiscountCard
}
