/*
 * Assigns integer codes to remote printout kinds; the codes skip 2, running 1 and then 3 through
 * 11.
 */
package pl.com.cydavan.stx.enums

enum class RemotePrintoutKind(val value: Int) {
    DailyFiscalPrint(1),
    ControlHeaderPrintout(3),
    DeviceStatusReport(4),
    TaxFinancialReport(5),
    ReportOfBlockedGoods(6),
    PermanentDescriptionReport(7),
    PrintEngineTest(8),
    VerificationReportOfTheChecksumOfTheDeviceWorkProgram(9),
    ShiftReport(10),
    HistoryOfElectronicCopy(11)
}
