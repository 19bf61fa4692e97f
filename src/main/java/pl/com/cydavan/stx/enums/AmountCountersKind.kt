/*
 * Kinds of amount counters, each carrying an integer code from 1 to 8.
 */
package pl.com.cydavan.stx.enums

/**
 * Codes start at 1, so CountersForReceiptFromLastDailyReport has ordinal 0 but value 1; use value,
 * not ordinal.
 */
enum class AmountCountersKind(val value: Int) {
    CountersForReceiptFromLastDailyReport(1),
    CountersForInvoiceFromLastDailyReport(2),
    CountersForOpenReceiptOrInvoice(3),
    CountersForReceiptAndInvoiceFromFiscalizationOrRegisterCurrencyChange(4),
    CanceledReceiptValueFromLastDailyReport(5),
    CanceledInvoiceValueFromLastDailyReport(6),
    PaymentValueFromLastDailyReport(7),
    CountersSubjectToDiscountOrSurcharge(8);
}
