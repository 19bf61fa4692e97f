/*
 * Names time service bit settings, each keyed by a descriptor character; the seventeen descriptors
 * run consecutively from space to '0', and getFromValue maps a character back to its setting.
 */
package pl.com.cydavan.stx.enums

enum class TimeServiceBitSetting(internal val descriptor: Char) {
    UsingTimeService(' '),
    UsingDeposit('!'),
    AutomaticNumber('"'),
    CustomerDataRequare('#'),
    AdditionalCustomerDataRequare('$'),
    BillRegistered('%'),
    ReceiptFromHend('&'),
    ReceiptByTime('\''),
    PrintDataTime('('),
    PrintCustomerData(')'),
    PrintAddtionalCustomerData('*'),
    PrintPriceListType('+'),
    PrintBarcode(','),
    PrintPriceListOnBill('-'),
    PrintPriceListOnReceipt('.'),
    CloseReceiptAfterService('/'),
    PrintDataTimeOnReceipt('0');

    companion object {
        /**
         * Scans all constants in order, and a character outside space to '0' throws an Exception
         * rather than returning null.
         */
        internal fun getFromValue(value: Char): TimeServiceBitSetting {
            for (it in TimeServiceBitSetting.values()) {
                if (it.descriptor == value) return it
            }
            throw Exception("TimeServicesBitSetting UnKnown value")
        }
    }
}
