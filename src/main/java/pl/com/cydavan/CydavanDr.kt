/*
 * Drives a fiscal printer over a pair of byte streams by building command frames, sending them and
 * decoding the answers. Most operations follow one round trip: CommandDescriptorFactory builds a
 * MasterFrame, Decorator optionally adds fields to it, write sends it, getFrame fetches the
 * SlaveFrame with the same frame id, checkError turns a device error into an exception, and
 * STXTranslator pulls the result out of the answer. All of these helpers come from one
 * CommandsBase made from the constructor streams, which also holds the logging, charset and
 * timeout settings, and many methods simply forward to it. Multi-step work, such as downloading an
 * electronic receipt, printing article reports or non-fiscal printouts, depends on sending its
 * frames in a fixed order.
 */
package pl.com.cydavan

import java.io.BufferedWriter
import java.io.InputStream
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.nio.charset.Charset

import pl.com.cydavan.stx.enums.AmountCountersKind
import pl.com.cydavan.stx.enums.AmountOrPercent
import pl.com.cydavan.stx.enums.ArticleDataBasePrints
import pl.com.cydavan.stx.enums.CalligraphyStyle
import pl.com.cydavan.stx.enums.ClerkCounterFiscalPrintout
import pl.com.cydavan.stx.enums.ClerkCounterForeignCurrency
import pl.com.cydavan.stx.enums.ClerkCounterRegisteredCurrency
import pl.com.cydavan.stx.enums.ClerkCounterTotal
import pl.com.cydavan.stx.enums.CodePage
import pl.com.cydavan.stx.enums.DateTimeType
import pl.com.cydavan.stx.enums.DeviceInfo
import pl.com.cydavan.stx.enums.DiscountOrSurcharge
import pl.com.cydavan.stx.enums.DiscountSurchargeInfo
import pl.com.cydavan.stx.enums.doubleToInt
import pl.com.cydavan.stx.enums.intToDouble
import pl.com.cydavan.stx.enums.FiscalPrints
import pl.com.cydavan.stx.enums.HardwareAndSoftwareId
import pl.com.cydavan.stx.enums.NonFiscalPrintType
import pl.com.cydavan.stx.enums.NormalOrCorrection
import pl.com.cydavan.stx.enums.PackSaleItemOrReturnItem
import pl.com.cydavan.stx.enums.PackageItem
import pl.com.cydavan.stx.enums.PaymentData
import pl.com.cydavan.stx.enums.PaymentKind
import pl.com.cydavan.stx.enums.PaymentOrChange
import pl.com.cydavan.stx.enums.PaymentSetOrAddOrSubtract
import pl.com.cydavan.stx.enums.PeriodicReportKind
import pl.com.cydavan.stx.enums.PrinterLine
import pl.com.cydavan.stx.enums.PrintoutsFilter
import pl.com.cydavan.stx.enums.PrintoutsRange
import pl.com.cydavan.stx.enums.QuantityCounterKind
import pl.com.cydavan.stx.enums.ReceiptItem
import pl.com.cydavan.stx.enums.ReceiptOrInvoice
import pl.com.cydavan.stx.enums.RemotePrintoutDest
import pl.com.cydavan.stx.enums.RemotePrintoutKind
import pl.com.cydavan.stx.enums.SearchOrPrint
import pl.com.cydavan.stx.enums.SubtotalPrintKind
import pl.com.cydavan.stx.enums.TaxRateSymbol
import pl.com.cydavan.stx.enums.TaxRateValueKind
import pl.com.cydavan.stx.enums.TaxiData
import pl.com.cydavan.stx.enums.TextJustification
import pl.com.cydavan.stx.exceptions.CydavanDrException
import pl.com.cydavan.stx.stxcomponents.CommandDescriptorFactory
import pl.com.cydavan.stx.stxcomponents.CommandsBase
import pl.com.cydavan.stx.stxcomponents.Decorator
import pl.com.cydavan.stx.stxcomponents.STXTranslator
import pl.com.cydavan.stx.stxcomponents.frames.MasterFrame
import pl.com.cydavan.stx.stxcomponents.frames.SlaveFrame
import pl.com.cydavan.stx.stxcomponents.frames.components.Converter
import pl.com.cydavan.tools.StatusFlagChecker

/**
 * Keeps the output and input streams only to hand them to CommandsBase; every frame this class
 * sends or receives goes through that base object.
 */
class CydavanDr(private var outPut: OutputStream, private var input: InputStream) {

    /**
     * Created once at construction from the same streams; factory, translator, decorator and the
     * settings properties below all read through it.
     */
    private var base: CommandsBase = CommandsBase(outPut, input)

    /**
     * Each access reads base.factory again. The setter discards its argument, so assigning this
     * property has no effect and the value always comes from base.
     */
    private var factory: CommandDescriptorFactory
        get() = base.factory
        set(value) {}

    /**
     * Same pattern as factory: read from base on every access, and assignments are ignored.
     */
    private var translator: STXTranslator
        get() = base.translator
        set(value) {}

    /**
     * Same pattern as factory: read from base on every access, and assignments are ignored.
     */
    private var decorator: Decorator
        get() = base.decorator
        set(value) {}

    /**
     * Sends a built frame; the reply is fetched separately with getFrame using the frame's own id.
     */
    private fun write(frame: MasterFrame) {
        base.write(frame)
    }

    /**
     * Every caller passes frame.frameID of the frame it has just written, which pairs each command
     * with its own answer.
     */
    private fun getFrame(frameNumber: Long): SlaveFrame {
        return base.getFrame(frameNumber)
    }

    /**
     * Throws when the answer carries a device error, so the calling method stops before it reads
     * any result from the answer.
     */
    private fun checkError(frame: SlaveFrame) {
        base.checkError(frame)
    }

//  Dziennik Elektroniczny

    internal fun searchReceipt(receiptNo: Int? = null, fiscalDayNo: Int? = null, electronicForm: Boolean): String {
        // Asks the device for the file path of one stored receipt. With both numbers set, that
        // receipt in that fiscal day is searched: the day number fills both ends of the number
        // range and the receipt number both ends of the filter range, e.g. receipt 15 of day 3
        // gives range "3".."3" and filter 15..15. With both null the last receipt is searched.
        // Exactly one of them set is rejected with code 0 before anything is sent.
        if ((receiptNo == null) xor (fiscalDayNo == null))
            throw CydavanDrException(0, "receiptNo and fiscalDayNo should be null or none of them")
        var frame = if (receiptNo != null && fiscalDayNo != null) {
            factory.initializePrintOrSearch(PrintoutsRange.Number, SearchOrPrint.Search,
                    PrintoutsFilter.ReceiptFromRange,
                    fiscalDayNo.toString(), fiscalDayNo.toString(),
                    receiptNo, receiptNo)
        } else {
            factory.initializePrintOrSearch(PrintoutsRange.LastReceipt, SearchOrPrint.Search)
        }
        // The flag decides which form field the decorator adds; readEReceipt passes true and
        // readReceipt passes false, and both then hand the returned path to readFile.
        if (electronicForm) {
            frame = decorator.insertInToInitializePrintOrSearch_electronicForm(frame)
        } else {
            frame = decorator.insertInToInitializePrintOrSearch_normalForm(frame)
        }
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
        // The extracted path is what readFile later gives to openFile.
        return translator.fromReadSearchEReceiptGetPath(answer)
    }

    /**
     * Downloads a device file in fixed portions, turning each portion's hex text into bytes and
     * then into text with the current charset. With no stream the portions are joined and
     * returned; with a stream each portion is written and flushed as it arrives and an empty
     * string is returned, so a large file need not be held in memory.
     */
    internal fun readFile(path: String, outputStream: OutputStream?): String {
        // The same sId is passed to mount, open, every read, close and unmount, so all steps of
        // one download share it.
        val sId = 1

        val sb = StringBuilder()
        var output: PrintWriter? = null
        // The PrintWriter flushes after every portion but is not closed here, so the caller's
        // stream stays open after the download.
        if (outputStream != null) output = PrintWriter(BufferedWriter(OutputStreamWriter(outputStream)), true)

        // Requested size of each read; the loop also compares the decoded length against it to
        // find the last portion.
        val bitPortionSize = 450

        // Order matters: the data area is mounted before the file is opened, and after reading the
        // file is closed before the area is unmounted.
        mountDataFile(sId)
        val id = openFile(path, sId)

        var converted: String
        // a portion shorter than bitPortionSize ends the file
        do {
            // The portion arrives as a hex string and is converted to bytes before decoding.
            val data = readDataFile(id, bitPortionSize, sId)
            val bs = Converter.hexStringToByteArray(data)
            // Decoding uses the charset property from base. E.g. a 1000-character file arrives as
            // 450, 450 and 100 characters and the shorter third portion ends the loop; a file
            // whose length is an exact multiple of 450 ends only when a later read decodes to
            // fewer characters.
            converted = String(bs, charset)

            if (outputStream == null) {
                sb.append(converted)
            } else {
                output?.write(converted)
                output?.flush()
            }
        } while (converted.length == bitPortionSize)
        // Reached only when the loop finishes; an exception from a read or from checkError
        // propagates before close and unmount are sent.
        closeFile(id, sId)
        unmountDataFile(sId)

        return sb.toString()
    }

    /**
     * Opens path under session sId and returns the handle the device reports; readDataFile and
     * closeFile take that handle as id.
     */
    internal fun openFile(path: String, sId: Int): String{
        val openFrame = factory.openFile(path, sId)
        write(openFrame)
        val answerFrame = getFrame(openFrame.frameID)
        checkError(answerFrame)
        return translator.fromOpenFileGet(answerFrame)
    }

    /**
     * Releases the handle returned by openFile; readFile sends it before unmountDataFile.
     */
    internal fun closeFile(id: String, sId: Int){
        val closeFrame = factory.closeFile(id, sId)
        write(closeFrame)
        val answerFrame = getFrame(closeFrame.frameID)
        checkError(answerFrame)
    }

    /**
     * Requests a portion of size from the open handle and returns the raw data field, which
     * readFile converts from hex.
     */
    internal fun readDataFile(id: String, size: Int, sId: Int): String {
        val readFrame = factory.readFile(id, sId, size)
        write(readFrame)
        val answerFrame = getFrame(readFrame.frameID)
        checkError(answerFrame)
        return translator.fromReadFileGetData(answerFrame)
    }

    /**
     * readFile sends this before openFile for the same sId.
     */
    internal fun mountDataFile(sId: Int){
        val mountFrame = factory.mountFile(sId)
        write(mountFrame)
        val answerFrame = getFrame(mountFrame.frameID)
        checkError(answerFrame)
    }

    /**
     * Last step of readFile, after closeFile.
     */
    internal fun unmountDataFile(sId: Int){
        val unmountFrame = factory.unmountFile(sId)
        write(unmountFrame)
        val answerFrame = getFrame(unmountFrame.frameID)
        checkError(answerFrame)
    }

    /**
     * Returns the whole electronic form of a receipt as text; with both numbers null the last
     * receipt is read. Passing only one of the numbers throws code 0 from searchReceipt.
     */
    fun readEReceipt(receiptNo: Int? = null, fiscalDayNo: Int? = null): String {
        val path = searchReceipt(receiptNo, fiscalDayNo, true)
        return readFile(path, null)
    }

    /**
     * Streaming variant: the text goes into outPut portion by portion and nothing is returned. The
     * parameter shadows the class's own outPut stream, so the device stream is not touched by the
     * writes.
     */
    fun readEReceipt(outPut: OutputStream, receiptNo: Int? = null, fiscalDayNo: Int? = null) {
        val path = searchReceipt(receiptNo, fiscalDayNo, true)
        readFile(path, outPut)
    }

    /**
     * Same as readEReceipt but asks searchReceipt for the normal form of the printout.
     */
    fun readReceipt(receiptNo: Int? = null, fiscalDayNo: Int? = null): String {
        val path = searchReceipt(receiptNo, fiscalDayNo, false)
        return readFile(path, null)
    }

    /**
     * Streams the normal-form text into outPut while readFile receives it.
     */
    fun readReceipt(outPut: OutputStream, receiptNo: Int? = null, fiscalDayNo: Int? = null) {
        val path = searchReceipt(receiptNo, fiscalDayNo, false)
        readFile(path, outPut)
    }

    /**
     * Getter and setter forward to base; nothing is kept in this class.
     */
    var logBuffer: BufferedWriter?
        get() = base.logBuffer
        set(value) {
            base.logBuffer = value
        }
    /**
     * readFile decodes each downloaded portion with this value, so it also governs how receipt
     * text is read back.
     */
    var charset: Charset
        get() = base.charset
        set(value) {
            base.charset = value
        }
    /**
     * Forwarded to base. waitUntilPrintoutIsPossible and waitUntilReceiptEn take their own timeOut
     * argument and do not read this property.
     */
    var timeOut: Int
        get() = base.timeOut
        set(value) {
            base.timeOut = value
        }
    var logOnConsole: Boolean
        get() = base.logOnConsole
        set(value) {
            base.logOnConsole = value
        }

    //<editor-fold desc="Command list">

    fun readUniqueNumber() = base.readUniqueNumber()

    /**
     * Asks the device to describe errorNumber. Any exception, whether from sending, from
     * checkError or from parsing, switches to the static errorCode map in
     * CommandDescriptorFactory, and a number missing from that map yields "Unknown error " with
     * its trailing space, so a description string is returned either way.
     */
    fun readErrorDescription(errorNumber: Int): String {
        var errorDescrition = ""
        try {
            val frame = factory.errorDescriptionFrame(errorNumber)
            write(frame)
            val answer = getFrame(frame.frameID)
            checkError(answer)
            errorDescrition = translator.getErrorDescriptionFromErrorDescriptionFrame(answer)
        } catch (e: Exception) {
            // containsKey is checked first, so the non-null assertion on the map lookup holds.
            errorDescrition = if (CommandDescriptorFactory.errorCode.containsKey(errorNumber))
                CommandDescriptorFactory.errorCode[errorNumber]!!
            else
                "Unknown error "
        }
        return errorDescrition
    }

    /**
     * Polls canPrint every 400 ms and returns as soon as it reports true. The loop runs while i *
     * 400 does not exceed timeOut in milliseconds: timeOut 1000 gives checks at i = 0, 1 and 2,
     * each failing check followed by a 400 ms sleep, then code 1 "TimeOut". timeOut 0 still makes
     * one check; a negative value throws without checking.
     */
    fun waitUntilPrintoutIsPossible(timeOut: Int) {
        val sleep = 400L
        var i = 0
        // i is an Int and sleep a Long, so the product is computed as a Long.
        while (i * sleep <= timeOut) {
            if (canPrint())
                return
            else
                Thread.sleep(sleep)
            i++
        }
        throw CydavanDrException(1, "TimeOut")
    }

    /**
     * Same polling scheme as waitUntilPrintoutIsPossible but waits for isReceiptEnd.
     * makeTaxiReceipt passes 10000, which allows checks at i = 0 through 25, twenty-six in all,
     * before code 1 is thrown.
     */
    fun waitUntilReceiptEn(timeOut: Int) {
        val sleep = 400L
        var i = 0
        while (i * sleep <= timeOut) {
            if (isReceiptEnd())
                return
            else
                Thread.sleep(sleep)
            i++
        }
        throw CydavanDrException(1, "TimeOut")
    }

    /**
     * Reads one status group and returns whether the given bit is 1; bit numbering is whatever
     * translator.getBitFromByte applies to the returned bytes, and each call costs one round trip.
     */
    fun readStatusBit(groupNumber: Int, bitNumber: Int): Boolean {
        val frame = factory.readStatus(groupNumber)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
        val byteArrayFromReadStatusFrame = translator.getByteArrayFromReadStatusFrame(answer)
        if (translator.getBitFromByte(byteArrayFromReadStatusFrame, bitNumber) == 1)
            return true
        else return false
    }

    /**
     * Asks the device to identify itself and returns the parsed DeviceInfo; deviceName below uses
     * only its modelName.
     */
    fun readDeviceType(): DeviceInfo {
        val frame = factory.deviceInfo()
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
        return translator.getDeviceInfo(answer)
    }

    @Deprecated("use readDeviceType() instead", ReplaceWith("readDeviceType()", "pl.com.cydavan.stx.elzabdr.CydavanDr"))
    fun deviceName(): String {
        return readDeviceType().modelName
    }

    /**
     * Reads the device clock; writeTime(DateTimeType) sends back only the hour, min and sec fields
     * of the same type.
     */
    fun readTime(): DateTimeType {
        val commandFrame = factory.timeRequestFrame()
        write(commandFrame)
        val answer = getFrame(commandFrame.frameID)
        checkError(answer)
        return translator.getTimeFromTimeRequestFrame(answer)
    }

    @Deprecated("use readTime() instead", ReplaceWith("readTime()", "pl.com.cydavan.stx.elzabdr.CydavanDr"))
    fun readClock(): DateTimeType {
        return readTime()
    }

    fun readVAT(taxRate: TaxRateSymbol): Pair<TaxRateValueKind, Int> {
        if (taxRate == TaxRateSymbol.All)
            throw CydavanDrException(2, "Can not read All taxRate")
        // The frame names no rate; the wanted one is picked out of the answer by getTaxRate.
        val frame = factory.readTaxRate()
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
        val value = translator.getTaxRate(answer, taxRate)
        when (value) {
            "=" -> return Pair(TaxRateValueKind.Released, 255_00)
            "?" -> return Pair(TaxRateValueKind.Unused, 100_00)
            else -> return Pair(TaxRateValueKind.Defined, (value.toDouble() * 100).toInt())
        }
    }

    /**
     * Adds the All-rates counters for receipts and for invoices since the last daily report, two
     * round trips; e.g. 12000 and 3500 give 15500, in the units readAmountCounter returns.
     */
    fun readTotal(): Int {
        return readAmountCounter(TaxRateSymbol.All, AmountCountersKind.CountersForReceiptFromLastDailyReport) +
                readAmountCounter(TaxRateSymbol.All, AmountCountersKind.CountersForInvoiceFromLastDailyReport)

    }

    /**
     * Forwarded to base with reset unchanged, including null.
     */
    fun powerOffDevice(reset: Boolean? = null) = base.powerOffDevice(reset)

    /**
     * Only the time fields of the DateTimeType are sent; any date it carries is not used.
     */
    fun writeTime(time: DateTimeType) { writeTime(time.hour, time.min, time.sec) }

    /**
     * sec defaults to 0, so writeTime(14, 30) sets 14:30:00.
     */
    fun writeTime(hour: Int, min: Int, sec: Int = 0) { base.writeTime(hour, min, sec) }

    @Deprecated("use writeTime() instead", ReplaceWith("writeTime(hour,min,sec)", "pl.com.cydavan.stx.elzabdr.CydavanDr"))
    fun changeTime(hour: Int, min: Int, sec: Int = 0) {
        writeTime(hour, min, sec)
    }

    /**
     * Pads values below 10 with one leading zero, e.g. 7 becomes "07" while 12 stays "12".
     */
    private fun unitToStr(value: Int): String {
        if (value < 10)
            return "0" + value.toString()
        else
            return value.toString()
    }

    /**
     * Forwarded to base; the deprecated dailyReportNumber calls it.
     */
    fun readDailyReportNumber(): Int = base.readDailyReportNumber()

    /**
     * Returns the number of the last error the device recorded. Unlike most commands here, the
     * answer is not passed to checkError before the number is read from it.
     */
    fun readCancellationReasonNumber(): Int {
        val cancelAsk = factory.lastErrorRequestFrame()
        write(cancelAsk)
        val answer = getFrame(cancelAsk.frameID)
        return translator.getErrorNumberFromErrorDescriptionFrame(answer)
    }

    /**
     * Writes all seven rates in one frame, so every rate has to be given even when only one
     * changes; readVAT returns pairs of the same shape. Each Int is on the hundredths scale
     * readVAT uses, e.g. 2300, and intToDouble(2) converts it before the factory builds the frame.
     */
    fun writeVat(A: Pair<TaxRateValueKind, Int>,
                 B: Pair<TaxRateValueKind, Int>,
                 C: Pair<TaxRateValueKind, Int>,
                 D: Pair<TaxRateValueKind, Int>,
                 E: Pair<TaxRateValueKind, Int>,
                 F: Pair<TaxRateValueKind, Int>,
                 G: Pair<TaxRateValueKind, Int>) {
        val frame = factory.setVat(Pair(A.first, A.second.intToDouble(2)),
                Pair(B.first, B.second.intToDouble(2)),
                Pair(C.first, C.second.intToDouble(2)),
                Pair(D.first, D.second.intToDouble(2)),
                Pair(E.first, E.second.intToDouble(2)),
                Pair(F.first, F.second.intToDouble(2)),
                Pair(G.first, G.second.intToDouble(2)))
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
    }

    /**
     * Identical to writeVat; kept for older callers.
     */
    @Deprecated("use writeVat() instead", ReplaceWith("writeVat()", "pl.com.cydavan.stx.elzabdr.CydavanDr"))
    fun setVAT(A: Pair<TaxRateValueKind, Int>,
               B: Pair<TaxRateValueKind, Int>,
               C: Pair<TaxRateValueKind, Int>,
               D: Pair<TaxRateValueKind, Int>,
               E: Pair<TaxRateValueKind, Int>,
               F: Pair<TaxRateValueKind, Int>,
               G: Pair<TaxRateValueKind, Int>) {
        writeVat(A, B, C, D, E, F, G)
    }

    /**
     * Prints the device status report on the printer; nothing comes back beyond the error check.
     */
    fun printStatusReport() {
        val frame = factory.reportFrame(RemotePrintoutKind.DeviceStatusReport, RemotePrintoutDest.Printer)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
    }

    /**
     * Same report frame as printStatusReport with a different report kind.
     */
    fun printLockedArticlesReport() {
        val frame = factory.reportFrame(RemotePrintoutKind.ReportOfBlockedGoods, RemotePrintoutDest.Printer)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
    }

    @Deprecated("use printLockedArticlesReport() instead", ReplaceWith("printLockedArticlesReport()", "pl.com.cydavan.stx.elzabdr.CydavanDr"))
    fun lockedArticlesReport() {
        printLockedArticlesReport()
    }

    /**
     * Unless unconditionally is true, first asks base.receiptNumber() and returns without printing
     * when it is 0, which costs one extra round trip. With unconditionally true the report frame
     * is sent without that query.
     */
    fun printDailyReport(unconditionally: Boolean = false) {
        if (!unconditionally && receiptNumber() == 0)
            return
        val commandFrame = factory.reportFrame(RemotePrintoutKind.DailyFiscalPrint, RemotePrintoutDest.Printer)
        write(commandFrame)
        val answer = getFrame(commandFrame.frameID)
        checkError(answer)
    }

    @Deprecated("use printDailyReport() instead", ReplaceWith("printDailyReport(unconditionally)", "pl.com.cydavan.stx.elzabdr.CydavanDr"))
    fun dailyReport(unconditionally: Boolean = false) {
        printDailyReport(unconditionally)
    }

    /**
     * Periodic report bounded by two dates, which the decorator adds to the frame before it is
     * sent.
     */
    fun printPeriodicReport(kind: PeriodicReportKind, startDate: DateTimeType, endDate: DateTimeType) {
        var frame = factory.periodicReportPrint(kind)
        frame = decorator.insertDateRangeToPerodicReport(frame, startDate, endDate)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
    }

    /**
     * Same report bounded by two numbers; overload resolution picks this one for Int bounds.
     */
    fun printPeriodicReport(kind: PeriodicReportKind, startNumber: Int, endNumber: Int) {
        var frame = factory.periodicReportPrint(kind)
        frame = decorator.insertNumberRangeToPerodicReport(frame, startNumber, endNumber)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
    }

    @Deprecated("use printPeriodicReport() instead", ReplaceWith("printPeriodicReport()", "pl.com.cydavan.stx.elzabdr.CydavanDr"))
    fun numberReport(fiscal: Int, firstNumber: Int, lastNumber: Int) {
        // Any fiscal value above 0 selects Detailed, and 0 or below selects Shortened; e.g.
        // numberReport(1, 5, 9) prints a detailed report for 5 to 9.
        if (fiscal > 0)
            printPeriodicReport(PeriodicReportKind.Detailed, firstNumber, lastNumber)
        else
            printPeriodicReport(PeriodicReportKind.Shortened, firstNumber, lastNumber)
    }

    fun printMonthlyReport(fiscal: Boolean, year: Int, month: Int) {
        // fiscal true selects a Detailed periodic report and false a Shortened one.
        val frame = if (fiscal) factory.periodicReportPrint(PeriodicReportKind.Detailed)
        else factory.periodicReportPrint(PeriodicReportKind.Shortened)
        // The month is given as DateTimeType(year, month), e.g. year 2020 and month 3 for March.
        decorator.insertMonthRangeToPerodicReport(frame, DateTimeType(year, month))
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
    }

    @Deprecated("use printMonthlyReport() instead", ReplaceWith("printMonthlyReport()", "pl.com.cydavan.stx.elzabdr.CydavanDr"))
    fun monthlyReport(fiscal: Boolean, year: Int, month: Int) {
        printMonthlyReport(fiscal, year, month)
    }

    /**
     * Reads the code page from the offline hardware settings; the decorator asks for the language
     * code and CodePage.from maps the returned code to the enum.
     */
    fun readCodePage(): CodePage {
        val frame = factory.readHardwareSettingOffline()
        decorator.insertLanguageCodeToHardwareSetting(frame)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)

        return CodePage.from(translator.getLanguageCodeFromHardwareSettingsFrame(answer))
    }

    @Deprecated("use readCodePage() instead", ReplaceWith("readCodePage()", "pl.com.cydavan.stx.elzabdr.CydavanDr"))
    fun isCodePage1250(): Boolean {
        // True only when readCodePage returns CP1250.
        return readCodePage() == CodePage.CP1250
    }

    /**
     * A single argument-free frame; success is known only from checkError not throwing.
     */
    fun openDrawer() {
        val frame = factory.openDrawer()
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
    }

    /**
     * Two separate commands: when writing the number fails, checkError throws and the name is not
     * written.
     */
    fun writeECRCashierCode(number: String, name: String) {
        writeDeviceNumber(number)
        writeOperatorName(name)
    }

    /**
     * temporary null leaves the flag out of the frame altogether; true or false is added through
     * the decorator.
     */
    fun readDeviceNumber(temporary: Boolean? = null): String {
        var frame = factory.readDeviceNumber()
        if (temporary != null)
            frame = decorator.insertInToDeviceNumber_Temporary(frame, temporary)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
        return translator.fromReadDeviceNumberGetNumber(answer)
    }

    /**
     * Same optional flag rule as readDeviceNumber: null sends no flag.
     */
    fun writeDeviceNumber(number: String, isTemporary: Boolean? = null) {
        var frame = factory.saveDeviceNumber(number)
        if (isTemporary != null)
            frame = decorator.insertInToDeviceNumber_Temporary(frame, isTemporary)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
    }

    /**
     * isTemporary null leaves the flag out; otherwise the decorator adds it before sending.
     */
    fun readOperatorName(isTemporary: Boolean? = null): String {
        var frame = factory.readOperatorName()
        if (isTemporary != null)
            frame = decorator.insertInToReadOperatorName_Temporary(frame, isTemporary)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
        return translator.fromReadOperatorNameGetName(answer)
    }

    /**
     * Same optional flag rule as readOperatorName, for the write command.
     */
    fun writeOperatorName(name: String, isTemporary: Boolean? = null) {
        var frame = factory.saveOperatorName(name)
        if (isTemporary != null)
            frame = decorator.insertInToOperatorName_Temporary(frame, isTemporary)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
    }

    /**
     * lineNumber goes to base unchanged; no range check happens here.
     */
    fun readFooterLine(lineNumber: Int): PrinterLine = base.readFooterLine(lineNumber)

    /**
     * Forwarded to base with number and text unchanged.
     */
    fun writeFooterLine(number: Int, text: PrinterLine) { base.writeFooterLine(number, text) }

    /**
     * The hardware-settings reads below share one pattern: a readHardwareSetting frame, a
     * decorator call that selects one section, and a translator call that parses that section into
     * a map of setting names to text values. Only readLanguageSettings, and readCodePage above,
     * start from the offline variant of the frame.
     */
    fun readCustomerDisplayBitSettings(): Map<String, String> {
        var frame = factory.readHardwareSetting()
        frame = decorator.insertIntoReadHardwareSetting_CustomerDisplayBitSettings(frame)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
        return translator.fromReadHardwareSettingGetCustomerDisplayBitSettings(answer)
    }

    /**
     * Plain settings and bit settings of the same part are separate sections, so each needs its
     * own call and round trip.
     */
    fun readCustomerDisplaySettings(): Map<String, String> {
        var frame = factory.readHardwareSetting()
        frame = decorator.insertIntoReadHardwareSetting_CustomerDisplaySettings(frame)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
        return translator.fromReadHardwareSettingGetCustomerDisplaySettings(answer)
    }

    /**
     * Operator display bit section, parsed by its own translator method.
     */
    fun readOperatorDisplayBitSettings(): Map<String, String> {
        var frame = factory.readHardwareSetting()
        frame = decorator.insertIntoReadHardwareSetting_OperatorDisplayBitSettings(frame)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
        return translator.fromReadHardwareSettingGetOperatorDisplayBitSettings(answer)
    }

    /**
     * Operator display plain section.
     */
    fun readOperatorDisplaySettings(): Map<String, String> {
        var frame = factory.readHardwareSetting()
        frame = decorator.insertIntoReadHardwareSetting_OperatorDisplaySettings(frame)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
        return translator.fromReadHardwareSettingGetOperatorDisplaySettings(answer)
    }

    /**
     * RS bit section; the write counterpart is writeRsSettings.
     */
    fun readRsBitSettings(): Map<String, String> {
        var frame = factory.readHardwareSetting()
        frame = decorator.insertIntoReadHardwareSetting_RsBitSettings(frame)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
        return translator.fromReadHardwareSettingGetRsBitSettings(answer)
    }

    /**
     * RS plain section.
     */
    fun readRsSettings(): Map<String, String> {
        var frame = factory.readHardwareSetting()
        frame = decorator.insertIntoReadHardwareSetting_RsSettings(frame)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
        return translator.fromReadHardwareSettingGetRsSettings(answer)
    }

    /**
     * USB bit section.
     */
    fun readUsbBitSettings(): Map<String, String> {
        var frame = factory.readHardwareSetting()
        frame = decorator.insertIntoReadHardwareSetting_UsbBitSettings(frame)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
        return translator.fromReadHardwareSettingGetUsbBitSettings(answer)
    }

    /**
     * USB plain section; writeUsbSettings writes its protocol.
     */
    fun readUsbSettings(): Map<String, String> {
        var frame = factory.readHardwareSetting()
        frame = decorator.insertIntoReadHardwareSetting_UsbSettings(frame)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
        return translator.fromReadHardwareSettingGetUsbSettings(answer)
    }

    /**
     * Wifi bit section; the write counterparts are writeWifiBitSettings and its Offline variant.
     */
    fun readWifiBitSettings(): Map<String, String> {
        var frame = factory.readHardwareSetting()
        frame = decorator.insertIntoReadHardwareSetting_WifiBitSettings(frame)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
        return translator.fromReadHardwareSettingGetWifiBitSettings(answer)
    }

    /**
     * Wifi plain section.
     */
    fun readWifiSettings(): Map<String, String> {
        var frame = factory.readHardwareSetting()
        frame = decorator.insertIntoReadHardwareSetting_WifiSettings(frame)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
        return translator.fromReadHardwareSettingGetWifiSettings(answer)
    }

    /**
     * Bluetooth bit section.
     */
    fun readBluetoothBitSettings(): Map<String, String> {
        var frame = factory.readHardwareSetting()
        frame = decorator.insertIntoReadHardwareSetting_BluetoothBitSettings(frame)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
        return translator.fromReadHardwareSettingGetBluetoothBitSettings(answer)
    }

    /**
     * Bluetooth plain section.
     */
    fun readBluetoothSettings(): Map<String, String> {
        var frame = factory.readHardwareSetting()
        frame = decorator.insertIntoReadHardwareSetting_BluetoothSettings(frame)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
        return translator.fromReadHardwareSettingGetBluetoothSettings(answer)
    }

    /**
     * Printing section; writePrintingSettings writes density, cutting mode and graphic factor.
     */
    fun readPrintingSettings(): Map<String, String> {
        var frame = factory.readHardwareSetting()
        frame = decorator.insertIntoReadHardwareSetting_PrintingSettings(frame)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
        return translator.fromReadHardwareSettingGetPrintingSettings(answer)
    }

    /**
     * USB host bit section.
     */
    fun readUsbHostBitSettings(): Map<String, String> {
        var frame = factory.readHardwareSetting()
        frame = decorator.insertIntoReadHardwareSetting_UsbHostBitSettings(frame)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
        return translator.fromReadHardwareSettingGetUsbHostBitSettings(answer)
    }

    /**
     * Buzzer bit section.
     */
    fun readBuzzerBitSettings(): Map<String, String> {
        var frame = factory.readHardwareSetting()
        frame = decorator.insertIntoReadHardwareSetting_BuzzerBitSettings(frame)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
        return translator.fromReadHardwareSettingGetBuzzerBitSettings(answer)
    }

    /**
     * Energy plain section.
     */
    fun readEnergySettings(): Map<String, String> {
        var frame = factory.readHardwareSetting()
        frame = decorator.insertIntoReadHardwareSetting_EnergySettings(frame)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
        return translator.fromReadHardwareSettingGetEnergySettings(answer)
    }

    /**
     * Energy bit section.
     */
    fun readEnergyBitSettings(): Map<String, String> {
        var frame = factory.readHardwareSetting()
        frame = decorator.insertIntoReadHardwareSetting_EnergyBitSettings(frame)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
        return translator.fromReadHardwareSettingGetEnergyBitSettings(answer)
    }

    /**
     * Timeout plain section; writeTimeoutSettings writes its value.
     */
    fun readTimeoutSettings(): Map<String, String> {
        var frame = factory.readHardwareSetting()
        frame = decorator.insertIntoReadHardwareSetting_TimeoutSettings(frame)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
        return translator.fromReadHardwareSettingGetTimeoutSettings(answer)
    }

    /**
     * Timeout bit section; writeTimeoutBitSettings writes its flag.
     */
    fun readTimeoutBitSettings(): Map<String, String> {
        var frame = factory.readHardwareSetting()
        frame = decorator.insertIntoReadHardwareSetting_TimeoutBitSettings(frame)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
        return translator.fromReadHardwareSettingGetTimeoutBitSettings(answer)
    }

    /**
     * Starts from the offline read frame, unlike the other section reads except readCodePage.
     */
    fun readLanguageSettings(): Map<String, String> {
        var frame = factory.readHardwareSettingOffline()
        frame = decorator.insertIntoReadHardwareSetting_LanguageSettings(frame)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
        return translator.fromReadHardwareSettingGetLanguageSettings(answer)
    }

    /**
     * Returns a typed HardwareAndSoftwareId rather than a map; the decorator adds the id request
     * to the frame before sending.
     */
    fun readHardwareAndSoftwareId(): HardwareAndSoftwareId {
        val frame = factory.readHardwareSetting()
        decorator.insertIdToHardwareSetting(frame)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
        return translator.getIdFromHardwareSettingsFrame(answer)
    }

    /**
     * Forwarded to base; readHeaderLine reads the same lines back.
     */
    fun writeHeaderLine(number: Int, text: PrinterLine) { base.writeHeaderLine(number, text) }

    /**
     * Forwarded to base with lineNumber unchanged.
     */
    fun readHeaderLine(lineNumber: Int): PrinterLine = base.readHeaderLine(lineNumber)

    @Deprecated("use readHeaderLine() instead", ReplaceWith("readHeaderLine(lineNumber)", "pl.com.cydavan.stx.elzabdr.CydavanDr"))
    fun readUser(lineNumber: Int): PrinterLine {
        return readHeaderLine(lineNumber)
    }

    /**
     * A single argument-free frame, checked for errors only.
     */
    fun initiatingCard() {
        val frame = factory.initiatingCard()
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
    }

    /**
     * The online write goes through base; the Offline variant below builds its frame in this
     * class.
     */
    fun writeWifiBitSettings(wifiOn: Boolean?, wifiIPMode: Boolean?, wifiIPDHCPClient: Boolean?) = base.writeWifiBitSettings(wifiOn, wifiIPMode, wifiIPDHCPClient)

    /**
     * Only non-null arguments are inserted, e.g. (true, null, null) sends a frame carrying just
     * the wifi-on setting; all null sends the bare frame.
     */
    fun writeWifiBitSettingsOffline(wifiOn: Boolean?, wifiIPMode: Boolean?,
                                    wifiIPDHCPClient: Boolean?) {
        var frame = factory.writeHardwareSettingsOffline()
        if (wifiOn != null)
            frame = decorator.insertIntoWriteHardwareSettings_WifiSettings_WifiOn(frame, wifiOn)
        if (wifiIPMode != null)
            frame = decorator.insertIntoWriteHardwareSettings_WifiSettings_WifIPMode(frame, wifiIPMode)
        if (wifiIPDHCPClient != null)
            frame = decorator.insertIntoWriteHardwareSettings_WifiSettings_WifiIPDHCPClient(frame, wifiIPDHCPClient)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
    }

    /**
     * Forwarded to base with all nine values unchanged.
     */
    fun writeWifiSettings(wifiPassword: String?, wifiSsid: String?, transmissionProtocol: String?,
                          wifiIpAdd: String?, wifiIpMask: String?, wifiIpGateway: String?,
                          wifiIpDns: String?, wifiIpPort: Int?, wifiIpServer: String?) = base.writeWifiSettings(wifiPassword,
            wifiSsid, transmissionProtocol, wifiIpAdd, wifiIpMask, wifiIpGateway, wifiIpDns, wifiIpPort, wifiIpServer)


    /**
     * Nine optional fields, each inserted only when non-null, in parameter order; settings passed
     * as null are not part of the frame.
     */
    fun writeWifiSettingsOffline(wifiPassword: String?, wifiSsid: String?, transmissionProtocol: String?,
                                 wifiIpAdd: String?, wifiIpMask: String?, wifiIpGateway: String?,
                                 wifiIpDns: String?, wifiIpPort: Int?, wifiIpServer: String?) {
        var frame = factory.writeHardwareSettingsOffline()
        if (wifiPassword != null)
            frame = decorator.insertIntoWriteHardwareSettings_WifiSettings_WifiPassword(frame, wifiPassword)
        if (wifiSsid != null)
            frame = decorator.insertIntoWriteHardwareSettings_WifiSettings_WifiSsid(frame, wifiSsid)
        if (transmissionProtocol != null)
            frame = decorator.insertIntoWriteHardwareSettings_WifiSettings_WifiTransmissionProtocol(frame, transmissionProtocol)
        if (wifiIpAdd != null)
            frame = decorator.insertIntoWriteHardwareSettings_WifiSettings_WifiIpAdd(frame, wifiIpAdd)
        if (wifiIpMask != null)
            frame = decorator.insertIntoWriteHardwareSettings_WifiSettings_WifiIpMask(frame, wifiIpMask)
        if (wifiIpGateway != null)
            frame = decorator.insertIntoWriteHardwareSettings_WifiSettings_WifiIpGateway(frame, wifiIpGateway)
        if (wifiIpDns != null)
            frame = decorator.insertIntoWriteHardwareSettings_WifiSettings_WifiIpDns(frame, wifiIpDns)
        if (wifiIpPort != null)
            frame = decorator.insertIntoWriteHardwareSettings_WifiSettings_WifiIpPort(frame, wifiIpPort)
        if (wifiIpServer != null)
            frame = decorator.insertIntoWriteHardwareSettings_WifiSettings_WifiIpServer(frame, wifiIpServer)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
    }

    /**
     * Forwarded to base.
     */
    fun writeBluetoothBitSettings(bluetoothOn: Boolean?, bluetoothMaster: Boolean?) = base.writeBluetoothBitSettings(bluetoothOn, bluetoothMaster)

    /**
     * Each of the two flags is inserted only when non-null.
     */
    fun writeBluetoothBitSettingsOffline(bluetoothOn: Boolean?, bluetoothMaster: Boolean?) {
        var frame = factory.writeHardwareSettingsOffline()
        if (bluetoothOn != null)
            frame = decorator.insertIntoWriteHardwareSettings_BluetoothSettings_BluetoothOn(frame, bluetoothOn)
        if (bluetoothMaster != null)
            frame = decorator.insertIntoWriteHardwareSettings_BluetoothSettings_BluetoothMaster(frame, bluetoothMaster)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
    }

    /**
     * Forwarded to base.
     */
    fun writeBluetoothSettings(bluetoothPairDeviceAddress: String?, bluetoothPin: String?, transmissionProtocol: String?) = base.writeBluetoothSettings(bluetoothPairDeviceAddress, bluetoothPin, transmissionProtocol)

    /**
     * Address, PIN and protocol are each inserted only when non-null, as text passed as given.
     */
    fun writeBluetoothSettingsOffline(bluetoothPairDeviceAddress: String?, bluetoothPin: String?,
                                      transmissionProtocol: String?) {
        var frame = factory.writeHardwareSettingsOffline()
        if (bluetoothPairDeviceAddress != null)
            frame = decorator.insertIntoWriteHardwareSettings_BluetoothSettings_BluetoothPairDeviceAddress(frame, bluetoothPairDeviceAddress)
        if (bluetoothPin != null)
            frame = decorator.insertIntoWriteHardwareSettings_BluetoothSettings_BluetoothPin(frame, bluetoothPin)
        if (transmissionProtocol != null)
            frame = decorator.insertIntoWriteHardwareSettings_BluetoothSettings_TransmissionProtocol(frame, transmissionProtocol)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
    }

    /**
     * Forwarded to base.
     */
    fun writePrintingSettings(printingDensity: Int?, autoCuttingMode: Int?, printableGraphicFactor: Int?) = base.writePrintingSettings(printingDensity, autoCuttingMode, printableGraphicFactor)

    /**
     * Density, cutting mode and graphic factor are each inserted only when non-null.
     */
    fun writePrintingSettingsOffline(printingDensity: Int?, autoCuttingMode: Int?,
                                     printableGraphicFactor: Int?) {
        var frame = factory.writeHardwareSettingsOffline()
        if (printingDensity != null)
            frame = decorator.insertIntoWriteHardwareSettings_PrintingSettings_PrintingDensity(frame, printingDensity)
        if (autoCuttingMode != null)
            frame = decorator.insertIntoWriteHardwareSettings_PrintingSettings_AutoCuttingMode(frame, autoCuttingMode)
        if (printableGraphicFactor != null)
            frame = decorator.insertIntoWriteHardwareSettings_PrintingSettings_PrintableGraphicFacto(frame, printableGraphicFactor)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
    }

    /**
     * Forwarded to base.
     */
    fun writeUsbHostBitSettings(autoBackupEjCard: Boolean) = base.writeUsbHostBitSettings(autoBackupEjCard)

    /**
     * The flag is not nullable, so it is always inserted.
     */
    fun writeUsbHostBitSettingsOffline(autoBackupEjCard: Boolean) {
        var frame = factory.writeHardwareSettings()
        frame = decorator.insertIntoWriteHardwareSettings_UsbHostBitSettings_AutoBackupEjCard(frame, autoBackupEjCard)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
    }

    /**
     * Forwarded to base.
     */
    fun writeBuzzerBitSettings(beepOnKeyPressed: Boolean?, beepOnError: Boolean?, beepOnOk: Boolean?, beepOnLowAccumulator: Boolean?) = base.writeBuzzerBitSettings(beepOnKeyPressed, beepOnError, beepOnOk, beepOnLowAccumulator)

    /**
     * Each of the four buzzer flags is inserted only when non-null.
     */
    fun writeBuzzerBitSettingsOffline(beepOnKeyPressed: Boolean?, beepOnError: Boolean?,
                                      beepOnOk: Boolean?, beepOnLowAccumulator: Boolean?) {
        var frame = factory.writeHardwareSettingsOffline()
        if (beepOnKeyPressed != null)
            frame = decorator.insertIntoWriteHardwareSettings_BuzzerBitSettings_BeepOnKeyPressed(frame, beepOnKeyPressed)
        if (beepOnError != null)
            frame = decorator.insertIntoWriteHardwareSettings_BuzzerBitSettings_BeepOnError(frame, beepOnError)
        if (beepOnOk != null)
            frame = decorator.insertIntoWriteHardwareSettings_BuzzerBitSettings_BeepOnOk(frame, beepOnOk)
        if (beepOnLowAccumulator != null)
            frame = decorator.insertIntoWriteHardwareSettings_BuzzerBitSettings_BeepOnLowAccumulator(frame, beepOnLowAccumulator)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
    }

    /**
     * Forwarded to base.
     */
    fun writeEnergyBitSettings(powerAutoPowerOff: Boolean?, powerKeyboardBlock: Boolean?, accumulatorKeyboardBlock: Boolean?) = base.writeEnergyBitSettings(powerAutoPowerOff, powerKeyboardBlock, accumulatorKeyboardBlock)

    /**
     * Each of the three energy flags is inserted only when non-null.
     */
    fun writeEnergyBitSettingsOffline(powerAutoPowerOff: Boolean?, powerKeyboardBlock: Boolean?,
                                      accumulatorKeyboardBlock: Boolean?) {
        var frame = factory.writeHardwareSettingsOffline()
        if (powerAutoPowerOff != null)
            frame = decorator.insertIntoWriteHardwareSettings_EnergyBitSettings_PowerAutoPowerOff(frame, powerAutoPowerOff)
        if (powerKeyboardBlock != null)
            frame = decorator.insertIntoWriteHardwareSettings_EnergyBitSettings_PowerKeyboardBlock(frame, powerKeyboardBlock)
        if (accumulatorKeyboardBlock != null)
            frame = decorator.insertIntoWriteHardwareSettings_EnergyBitSettings_AccumulatorKeyboardBlock(frame, accumulatorKeyboardBlock)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
    }

    /**
     * Forwarded to base.
     */
    fun writeEnergySettings(powerAutoPowerOffTime: Int?, accumulatorAutoPowerOffTime: Int?,
                            powerKeyboardBlockTime: Int?,
                            accumulatorKeyboardBlockTime: Int?) = base.writeEnergySettings(powerAutoPowerOffTime, accumulatorAutoPowerOffTime, powerKeyboardBlockTime, accumulatorKeyboardBlockTime)

    /**
     * Each of the four times is inserted only when non-null.
     */
    fun writeEnergySettingsOffline(powerAutoPowerOffTime: Int?, accumulatorAutoPowerOffTime: Int?,
                                   powerKeyboardBlockTime: Int?, accumulatorKeyboardBlockTime: Int?) {
        var frame = factory.writeHardwareSettingsOffline()
        if (powerAutoPowerOffTime != null)
            frame = decorator.insertIntoWriteHardwareSettings_EnergySettings_PowerAutoPowerOffTime(frame, powerAutoPowerOffTime)
        if (accumulatorAutoPowerOffTime != null)
            frame = decorator.insertIntoWriteHardwareSettings_EnergySettings_AccumulatorAutoPowerOffTime(frame, accumulatorAutoPowerOffTime)
        if (powerKeyboardBlockTime != null)
            frame = decorator.insertIntoWriteHardwareSettings_EnergySettings_PowerKeyboardBlockTime(frame, powerKeyboardBlockTime)
        if (accumulatorKeyboardBlockTime != null)
            frame = decorator.insertIntoWriteHardwareSettings_EnergySettings_AccumulatorKeyboardBlockTime(frame, accumulatorKeyboardBlockTime)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
    }

    /**
     * Forwarded to base.
     */
    fun writeOperatorDisplayBitSettings(accumulatorAutoBacklightLow: Boolean) = base.writeOperatorDisplayBitSettings(accumulatorAutoBacklightLow)

    /**
     * The single flag is always inserted.
     */
    fun writeOperatorDisplayBitSettingsOffline(accumulatorAutoBacklightLow: Boolean) {
        var frame = factory.writeHardwareSettings()
        frame = decorator.insertInToWriteHardwareSettings_operatorDisplayBitSettings(frame, accumulatorAutoBacklightLow)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
    }

    /**
     * Forwarded to base; every argument defaults to null.
     */
    fun writeOperatorDisplaySettings(autoBacklightOffTime: Int? = null, backlightIntensity: Int? = null,
                                     screensaverKind: Int? = null,
                                     colorSetNo: Int? = null) = base.writeOperatorDisplaySettings(autoBacklightOffTime, backlightIntensity, screensaverKind, colorSetNo)

    /**
     * Each of the four values is inserted only when non-null; calling with no arguments sends the
     * bare frame.
     */
    fun writeOperatorDisplaySettingsOffline(autoBacklightOffTime: Int? = null, backlightIntensity: Int? = null,
                                            screensaverKind: Int? = null, colorSetNo: Int? = null) {
        var frame = factory.writeHardwareSettingsOffline()
        if (autoBacklightOffTime != null)
            frame = decorator.insertIntoWriteHardwareSettings_OperDispSettings_BackLightOffTime(frame, autoBacklightOffTime)
        if (backlightIntensity != null)
            frame = decorator.insertIntoWriteHardwareSettings_OperDispSettings_BacklightIntensity(frame, backlightIntensity)
        if (screensaverKind != null)
            frame = decorator.insertIntoWriteHardwareSettings_OperDispSettings_ScreensaverKind(frame, screensaverKind)
        if (colorSetNo != null)
            frame = decorator.insertIntoWriteHardwareSettings_OperDispSettings_SetNo(frame, colorSetNo)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
    }

    /**
     * Forwarded to base.
     */
    fun writeCustomerDisplayBitSettings(reduceBacklightIntensity: Boolean) = base.writeCustomerDisplayBitSettings(reduceBacklightIntensity)

    /**
     * The single flag is always inserted.
     */
    fun writeCustomerDisplayBitSettingsOffline(reduceBacklightIntensity: Boolean) {
        var frame = factory.writeHardwareSettingsOffline()
        frame = decorator.insertIntoWriteHardwareSettings_CustomerDisplayBitSettings_reduceBacklightIntensity(frame, reduceBacklightIntensity)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
    }

    /**
     * Forwarded to base; all three values default to null.
     */
    fun writeCustomerDisplaySettings(autoBacklightOffTime: Int? = null, backlightIntensity: Int? = null,
                                     screensaverKind: Int? = null) = base.writeCustomerDisplaySettings(autoBacklightOffTime, backlightIntensity, screensaverKind)

    /**
     * Backlight time, intensity and screensaver are each inserted only when non-null.
     */
    fun writeCustomerDisplaySettingsOffline(autoBacklightOffTime: Int? = null, backlightIntensity: Int? = null,
                                            screensaverKind: Int? = null) {
        var frame = factory.writeHardwareSettingsOffline()
        if (autoBacklightOffTime != null)
            frame = decorator.insertIntoWriteHardwareSettings_CustomerDisplaySettings_CustomerBackLightOffTime(frame, autoBacklightOffTime)
        if (backlightIntensity != null)
            frame = decorator.insertIntoWriteHardwareSettings_CustomerDisplaySettings_CustomerBacklightIntensity(frame, backlightIntensity)
        if (screensaverKind != null)
            frame = decorator.insertIntoWriteHardwareSettings_CustomerDisplaySettings_CustomerScreensaverKind(frame, screensaverKind)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
    }

    /**
     * Overload with colour values: the seven colours are required while the backlight and
     * screensaver values stay optional.
     */
    fun writeCustomerDisplaySettings(autoBacklightOffTime: Int? = null, backlightIntensity: Int? = null,
                                     screensaverKind: Int? = null, allLinesExceptTheSalesItem: Int,
                                     background: Int, saleItemLine: Int, priceXQuantityLine: Int,
                                     price: Int, subtotal: Int,
                                     total: Int) = base.writeCustomerDisplaySettings(autoBacklightOffTime,
            backlightIntensity, screensaverKind, allLinesExceptTheSalesItem, background, saleItemLine,
            priceXQuantityLine, price, subtotal, total)

    /**
     * Giving any colour argument selects this overload over the three-argument one.
     */
    fun writeCustomerDisplaySettingsOffline(autoBacklightOffTime: Int? = null, backlightIntensity: Int? = null,
                                            screensaverKind: Int? = null,
                                            allLinesExceptTheSalesItem: Int, background: Int, saleItemLine: Int,
                                            priceXQuantityLine: Int,
                                            price: Int, subtotal: Int, total: Int) {
        // The seven colours are inserted unconditionally, and the three optional values follow
        // only when non-null.
        var frame = factory.writeHardwareSettingsOffline()
        frame = decorator.insertIntoWriteHardwareSettings_CustomerDisplaySettings_CustomerAllLinesColor(frame, allLinesExceptTheSalesItem)
        frame = decorator.insertIntoWriteHardwareSettings_CustomerDisplaySettings_CustomerBackgroundColor(frame, background)
        frame = decorator.insertIntoWriteHardwareSettings_CustomerDisplaySettings_CustomerSalePositionColor(frame, saleItemLine)
        frame = decorator.insertIntoWriteHardwareSettings_CustomerDisplaySettings_CustomerPriceXQuantityColor(frame, priceXQuantityLine)
        frame = decorator.insertIntoWriteHardwareSettings_CustomerDisplaySettings_CustomerPriceColor(frame, price)
        frame = decorator.insertIntoWriteHardwareSettings_CustomerDisplaySettings_CustomerSubtotalColor(frame, subtotal)
        frame = decorator.insertIntoWriteHardwareSettings_CustomerDisplaySettings_CustomerTotalColor(frame, total)

        if (autoBacklightOffTime != null)
            frame = decorator.insertIntoWriteHardwareSettings_CustomerDisplaySettings_CustomerBackLightOffTime(frame, autoBacklightOffTime)
        if (backlightIntensity != null)
            frame = decorator.insertIntoWriteHardwareSettings_CustomerDisplaySettings_CustomerBacklightIntensity(frame, backlightIntensity)
        if (screensaverKind != null)
            frame = decorator.insertIntoWriteHardwareSettings_CustomerDisplaySettings_CustomerScreensaverKind(frame, screensaverKind)

        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
    }

    /**
     * The single protocol field is always inserted.
     */
    fun writeUsbSettings(transmissionProtocol: String) {
        var frame = factory.writeHardwareSettings()
        frame = decorator.insertIntoWriteHardwareSettings_UsbSettings_TranssmissionProtocol(frame, transmissionProtocol)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
    }

    /**
     * Starts from the offline write frame; the code page text is passed as given.
     */
    fun writeLanguageSettings(transmissionCodePage: String) {
        var frame = factory.writeHardwareSettingsOffline()
        frame = decorator.insertIntoWriteHardwareSettings_LanguageSettings_TransmissionCodePage(frame, transmissionCodePage)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
    }

    /**
     * The single flag is always inserted.
     */
    fun writeTimeoutBitSettings(timeoutActive: Boolean) {
        var frame = factory.writeHardwareSettings()
        frame = decorator.insertIntoWriteHardwareSettings_TimeoutSettings_Timeout_active(frame, timeoutActive)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
    }

    /**
     * The single value is always inserted, without a range check here.
     */
    fun writeTimeoutSettings(timeoutValue: Int) {
        var frame = factory.writeHardwareSettings()
        frame = decorator.insertIntoWriteHardwareSettings_TimeoutSettings_TimeoutValue(frame, timeoutValue)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
    }

    /**
     * Protocol and baud rate are each inserted only when non-null; both null sends the bare frame.
     */
    fun writeRsSettings(transmissionProtocol: String?, transmissionBaudRate: Int?) {
        var frame = factory.writeHardwareSettings()
        if (transmissionProtocol != null)
            frame = decorator.insertIntoWriteHardwareSettings_RsSettings_TransmissionProtocol(frame, transmissionProtocol)
        if (transmissionBaudRate != null)
            frame = decorator.insertIntoWriteHardwareSettings_RsSettings_TransmissionBaudRate(frame, transmissionBaudRate)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
    }

    /**
     * The single flag is always inserted.
     */
    fun writeExternalDisplayBitSettings(accumulatorAutoBacklightLow: Boolean) {
        var frame = factory.writeHardwareSettings()
        frame = decorator.insertIntoWriteHardwareSettings_ExternalDisplayBitSettings_AccumulatorAutoBacklightLow(frame, accumulatorAutoBacklightLow)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
    }

    /**
     * Optional backlight and screensaver values go in first when non-null, then all seven colours
     * unconditionally.
     */
    fun writeExternalDisplaySettings(autoBacklightOffTime: Int?, backlightIntensity: Int?, screensaverKind: Int?,
                                     allLinesExceptTheSalesItem: Int,
                                     background: Int, saleItemLine: Int, priceXQuantityLine: Int, price: Int,
                                     subtotal: Int, total: Int) {
        var frame = factory.writeHardwareSettings()
        if (autoBacklightOffTime != null)
            frame = decorator.insertIntoWriteHardwareSettings_ExternalDisplay_AutoBacklightOffTime(frame, autoBacklightOffTime)
        if (backlightIntensity != null)
            frame = decorator.insertIntoWriteHardwareSettings_ExternalDisplay_BacklightIntensity(frame, backlightIntensity)
        if (screensaverKind != null)
            frame = decorator.insertIntoWriteHardwareSettings_ExternalDisplay_ScreensaverKind(frame, screensaverKind)
        frame = decorator.insertIntoWriteHardwareSettings_ExternalDisplay_ColorAllLinesExceptTheSalesItem(frame, allLinesExceptTheSalesItem)
        frame = decorator.insertIntoWriteHardwareSettings_ExternalDisplay_ColorBackground(frame, background)
        frame = decorator.insertIntoWriteHardwareSettings_ExternalDisplayColor_SaleItemLine(frame, saleItemLine)
        frame = decorator.insertIntoWriteHardwareSettings_ExternalDisplayColor_PriceXQuantityLine(frame, priceXQuantityLine)
        frame = decorator.insertIntoWriteHardwareSettings_ExternalDisplay_ColorPrice(frame, price)
        frame = decorator.insertIntoWriteHardwareSettings_ExternalDisplay_ColorSubtotal(frame, subtotal)
        frame = decorator.insertIntoWriteHardwareSettings_ExternalDisplay_ColorTotal(frame, total)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
    }

    /**
     * Without colours only the optional values are written; all null sends the bare frame.
     */
    fun writeExternalDisplaySettings(autoBacklightOffTime: Int?, backlightIntensity: Int?,
                                     screensaverKind: Int?) {
        var frame = factory.writeHardwareSettings()
        if (autoBacklightOffTime != null)
            frame = decorator.insertIntoWriteHardwareSettings_ExternalDisplay_AutoBacklightOffTime(frame, autoBacklightOffTime)
        if (backlightIntensity != null)
            frame = decorator.insertIntoWriteHardwareSettings_ExternalDisplay_BacklightIntensity(frame, backlightIntensity)
        if (screensaverKind != null)
            frame = decorator.insertIntoWriteHardwareSettings_ExternalDisplay_ScreensaverKind(frame, screensaverKind)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
    }

    /**
     * External display bit section, read like the other sections.
     */
    fun readExternalDisplayBitSettings(): Map<String, String> {
        var frame = factory.readHardwareSetting()
        frame = decorator.insertIntoReadHardwareSetting_ExternalDisplayBitSettings(frame)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
        return translator.fromReadHardwareSettingGetExternalDisplayBitSettings(answer)
    }

    /**
     * External display plain section.
     */
    fun readExternalDisplaySettings(): Map<String, String> {
        var frame = factory.readHardwareSetting()
        frame = decorator.insertIntoReadHardwareSetting_ExternalDisplaySettings(frame)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
        return translator.fromReadHardwareSettingGetExternalDisplaySettings(answer)
    }

    /**
     * Each of the two Ethernet flags is inserted only when non-null.
     */
    fun writeEthernetBitSettings(ethernetIpMode: Boolean?, ethernetIpDHCPClient: Boolean?){
        var frame = factory.writeHardwareSettings()
        if (ethernetIpMode != null)
            frame = decorator.insertIntoWriteHardwareSettings_EthernetBitSettings_EthernetIpMode(frame, ethernetIpMode)
        if(ethernetIpDHCPClient != null)
            frame = decorator.insertIntoWriteHardwareSettings_EthernetBitSettings_EthernetIpDHCPClient(frame, ethernetIpDHCPClient)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
    }

    /**
     * Seven optional fields, each inserted only when non-null, in parameter order.
     */
    fun writeEthernetSettings(transmissionProtocol: String?, ethernetIpAddress: String?,
                              ethernetIpMask:String?, ethernetIpGateway:String?,
                              ethernetIpDns: String?, ethernetIpPort: Int?,
                              ethernetIpServer: String?){
        var frame = factory.writeHardwareSettings()
        if (transmissionProtocol != null)
            frame = decorator.insertIntoWriteHardwareSettings_EthernetSettings_TransmissionProtoco(frame, transmissionProtocol)
        if (ethernetIpAddress != null)
            frame = decorator.insertIntoWriteHardwareSettings_EthernetSettings_EthernetIpAddress(frame, ethernetIpAddress)
        if (ethernetIpMask != null)
            frame = decorator.insertIntoWriteHardwareSettings_EthernetSettings_EthernetIpMask(frame, ethernetIpMask)
        if (ethernetIpGateway != null)
            frame = decorator.insertIntoWriteHardwareSettings_EthernetSettings_EthernetIpGateway(frame, ethernetIpGateway)
        if (ethernetIpDns != null)
            frame = decorator.insertIntoWriteHardwareSettings_EthernetSettings_EthernetIpDns(frame, ethernetIpDns)
        if (ethernetIpPort != null)
            frame = decorator.insertIntoWriteHardwareSettings_EthernetSettings_EthernetIpPort(frame, ethernetIpPort)
        if (ethernetIpServer != null)
            frame = decorator.insertIntoWriteHardwareSettings_EthernetSettings_EthernetIpServe(frame, ethernetIpServer)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
    }

    /**
     * Ethernet bit section.
     */
    fun readEthernetBitSettings(): Map<String, String> {
        var frame = factory.readHardwareSetting()
        frame = decorator.insertIntoReadHardwareSetting_EthernetBitSettings(frame)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
        return translator.fromReadHardwareSettingGetEthernetBitSettings(answer)
    }

    /**
     * Ethernet plain section.
     */
    fun readEthernetSettings(): Map<String, String> {
        var frame = factory.readHardwareSetting()
        frame = decorator.insertIntoReadHardwareSetting_EthernetSettings(frame)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
        return translator.fromReadHardwareSettingGetEthernetSettings(answer)
    }

    @Deprecated("use printStatusReport() instead", ReplaceWith("printStatusReport()", "pl.com.cydavan.stx.elzabdr.CydavanDr"))
    fun printerStatusReport() {
        printStatusReport()
    }

    /**
     * Forwarded to base; kind defaults to Receipt and the Int result comes back unchanged.
     */
    fun checkIfFiscalPrintoutCanBeOpen(kind: FiscalPrints = FiscalPrints.Receipt): Int = base.checkIfFiscalPrintoutCanBeOpen(kind)

    @Deprecated("use checkIfFiscalPrintoutCanBeOpen() instead", ReplaceWith("checkIfFiscalPrintoutCanBeOpen()", "pl.com.cydavan.stx.elzabdr.CydavanDr"))
    fun receiptConditions(kind: FiscalPrints = FiscalPrints.Receipt): Int = checkIfFiscalPrintoutCanBeOpen(kind)

    @Deprecated("use readDailyReportNumber() instead", ReplaceWith("readDailyReportNumber()", "pl.com.cydavan.stx.elzabdr.CydavanDr"))
    fun dailyReportNumber(): Int = readDailyReportNumber()

    /**
     * Forwarded to base; printDailyReport uses it to skip an empty report.
     */
    fun receiptNumber(): Int = base.receiptNumber()

    /**
     * Reads status groups 2, 3 and 4 in turn and returns false at the first listed bit that is 1,
     * so a set bit in group 2 spares the other two round trips. true needs all three reads with
     * every checked bit at 0. A new blocking condition means another getBitFromByte check on the
     * matching group.
     */
    fun canPrint(): Boolean {
        var frame = factory.readStatus(2)

        write(frame)

        var answer = getFrame(frame.frameID)
        checkError(answer)
        var byteArrayFromReadStatusFrame = translator.getByteArrayFromReadStatusFrame(answer)
        if (translator.getBitFromByte(byteArrayFromReadStatusFrame, 0) == 1)
            return false
        if (translator.getBitFromByte(byteArrayFromReadStatusFrame, 9) == 1)
            return false
        if (translator.getBitFromByte(byteArrayFromReadStatusFrame, 2) == 1)
            return false
        if (translator.getBitFromByte(byteArrayFromReadStatusFrame, 4) == 1)
            return false
        if (translator.getBitFromByte(byteArrayFromReadStatusFrame, 2) == 1)
            return false
        if (translator.getBitFromByte(byteArrayFromReadStatusFrame, 1) == 1)
            return false

        // Group 3 is read only when none of the checked group-2 bits was set.
        frame = factory.readStatus(3)

        write(frame)

        answer = getFrame(frame.frameID)
        checkError(answer)
        byteArrayFromReadStatusFrame = translator.getByteArrayFromReadStatusFrame(answer)
        if (translator.getBitFromByte(byteArrayFromReadStatusFrame, 5) == 1)
            return false
        if (translator.getBitFromByte(byteArrayFromReadStatusFrame, 0) == 1)
            return false
        if (translator.getBitFromByte(byteArrayFromReadStatusFrame, 19) == 1)
            return false
        if (translator.getBitFromByte(byteArrayFromReadStatusFrame, 22) == 1)
            return false
        if (translator.getBitFromByte(byteArrayFromReadStatusFrame, 23) == 1)
            return false

        // Group 4 is read only after groups 2 and 3 passed.
        frame = factory.readStatus(4)

        write(frame)
        answer = getFrame(frame.frameID)
        checkError(answer)
        byteArrayFromReadStatusFrame = translator.getByteArrayFromReadStatusFrame(answer)
        if (translator.getBitFromByte(byteArrayFromReadStatusFrame, 13) == 1)
            return false
        if (translator.getBitFromByte(byteArrayFromReadStatusFrame, 11) == 1)
            return false
        if (translator.getBitFromByte(byteArrayFromReadStatusFrame, 9) == 1)
            return false

        return true
    }

    @Deprecated("use canPrint() or waitUntilPrintoutIsPossible instead", ReplaceWith("canPrint()", "pl.com.cydavan.stx.elzabdr.CydavanDr"))
    fun printControl(beforePrinting: Int): Boolean {
        // beforePrinting 0 keeps calling canPrint, with no pause and no time limit, until it
        // returns true; any other value makes a single check and returns its result.
        if (beforePrinting == 0) {
            // polls until the printer is ready
            while (!canPrint()) {}
            return true
        }
        return canPrint()
    }

    @Deprecated("use addReceiptItem() or removeReceiptItem() instead", ReplaceWith("addReceiptItem()", "pl.com.cydavan.stx.elzabdr.CydavanDr"))
    fun receiptItem(toSell: NormalOrCorrection, name: String, taxRate: TaxRateSymbol, additionalInformation: Array<String>, quantity: Int, MP: Int, unit: String, price: Int, value: Int) {
        val item = ReceiptItem(name, taxRate, price, quantity, MP, unit, value, additionalInformation)
        receiptItem(item, toSell, null)
    }

    /**
     * Builds a ReceiptItem from the parts and sends it as Normal; discountInfo, when given, goes
     * into the same receipt-line frame.
     */
    fun addReceiptItem(name: String, taxRate: TaxRateSymbol, additionalInformation: Array<String>, quantity: Int, MP: Int, unit: String, price: Int, value: Int, discountInfo: DiscountSurchargeInfo? = null) {
        val item = ReceiptItem(name, taxRate, price, quantity, MP, unit, value, additionalInformation)
        receiptItem(item, NormalOrCorrection.Normal, discountInfo)
    }

    /**
     * Sends a ready ReceiptItem as Normal.
     */
    fun addReceiptItem(receiptItem: ReceiptItem, discountInfo: DiscountSurchargeInfo? = null) {
        receiptItem(receiptItem, NormalOrCorrection.Normal, discountInfo)
    }

    /**
     * Same as addReceiptItem but registered as Correction.
     */
    fun removeReceiptItem(name: String, taxRate: TaxRateSymbol, additionalInformation: Array<String>, quantity: Int, MP: Int, unit: String, price: Int, value: Int, discountInfo: DiscountSurchargeInfo? = null) {
        val item = ReceiptItem(name, taxRate, price, quantity, MP, unit, value, additionalInformation)
        receiptItem(item, NormalOrCorrection.Correction, discountInfo)
    }

    /**
     * Sends a ready ReceiptItem as Correction.
     */
    fun removeReceiptItem(receiptItem: ReceiptItem, discountInfo: DiscountSurchargeInfo? = null) {
        receiptItem(receiptItem, NormalOrCorrection.Correction, discountInfo)
    }

    /**
     * Every add and remove variant ends here. TaxRateSymbol.All is rejected with code 2 before any
     * frame is built, since a line carries a single rate.
     */
    fun receiptItem(itemToSell: ReceiptItem, sellOrCorrection: NormalOrCorrection, discountInfo: DiscountSurchargeInfo? = null) {
        if (itemToSell.taxRate == TaxRateSymbol.All)
            throw CydavanDrException(2, "Article have to be in the taxRate")
        val commandFrame = factory.receiptLine(itemToSell, sellOrCorrection, discountInfo)
        write(commandFrame)
        val answer = getFrame(commandFrame.frameID)
        checkError(answer)
    }

    @Deprecated("use closeReceipt() instead", ReplaceWith("closeReceipt()", "pl.com.cydavan.stx.elzabdr.CydavanDr"))
    fun receiptEnd(discountValue: Int = 0, isPercent: Boolean = false, type: DiscountOrSurcharge = DiscountOrSurcharge.Discount){
        // isPercent true maps to Percent and false to Amount; a discountValue of 0 closes without
        // a discount.
        this.closeReceipt(discountValue, if (isPercent) AmountOrPercent.Percent else AmountOrPercent.Amount, type)
    }

    /**
     * Closes the open receipt. A positive discountValue is first sent as a subtotal discount or
     * surcharge for all rates with an empty description; zero or below skips that frame. The open
     * receipt's All-rates total is then read and placed in the end frame, so the total is read
     * after any discount has been registered.
     */
    fun closeReceipt(discountValue: Int = 0, amountOrPercent: AmountOrPercent = AmountOrPercent.Amount, type: DiscountOrSurcharge = DiscountOrSurcharge.Discount) {

        if (discountValue > 0) {
            sendDiscount(discountValue, amountOrPercent, type)
        }

        var commandFrame = factory.receiptEnd()
        // The total comes back in hundredths from readOpenReceiptOrInvoiceTotalizers and
        // intToDouble(2) converts it before the decorator adds it, e.g. 9500 read after a 500
        // discount on 10000 in items.
        commandFrame = decorator.positiveReceiptEnd(commandFrame, readOpenReceiptOrInvoiceTotalizers(TaxRateSymbol.All).intToDouble(2))
        write(commandFrame)
        val answer = getFrame(commandFrame.frameID)
        checkError(answer)
    }

    /**
     * Invoices are closed with the same frames as receipts.
     */
    fun closeInvoice(discountValue: Int = 0, amountOrPercent: AmountOrPercent = AmountOrPercent.Amount, type: DiscountOrSurcharge = DiscountOrSurcharge.Discount) {
        closeReceipt(discountValue, amountOrPercent, type)
    }

    /**
     * Subtotal discount registered as Normal; taxRate All and an empty description are the
     * defaults.
     */
    fun addDiscountToSubtotal(discountValue: Int, type: AmountOrPercent, taxRate: TaxRateSymbol = TaxRateSymbol.All, description: String = "") {
        val info = DiscountSurchargeInfo(
                value = discountValue,
                type = type,
                discountOrSurcharge = DiscountOrSurcharge.Discount,
                taxRate = taxRate,
                description = description,
                normalOrCorrection = NormalOrCorrection.Normal
        )
        addDiscountOrSurchargeToSubtotal(info)
    }

    /**
     * Same as addDiscountToSubtotal with Surcharge; the parameter keeps the name discountValue.
     */
    fun addSurchargeToSubtotal(discountValue: Int, type: AmountOrPercent, taxRate: TaxRateSymbol = TaxRateSymbol.All, description: String = "") {
        val info = DiscountSurchargeInfo(
                value = discountValue,
                type = type,
                discountOrSurcharge = DiscountOrSurcharge.Surcharge,
                taxRate = taxRate,
                description = description,
                normalOrCorrection = NormalOrCorrection.Normal
        )
        addDiscountOrSurchargeToSubtotal(info)
    }

    /**
     * A single frame built entirely from info; value and rate are not checked here.
     */
    fun addDiscountOrSurchargeToSubtotal(info: DiscountSurchargeInfo) {
        val discountFrame = factory.discountOrSurcharge(info)
        write(discountFrame)
        val answer = getFrame(discountFrame.frameID)
        checkError(answer)
    }

    @Deprecated("use addDiscountOrSurchargeToSubtotal() instead", ReplaceWith("addDiscountOrSurchargeToSubtotal()", "pl.com.cydavan.stx.elzabdr.CydavanDr"))
    fun sendDiscount(discountValue: Int, type: AmountOrPercent, discountOrSurcharge: DiscountOrSurcharge = DiscountOrSurcharge.Discount, description: String = "", normalOrCorrection: NormalOrCorrection = NormalOrCorrection.Normal, taxRate: TaxRateSymbol = TaxRateSymbol.All) {
        // Arguments are placed positionally as value, type, discountOrSurcharge, taxRate,
        // description, normalOrCorrection; closeReceipt still uses this path.
        val info = DiscountSurchargeInfo(discountValue, type, discountOrSurcharge, taxRate, description, normalOrCorrection)
        addDiscountOrSurchargeToSubtotal(info)
    }

    /**
     * Targets the item with the given name; All is rejected with code 2 before sending.
     */
    fun addDiscountToAnyItem(name: String, value: Int, taxRate: TaxRateSymbol, description: String) {
        if (taxRate == TaxRateSymbol.All)
            throw CydavanDrException(2, "taxRate can't be set as ALL")
        val commandFrame = factory.discountToAnyItem(name, value, DiscountOrSurcharge.Discount, taxRate, description, NormalOrCorrection.Normal)
        write(commandFrame)
        val answer = getFrame(commandFrame.frameID)
        checkError(answer)
    }

    fun addSurchargeToAnyItem(name: String, value: Int, taxRate: TaxRateSymbol, description: String) {
        // Same frame as addDiscountToAnyItem with Surcharge and Normal.
        val commandFrame = factory.discountToAnyItem(name, value, DiscountOrSurcharge.Surcharge, taxRate, description, NormalOrCorrection.Normal)
        write(commandFrame)
        val answer = getFrame(commandFrame.frameID)
        checkError(answer)
    }

    /**
     * Reads the online status of group 2 as hex and returns the result of checkFlag for mask
     * 0x1000_0010.
     */
    fun isReceiptOpen(): Boolean {
        val frame = factory.readStatusOnline(2)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
        val statusHex = translator.getStatusHexFromReadStatusFrameOnline(answer)
        return StatusFlagChecker.checkFlag(statusHex, 0x1000_0010)
    }

    /**
     * Reads the counters of the currently open receipt or invoice and returns the value for
     * taxRate after doubleToInt; closeReceipt calls it with All.
     */
    fun readOpenReceiptOrInvoiceTotalizers(taxRate: TaxRateSymbol): Int {
        val commandFrame = factory.amountCountersReadFrame(AmountCountersKind.CountersForOpenReceiptOrInvoice)
        write(commandFrame)
        val answer = getFrame(commandFrame.frameID)
        checkError(answer)
        return translator.getValueInTaxRateFromAmountCounters(answer, taxRate, AmountCountersKind.CountersForOpenReceiptOrInvoice).doubleToInt()
    }

    /**
     * Uses the same receiptEnd frame as closeReceipt, but the decorator prepares it for cancelling
     * and no total is read.
     */
    fun cancelReceipt() {
        var frame = factory.receiptEnd()
        frame = decorator.cancelReceiptEnd(frame)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
    }

    @Deprecated("use cancelReceipt() instead", ReplaceWith("cancelReceipt()", "pl.com.cydavan.stx.elzabdr.CydavanDr"))
    fun receiptCancel() {
        // Kept for older callers; sends the same cancel frame.
        cancelReceipt()
    }

    /**
     * Same status read as isReceiptOpen with mask 0x1002_0000, and the checkFlag result is
     * negated; waitUntilReceiptEn polls this.
     */
    fun isReceiptEnd() : Boolean{
        val frame = factory.readStatusOnline(2)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
        val statusHex = translator.getStatusHexFromReadStatusFrameOnline(answer)
        return !StatusFlagChecker.checkFlag(statusHex, 0x1002_0000)
    }

    /**
     * Invoices are cancelled with the same frame as receipts.
     */
    fun cancelInvoice() {
        cancelReceipt()
    }

    /**
     * printOnPaper null sends the frame without the paper field; true or false is inserted
     * explicitly.
     */
    fun openReceipt(printOnPaper: Boolean? = null) {
        var commandFrame = factory.openReceiptFrame()
        if (printOnPaper != null) commandFrame = decorator.insertToOpenReceiptFrame_paperForm(commandFrame, printOnPaper)
        write(commandFrame)
        val answer = getFrame(commandFrame.frameID)
        checkError(answer)
    }

    /**
     * Kotlin resolves a call with no arguments to this overload rather than the default-argument
     * one, and it forwards null.
     */
    fun openReceipt() {
        openReceipt(null)
    }

    @Deprecated("use openReceipt() instead", ReplaceWith("openReceipt()", "pl.com.cydavan.stx.elzabdr.CydavanDr"))
    fun receiptBegin() {
        // Kept for older callers; opens a receipt without a paper field.
        openReceipt()
    }

    /**
     * Taxi data is always added, but the paper field only when printOnPaper is true; false leaves
     * the field out rather than sending false.
     */
    fun openTaxiReceipt(data: TaxiData, printOnPaper: Boolean = false) {
        var frame = factory.openReceiptFrame()
        frame = decorator.insertToOpenReceiptFrame_TaxiData(frame, data)
        if (printOnPaper)
            frame = decorator.insertToOpenReceiptFrame_paperForm(frame, printOnPaper)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
    }

    /**
     * Runs a whole taxi sale: open with taxi data, add NIP and payment when given, close with no
     * discount, wait up to 10000 ms for the receipt to end, then stream the electronic form of the
     * last receipt into outPut when it is given. An error in any step throws and the later steps
     * are skipped.
     */
    fun makeTaxiReceipt(taxiData: TaxiData, paymentData: PaymentData? = null, NIP: String? = null, outPut: OutputStream? = null, printOnPaper: Boolean = false) {
        openTaxiReceipt(taxiData, printOnPaper)
        if (NIP != null)
            addNip(NIP)
        if (paymentData != null)
            addPayment(paymentData)
        closeReceipt()
        // The wait comes first so the e-receipt search of the last receipt runs only after
        // isReceiptEnd reports true.
        waitUntilReceiptEn(10000)
        if (outPut != null)
            readEReceipt(outPut)
    }

    /**
     * Non-fiscal printouts are sent as Start, any number of Line frames, then End through
     * closeNonfiscalPrintout.
     */
    fun openNonfiscalPrintout() {
        val frame = factory.nonFiscalPrint(NonFiscalPrintType.Start)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
    }

    @Deprecated("use openNonfiscalPrintout() instead", ReplaceWith("openNonfiscalPrintout()", "pl.com.cydavan.stx.elzabdr.CydavanDr"))
    fun nonFiscalPrintoutBegin() {
        openNonfiscalPrintout()
    }

    /**
     * One Line frame per printer line, carrying its text and style.
     */
    fun addNonfiscalLine(printerLine: PrinterLine) {
        val frame = factory.nonFiscalPrint(NonFiscalPrintType.Line, printerLine)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
    }

    @Deprecated("use addNonfiscalLine() instead", ReplaceWith("addNonfiscalLine()", "pl.com.cydavan.stx.elzabdr.CydavanDr"))
    fun addNonFiscalPrintoutLine(text: String) {
        // Wraps plain text in PrinterLine(text) and sends the same Line frame as addNonfiscalLine.
        val frame = factory.nonFiscalPrint(NonFiscalPrintType.Line, PrinterLine(text))
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
    }

    /**
     * Builds a Line frame without a PrinterLine and calls insertQRCodeToNonFiscalPrint with the
     * frame and the code text before sending.
     */
    fun addNonfiscalQrCode(QrCode: String){
        val frame = factory.nonFiscalPrint(NonFiscalPrintType.Line)
        decorator.insertQRCodeToNonFiscalPrint(frame, QrCode)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
    }

    /**
     * Same as addNonfiscalQrCode with the Code 128 insert.
     */
    fun addNonfiscalC128Barcode(code: String){
        val frame = factory.nonFiscalPrint(NonFiscalPrintType.Line)
        decorator.insertC128CodeToNonFiscalPrint(frame, code)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)

    }

    /**
     * Ends the sequence begun by openNonfiscalPrintout.
     */
    fun closeNonfiscalPrintout() {
        val frame = factory.nonFiscalPrint(NonFiscalPrintType.End)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
    }

    @Deprecated("use closeNonfiscalPrintout() instead", ReplaceWith("closeNonfiscalPrintout()", "pl.com.cydavan.stx.elzabdr.CydavanDr"))
    fun nonFiscalPrintoutEnd() {
        closeNonfiscalPrintout()
    }

    /**
     * Text printed under a fiscal printout uses the saleAdditionalLInes frame rather than the
     * Start, Line and End sequence.
     */
    fun addNonfiscalLineUnderFiscalPrintout(printerLine: PrinterLine) {
        var frame = factory.saleAdditionalLInes()
        frame = decorator.insertInToSaleAdditionalLInes_TextAndJustification(frame, printerLine)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
    }

    @Deprecated("use addNonfiscalLineUnderFiscalPrintout() instead", ReplaceWith("addNonfiscalLineUnderFiscalPrintout(lineNumber)", "pl.com.cydavan.stx.elzabdr.CydavanDr"))
    fun fillLines(text: String) {
        // Sends the text with Normal style and no justification through addNonfiscalLine.
        addNonfiscalLine(PrinterLine(text, CalligraphyStyle.Normal, TextJustification.None))
    }

    /**
     * QR code under a fiscal printout, through the same additional-lines frame.
     */
    fun addNonfiscalQrCodeUnderFiscalPrintout(QrCode: String) {
        var frame = factory.saleAdditionalLInes()
        frame = decorator.insertInToSaleAdditionalLInes_QRCode(frame, QrCode)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
    }

    /**
     * Code 128 barcode under a fiscal printout, through the same additional-lines frame.
     */
    fun addNonfiscalC128BarcodeUnderFiscalPrintout(code: String) {
        var frame = factory.saleAdditionalLInes()
        frame = decorator.insertInToSaleAdditionalLInes_C128(frame, code)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
    }

    /**
     * A single argument-free frame, checked for errors only.
     */
    fun resumePrinting() {
        val frame = factory.continuationPrinting()
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
    }

    @Deprecated("use resumePrinting() instead", ReplaceWith("resumePrinting()", "pl.com.cydavan.stx.elzabdr.CydavanDr"))
    fun printResume() {
        resumePrinting()
    }

    /**
     * The default PrintAndDisplay sends the bare frame; any other kind is added through the
     * decorator.
     */
    fun printSubtotal(printKind: SubtotalPrintKind = SubtotalPrintKind.PrintAndDisplay) {
        var frame = factory.printSubtotal()
        if (printKind != SubtotalPrintKind.PrintAndDisplay)
            frame = decorator.insertInToPrintSubtotal_Kind(frame, printKind)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
    }

    @Deprecated("use readCancellationReasonNumber() instead", ReplaceWith("readCancellationReasonNumber()", "pl.com.cydavan.stx.elzabdr.CydavanDr"))
    fun cancellationReasonNumber(): Int {
        return readCancellationReasonNumber()
    }

    @Deprecated("use readErrorDescription() instead", ReplaceWith("readErrorDescription()", "pl.com.cydavan.stx.elzabdr.CydavanDr"))
    fun errorMessage(errorNumber: Int): String {
        return readErrorDescription(errorNumber)
    }

    /**
     * Builds an amount discount registered as Normal with productName as its description, then the
     * decorator marks the frame for settling an advance before it is sent.
     */
    fun settleAdvance(productName: String, amount: Int, taxSymbol: TaxRateSymbol) {
        val info = DiscountSurchargeInfo()
        info.type = AmountOrPercent.Amount
        info.normalOrCorrection = NormalOrCorrection.Normal
        info.discountOrSurcharge = DiscountOrSurcharge.Discount
        info.taxRate = taxSymbol
        info.value = amount
        info.description = productName

        var frame = factory.discountOrSurcharge(info)

        frame = decorator.insertInToDiscountOrSurcharge_SettleAdvance(frame)

        write(frame)

        val answer = getFrame(frame.frameID)
        checkError(answer)
    }

    /**
     * Unpacks PaymentData field by field into the full addPayment overload.
     */
    fun addPayment(paymentData: PaymentData) {
        addPayment(paymentData.paymentNumber, paymentData.paymentName, paymentData.paymentValue, paymentData.paymentOrChange, paymentData.paymentSetOrAddOrSub, paymentData.paymentKind)
    }


    /**
     * paymentOrChange is always inserted, defaulting to Payment; set/add/subtract and payment kind
     * are inserted only when non-null.
     */
    fun addPayment(paymentNumber: Int, paymentName: String, paymentValue: Int, paymentOrChange: PaymentOrChange = PaymentOrChange.Payment, paymentSetOrAddOrSub: PaymentSetOrAddOrSubtract? = null, paymentKindONLINE: PaymentKind? = null) {
        var frame = factory.fillPayment(paymentNumber, paymentName, paymentValue)

        frame = decorator.insertInToFillPayment_PaymentOrChange(frame, paymentOrChange)

        if (paymentSetOrAddOrSub != null) {
            frame = decorator.insertInToFillPayment_PaymentSetOrAddOrSub(frame, paymentSetOrAddOrSub)
        }

        if (paymentKindONLINE != null) {
            frame = decorator.insertInToFillPayment_PaymentKindONLINE(frame, paymentKindONLINE)
        }

        write(frame)

        val answer = getFrame(frame.frameID)
        checkError(answer)
    }

    /**
     * Number, foreign name, foreign amount, exchangeRate and QAC form the base frame. Payment or
     * change is always inserted, then paymentName, foreignPaymentEquiv and set/add/subtract each
     * only when non-null, in that order.
     */
    fun addCurrencyPayment(number: Int, foreignPaymentName: String, paidInForeignCurrency: Int, exchangeRate: Int, QAC: Int, paymentOrChange: PaymentOrChange = PaymentOrChange.Payment, foreignPaymentEquiv: Int? = null, paymentSetOrAddOrSub: PaymentSetOrAddOrSubtract? = null, paymentName: String? = null) {
        var frame = factory.additionalCurrencyPayment(number, foreignPaymentName, paidInForeignCurrency, exchangeRate, QAC)

        frame = decorator.insertInToAdditionalCurrencyPaymentPaymentOrChange(frame, paymentOrChange)

        if (paymentName != null) {
            frame = decorator.insertInTOAdditionalCurrencyPayment_PaymentName(frame, paymentName)
        }

        if (foreignPaymentEquiv != null) {
            frame = decorator.insertInToAdditionalCurrencyPaymentForeignPaymentEquiv(frame, foreignPaymentEquiv)
        }

        if (paymentSetOrAddOrSub != null) {
            frame = decorator.insertInToAdditionalCurrencyPaymentPaymentSetOrAddOrSub(frame, paymentSetOrAddOrSub)
        }

        write(frame)

        val answer = getFrame(frame.frameID)
        checkError(answer)
    }

    @Deprecated("use addCurrencyPayment() instead", ReplaceWith("addCurrencyPayment()", "pl.com.cydavan.stx.elzabdr.CydavanDr"))
    fun additionalCurrencyPayment(number: Int, paymentOrChange: Int, foreignPaymentName: String, paidInForeignCurrency: Int, exchangeRate: Int, QAC: Int, foreignPaymentEquiv: Int? = null) {
        // The Int paymentOrChange is mapped through PaymentOrChange.from; set/add/subtract and
        // payment name are passed as null, so they stay out of the frame.
        addCurrencyPayment(number, foreignPaymentName, paidInForeignCurrency, exchangeRate, QAC,
                PaymentOrChange.from(paymentOrChange), foreignPaymentEquiv, null, null)
    }

    /**
     * The invoice number is required; type, copies and signature flag are each inserted only when
     * given.
     */
    fun openInvoice(number: String, type: String? = null, copiesNumber: Int? = null, printSignature: Boolean? = null) {
        var frame = factory.openInvoice(number)

        if (type != null) {
            frame = decorator.insertInToOpenInvoice_Type(frame, type)
        }

        if (copiesNumber != null) {
            frame = decorator.insertInToOpenInvoice_Copies(frame, copiesNumber)
        }

        if (printSignature != null) {
            frame = decorator.insertInToOpenInvoice_PrintSignature(frame, printSignature)
        }

        write(frame)

        val answer = getFrame(frame.frameID)
        checkError(answer)
    }

    @Deprecated("use addInvoiceInformation() instead", ReplaceWith("addInvoiceInformation()", "pl.com.cydavan.stx.elzabdr.CydavanDr"))
    fun invoiceInformation(drawerName: String, drawerInfo: Array<String>, purchaserName: String, purchaserInfo: Array<String>, paymentForm: String? = null, dateOfMaturity: String? = null) {
        // Kept for older callers; same arguments and frame as addInvoiceInformation.
        addInvoiceInformation(drawerName, drawerInfo, purchaserName, purchaserInfo, paymentForm, dateOfMaturity)
    }

    /**
     * Drawer and purchaser names and info arrays make up the base frame; payment form and maturity
     * date are optional text passed as given.
     */
    fun addInvoiceInformation(drawerName: String, drawerInfo: Array<String>, purchaserName: String, purchaserInfo: Array<String>, paymentForm: String? = null, dateOfMaturity: String? = null) {
        var frame = factory.additionalInfoToInvoice(drawerName, drawerInfo, purchaserName, purchaserInfo)

        if (paymentForm != null) {
            frame = decorator.insertInToAdditionalInfoToInvoice_PaymentForm(frame, paymentForm)
        }

        if (dateOfMaturity != null) {
            frame = decorator.insertInToAdditionalInfoToInvoice_DateOfMaturity(frame, dateOfMaturity)
        }

        write(frame)

        val answer = getFrame(frame.frameID)
        checkError(answer)
    }

    /**
     * NIP is required; the address is added only when non-null.
     */
    fun addPurchaserInformation(NIP: String, address: String? = null) {
        var frame = factory.printNIP(NIP)

        if (address != null) {
            frame = decorator.insertInToPrintNIP_Address(frame, address)
        }

        write(frame)

        val answer = getFrame(frame.frameID)
        checkError(answer)
    }

    /**
     * Shorthand that sends the NIP without an address.
     */
    fun addNip(NIP: String) {
        addPurchaserInformation(NIP)
    }

    @Deprecated("use addPurchaserInformation() or addNip() instead", ReplaceWith("addPurchaserInformation(lineNumber)", "pl.com.cydavan.stx.elzabdr.CydavanDr"))
    fun receiptPurchaserNIP(NIP: String, address: String? = null) {
        // Kept for older callers; same as addPurchaserInformation.
        addPurchaserInformation(NIP, address)
    }

    /**
     * Reads one counter set and returns the value for taxRate after doubleToInt; readTotal and
     * readSellTotal call it once per document kind.
     */
    fun readAmountCounter(taxRate: TaxRateSymbol, amountCountersKind: AmountCountersKind): Int {
        val frame = factory.amountCountersReadFrame(amountCountersKind)
        write(frame)

        val answer = getFrame(frame.frameID)
        checkError(answer)
        return translator.getValueInTaxRateFromAmountCounters(answer, taxRate, amountCountersKind ).doubleToInt()
    }

    @Deprecated("use readAmountCounter() instead", ReplaceWith("readAmountCounter()", "pl.com.cydavan.stx.elzabdr.CydavanDr"))
    fun readSellTotal(taxRate: TaxRateSymbol): Int {
        // Two round trips, invoices first then receipts, added together.
        var sum = 0

        sum += readAmountCounter(taxRate, AmountCountersKind.CountersForInvoiceFromLastDailyReport)
        sum += readAmountCounter(taxRate, AmountCountersKind.CountersForReceiptFromLastDailyReport)

        return sum
    }

    /**
     * Requests the counter set given by clerkTotal.value and reads its total.
     */
    fun readClerkCounters(clerkTotal: ClerkCounterTotal): Int {
        val frame = factory.readClerkCounters(clerkTotal.value)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
        return translator.fromReadClerkCountersGetClerkTotal(answer)
    }

    /**
     * paymentMethodNumber picks the entry inside the returned set.
     */
    fun readClerkCounters(type: ClerkCounterRegisteredCurrency, paymentMethodNumber: Int): Int {
        val frame = factory.readClerkCounters(type.value)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
        return translator.fromReadClerkCountersGetClerkRegisteredCurrency(answer, paymentMethodNumber)
    }

    /**
     * foreignCurrencyNumber picks the entry inside the returned set.
     */
    fun readClerkCounters(type: ClerkCounterForeignCurrency, foreignCurrencyNumber: Int): Int {
        val frame = factory.readClerkCounters(type.value)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
        return translator.fromReadClerkCountersGetClerkForeignCurrency(answer, foreignCurrencyNumber)
    }

    /**
     * Always requests set 11; type is used only by the translator to pick the figure from the
     * answer.
     */
    fun readClerkCounters(type: ClerkCounterFiscalPrintout): Int {
        val frame = factory.readClerkCounters(11)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
        return translator.fromReadClerkCountersGetClerkFiscalPrintout(answer, type)
    }

    /**
     * Same request as the fiscal-printout overload, read for its date instead.
     */
    fun readClerkShiftStartTime(): DateTimeType {
        val frame = factory.readClerkCounters(11)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
        return translator.fromReadClerkCountersGetClerkDate(answer)
    }

    @Deprecated("use closeReceipt() instead", ReplaceWith("closeReceipt()", "pl.com.cydavan.stx.elzabdr.CydavanDr"))
    fun receiptEndEx(value : Int, typRabatuNarzutu : Int){
        // 0 maps to a percent discount, 1 to an amount discount and 2 to an amount surcharge; any
        // other value sends nothing.
        when(typRabatuNarzutu){
            0->closeReceipt(value, AmountOrPercent.Percent, DiscountOrSurcharge.Discount)
            1->closeReceipt(value, AmountOrPercent.Amount, DiscountOrSurcharge.Discount)
            2->closeReceipt(value, AmountOrPercent.Amount, DiscountOrSurcharge.Surcharge)
        }
    }

    @Deprecated("use closeReceipt(), readAmountCounter() and sendDiscount() instead", ReplaceWith("closeReceipt()", "pl.com.cydavan.stx.elzabdr.CydavanDr"), level = DeprecationLevel.WARNING)
    fun receiptEndEx2(value : Int, discountOrSurcharge: DiscountOrSurcharge, percentOrAmount: AmountOrPercent, taxRateA : Int = 0, taxRateB : Int = 0, taxRateC : Int = 0, taxRateD : Int = 0, taxRateE : Int = 0, taxRateF : Int = 0, taxRateG : Int = 0){
        // The seven taxRate parameters are accepted but not used; the call reduces to closeReceipt
        // with value, type and kind.
        closeReceipt(value, percentOrAmount, discountOrSurcharge)
    }

    @Deprecated("use addPackageItem() instead", ReplaceWith("addPackageItem()", "pl.com.cydavan.stx.elzabdr.CydavanDr"))
    fun packageItem(param : Int, number : Int, quantity : Int, singleItemPrice : Int) {
        val packageItem = PackageItem()

        packageItem.quantity = quantity
        packageItem.price = singleItemPrice
        packageItem.packNumber = number
        // param selects sale or return and normal or correction: 0 sale and normal, 1 return and
        // normal, 2 sale and correction, 3 return and correction; anything else throws code 2
        // before sending.
        when(param){
            0->{
                packageItem.saleOrReturn = PackSaleItemOrReturnItem.Sale
                packageItem.sellOrCorrection = NormalOrCorrection.Normal
            }
            1->{
                packageItem.saleOrReturn = PackSaleItemOrReturnItem.Return
                packageItem.sellOrCorrection = NormalOrCorrection.Normal
            }
            2->{
                packageItem.saleOrReturn = PackSaleItemOrReturnItem.Sale
                packageItem.sellOrCorrection = NormalOrCorrection.Correction
            }
            3->{
                packageItem.saleOrReturn = PackSaleItemOrReturnItem.Return
                packageItem.sellOrCorrection = NormalOrCorrection.Correction
            }
            else -> throw CydavanDrException(2, "incorrect value of param")
        }
        addPackageItem(packageItem)
    }

    /**
     * A single frame built entirely from the PackageItem.
     */
    fun addPackageItem(packageItemToSell : PackageItem) {
        val frame = factory.packageItem(packageItemToSell)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
    }

    /**
     * Returns the negation of the blocked flag, so a blocked article gives false.
     */
    fun checkIfArticleCanBeSold(name: String): Boolean {
        val frame = factory.checkIfArticleCanBySell(name)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
        return !translator.fromCheckIfArticleCanBySellGetIsBlock(answer)
    }

    /**
     * The rate comes back as a decimal and is scaled to hundredths, e.g. 23.0 gives 2300; any
     * exception while reading it gives -1. It uses the same frame as checkIfArticleCanBeSold, so
     * each of these three methods costs its own round trip.
     */
    fun checkArticleLastUsedTaxRate(name: String): Int {
        val frame = factory.checkIfArticleCanBySell(name)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
        try {
            return (translator.fromCheckIfArticleCanBySellGetLastUsedTaxRate(answer) * 100).toInt()
        } catch (e: Exception) {
            return -1
        }
    }

    /**
     * Same as checkArticleLastUsedTaxRate but reads the earlier rate; -1 likewise when it cannot
     * be read.
     */
    fun checkArticlePreviousUsedTaxRate(name: String): Int {
        val frame = factory.checkIfArticleCanBySell(name)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
        try {
            return (translator.fromCheckIfArticleCanBySellGetPreviousUsedTaxRat(answer) * 100).toInt()
        } catch (e: Exception) {
            return -1
        }
    }

    /**
     * Sends Start, one Line per article name in array order, then End, checking each answer; an
     * empty array sends just Start and End. An error throws at that frame, so End is not sent.
     */
    fun printArticleReport(articles: Array<String>) {
        factory.articleBaseReport(ArticleDataBasePrints.Start).let {
            write(it)
            val answer = getFrame(it.frameID)
            checkError(answer)
        }

        articles.forEach {
            factory.articleBaseReport(ArticleDataBasePrints.Line, it).let {
                write(it)
                val answer = getFrame(it.frameID)
                checkError(answer)
            }
        }

        factory.articleBaseReport(ArticleDataBasePrints.End).let {
            write(it)
            val answer = getFrame(it.frameID)
            checkError(answer)
        }
    }

    @Deprecated("use printArticleReport() instead", ReplaceWith("printArticleReport()", "pl.com.cydavan.stx.elzabdr.CydavanDr"))
    fun controlPrintout(articles: Array<String>) {
        // Kept for older callers; same frames as printArticleReport.
        printArticleReport(articles)
    }

    @Deprecated("use addPayment() instead", ReplaceWith("addPayment()", "pl.com.cydavan.stx.elzabdr.CydavanDr"))
    fun fillPayment(paymentNumber : Int, paymentName : String, paymentValue : Int, paymentOrChange : PaymentOrChange = PaymentOrChange.Payment, paymentSetOrAddOrSub : PaymentSetOrAddOrSubtract?= null){
        // Forwards without a payment kind, so none is inserted.
        addPayment(paymentNumber, paymentName, paymentValue, paymentOrChange, paymentSetOrAddOrSub)
    }

    /**
     * Forwarded to base with the kind unchanged.
     */
    fun readQuantityCounter(quantityCounterKind : QuantityCounterKind) = base.readQuantityCounter(quantityCounterKind)

    @Deprecated("use printEJPrintouts() instead", ReplaceWith("printEJPrintouts()", "pl.com.cydavan.stx.elzabdr.CydavanDr"))
    fun EJPrintouts(printoutType : PrintoutsFilter, reportNumber : Int, beginNumber : Int, endNumber :Int){
        // Always throws a plain Exception naming the replacement and sends nothing.
        throw Exception("use printEjPrintouts")
    }

    /**
     * Online variant forwarded to base; the Offline variants below build their frame in this
     * class.
     */
    fun printEJPrintouts(startNumber: Int, endNumber: Int, filter: PrintoutsFilter, lowerRange: Int? = null,
                         upperRange: Int? = null) = base.printEJPrintouts(startNumber, endNumber, filter, lowerRange, upperRange)

    fun printEJPrintouts(startDate: DateTimeType, endDate: DateTimeType, filter: PrintoutsFilter, lowerRange: Int? = null,
                         upperRange: Int? = null) = base.printEJPrintouts(startDate, endDate, filter, lowerRange, upperRange)

    fun printEJPrintouts(receiptOrInvoice: ReceiptOrInvoice, filter: PrintoutsFilter, lowerRange: Int? = null,
                         upperRange: Int? = null) = base.printEJPrintouts(receiptOrInvoice, filter, lowerRange, upperRange)

    /**
     * Builds an initialize frame in Print mode with both range strings and both filter bounds,
     * sends it and checks the answer; the three printEJPrintoutsOffline overloads validate their
     * arguments and call it.
     */
    internal fun EJPrintOffline(range: PrintoutsRange, printoutsFilter: PrintoutsFilter, startRange: String, endRange: String, startFilter: Int, endFilter: Int) {
        val printOrRead = SearchOrPrint.Print
        val inicjalizingFrame = factory.initializePrintOrSearchOffline(range, printOrRead, printoutsFilter,
                startRange, endRange, startFilter, endFilter)
        write(inicjalizingFrame)
        val inicjaliazingAnswer = getFrame(inicjalizingFrame.frameID)
        checkError(inicjaliazingAnswer)
    }

    /**
     * Login and logout share the userLogin frame and differ only in what the decorator inserts.
     */
    fun loginUser(login : String, password : String){
        var loginFrame = factory.userLogin()

        loginFrame = decorator.insertInToUserLogin_userData(loginFrame, login, password)

        write(loginFrame)

        val answer = getFrame(loginFrame.frameID)
        checkError(answer)
    }

    fun logoutUser(){
        // Same frame as loginUser; the decorator inserts the logout marker instead of credentials.
        var loginFrame = factory.userLogin()

        loginFrame = decorator.insertInToUserLogin_logout(loginFrame)

        write(loginFrame)

        val answer = getFrame(loginFrame.frameID)
        checkError(answer)
    }

    /**
     * The three range filters need both lowerRange and upperRange, otherwise code 2 is thrown
     * before sending; for other filters missing bounds become 0. The numbers go as strings, e.g.
     * 10 to 20 as "10" and "20".
     */
    fun printEJPrintoutsOffline(startNumber: Int, endNumber: Int, filter: PrintoutsFilter, lowerRange: Int? = null, upperRange: Int? = null) {
        if ((filter == PrintoutsFilter.ReceiptFromRange || filter == PrintoutsFilter.AllPrintsFromRange
                        || filter == PrintoutsFilter.InvoiceFromRange) && (lowerRange == null || upperRange == null))
            throw CydavanDrException(2, "Range must be set when filter is one of {ReceiptFromRange, InvoiceFromRange, AllPrintsFromRange}")
        EJPrintOffline(PrintoutsRange.Number, filter, startNumber.toString(), endNumber.toString(), lowerRange ?: 0, upperRange ?: 0)
    }

    /**
     * Same validation; dates are sent as the text from DateTimeType.toDate().
     */
    fun printEJPrintoutsOffline(startDate: DateTimeType, endDate: DateTimeType, filter: PrintoutsFilter, lowerRange: Int? = null, upperRange: Int? = null) {
        if ((filter == PrintoutsFilter.ReceiptFromRange || filter == PrintoutsFilter.AllPrintsFromRange
                        || filter == PrintoutsFilter.InvoiceFromRange) && (lowerRange == null || upperRange == null))
            throw CydavanDrException(2, "Range must be set when filter is one of {ReceiptFromRange, InvoiceFromRange, AllPrintsFromRange}")

        EJPrintOffline(PrintoutsRange.Date, filter, startDate.toDate(), endDate.toDate(), lowerRange ?: 0, upperRange ?: 0)
    }

    /**
     * Invoice selects LastInvoice and anything else LastReceipt; the start and end strings are
     * passed empty.
     */
    fun printEJPrintoutsOffline(receiptOrInvoice: ReceiptOrInvoice, filter: PrintoutsFilter, lowerRange: Int? = null, upperRange: Int? = null) {
        if ((filter == PrintoutsFilter.ReceiptFromRange || filter == PrintoutsFilter.AllPrintsFromRange
                        || filter == PrintoutsFilter.InvoiceFromRange) && (lowerRange == null || upperRange == null))
            throw CydavanDrException(2, "Range must be set when filter is one of {ReceiptFromRange, InvoiceFromRange, AllPrintsFromRange}")
        EJPrintOffline(if (receiptOrInvoice == ReceiptOrInvoice.Invoice) PrintoutsRange.LastInvoice else PrintoutsRange.LastReceipt, filter, "", "", lowerRange ?: 0, upperRange ?: 0)
    }
//</editor-fold>

    fun writeLineFeed(howMuch: Int) {
        // howMuch goes straight to paperFeed without a range check here.
        val frame = factory.paperFeed(howMuch)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
    }

}
