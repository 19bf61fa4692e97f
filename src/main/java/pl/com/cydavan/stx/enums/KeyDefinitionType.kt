/*
 * Kinds of key definition that KeyDefinition subclasses report through type.
 */
package pl.com.cydavan.stx.enums

enum class KeyDefinitionType{
    FastSale,
    Function,
    Payment,
    PaymentInForeignCurrency,
    ValueDiscountSurcharge,
    PercentDiscountSurcharge
}
