/*
 * Turns reply frames from the fiscal device, already parsed into SlaveFrame objects, into Kotlin
 * values and domain objects. Each public method takes one received frame and walks its fields by
 * single-character descriptors, using get() and nested get() calls. It reads each field as raw
 * text (value) or through intValue, doubleValue or booleanValue, and fills in the result. The
 * class has no state of its own, so each method depends only on the frame it is given. The
 * receipt-buffer reader sends each line to one private builder chosen by the record type in O→A,
 * and those builders share two helpers that copy packed date and time text into a DateTimeType. On
 * a bad frame some methods let the parsing exception escape, some wrap it in CydavanDrException
 * with a numeric code, and some swallow it and return null or a partly filled object.
 */
package pl.com.cydavan.stx.stxcomponents

import kotlin.math.pow
import pl.com.cydavan.stx.enums.AddressCityHeaderLine
import pl.com.cydavan.stx.enums.AddressPostHeaderLine
import pl.com.cydavan.stx.enums.AddressStreetHeaderLine
import pl.com.cydavan.stx.enums.AmountCountersKind
import pl.com.cydavan.stx.enums.AmountMeaning
import pl.com.cydavan.stx.enums.Article
import pl.com.cydavan.stx.enums.BarcodePrefixes
import pl.com.cydavan.stx.enums.BufferLine
import pl.com.cydavan.stx.enums.BufferLineClerkLogin
import pl.com.cydavan.stx.enums.BufferLineClerkLogout
import pl.com.cydavan.stx.enums.BufferLineConfirmReadMessage
import pl.com.cydavan.stx.enums.BufferLineFiscalLine
import pl.com.cydavan.stx.enums.BufferLineInvoiceDiscountByDiscountCard
import pl.com.cydavan.stx.enums.BufferLinePayInOrOutOrInitial
import pl.com.cydavan.stx.enums.BufferLinePaymentInInvoice
import pl.com.cydavan.stx.enums.BufferLinePaymentInReceipt
import pl.com.cydavan.stx.enums.BufferLineReceiptDiscountByDiscountCard
import pl.com.cydavan.stx.enums.BufferLineSendMessage
import pl.com.cydavan.stx.enums.BufferLineShiftEndFinancialInformation
import pl.com.cydavan.stx.enums.BufferLineShiftEndStaticInformation1
import pl.com.cydavan.stx.enums.BufferLineShiftEndStaticInformation2
import pl.com.cydavan.stx.enums.BufferLineShiftEndStaticInformation3
import pl.com.cydavan.stx.enums.CalligraphyStyle
import pl.com.cydavan.stx.enums.CashRegisterCounters
import pl.com.cydavan.stx.enums.ClerkCounterFiscalPrintout
import pl.com.cydavan.stx.enums.ClerkData
import pl.com.cydavan.stx.enums.ClerkKind
import pl.com.cydavan.stx.enums.ClerkKindPermission
import pl.com.cydavan.stx.enums.ClerkLogoutMethod
import pl.com.cydavan.stx.enums.Currency
import pl.com.cydavan.stx.enums.DataBits
import pl.com.cydavan.stx.enums.DateTimeType
import pl.com.cydavan.stx.enums.DepartmentData
import pl.com.cydavan.stx.enums.DeviceInfo
import pl.com.cydavan.stx.enums.DiscountCardData
import pl.com.cydavan.stx.enums.DiscountOrSurcharge
import pl.com.cydavan.stx.enums.ExternalDevice
import pl.com.cydavan.stx.enums.ExternalDeviceType
import pl.com.cydavan.stx.enums.FastSaleKeyDefinition
import pl.com.cydavan.stx.enums.FiscalLineType
import pl.com.cydavan.stx.enums.FunctionKeyDefinition
import pl.com.cydavan.stx.enums.HardwareAndSoftwareId
import pl.com.cydavan.stx.enums.HeaderLine
import pl.com.cydavan.stx.enums.HeaderLineType
import pl.com.cydavan.stx.enums.KeyCode
import pl.com.cydavan.stx.enums.KeyDefinition
import pl.com.cydavan.stx.enums.KeyDefinitionDiscountType
import pl.com.cydavan.stx.enums.NIPHeaderLine
import pl.com.cydavan.stx.enums.NameHeaderLine
import pl.com.cydavan.stx.enums.Parity
import pl.com.cydavan.stx.enums.PaymentInForeignCurrencyKeyDefinition
import pl.com.cydavan.stx.enums.PaymentKeyDefinition
import pl.com.cydavan.stx.enums.PaymentKind
import pl.com.cydavan.stx.enums.PaymentMethod
import pl.com.cydavan.stx.enums.PercentDiscountSurchargeKeyDefinition
import pl.com.cydavan.stx.enums.PrinterLine
import pl.com.cydavan.stx.enums.SaleBitSetting
import pl.com.cydavan.stx.enums.SaleSetting
import pl.com.cydavan.stx.enums.ScaleProtocol
import pl.com.cydavan.stx.enums.StopBits
import pl.com.cydavan.stx.enums.TaxRateSymbol
import pl.com.cydavan.stx.enums.TextJustification
import pl.com.cydavan.stx.enums.TimeServiceBitSetting
import pl.com.cydavan.stx.enums.TimeServicePeriodBitSetting
import pl.com.cydavan.stx.enums.TimeServicePeriodSetting
import pl.com.cydavan.stx.enums.TimeServicePricingBitSetting
import pl.com.cydavan.stx.enums.TimeServicePricingSettings
import pl.com.cydavan.stx.enums.TimeServiceSetting
import pl.com.cydavan.stx.enums.ValueDiscountSurchargeKeyDefinition
import pl.com.cydavan.stx.enums.WiFiData
import pl.com.cydavan.stx.enums.doubleToInt
import pl.com.cydavan.stx.exceptions.CydavanDrException
import pl.com.cydavan.stx.stxcomponents.frames.SlaveFrame
import pl.com.cydavan.stx.stxcomponents.frames.components.Converter

/**
 * Declares no properties, so no call depends on an earlier one, and the same instance can decode
 * frames of any command in any order.
 */
class STXTranslator {

    /**
     * The error number is the text of field T converted with String.toInt, so an empty or
     * non-numeric T throws NumberFormatException instead of returning a default.
     */
    fun getErrorNumberFromErrorDescriptionFrame(frame: SlaveFrame): Int {
        return frame.get('T').value.toInt()
    }

    /**
     * Returns the text of field U as received, with no trimming or decoding.
     */
    fun getErrorDescriptionFromErrorDescriptionFrame(frame: SlaveFrame): String {
        return frame.get('U').value
    }

    /**
     * Field A is split by position into two-digit groups: year, month, day, hour and minute from
     * characters 0–9, and seconds from everything after position 10. The year stays two-digit, so
     * it is stored as a value below 100. Text shorter than 10 characters makes substring throw.
     * Exactly 10 characters gives an empty seconds part, which makes toInt throw.
     */
    fun getTimeFromTimeRequestFrame(frame: SlaveFrame): DateTimeType {
        val data: DateTimeType = DateTimeType()
        data.year = frame.get('A').value.substring(0, 2).toInt()
        data.month = frame.get('A').value.substring(2, 4).toInt()
        data.day = frame.get('A').value.substring(4, 6).toInt()
        data.hour = frame.get('A').value.substring(6, 8).toInt()
        data.min = frame.get('A').value.substring(8, 10).toInt()
        data.sec = frame.get('A').value.substring(10).toInt()
        return data
    }

    /**
     * The report number is field A read with String.toInt, so any non-digit character throws.
     */
    fun getReportNumberFromDailyReportNumberFrame(frame: SlaveFrame): Int {
        return frame.get('A').value.toInt()
    }

    fun getDeviceInfo(frame: SlaveFrame): DeviceInfo {
        val deviceInfo: DeviceInfo = DeviceInfo()
        deviceInfo.setFMCUName(frame.get('J').get('D').value)
        deviceInfo.setFMCUNumber(frame.get('J').get('E').intValue())
        if (frame.hasSubField('I')) {
            deviceInfo.setAdditionalIdentificationInfo(
                frame.get('I').toString()
            )
        }
        deviceInfo.setFatFS(
            frame.get('F').get('C').value
        )
        deviceInfo.setRTOS(
            frame.get('F').get('B').value
        )
        deviceInfo.setHW(
            frame.get('F').get('A').value
        )
        deviceInfo.setSubGroup(frame.get('H').value)
        deviceInfo.setGroup(frame.get('G').value)
        deviceInfo.setFirmVersionNumber(frame.get('E').intValue())
        deviceInfo.setFirmVersionName(frame.get('D').value)
        deviceInfo.setModelName(frame.get('B').value)
        deviceInfo.setModelNumber(frame.get('C').intValue())
        return deviceInfo
    }

    /**
     * S→B holds a hex string, and each character becomes a separate byte holding that one digit
     * (0–15), not a pair of digits packed into one byte. For example, "1A" gives [1, 10].
     * Character.digit returns -1 for a non-hex character, so such a character becomes byte -1.
     * getBitFromByte relies on this one-digit-per-byte layout.
     */
    fun getByteArrayFromReadStatusFrame(frame: SlaveFrame): ByteArray {
        val hexString: String = frame.get('S')
            .get('B').value
        return hexString.map { Character.digit(it, 16).toByte() }.toByteArray()
    }
/**
 * Returns the same S→B hex text that getByteArrayFromReadStatusFrame converts, left as a string
 * for callers that test it directly.
 */
fun getStatusHexFromReadStatusFrameOnline(frame: SlaveFrame):String {
    return frame.get('S')
        .get('B').value
}

    /**
     * Treats the array as hex digits with the last element as the least significant. After
     * reversing, bit / 4 picks the digit and bit % 4 picks the bit inside it. For [1, 10], the
     * reversed list is [10, 1]. Bit 1 picks digit 10 (binary 1010) with mask 2 and returns 1. Bit
     * 4 picks digit 1 with mask 1 and also returns 1. A bit at or beyond 4 × array size throws
     * IndexOutOfBoundsException.
     */
    fun getBitFromByte(byteArray: ByteArray, bit: Int): Int {
        val revercedArray = byteArray.reversed()
        val bytePositions = bit / 4
        val bitPosition = bit % 4
        val byteValue: Byte = revercedArray[bytePositions]
        // The mask is 2 raised to bitPosition, computed as a Double and truncated. For positions
        // 0–3 this gives exactly 1, 2, 4 or 8.
        val mask: Byte = (2.0.pow(bitPosition.toDouble())).toInt().toByte()
        return when (byteValue.toInt() and mask.toInt()) {
            0x0000 -> 0
            else -> 1
        }
    }

    /**
     * Reads one amount from a counters frame, and which tax-rate selections are allowed depends on
     * the counter kind. The total for all rates comes from D→E. A single rate comes from D→A, with
     * the first character of the rate's toString() as the sub-field descriptor. Kinds that do not
     * support the requested selection throw CydavanDrException code 2, and kinds not listed below
     * throw code 0.
     */
    fun getValueInTaxRateFromAmountCounters(
        frame: SlaveFrame,
        taxRate: TaxRateSymbol,
        amountCountersKind: AmountCountersKind
    ): Double {
        // The three kinds excluded here are the only ones that accept both the total and a single
        // rate, and they are handled by the else branch below without any exception wrapping.
        if (amountCountersKind != AmountCountersKind.CountersForReceiptFromLastDailyReport &&
            amountCountersKind != AmountCountersKind.CountersForInvoiceFromLastDailyReport &&
            amountCountersKind != AmountCountersKind.CountersForOpenReceiptOrInvoice
        ) {
            // Counters since fiscalization or currency change only offer the total. A single rate
            // skips the if block and reaches the code-2 throw that follows it.
            if (amountCountersKind == AmountCountersKind.CountersForReceiptAndInvoiceFromFiscalizationOrRegisterCurrencyChange) {
                if (TaxRateSymbol.All == taxRate) {
                    try {
                        // If D has no usable E sub-field, the fallback takes D's raw text, drops
                        // its first character and turns a decimal comma into a dot. A raw text
                        // ending in 12,50 therefore yields 12.5.
                        return try {
                            frame.get('D').get('E')
                                .doubleValue()
                        } catch (e: Exception) {
                            frame.get('D').value.substring(1).replace(',', '.').toDouble()
                        }
                    } catch (e: Exception) {
                        throw CydavanDrException(
                            3,
                            "Your printer is probable D10 or Zeta, this printer does not support this method"
                        )
                    }
                }
                throw CydavanDrException(2, "can not get value for single tax rate in this amount counter kind")
            } else if (amountCountersKind == AmountCountersKind.CanceledReceiptValueFromLastDailyReport || amountCountersKind == AmountCountersKind.CanceledInvoiceValueFromLastDailyReport || amountCountersKind == AmountCountersKind.PaymentValueFromLastDailyReport) {
                // Canceled receipt, canceled invoice and payment values follow the same rule as
                // the fiscalization counters: only the total, read the same two ways, with code 3
                // when neither way works.
                if (TaxRateSymbol.All == taxRate) {
                    try {
                        return try {
                            frame.get('D').get('E')
                                .doubleValue()
                        } catch (e: Exception) {
                            frame.get('D').value.substring(1).replace(',', '.').toDouble()
                        }
                    } catch (e: Exception) {
                        throw CydavanDrException(
                            3,
                            "Your printer is probable D10 or Zeta, this printer does not support this method"
                        )
                    }
                } else {
                    throw CydavanDrException(2, "can not get value for single tax rate in this amount counter kind")
                }
            } else if (amountCountersKind == AmountCountersKind.CountersSubjectToDiscountOrSurcharge) {
                // The discount/surcharge counters work the other way round: the total is refused
                // with code 2, and a single rate is read from D→A using the rate symbol's first
                // character, with any failure reported as code 3.
                if (TaxRateSymbol.All == taxRate) {
                    throw CydavanDrException(2, "can not get value for all tax rate in this amount counter kind")
                } else {
                    try {
                        return frame.get('D')
                            .get('A')
                            .get(taxRate.toString().get(0)).doubleValue()
                    } catch (e: Exception) {
                        throw CydavanDrException(
                            3,
                            "Your printer is probable D10 or Zeta, this printer does not support this method"
                        )
                    }
                }
            } else {
                throw CydavanDrException(0, "non coded value")
            }
        } else {
            // For receipt, invoice and open-document counters, failures are not wrapped, so a
            // missing field or bad number reaches the caller as the original exception.
            return when (taxRate) {
                // The total uses the same E-then-raw-text fallback as the restricted kinds above.
                TaxRateSymbol.All -> try {
                    frame.get('D').get('E')
                        .doubleValue()
                } catch (e: Exception) {
                    frame.get('D').value.substring(1).replace(',', '.').toDouble()
                }
                else -> frame.get('D')
                    .get('A')
                    .get(taxRate.toString().get(0)).doubleValue()
            }
        }
    }

    /**
     * The rate is looked up in A using the symbol's toChar(). The markers "?" and "=" are passed
     * back unchanged. Any other value is read again as a number and returned in Kotlin's Double
     * text form, so a field read as 23 comes back as "23.0".
     */
    fun getTaxRate(frame: SlaveFrame, taxRate: TaxRateSymbol): String {
        var value: String
        value = frame.get('A').get(taxRate.toChar()).value
        if (value == "?" || value == "=") {
            return value
        } else {
            return (frame.get('A').get(taxRate.toChar()).doubleValue()).toString()
        }
    }

    /**
     * An empty B means no error and returns 0, which keeps intValue from being called on empty
     * text. Any other B must be an integer.
     */
    fun getErrorCodeFromCanOpenReceipt(frame: SlaveFrame): Int {
        if (frame.get('B').value == "") {
            return 0
        }
        return frame.get('B').intValue()
    }

    /**
     * Only the first two characters of F's toString() are checked. "A0" and "A1" both mean the
     * article is not blocked, and any other prefix counts as blocked. Text shorter than two
     * characters makes substring throw.
     */
    fun fromCheckIfArticleCanBySellGetIsBlock(frame: SlaveFrame): Boolean {
        val findedText: String = frame.get('F').toString()
        val answer: String = findedText.substring(0, 2)
        if (answer == "A0")
            return false
        if (frame.get('F').toString().substring(0, 2) == "A1")
            return false
        return true
    }

    /**
     * The last used tax rate is the number in F→B, the same F group whose prefix
     * fromCheckIfArticleCanBySellGetIsBlock checks.
     */
    fun fromCheckIfArticleCanBySellGetLastUsedTaxRate(frame: SlaveFrame): Double {
        return frame.get('F').get('B')
            .doubleValue()
    }

    /**
     * The previously used tax rate comes from F→C, next to the last used rate in F→B.
     */
    fun fromCheckIfArticleCanBySellGetPreviousUsedTaxRat(frame: SlaveFrame): Double {
        return frame.get('F').get('C')
            .doubleValue()
    }

    /**
     * The sold quantity counter is B as an integer, so a fractional quantity cannot be read
     * through this method.
     */
    fun fromSaleQuantityCountersGetQuantity(frame: SlaveFrame): Int {
        return frame.get('B').intValue()
    }

    /**
     * Text comes from B, and C (wide) and D (tall) choose the font style, with both set giving
     * EnlargedWidthAndHeight. E set gives centred text, and anything else gives None. A flag
     * counts only when it is exactly "1", so "0", an empty value or any other text means off.
     */
    fun fromReadFootLineGetLine(frame: SlaveFrame, footNumber: Int): PrinterLine {
        val line: PrinterLine = PrinterLine()
        line.firstText = frame.get('B').value
        val isWiden = frame.get('C').value
        val isHeigh = frame.get('D').value
        if (isHeigh == "1" && isWiden == "1") {
            line.firstCalligraphy = CalligraphyStyle.EnlargedWidthAndHeight
        } else if (isHeigh == "1") {
            line.firstCalligraphy = CalligraphyStyle.EnlargedHeight
        } else if (isWiden == "1") {
            line.firstCalligraphy = CalligraphyStyle.EnlargedWidth
        } else {
            line.firstCalligraphy = CalligraphyStyle.Normal
        }
        line.justification = if (frame.get('E').value == "1") TextJustification.Center else TextJustification.None
        return line
    }

    /**
     * Uses the same decoding as fromReadFootLineGetLine, field for field. Change both together if
     * the flag rules change, or header and footer lines will be decoded differently.
     */
    fun fromReadHeaderLineGetLine(frame: SlaveFrame, headerLineNumber: Int): PrinterLine {
        val line: PrinterLine = PrinterLine()
        line.firstText = frame.get('B').value
        val isWiden = frame.get('C').value
        val isHeigh = frame.get('D').value
        if (isHeigh == "1" && isWiden == "1") {
            line.firstCalligraphy = CalligraphyStyle.EnlargedWidthAndHeight
        } else if (isHeigh == "1") {
            line.firstCalligraphy = CalligraphyStyle.EnlargedHeight
        } else if (isWiden == "1") {
            line.firstCalligraphy = CalligraphyStyle.EnlargedWidth
        } else {
            line.firstCalligraphy = CalligraphyStyle.Normal
        }
        line.justification = if (frame.get('E').value == "1") TextJustification.Center else TextJustification.None
        return line
    }

    /**
     * The unique number is returned as text from B, so any leading zeros stay.
     */
    fun fromReadUniqueNumberGetUniqueNumber(frame: SlaveFrame): String {
        return frame.get('B').value
    }

    /**
     * The receipt number sits in J, not in A or B like most single-value replies here.
     */
    fun fromReceiptNumberFrameGetNumber(frame: SlaveFrame): Int {
        return frame.get('J').intValue()
    }

    /**
     * All hardware-setting readers follow one pattern: a group descriptor selects the section, a
     * missing section gives an empty map, and each present sub-field adds one entry under a fixed
     * camelCase key. The result is a read-only copy made with toMap(). Bit settings use
     * punctuation descriptors such as ' ', '!', '"' and '#'.
     */
    fun fromReadHardwareSettingGetOperatorDisplayBitSettings(frame: SlaveFrame): Map<String, String> {
        val map = mutableMapOf<String, String>()
        if (!frame.hasSubField('a')) {
            return map.toMap()
        }
        if (frame.get('a').hasSubField(' ')) {
            map.put(
                "accumulatorAutoBacklightLow",
                frame.get('a').get(' ').value
            )
        } else {
            // When the ' ' bit is not a separate sub-field, the group's raw text minus its first
            // character is stored instead, so the key is present whenever the group is.
            val value = frame.get('a').value
            map.put("accumulatorAutoBacklightLow", value.substring(1))
        }
        return map.toMap()
    }

    /**
     * Settings group b adds backlight time, intensity and screensaver from A, C and D. A missing
     * sub-field simply leaves its key out, with no raw-text fallback.
     */
    fun fromReadHardwareSettingGetOperatorDisplaySettings(frame: SlaveFrame): Map<String, String> {
        val map = mutableMapOf<String, String>()
        if (!frame.hasSubField('b')) {
            return map.toMap()
        }
        if (frame.get('b').hasSubField('A')) {
            map.put(
                "autoBacklightOffTime",
                frame.get('b').get('A').value
            )
        }
        if (frame.get('b').hasSubField('C')) {
            map.put(
                "backlightIntensity",
                frame.get('b').get('C').value
            )
        }
        if (frame.get('b').hasSubField('D')) {
            map.put(
                "screensaverKind",
                frame.get('b').get('D').value
            )
        }
        return map.toMap()
    }

    /**
     * Same handling as the operator display bits, applied to group c.
     */
    fun fromReadHardwareSettingGetCustomerDisplayBitSettings(frame: SlaveFrame): Map<String, String> {
        val map = mutableMapOf<String, String>()
        if (!frame.hasSubField('c')) {
            return map.toMap()
        }

        if (frame.get('c').hasSubField(' ')) {
            map.put(
                "accumulatorAutoBacklightLow",
                frame.get('c').get(' ').value
            )
        } else {
            val value = frame.get('c').value
            map.put("accumulatorAutoBacklightLow", value.substring(1))
        }
        return map.toMap()
    }

    /**
     * Group d carries the same A, C and D keys as the operator display, plus colours nested under
     * F.
     */
    fun fromReadHardwareSettingGetCustomerDisplaySettings(frame: SlaveFrame): Map<String, String> {
        val map = mutableMapOf<String, String>()
        if (!frame.hasSubField('d')) {
            return map.toMap()
        }

        if (frame.get('d').hasSubField('A')) {
            map.put(
                "autoBacklightOffTime",
                frame.get('d').get('A').value
            )
        }
        if (frame.get('d').hasSubField('C')) {
            map.put(
                "backlightIntensity",
                frame.get('d').get('C').value
            )
        }
        if (frame.get('d').hasSubField('D')) {
            map.put(
                "screensaverKind",
                frame.get('d').get('D').value
            )
        }
        // All seven colour checks test the same F presence, so once F exists, all of F→A to F→G
        // are read and put in the map together. A missing colour then fails in get() instead of
        // being skipped.
        if (frame.get('d').hasSubField('F')) {
            map.put(
                "allLinesExceptTheSalesItemColor",
                frame.get('d').get('F')
                    .get('A').value
            )
        }
        if (frame.get('d').hasSubField('F')) {
            map.put(
                "backgroundColor",
                frame.get('d').get('F').get('B').value
            )
        }
        if (frame.get('d').hasSubField('F')) {
            map.put(
                "saleItemLineColor",
                frame.get('d').get('F').get('C').value
            )
        }
        if (frame.get('d').hasSubField('F')) {
            map.put(
                "priceXQuantityLineColor",
                frame.get('d').get('F').get('D').value
            )
        }
        if (frame.get('d').hasSubField('F')) {
            map.put(
                "priceColor",
                frame.get('d').get('F').get('E').value
            )
        }
        if (frame.get('d').hasSubField('F')) {
            map.put(
                "subtotalColor",
                frame.get('d').get('F').get('F').value
            )
        }
        if (frame.get('d').hasSubField('F')) {
            map.put(
                "totalColor",
                frame.get('d').get('F').get('G').value
            )
        }
        return map.toMap()
    }

    /**
     * Energy bits in group e use ' ', '"' and '#'. '!' is not read, and with no fallback a group
     * with none of these gives an empty map.
     */
    fun fromReadHardwareSettingGetEnergyBitSettings(frame: SlaveFrame): Map<String, String> {
        val map = mutableMapOf<String, String>()
        if (!frame.hasSubField('e')) {
            return map.toMap()
        }

        if (frame.get('e').hasSubField(' ')) {
            map.put(
                "powerAutoPowerOff",
                frame.get('e').get(' ').value
            )
        }
        if (frame.get('e').hasSubField('"')) {
            map.put(
                "powerKeyboardBlock",
                frame.get('e').get('"').value
            )
        }
        if (frame.get('e').hasSubField('#')) {
            map.put(
                "accumulatorKeyboardBlock",
                frame.get('e').get('#').value
            )
        }
        return map.toMap()
    }

    /**
     * Group f has four timing values, A to D, each added only if present.
     */
    fun fromReadHardwareSettingGetEnergySettings(frame: SlaveFrame): Map<String, String> {
        val map = mutableMapOf<String, String>()
        if (!frame.hasSubField('f')) {
            return map.toMap()
        }
        if (frame.get('f').hasSubField('A')) {
            map.put(
                "powerAutoPowerOffTime",
                frame.get('f').get('A').value
            )
        }
        if (frame.get('f').hasSubField('B')) {
            map.put(
                "accumulatorAutoPowerOffTime",
                frame.get('f').get('B').value
            )
        }
        if (frame.get('f').hasSubField('C')) {
            map.put(
                "powerKeyboardBlockTime",
                frame.get('f').get('C').value
            )
        }
        if (frame.get('f').hasSubField('D')) {
            map.put(
                "accumulatorKeyboardBlockTime",
                frame.get('f').get('D').value
            )
        }
        return map.toMap()
    }

    /**
     * The buzzer bits in group g occupy the four descriptors ' ' through '#' in order.
     */
    fun fromReadHardwareSettingGetBuzzerBitSettings(frame: SlaveFrame): Map<String, String> {
        val map = mutableMapOf<String, String>()
        if (!frame.hasSubField('g')) {
            return map.toMap()
        }
        if (frame.get('g').hasSubField(' ')) {
            map.put(
                "beepOnKeyPressed",
                frame.get('g').get(' ').value
            )
        }
        if (frame.get('g').hasSubField('!')) {
            map.put(
                "beepOnError",
                frame.get('g').get('!').value
            )
        }
        if (frame.get('g').hasSubField('"')) {
            map.put(
                "beepOnOk",
                frame.get('g').get('"').value
            )
        }
        if (frame.get('g').hasSubField('#')) {
            map.put(
                "beepOnLowAccumulator",
                frame.get('g').get('#').value
            )
        }
        return map.toMap()
    }

    /**
     * Group k has a single bit, stored either from its ' ' sub-field or, failing that, from the
     * raw text after the first character.
     */
    fun fromReadHardwareSettingGetUsbHostBitSettings(frame: SlaveFrame): Map<String, String> {
        val map = mutableMapOf<String, String>()
        if (!frame.hasSubField('k')) {
            return map.toMap()
        }

        if (frame.get('k').hasSubField(' ')) {
            map.put(
                "autoBackupEJCard",
                frame.get('k').get(' ').value
            )
        } else {
            val value = frame.get('k').value
            map.put("autoBackupEJCard", value.substring(1))
        }
        return map.toMap()
    }

    /**
     * Printing settings come from group n, sub-fields A to F, each optional, with values kept as
     * text.
     */
    fun fromReadHardwareSettingGetPrintingSettings(frame: SlaveFrame): Map<String, String> {
        val map = mutableMapOf<String, String>()
        if (!frame.hasSubField('n')) {
            return map.toMap()
        }
        if (frame.get('n').hasSubField('A')) {
            map.put(
                "printingDensity",
                frame.get('n').get('A').value
            )
        }
        if (frame.get('n').hasSubField('B')) {
            map.put(
                "autoCuttingMode",
                frame.get('n').get('B').value
            )
        }
        if (frame.get('n').hasSubField('C')) {
            map.put(
                "generatorMainLineMax",
                frame.get('n').get('C').value
            )
        }
        if (frame.get('n').hasSubField('D')) {
            map.put(
                "generatorAddLineMaxLen",
                frame.get('n').get('D').value
            )
        }
        if (frame.get('n').hasSubField('E')) {
            map.put(
                "printableGraphicFactor",
                frame.get('n').get('E').value
            )
        }
        if (frame.get('n').hasSubField('F')) {
            map.put(
                "descriptionLineMaxLen",
                frame.get('n').get('F').value
            )
        }
        return map.toMap()
    }

    /**
     * Bluetooth bits use ' ', '!' and '"' in group o.
     */
    fun fromReadHardwareSettingGetBluetoothBitSettings(frame: SlaveFrame): Map<String, String> {
        val map = mutableMapOf<String, String>()
        if (!frame.hasSubField('o')) {
            return map.toMap()
        }
        if (frame.get('o').hasSubField(' ')) {
            map.put(
                "bluetoothPresent",
                frame.get('o').get(' ').value
            )
        }
        if (frame.get('o').hasSubField('!')) {
            map.put(
                "bluetoothOn",
                frame.get('o').get('!').value
            )
        }
        if (frame.get('o').hasSubField('"')) {
            map.put(
                "bluetoothMaster",
                frame.get('o').get('"').value
            )
        }
        return map.toMap()
    }

    /**
     * Bluetooth settings in group p: pairing address, PIN and transmission protocol, from A, B and
     * C.
     */
    fun fromReadHardwareSettingGetBluetoothSettings(frame: SlaveFrame): Map<String, String> {
        val map = mutableMapOf<String, String>()
        if (!frame.hasSubField('p')) {
            return map.toMap()
        }
        if (frame.get('p').hasSubField('A')) {
            map.put(
                "bluetoothPairDeviceAddress",
                frame.get('p').get('A').value
            )
        }
        if (frame.get('p').hasSubField('B')) {
            map.put(
                "bluetoothPin",
                frame.get('p').get('B').value
            )
        }
        if (frame.get('p').hasSubField('C')) {
            map.put(
                "transmissionProtocol",
                frame.get('p').get('C').value
            )
        }
        return map.toMap()

    }

    /**
     * WiFi bits in group q follow the same four-descriptor layout as the buzzer bits, ' ' through
     * '#'.
     */
    fun fromReadHardwareSettingGetWifiBitSettings(frame: SlaveFrame): Map<String, String> {
        val map = mutableMapOf<String, String>()
        if (!frame.hasSubField('q')) {
            return map.toMap()
        }

        if (frame.get('q').hasSubField(' ')) {
            map.put(
                "wifiPresent",
                frame.get('q').get(' ').value
            )
        }
        if (frame.get('q').hasSubField('!')) {
            map.put(
                "wifiOn",
                frame.get('q').get('!').value
            )
        }
        if (frame.get('q').hasSubField('"')) {
            map.put(
                "wifiIpMode",
                frame.get('q').get('"').value
            )
        }
        if (frame.get('q').hasSubField('#')) {
            map.put(
                "wifiIpDHCPClient",
                frame.get('q').get('#').value
            )
        }
        return map.toMap()
    }

    /**
     * Group r supplies WiFi credentials and IP configuration from A, B, D and F–K. C and E are not
     * read.
     */
    fun fromReadHardwareSettingGetWifiSettings(frame: SlaveFrame): Map<String, String> {
        val map = mutableMapOf<String, String>()
        if (!frame.hasSubField('r')) {
            return map.toMap()
        }

        if (frame.get('r').hasSubField('A')) {
            map.put(
                "wifiPassword",
                frame.get('r').get('A').value
            )
        }
        if (frame.get('r').hasSubField('B')) {
            map.put(
                "wifiSSID",
                frame.get('r').get('B').value
            )
        }
        if (frame.get('r').hasSubField('D')) {
            map.put(
                "transmissionProtocol",
                frame.get('r').get('D').value
            )
        }
        if (frame.get('r').hasSubField('F')) {
            map.put(
                "wifiIpAddress",
                frame.get('r').get('F').value
            )
        }
        if (frame.get('r').hasSubField('G')) {
            map.put(
                "wifiIpMask",
                frame.get('r').get('G').value
            )
        }
        if (frame.get('r').hasSubField('H')) {
            map.put(
                "wifiIpGateway",
                frame.get('r').get('H').value
            )
        }
        if (frame.get('r').hasSubField('I')) {
            map.put(
                "wifiIpDNS",
                frame.get('r').get('I').value
            )
        }
        if (frame.get('r').hasSubField('J')) {
            map.put(
                "wifiIpPort",
                frame.get('r').get('J').value
            )
        }
        if (frame.get('r').hasSubField('K')) {
            map.put(
                "wifiIpServer",
                frame.get('r').get('K').value
            )
        }
        return map.toMap()
    }

    /**
     * USB presence is a single bit with the same raw-text fallback as the accumulator backlight
     * bit.
     */
    fun fromReadHardwareSettingGetUsbBitSettings(frame: SlaveFrame): Map<String, String> {
        val map = mutableMapOf<String, String>()
        if (!frame.hasSubField('s')) {
            return map.toMap()
        }
        if (frame.get('s').hasSubField(' ')) {
            map.put(
                "usbPresent",
                frame.get('s').get(' ').value
            )
        } else {
            val value = frame.get('s').value
            map.put("usbPresent", value.substring(1))
        }
        return map.toMap()
    }

    /**
     * Here the fallback is chosen by the D sub-field, not by ' '. Without D, the group text minus
     * its first character is stored as the protocol.
     */
    fun fromReadHardwareSettingGetUsbSettings(frame: SlaveFrame): Map<String, String> {
        val map = mutableMapOf<String, String>()
        if (!frame.hasSubField('t')) {
            return map.toMap()
        }
        if (frame.get('t').hasSubField('D')) {
            map.put(
                "transmissionProtocol",
                frame.get('t').get('D').value
            )
        } else {
            val value = frame.get('t').value
            map.put("transmissionProtocol", value.substring(1))
        }
        return map.toMap()
    }

    /**
     * RS presence follows the same single-bit pattern as USB presence, on group u.
     */
    fun fromReadHardwareSettingGetRsBitSettings(frame: SlaveFrame): Map<String, String> {
        val map = mutableMapOf<String, String>()
        if (!frame.hasSubField('u')) {
            return map.toMap()
        }
        if (frame.get('u').hasSubField(' ')) {
            map.put(
                "RSPresent",
                frame.get('u').get(' ').value
            )
        } else {
            val value = frame.get('u').value
            map.put("RSPresent", value.substring(1))
        }
        return map.toMap()
    }

    /**
     * Unlike fromReadHardwareSettingGetLanguageSettings, there is no presence check: group w must
     * exist. Its raw text minus the first character is returned.
     */
    fun getLanguageCodeFromHardwareSettingsFrame(slaveFrame: SlaveFrame): String {
        val value = slaveFrame.get('w').value
        return value.substring(1)
    }

    /**
     * B is passed as the first constructor argument and A as the second. Keep this order if
     * HardwareAndSoftwareId's parameters change.
     */
    fun getIdFromHardwareSettingsFrame(slaveFrame: SlaveFrame): HardwareAndSoftwareId {
        return HardwareAndSoftwareId(
            slaveFrame.get('B').value,
            slaveFrame.get('A').value
        )
    }

    /**
     * When w has no A sub-field, this stores the same trimmed raw text that
     * getLanguageCodeFromHardwareSettingsFrame returns, under the key transmissionProtocol.
     */
    fun fromReadHardwareSettingGetLanguageSettings(frame: SlaveFrame): Map<String, String> {
        val map = mutableMapOf<String, String>()
        if (!frame.hasSubField('w')) {
            return map.toMap()
        }
        if (frame.get('w').hasSubField('A')) {
            map.put(
                "transmissionProtocol",
                frame.get('w').get('A').value
            )
        } else {
            val value = frame.get('w').value
            map.put("transmissionProtocol", value.substring(1))
        }
        return map.toMap()
    }

    /**
     * Timeout configuration is split across two groups: this bit in x and the value in y.
     */
    fun fromReadHardwareSettingGetTimeoutBitSettings(frame: SlaveFrame): Map<String, String> {
        val map = mutableMapOf<String, String>()
        if (!frame.hasSubField('x')) {
            return map.toMap()
        }
        if (frame.get('x').hasSubField(' ')) {
            map.put(
                "timeoutActive",
                frame.get('x').get(' ').value
            )
        }
        return map.toMap()
    }

    /**
     * The timeout value is kept as the raw text of y→A.
     */
    fun fromReadHardwareSettingGetTimeoutSettings(frame: SlaveFrame): Map<String, String> {
        val map = mutableMapOf<String, String>()
        if (!frame.hasSubField('y')) {
            return map.toMap()
        }
        if (frame.get('y').hasSubField('A')) {
            map.put(
                "timeoutValue",
                frame.get('y').get('A').value
            )
        }
        return map.toMap()
    }

    /**
     * RS port protocol and baud rate come from group v, D and E. Baud rate stays text, not a
     * number.
     */
    fun fromReadHardwareSettingGetRsSettings(frame: SlaveFrame): Map<String, String> {
        val map = mutableMapOf<String, String>()
        if (!frame.hasSubField('v')) {
            return map.toMap()
        }
        if (frame.get('v').hasSubField('D')) {
            map.put(
                "transmissionProtocol",
                frame.get('v').get('D').value
            )
        }
        if (frame.get('v').hasSubField('E')) {
            map.put(
                "transmissionBaudRate",
                frame.get('v').get('E').value
            )
        }
        return map.toMap()
    }

    /**
     * External display and Ethernet groups use uppercase descriptors (A, B, E, F), which in this
     * frame name whole sections rather than the sub-fields used by other commands.
     */
    fun fromReadHardwareSettingGetExternalDisplayBitSettings(frame: SlaveFrame): Map<String, String> {
        val map = mutableMapOf<String, String>()
        if (!frame.hasSubField('A')) {
            return map.toMap()
        }
        if (frame.get('A').hasSubField(' ')) {
            map.put(
                "accumulatorAutoBacklightLow",
                frame.get('A').get(' ').value
            )
        }
        return map.toMap()
    }

    /**
     * Mirrors fromReadHardwareSettingGetCustomerDisplaySettings on group B, including the rule
     * that F's presence causes all seven colour sub-fields to be read.
     */
    fun fromReadHardwareSettingGetExternalDisplaySettings(frame: SlaveFrame): Map<String, String> {
        val map = mutableMapOf<String, String>()
        if (!frame.hasSubField('B')) {
            return map.toMap()
        }
        if (frame.get('B').hasSubField('A')) {
            map.put(
                "autoBacklightOffTime",
                frame.get('B').get('A').value
            )
        }
        if (frame.get('B').hasSubField('C')) {
            map.put(
                "backlightIntensity",
                frame.get('B').get('C').value
            )
        }
        if (frame.get('B').hasSubField('D')) {
            map.put(
                "screensaverKind",
                frame.get('B').get('D').value
            )
        }
        if (frame.get('B').hasSubField('F')) {
            map.put(
                "allLinesExceptTheSalesItemColor",
                frame.get('B').get('F')
                    .get('A').value
            )
        }
        if (frame.get('B').hasSubField('F')) {
            map.put(
                "backgroundColor",
                frame.get('B').get('F').get('B').value
            )
        }
        if (frame.get('B').hasSubField('F')) {
            map.put(
                "saleItemLineColor",
                frame.get('B').get('F').get('C').value
            )
        }
        if (frame.get('B').hasSubField('F')) {
            map.put(
                "priceXQuantityLineColor",
                frame.get('B').get('F').get('D').value
            )
        }
        if (frame.get('B').hasSubField('F')) {
            map.put(
                "priceColor",
                frame.get('B').get('F').get('E').value
            )
        }
        if (frame.get('B').hasSubField('F')) {
            map.put(
                "subtotalColor",
                frame.get('B').get('F').get('F').value
            )
        }
        if (frame.get('B').hasSubField('F')) {
            map.put(
                "totalColor",
                frame.get('B').get('F').get('G').value
            )
        }
        return map.toMap()
    }

    /**
     * IP mode ('"') and DHCP client ('#') are read only when the presence bit ' ' exists as a
     * sub-field. Otherwise only ethernetPresent is set, from the raw text after the first
     * character.
     */
    fun fromReadHardwareSettingGetEthernetBitSettings(frame: SlaveFrame): Map<String, String> {
        val map = mutableMapOf<String, String>()
        if (!frame.hasSubField('E')) {
            return map.toMap()
        }
        if (frame.get('E').hasSubField(' ')) {
            map.put(
                "ethernetPresent",
                frame.get('E').get(' ').value
            )
            if (frame.get('E').hasSubField('"')) {
                map.put(
                    "ethernetIpMode",
                    frame.get('E').get('"').value
                )
            }
            if (frame.get('E').hasSubField('#')) {
                map.put(
                    "ethernetIpDHCPClient",
                    frame.get('E').get('#').value
                )
            }
        } else {
            val value = frame.get('E').value
            map.put("ethernetPresent", value.substring(1))
        }
        return map.toMap()
    }

    /**
     * Ethernet settings use the same descriptors as the WiFi IP fields (D and F–K) inside group F,
     * but with ethernet key names.
     */
    fun fromReadHardwareSettingGetEthernetSettings(frame: SlaveFrame): Map<String, String> {
        val map = mutableMapOf<String, String>()
        if (!frame.hasSubField('F')) {
            return map.toMap()
        }

        if (frame.get('F').hasSubField('D')) {
            map.put(
                "transmissionProtocol",
                frame.get('F').get('D').value
            )
        }
        if (frame.get('F').hasSubField('F')) {
            map.put(
                "ethernetIpAddress",
                frame.get('F').get('F').value
            )
        }
        if (frame.get('F').hasSubField('G')) {
            map.put(
                "ethernetIpMask",
                frame.get('F').get('G').value
            )
        }
        if (frame.get('F').hasSubField('H')) {
            map.put(
                "ethernetIpGateway",
                frame.get('F').get('H').value
            )
        }
        if (frame.get('F').hasSubField('I')) {
            map.put(
                "ethernetIpDNS",
                frame.get('F').get('I').value
            )
        }
        if (frame.get('F').hasSubField('J')) {
            map.put(
                "ethernetIpPort",
                frame.get('F').get('J').value
            )
        }
        if (frame.get('F').hasSubField('K')) {
            map.put(
                "ethernetIpServer",
                frame.get('F').get('K').value
            )
        }
        return map.toMap()
    }

    /**
     * U's raw text, minus its first character and with a decimal comma turned into a dot, is
     * scaled to hundredths and rounded. A tail of 1234,56 gives 123456. Math.round returns a Long,
     * and toInt keeps only its low 32 bits.
     */
    fun fromReadClerkCountersGetClerkTotal(frame: SlaveFrame): Int {
        val value = frame.get('U').value.substring(1).replace(',', '.')
        return Math.round(value.toDouble() * 100).toInt()
    }

    fun fromReadClerkCountersGetClerkRegisteredCurrency(
        frame: SlaveFrame,
        paymentMethodNumber: Int
    ): Int {
        // Methods 1–6 map to U→A…F. Every other number, including 0, 7 and negatives, reads U→G.
        val value: Double = when (paymentMethodNumber) {
            1 -> frame.get('U').get('A').doubleValue()
            2 -> frame.get('U').get('B').doubleValue()
            3 -> frame.get('U').get('C').doubleValue()
            4 -> frame.get('U').get('D').doubleValue()
            5 -> frame.get('U').get('E').doubleValue()
            6 -> frame.get('U').get('F').doubleValue()
            else -> frame.get('U').get('G').doubleValue()
        }
        // Amounts are returned in hundredths, rounded to the nearest whole unit, so 7.99 becomes
        // 799.
        return Math.round(value * 100).toInt()
    }

    fun fromReadClerkCountersGetClerkForeignCurrency(
        frame: SlaveFrame,
        foreignCurrencyNumber: Int
    ): Int {
        // Currencies 1–7 map to U→A…G, and any other number falls through to U→H.
        val value: Double = when (foreignCurrencyNumber) {
            1 -> frame.get('U').get('A').doubleValue()
            2 -> frame.get('U').get('B').doubleValue()
            3 -> frame.get('U').get('C').doubleValue()
            4 -> frame.get('U').get('D').doubleValue()
            5 -> frame.get('U').get('E').doubleValue()
            6 -> frame.get('U').get('F').doubleValue()
            7 -> frame.get('U').get('G').doubleValue()
            else -> frame.get('U').get('H').doubleValue()
        }
        return Math.round(value * 100).toInt()
    }

    fun fromReadClerkCountersGetClerkFiscalPrintout(
        frame: SlaveFrame,
        type: ClerkCounterFiscalPrintout
    ): Int {
        // The first three enum cases map to U→A, U→B and U→C. Every remaining case shares U→D.
        return when (type) {
            ClerkCounterFiscalPrintout.NumberOfReceiptsIssued -> frame.get('U').get('A').intValue()
            ClerkCounterFiscalPrintout.NumberOfReceiptsCanceled -> frame.get('U').get('B').intValue()
            ClerkCounterFiscalPrintout.NumberOfInvoiceIssued -> frame.get('U').get('C').intValue()
            else -> frame.get('U').get('D').intValue()
        }
    }

    fun fromReadClerkCountersGetClerkDate(frame: SlaveFrame): DateTimeType {
        // The raw U→F text goes straight to DateTimeType's string constructor, which does all the
        // parsing.
        return DateTimeType(frame.get('U').get('F').value)
    }

    /**
     * The operator name is returned as raw text from K.
     */
    fun fromReadOperatorNameGetName(frame: SlaveFrame): String {
        return frame.get('K').value
    }

    /**
     * The device number is returned as text from F, not converted to a number.
     */
    fun fromReadDeviceNumberGetNumber(frame: SlaveFrame): String {
        return frame.get('F').value
    }

    /**
     * PLU (A), name (B) and tax rate (C) are required, and a failure in any of them escapes. Each
     * later field is read in its own try with an empty catch. A missing or unparsable field leaves
     * the Article's default, and one bad field does not stop the rest.
     */
    fun fromReadArticleFrameGetArticle(frame: SlaveFrame): Article {
        val plu = frame.get('A').intValue()
        val name = frame.get('B').value
        val taxRate = TaxRateSymbol.from(frame.get('C').intValue())
        val article = Article(plu, name, taxRate)
        try {
            article.groupNumber = frame.get('D').intValue()
        } catch (e: Exception) {
        }
        try {
            article.quantityPrecision = frame.get('E').intValue()
        } catch (e: Exception) {
        }

        try {
            article.unitNumber = frame.get('F').intValue()
        } catch (e: Exception) {

        }
        try {
            article.saleBlock = frame.get('G').booleanValue()
        } catch (e: Exception) {

        }
        try {
            article.barkode = frame.get('H').value
        } catch (e: Exception) {

        }
        try {
            // The price is converted from the device's decimal form to an integer with
            // doubleToInt(), which is called without a precision argument.
            article.price = frame.get('I').doubleValue().doubleToInt()
        } catch (e: Exception) {

        }
        try {
            article.isPack = frame.get('J').booleanValue()
        } catch (e: Exception) {

        }
        try {
            article.discountSurchargeBlock = frame.get('K').booleanValue()
        } catch (e: Exception) {

        }
        try {
            article.allowFreePrice = frame.get('L').booleanValue()
        } catch (e: Exception) {

        }
        try {
            article.onHandyList = frame.get('M').booleanValue()
        } catch (e: Exception) {

        }
        try {
            article.scaleNumber = frame.get('N').intValue()
        } catch (e: Exception) {

        }
        try {
            article.lastSaleDataTime = frame.get('O').value
        } catch (e: Exception) {

        }
        try {
            article.linkPlu = frame.get('P').intValue()
        } catch (e: Exception) {

        }
        return article
    }

    /**
     * Q carries the next PLU number after the one read, which callers can use to step through the
     * article list.
     */
    fun fromReadArticleGetNExtPLU(frame: SlaveFrame): Int {
        return frame.get('Q').intValue()
    }

    /**
     * The following four readers take single integers from R, S, T and U of the
     * article-information reply.
     */
    fun fromReadArticleInformationGetMaxQuantityOfArticle(frame: SlaveFrame): Int {
        return frame.get('R').intValue()
    }

    /**
     * S holds the free PLU number, read as an integer.
     */
    fun fromReadArticleInformationGetFreePLuNumber(frame: SlaveFrame): Int {
        return frame.get('S').intValue()
    }

    /**
     * The lowest defined PLU is the integer in T.
     */
    fun fromReadArticleInformationGetMinDefPlu(frame: SlaveFrame): Int {
        return frame.get('T').intValue()
    }

    /**
     * The highest defined PLU is the integer in U.
     */
    fun fromReadArticleInformationGetMaxDefPlu(frame: SlaveFrame): Int {
        return frame.get('U').intValue()
    }

    /**
     * Gives the pair (V→A as int, V→B as text). Any failure, such as a reply without V, becomes
     * null, so callers treat null as the end of the list or no barcode rather than as an error.
     */
    fun fromReadAdditionalBarcodeGetPair(frame: SlaveFrame): Pair<Int, String>? {
        return try {
            Pair(
                frame.get('V').get('A').intValue(),
                frame.get('V').get('B').value
            )
        } catch (e: Exception) {
            null
        }
    }

    /**
     * The counter comes from group C: PLU from A, amount from C converted with doubleToInt(2), and
     * quantity from B kept as text. Any failure returns null instead of throwing.
     */
    fun fromReadSaleCountersGetCounter(frame: SlaveFrame): CashRegisterCounters? {
        return try {
            val counter = CashRegisterCounters()
            counter.pluNumber = frame.get('C').get('A').intValue()
            counter.amount = frame.get('C').get('C').doubleValue().doubleToInt(2)
            counter.quantity = frame.get('C').get('B').value
            counter
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Same layout as fromReadSaleCountersGetCounter, read from group D, with null on any failure.
     */
    fun fromReadReturnCountersGetCounter(frame: SlaveFrame): CashRegisterCounters? {
        return try {
            val counter = CashRegisterCounters()
            counter.pluNumber = frame.get('D').get('A').intValue()
            counter.amount = frame.get('D').get('C').doubleValue().doubleToInt(2)
            counter.quantity = frame.get('D').get('B').value
            counter
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Always returns seven pairs, A to G, from K. Commas are removed before toInt, so "12,50"
     * becomes 1250. A missing rate or non-numeric text throws.
     */
    fun fromReadTotalizersGetToltalizers(frame: SlaveFrame): Array<Pair<TaxRateSymbol, Int>> {
        return arrayOf(
            Pair(TaxRateSymbol.A, frame.get('K').get('A').value.replace(",", "").toInt()),
            Pair(TaxRateSymbol.B, frame.get('K').get('B').value.replace(",", "").toInt()),
            Pair(TaxRateSymbol.C, frame.get('K').get('C').value.replace(",", "").toInt()),
            Pair(TaxRateSymbol.D, frame.get('K').get('D').value.replace(",", "").toInt()),
            Pair(TaxRateSymbol.E, frame.get('K').get('E').value.replace(",", "").toInt()),
            Pair(TaxRateSymbol.F, frame.get('K').get('F').value.replace(",", "").toInt()),
            Pair(TaxRateSymbol.G, frame.get('K').get('G').value.replace(",", "").toInt())
        )

    }

    /**
     * The item name is returned as raw text from M.
     */
    fun fromReadReceiptItemBufferNameGetName(frame: SlaveFrame): String {
        return frame.get('M').value
    }

    /**
     * Reads the first six characters as two-digit year, month and day and writes them into the
     * given object. It returns that same instance, so callers can assign the result back.
     */
    private fun insertDateToDateType(dateFormat: String, date: DateTimeType): DateTimeType {
        date.year = dateFormat.substring(0, 2).toInt()
        date.month = dateFormat.substring(2, 4).toInt()
        date.day = dateFormat.substring(4, 6).toInt()
        return date
    }

    /**
     * Same approach for time: characters 0–5 become hour, minute and second on the given object.
     * The buffer builders call it after insertDateToDateType on the same DateTimeType.
     */
    private fun insertTimeToDateType(
        timeFormat: String,
        date: DateTimeType
    ): DateTimeType {
        date.hour = timeFormat.substring(0, 2).toInt()
        date.min = timeFormat.substring(2, 4).toInt()
        date.sec = timeFormat.substring(4, 6).toInt()
        return date
    }

    /**
     * Handles every O→A code that fromReadReceiptBufferGetLine does not route elsewhere. Only
     * codes 1, 10–12 and 18–21 are recognised, and any other code throws a plain Exception here.
     */
    private fun getBufferFiscalLine(frame: SlaveFrame): BufferLineFiscalLine {
        val fiscalLine = BufferLineFiscalLine()
        val type = when (frame.get('O').get('A').intValue()) {
            1 -> FiscalLineType.SellOrReturnPackageInReceipt
            10 -> FiscalLineType.CorrectionInReceipt
            11 -> FiscalLineType.SellOrPackageReturnInCanceledReceipt
            12 -> FiscalLineType.CorrectedPositionInCanceledReceipt
            18 -> FiscalLineType.SellOrReturnPackageInInvoice
            19 -> FiscalLineType.CorrectionInInvoice
            20 -> FiscalLineType.SellOrPackageReturnInCanceledInvoice
            21 -> FiscalLineType.CorrectedPositionInCanceledInvoice
            else -> throw Exception()
        }
        fiscalLine.lineType = type
        fiscalLine.fiscalReportNumber = frame.get('O').get('B').intValue()
        fiscalLine.receiptNumber = frame.get('O').get('C').intValue()
        fiscalLine.receiptItemNumber = frame.get('O').get('D').intValue()
        fiscalLine.isReturn = frame.get('O').get('E').booleanValue()
        fiscalLine.pluNumber = frame.get('O').get('F').intValue()
        fiscalLine.saleQuantity = frame.get('O').get('G').value
        fiscalLine.saleAmountFinal = frame.get('O').get('H').value
        // Date (I) and time (J) are written in two steps into the same bufferItemDate, so both
        // must be present for a complete timestamp.
        fiscalLine.bufferItemDate = insertDateToDateType(frame.get('O').get('I').value, fiscalLine.bufferItemDate)
        fiscalLine.bufferItemDate = insertTimeToDateType(frame.get('O').get('J').value, fiscalLine.bufferItemDate)
        fiscalLine.taxRate = TaxRateSymbol.from(frame.get('O').get('K').intValue())
        fiscalLine.clerkNumber = frame.get('O').get('L').intValue()
        fiscalLine.saleAmountTransit = frame.get('O').get('M').value
        fiscalLine.saleAmountInit = frame.get('O').get('N').value
        fiscalLine.salesmanNumber = frame.get('O').get('O').intValue()
        fiscalLine.barcode = frame.get('O').get('P').value
        fiscalLine.printoutNumber = frame.get('O').get('R').intValue()

        // The price-modification flags are eight bits in O→Q, read from descriptors ' ' through
        // '\'' in ASCII order. Any missing bit makes its get() call fail.
        fiscalLine.priceModification.grantedByCardToReceipt = frame.get('O').get('Q').get(' ').booleanValue()
        fiscalLine.priceModification.manuallyGrantedToReceipt = frame.get('O').get('Q').get('!').booleanValue()
        fiscalLine.priceModification.automaticDiscount = frame.get('O').get('Q').get('\"').booleanValue()
        fiscalLine.priceModification.automaticGrantedToReceipt = frame.get('O').get('Q').get('#').booleanValue()
        fiscalLine.priceModification.automaticGrantedToGroupInReceipt = frame.get('O').get('Q').get('$').booleanValue()
        fiscalLine.priceModification.automaticGrantedToPosition = frame.get('O').get('Q').get('%').booleanValue()
        fiscalLine.priceModification.surchargeGrantedManuallyOrAutomaticToPosition = frame.get('O').get('Q').get('&').booleanValue()
        fiscalLine.priceModification.discountGrantedManuallyOrAutomaticToPosition = frame.get('O').get('Q').get('\'').booleanValue()
        return fiscalLine
    }

    /**
     * Code 3 (receipt discount card): report number, receipt number, percent as text, card text,
     * and the printout number from R.
     */
    private fun getDiscountCard(frame: SlaveFrame): BufferLineReceiptDiscountByDiscountCard {
        val fiscalLine = BufferLineReceiptDiscountByDiscountCard()
        fiscalLine.fiscalReportNumber = frame.get('O').get('B').intValue()
        fiscalLine.receiptNumber = frame.get('O').get('C').intValue()
        fiscalLine.percentDiscount = frame.get('O').get('D').value
        fiscalLine.cardText = frame.get('O').get('E').value
        fiscalLine.printoutNumber = frame.get('O').get('R').intValue()
        return fiscalLine
    }

    /**
     * Code 4 (receipt payment): payment and currency numbers, a change flag, and the amount both
     * in the currency and in the basic currency, kept as text.
     */
    private fun getPaymentInReceipt(frame: SlaveFrame): BufferLinePaymentInReceipt {
        val fiscalLine = BufferLinePaymentInReceipt()
        fiscalLine.fiscalReportNumber = frame.get('O').get('B').intValue()
        fiscalLine.receiptNumber = frame.get('O').get('C').intValue()
        fiscalLine.paymentNumber = frame.get('O').get('D').intValue()
        fiscalLine.currencyNumber = frame.get('O').get('E').intValue()
        fiscalLine.isChange = frame.get('O').get('F').booleanValue()
        fiscalLine.amountInCurrency = frame.get('O').get('G').value
        fiscalLine.amountInBasicCurrency = frame.get('O').get('H').value
        fiscalLine.printoutNumber = frame.get('O').get('R').intValue()
        return fiscalLine
    }

    /**
     * Code 5: here B and C are the clerk and clerk shift numbers, not report and receipt numbers.
     * Date comes from H and time from I.
     */
    private fun getPayInOrOutOrInit(frame: SlaveFrame): BufferLinePayInOrOutOrInitial {
        val fiscalLine = BufferLinePayInOrOutOrInitial()
        fiscalLine.clerkNumber = frame.get('O').get('B').intValue()
        fiscalLine.clerkShiftNumber = frame.get('O').get('C').intValue()
        fiscalLine.paymentNumber = frame.get('O').get('D').intValue()
        fiscalLine.currencyNumber = frame.get('O').get('E').intValue()
        fiscalLine.amountMeaning = AmountMeaning.fromValue(frame.get('O').get('F').intValue())
        fiscalLine.amountInCurrency = frame.get('O').get('G').value

        fiscalLine.bufferItemDate = insertDateToDateType(frame.get('O').get('H').value, fiscalLine.bufferItemDate)
        fiscalLine.bufferItemDate = insertTimeToDateType(frame.get('O').get('I').value, fiscalLine.bufferItemDate)
        return fiscalLine
    }

    /**
     * Code 6 carries two timestamps: shift start from H and I, and shift end from J and K, each
     * built with the date helper first and then the time helper.
     */
    private fun getFinancialInformation(frame: SlaveFrame): BufferLineShiftEndFinancialInformation {
        val fiscalLine = BufferLineShiftEndFinancialInformation()
        fiscalLine.clerkNumber = frame.get('O').get('B').intValue()
        fiscalLine.clerkShiftNumber = frame.get('O').get('C').intValue()
        fiscalLine.paymentNumber = frame.get('O').get('D').intValue()
        fiscalLine.currencyNumber = frame.get('O').get('E').intValue()
        fiscalLine.amountMeaning = AmountMeaning.fromValue(frame.get('O').get('F').intValue())
        fiscalLine.amountInCurrency = frame.get('O').get('G').value
        fiscalLine.startShiftDate = insertDateToDateType(frame.get('O').get('H').value, fiscalLine.startShiftDate)
        fiscalLine.startShiftDate = insertTimeToDateType(frame.get('O').get('I').value, fiscalLine.startShiftDate)
        fiscalLine.endShiftDate = insertDateToDateType(frame.get('O').get('J').value, fiscalLine.endShiftDate)
        fiscalLine.endShiftDate = insertTimeToDateType(frame.get('O').get('K').value, fiscalLine.endShiftDate)
        return fiscalLine
    }

    /**
     * Code 7: per-shift counts are read as integers, amounts as raw text. Timestamp comes from D
     * and E.
     */
    private fun getStaticInformation1(frame: SlaveFrame): BufferLineShiftEndStaticInformation1 {
        val fiscalLine = BufferLineShiftEndStaticInformation1()
        fiscalLine.clerkNumber = frame.get('O').get('B').intValue()
        fiscalLine.clerkShiftNumber = frame.get('O').get('C').intValue()
        fiscalLine.bufferItemTime = insertDateToDateType(frame.get('O').get('D').value, fiscalLine.bufferItemTime)

        fiscalLine.bufferItemTime = insertTimeToDateType(frame.get('O').get('E').value, fiscalLine.bufferItemTime)
        fiscalLine.clerkShiftReceiptNumber = frame.get('O').get('F').intValue()

        fiscalLine.clerkShiftReceiptAmount = frame.get('O').get('G').value
        fiscalLine.clerkShiftCorrectItemNumber = frame.get('O').get('H').intValue()

        fiscalLine.clerkShiftCorrectItemAmount = frame.get('O').get('I').value
        fiscalLine.clerkShiftCancelReceiptNumber = frame.get('O').get('J').intValue()

        fiscalLine.clerkShiftCancelReceiptAmount = frame.get('O').get('K').value
        fiscalLine.clerkShiftDrawerOpenNumber = frame.get('O').get('L').intValue()

        fiscalLine.clerkShiftInvoiceNumber = frame.get('O').get('M').intValue()
        fiscalLine.clerkShiftCancelInvoiceNumber = frame.get('O').get('N').intValue()

        fiscalLine.clerkShiftCancelInvoiceAmount = frame.get('O').get('O').value
        fiscalLine.clerkShiftInvoiceAmount = frame.get('O').get('P').value
        return fiscalLine
    }

    /**
     * Code 8: discount, surcharge and pack amounts from F–K, all kept as text.
     */
    private fun getStaticInformation2(frame: SlaveFrame): BufferLineShiftEndStaticInformation2 {
        val fiscalLine = BufferLineShiftEndStaticInformation2()
        fiscalLine.clerkNumber = frame.get('O').get('B').intValue()
        fiscalLine.clerkShiftNumber = frame.get('O').get('C').intValue()
        fiscalLine.bufferItemDate = insertDateToDateType(frame.get('O').get('D').value, fiscalLine.bufferItemDate)

        fiscalLine.bufferItemDate = insertTimeToDateType(frame.get('O').get('E').value, fiscalLine.bufferItemDate)
        fiscalLine.itemDiscountAmount = frame.get('O').get('F').value

        fiscalLine.receiptDiscountAmount = frame.get('O').get('G').value
        fiscalLine.itemSurchargeAmount = frame.get('O').get('H').value

        fiscalLine.receiptSurchargeAmount = frame.get('O').get('I').value
        fiscalLine.packReturnAmount = frame.get('O').get('J').value

        fiscalLine.packSaleAmount = frame.get('O').get('K').value

        return fiscalLine
    }

    /**
     * Code 17: cancel amounts and cash-back stay text, and barcode and keyboard item counts are
     * integers.
     */
    private fun getStaticInformation3(frame: SlaveFrame): BufferLineShiftEndStaticInformation3 {
        val fiscalLine = BufferLineShiftEndStaticInformation3()
        fiscalLine.clerkNumber = frame.get('O').get('B').intValue()
        fiscalLine.clerkShiftNumber = frame.get('O').get('C').intValue()
        fiscalLine.bufferItemDate = insertDateToDateType(frame.get('O').get('D').value, fiscalLine.bufferItemDate)

        fiscalLine.bufferItemDate = insertTimeToDateType(frame.get('O').get('E').value, fiscalLine.bufferItemDate)
        fiscalLine.cancelDiscountAmount = frame.get('O').get('F').value

        fiscalLine.cancelSurchargeAmount = frame.get('O').get('G').value
        fiscalLine.sellByBarcodeItemNumber = frame.get('O').get('H').intValue()

        fiscalLine.sellByKeyBoardItemNumber = frame.get('O').get('I').intValue()
        fiscalLine.caschBackAmount = frame.get('O').get('J').value

        return fiscalLine
    }

    /**
     * Code 13 (login): B is the previous clerk and F the clerk logging in. The status bits in G
     * start at '"', so ' ' and '!' are not read.
     */
    private fun getLogin(frame: SlaveFrame): BufferLineClerkLogin {
        val fiscalLine = BufferLineClerkLogin()
        fiscalLine.previousClerkNumber = frame.get('O').get('B').intValue()
        fiscalLine.clerkShiftNumber = frame.get('O').get('C').intValue()
        fiscalLine.bufferItemDate = insertDateToDateType(frame.get('O').get('D').value, fiscalLine.bufferItemDate)

        fiscalLine.bufferItemDate = insertTimeToDateType(frame.get('O').get('E').value, fiscalLine.bufferItemDate)
        fiscalLine.loginClerkNumber = frame.get('O').get('F').intValue()

        fiscalLine.clerkBits.isPasswordIncorect = frame.get('O').get('G').get('"').booleanValue()
        fiscalLine.clerkBits.isCancelLoginOrInitialAmount = frame.get('O').get('G').get('#').booleanValue()
        fiscalLine.clerkBits.isSpecialPassword = frame.get('O').get('G').get('$').booleanValue()
        fiscalLine.clerkBits.isCashierShiftOpenedDuringLogin = frame.get('O').get('G').get('%').booleanValue()
        fiscalLine.clerkBits.isPassEnteredFromReaderInSaleModeOrInLoginFunction = frame.get('O').get('G').get('&').booleanValue()

        fiscalLine.clerkBits.isPassEnteredFromReaderInSaleMode = frame.get('O').get('G').get('\'').booleanValue()
        fiscalLine.isEnteringPassWasInterrupted = frame.get('O').get('H').booleanValue()

        fiscalLine.enteredPassword = frame.get('O').get('I').value
        return fiscalLine
    }

    /**
     * Code 14 (logout): date and time come from D and E, and C is skipped. F maps to
     * ClerkLogoutMethod.
     */
    private fun getLogout(frame: SlaveFrame): BufferLineClerkLogout {
        val fiscalLine = BufferLineClerkLogout()
        fiscalLine.clerkNumber = frame.get('O').get('B').intValue()
        fiscalLine.bufferItemDate = insertDateToDateType(frame.get('O').get('D').value, fiscalLine.bufferItemDate)

        fiscalLine.bufferItemDate = insertTimeToDateType(frame.get('O').get('E').value, fiscalLine.bufferItemDate)
        fiscalLine.logoutMethod = ClerkLogoutMethod.fromValue(frame.get('O').get('F').intValue())

        return fiscalLine
    }

    /**
     * Code 15: message confirmation, giving the clerk, timestamp (D, E) and message id from F.
     */
    private fun getReadMessage(frame: SlaveFrame): BufferLineConfirmReadMessage {
        val fiscalLine = BufferLineConfirmReadMessage()
        fiscalLine.clerkNumber = frame.get('O').get('B').intValue()
        fiscalLine.bufferItemDate = insertDateToDateType(frame.get('O').get('D').value, fiscalLine.bufferItemDate)

        fiscalLine.bufferItemDate = insertTimeToDateType(frame.get('O').get('E').value, fiscalLine.bufferItemDate)
        fiscalLine.messageID = frame.get('O').get('F').intValue()

        return fiscalLine
    }

    /**
     * Code 16: a message fragment with its number (F) and text (G).
     */
    private fun getSendMessage(frame: SlaveFrame): BufferLineSendMessage {
        val fiscalLine = BufferLineSendMessage()
        fiscalLine.clerkNumber = frame.get('O').get('B').intValue()
        fiscalLine.bufferItemDate = insertDateToDateType(frame.get('O').get('D').value, fiscalLine.bufferItemDate)

        fiscalLine.bufferItemDate = insertTimeToDateType(frame.get('O').get('E').value, fiscalLine.bufferItemDate)
        fiscalLine.fragmentNumber = frame.get('O').get('F').intValue()

        fiscalLine.message = frame.get('O').get('G').value
        return fiscalLine
    }

    /**
     * Code 22 is the invoice counterpart of code 3, reading the same descriptors into the invoice
     * type.
     */
    private fun getInvoiceDiscountByCard(frame: SlaveFrame): BufferLineInvoiceDiscountByDiscountCard {
        val fiscalLine = BufferLineInvoiceDiscountByDiscountCard()
        fiscalLine.fiscalReportNumber = frame.get('O').get('B').intValue()
        fiscalLine.receiptNumber = frame.get('O').get('C').intValue()
        fiscalLine.percent = frame.get('O').get('D').value
        fiscalLine.cardText = frame.get('O').get('E').value

        fiscalLine.printoutNumber = frame.get('O').get('R').intValue()
        return fiscalLine
    }

    /**
     * Code 23 mirrors the receipt payment record (code 4) for invoices.
     */
    private fun getPaymentMethodInInvoice(frame: SlaveFrame): BufferLinePaymentInInvoice {
        val fiscalLine = BufferLinePaymentInInvoice()
        fiscalLine.fiscalReportNumber = frame.get('O').get('B').intValue()
        fiscalLine.receiptNumber = frame.get('O').get('C').intValue()
        fiscalLine.paymentNumber = frame.get('O').get('D').intValue()
        fiscalLine.currencyNumber = frame.get('O').get('E').intValue()
        fiscalLine.isChange = frame.get('O').get('F').booleanValue()
        fiscalLine.amountInCurency = frame.get('O').get('G').value
        fiscalLine.ammountInBasicCurrency = frame.get('O').get('H').value
        fiscalLine.printoutNumber = frame.get('O').get('R').intValue()
        return fiscalLine
    }

    /**
     * Returns null only when the frame has no O group. Codes 3–8, 13–17, 22 and 23 go to their
     * builders, and every other code goes to getBufferFiscalLine. An unknown code such as 2 or 9
     * therefore ends in that method's Exception, not in null.
     */
    fun fromReadReceiptBufferGetLine(frame: SlaveFrame): BufferLine? {

        if (!frame.hasSubField('O'))
            return null
        val line = when (frame.get('O').get('A').intValue()) {
            3 -> getDiscountCard(frame)
            4 -> getPaymentInReceipt(frame)
            5 -> getPayInOrOutOrInit(frame)
            6 -> getFinancialInformation(frame)
            7 -> getStaticInformation1(frame)
            8 -> getStaticInformation2(frame)
            13 -> getLogin(frame)
            14 -> getLogout(frame)
            15 -> getReadMessage(frame)
            16 -> getSendMessage(frame)
            17 -> getStaticInformation3(frame)
            22 -> getInvoiceDiscountByCard(frame)
            23 -> getPaymentMethodInInvoice(frame)
            else -> getBufferFiscalLine(frame)
        }
        return line
    }

    /**
     * All five clerk fields, A to E, are required. The password comes back as plain text from C.
     */
    fun fromReadClerkDataGetClerkData(frame: SlaveFrame): ClerkData {
        val clerkData = ClerkData()
        clerkData.number = frame.get('A').intValue()
        clerkData.name = frame.get('B').value
        clerkData.password = frame.get('C').value
        clerkData.kindNumber = frame.get('D').intValue()
        clerkData.isShiftOpen = frame.get('E').booleanValue()
        return clerkData
    }

    /**
     * The constructor arguments (1, "") are overwritten at once by D and F. Permissions come from
     * every sub-field of G in frame order, each descriptor mapped to a ClerkKindPermission with
     * its boolean.
     */
    fun fromReadClerkKindGetClerk(frame: SlaveFrame): ClerkKind {
        val kind = ClerkKind(1, "")
        kind.number = frame.get('D').intValue()
        kind.name = frame.get('F').value
        val mutablePermissionList = mutableListOf<Pair<ClerkKindPermission, Boolean>>()
        for (field in frame.get('G').subFieldsList) {
            mutablePermissionList.add(Pair(ClerkKindPermission.getPermissionByDescriptyor(field.descriptor), field.booleanValue()))
        }
        kind.permisions = mutablePermissionList.toTypedArray()

        // Reports allowed without clearing are five bits in H, ' ' to '$'. The clearing set uses
        // the same descriptors in I.
        kind.notClearReportSet.financial = frame.get('H').get(' ').booleanValue()
        kind.notClearReportSet.detailSale = frame.get('H').get('!').booleanValue()
        kind.notClearReportSet.saleByDepartment = frame.get('H').get('"').booleanValue()
        kind.notClearReportSet.returnPackage = frame.get('H').get('#').booleanValue()
        kind.notClearReportSet.currentClerkState = frame.get('H').get('$').booleanValue()

        kind.clearReportSet.dailyReport = frame.get('I').get(' ').booleanValue()
        kind.clearReportSet.detailedSale = frame.get('I').get('!').booleanValue()
        kind.clearReportSet.saleByDepartment = frame.get('I').get('"').booleanValue()
        kind.clearReportSet.returnPackage = frame.get('I').get('#').booleanValue()
        kind.clearReportSet.endOfCurrencyShift = frame.get('I').get('$').booleanValue()

        kind.maxDiscount = frame.get('J').value
        kind.maxSurcharge = frame.get('K').value
        // One list is reused for the optional L, M, N and O groups. toTypedArray copies it before
        // clear(), so the arrays already assigned are not emptied. A missing group leaves that
        // array at the ClerkKind default.
        val mutableList = mutableListOf<String>()
        if (frame.hasSubField('L')) {

            for (field in frame.get('L').subFieldsList) {
                mutableList.add(field.value)
            }
            kind.definedPercentDiscount = mutableList.toTypedArray()
            mutableList.clear()
        }
        if (frame.hasSubField('M')) {


            for (field in frame.get('M').subFieldsList) {
                mutableList.add(field.value)
            }
            kind.definedValueDiscount = mutableList.toTypedArray()
            mutableList.clear()
        }
        if (frame.hasSubField('N')) {


            for (field in frame.get('N').subFieldsList) {
                mutableList.add(field.value)
            }
            kind.definedPercentSurcharge = mutableList.toTypedArray()
            mutableList.clear()
        }
        if (frame.hasSubField('O')) {


            for (field in frame.get('O').subFieldsList) {
                mutableList.add(field.value)
            }
            kind.definedValueSurcharge = mutableList.toTypedArray()
            mutableList.clear()
        }
        return kind
    }

    /**
     * A to F feed the constructor in that order, and G sets the EAN checksum flag. The discount
     * table is always read from H→'a' to H→'j' into indices 0–9, so discountTableArray must have
     * at least ten slots.
     */
    fun fromReadDiscountCardGetDiscountCard(frame: SlaveFrame): DiscountCardData {
        val card = DiscountCardData(
            frame.get('A').intValue(),
            frame.get('B').intValue(),
            frame.get('C').value,
            frame.get('D').intValue(),
            frame.get('E').intValue(),
            frame.get('F').intValue()
        )
        card.setEANCheckSumEnable(frame.get('G').booleanValue())
        for (i in 0 until 10) {

            card.discountTableArray[i] = frame.get('H').get(('a' + i)).value
        }
        return card
    }

    /**
     * The unit name is returned as raw text from H.
     */
    fun fromReadUnitNameGetUnitName(frame: SlaveFrame): String {
        return frame.get('H').value
    }

    /**
     * Number (I) and name (J) are required. The presence of c is taken to mean that d, t and u are
     * present too, and all four are then read.
     */
    fun fromReadDepartmentGetDepartment(frame: SlaveFrame): DepartmentData {
        val dep = DepartmentData(frame.get('I').intValue(), frame.get('J').value)
        if (frame.hasSubField('c')) {
            dep.maxDiscount = frame.get('c').value
            dep.maxSurcharge = frame.get('d').value
            dep.isDiscountSurchargeBlock = frame.get('t').booleanValue()
            dep.isOrderPrinter = frame.get('u').booleanValue()
        }
        return dep
    }

    /**
     * The sizes of pref.quantity and pref.value decide how many descriptors are read. For n slots,
     * K→A onward and L→A onward are read, n letters each.
     */
    fun fromReadBarcodePrefiqesGetPrefixes(frame: SlaveFrame): BarcodePrefixes {
        val pref = BarcodePrefixes()
        for (i in pref.quantity.indices) {
            pref.quantity[i] = frame.get('K').get(('A' + i)).value
        }
        for (i in pref.value.indices) {
            pref.value[i] = frame.get('L').get(('A' + i)).value
        }
        return pref
    }

    /**
     * Number (M) and name (N) are required. Kind, over-receipt flag, terminal, external device and
     * payment-date flag are each set only when present, otherwise PaymentMethod's defaults stay.
     */
    fun fromReadPaymentgetPayment(frame: SlaveFrame): PaymentMethod {
        val payment = PaymentMethod(frame.get('M').intValue(), frame.get('N').value)
        if (frame.hasSubField('X')) {
            payment.paymentKind = PaymentKind.fromValue(frame.get('X').intValue())
        }
        if (frame.hasSubField('r')) {
            payment.isOverReceipt = frame.get('r').booleanValue()
        }
        if (frame.hasSubField('s')) {
            payment.terminalNumber = frame.get('s').intValue()
        }
        if (frame.hasSubField('t')) {
            payment.externalDeviceNumber = frame.get('t').value
        }
        if (frame.hasSubField('u')) {
            payment.hasPaymentdate = frame.get('u').booleanValue()
        }
        return payment
    }

    /**
     * Number, code and name from O, P and Q are required. The payment name in N is optional.
     */
    fun fromReadCurrencyGetCurrency(frame: SlaveFrame): Currency {
        val currency = Currency(frame.get('O').intValue(), frame.get('P').value, frame.get('Q').value)
        if (frame.hasSubField('N')) {
            currency.paymentName = frame.get('N').value
        }
        return currency
    }

    /**
     * The key type is decided by the first marker found in W, checked in the order A, E, F, H, J.
     * A frame with none of them is read as a percent discount/surcharge key. For example, W
     * holding F and G becomes a payment key.
     */
    fun fromReadKeyGetKey(frame: SlaveFrame): KeyDefinition {
        val field = frame.get('W')
        if (field.hasSubField('A')) {
            return readFastSaleKeyDefinition(frame)
        }
        if (field.hasSubField('E')) {
            return readFunctionKeyDefinition(frame)
        }
        if (field.hasSubField('F')) {
            return readPaymentKeyDefinition(frame)
        }
        if (field.hasSubField('H')) {
            return readPaymentInForeignCurrencyKeyDefinition(frame)
        }
        if (field.hasSubField('J')) {
            return readValueDiscountKeyDefinition(frame)
        }
        return readPercentDiscountKeyDefinition(frame)

    }

    /**
     * The percent value stays text from W→M. Discount type comes from N and discount-or-surcharge
     * from O.
     */
    private fun readPercentDiscountKeyDefinition(frame: SlaveFrame): PercentDiscountSurchargeKeyDefinition {
        val key = PercentDiscountSurchargeKeyDefinition(KeyCode.map(frame.get('V').value))
        key.value = frame.get('W').get('M').value
        key.discountType = KeyDefinitionDiscountType.fromValue(frame.get('W').get('N').intValue())
        key.discountOrSurcharge = DiscountOrSurcharge.getFromValue(frame.get('W').get('O').intValue())
        return key
    }

    /**
     * Unlike the percent key, the value in W→L is converted with Converter.doubleToInt at
     * precision 2. Type is read from K and direction from J.
     */
    private fun readValueDiscountKeyDefinition(frame: SlaveFrame): ValueDiscountSurchargeKeyDefinition {
        val key = ValueDiscountSurchargeKeyDefinition(KeyCode.map(frame.get('V').value))

        key.value = Converter.doubleToInt(frame.get('W').get('L').doubleValue(), 2)
        key.discountType = KeyDefinitionDiscountType.fromValue(frame.get('W').get('K').intValue())
        key.discountOrSurcharge = DiscountOrSurcharge.getFromValue(frame.get('W').get('J').intValue())
        return key
    }

    /**
     * Amount from W→I, converted with precision 2, and payment number from W→H.
     */
    private fun readPaymentInForeignCurrencyKeyDefinition(frame: SlaveFrame): PaymentInForeignCurrencyKeyDefinition {
        val key = PaymentInForeignCurrencyKeyDefinition(KeyCode.map(frame.get('V').value))
        key.value = Converter.doubleToInt(frame.get('W').get('I').doubleValue(), 2)
        key.paymentNumber = frame.get('W').get('H').intValue()
        return key
    }

    /**
     * Payment number from W→F, amount from W→G, converted with precision 2.
     */
    private fun readPaymentKeyDefinition(frame: SlaveFrame): PaymentKeyDefinition {
        val key = PaymentKeyDefinition(KeyCode.map(frame.get('V').value))
        key.paymentNumber = frame.get('W').get('F').intValue()
        key.value = Converter.doubleToInt(frame.get('W').get('G').doubleValue(), 2)
        return key
    }

    /**
     * Only the function number in W→E is read beside the key code from V.
     */
    private fun readFunctionKeyDefinition(frame: SlaveFrame): FunctionKeyDefinition {
        val key = FunctionKeyDefinition(KeyCode.map(frame.get('V').value))
        key.functionNumber = frame.get('W').get('E').intValue()
        return key
    }

    /**
     * PLU from W→A, plus three booleans B–D controlling single-piece sale, price entry and receipt
     * finishing.
     */
    private fun readFastSaleKeyDefinition(frame: SlaveFrame): FastSaleKeyDefinition {
        val key = FastSaleKeyDefinition(KeyCode.map(frame.get('V').value))
        key.pLUNumber = frame.get('W').get('A').intValue()
        key.saleOnePiece = frame.get('W').get('B').booleanValue()
        key.inputPrice = frame.get('W').get('C').booleanValue()
        key.finishReceipt = frame.get('W').get('D').booleanValue()
        return key
    }

    /**
     * Group a must exist. Each sub-field whose descriptor SaleBitSetting does not recognise is
     * dropped on its own, so one unknown bit does not lose the rest.
     */
    fun fromReadSaleSettingGetBitSetting(frame: SlaveFrame): Array<Pair<SaleBitSetting, Boolean>> {
        val setingArray = mutableListOf<Pair<SaleBitSetting, Boolean>>()
        for (field in frame.get('a').subFieldsList) {
            try {
                setingArray.add(Pair(SaleBitSetting.getFromValue(field.descriptor), field.booleanValue()))
            } catch (e: Exception) {
                // unknown settings are skipped
            }
        }
        return setingArray.toTypedArray()
    }

    /**
     * Group b is optional and gives an empty array when missing. Unknown descriptors are skipped
     * one by one, as in the bit reader.
     */
    fun fromReadSaleSettingGetSetting(frame: SlaveFrame): Array<Pair<SaleSetting, String>> {
        val setingArray = mutableListOf<Pair<SaleSetting, String>>()
        if (!frame.hasSubField('b'))
            return setingArray.toTypedArray()
        for (field in frame.get('b').subFieldsList) {
            try {
                setingArray.add(Pair(SaleSetting.getFromValue(field.descriptor), field.value))
            } catch (e: Exception) {
                // unknown settings are skipped
            }
        }
        return setingArray.toTypedArray()
    }

    /**
     * Returns null when f is absent, which callers can use to detect that the name is not set.
     */
    fun fromReadNotesNameGetName(frame: SlaveFrame): String? {
        if (frame.hasSubField('f')) {
            return frame.get('f').value
        }
        return null
    }

    /**
     * The element in g is an integer, or null when the field is absent.
     */
    fun fromReadNotesElementGetElement(frame: SlaveFrame): Int? {
        if (frame.hasSubField('g')) {
            return frame.get('g').intValue()
        }
        return null
    }

    /**
     * Returns the shortcut name from h, or null when the field is absent.
     */
    fun fromReadShortcutNameGetName(frame: SlaveFrame): String? {
        if (frame.hasSubField('h')) {
            return frame.get('h').value
        }
        return null
    }

    /**
     * Returns the shortcut element from i as an integer, or null when absent.
     */
    fun fromReadShortcutElementGetElement(frame: SlaveFrame): Int? {
        if (frame.hasSubField('i')) {
            return frame.get('i').intValue()
        }
        return null
    }

    /**
     * The presence of j is taken to mean the whole device record is present. k to r are then all
     * read and mapped to their enums, so a missing one throws instead of giving null.
     */
    fun fromReadExternalDeviceGetDevice(frame: SlaveFrame): ExternalDevice? {
        if (frame.hasSubField('j')) {
            val device = ExternalDevice(
                frame.get('j').value,
                ExternalDeviceType.getFromValue(frame.get('k').intValue()),
                frame.get('l').intValue(),
                DataBits.getFromValue(frame.get('m').intValue()),
                Parity.fromValue(frame.get('n').intValue()),
                StopBits.getFromValue(frame.get('o').intValue()),
                frame.get('p').intValue(),
                ScaleProtocol.getFromValue(frame.get('q').intValue()),
                frame.get('r').value
            )
            return device
        } else {
            return null
        }
    }

    /**
     * Both A and B must be present for a result. C to G are then read unconditionally, and the
     * password in H is optional.
     */
    fun fromReadWiFiDataGetWiFi(frame: SlaveFrame): WiFiData? {
        return if (frame.hasSubField('A') && frame.hasSubField(
                'B'
            )
        ) {
            val data = WiFiData(
                frame.get('A').value,
                frame.get('B').booleanValue(),
                frame.get('C').value,
                frame.get('D').value,
                frame.get('E').value,
                frame.get('F').value,
                frame.get('G').value
            )
            if (frame.hasSubField('H')) {
                data.password = frame.get('H').value
            }
            data
        } else {
            null
        }
    }

    /**
     * Unlike the sale-setting readers, an unknown descriptor is not caught, so
     * TimeServiceBitSetting.getFromValue's failure ends the whole read.
     */
    fun fromReadTimeServiceBitSettingGetSettings(frame: SlaveFrame): Array<Pair<TimeServiceBitSetting, Boolean>> {
        val settings = mutableListOf<Pair<TimeServiceBitSetting, Boolean>>()
        for (field in frame.get('A').subFieldsList) {
            settings.add(Pair(TimeServiceBitSetting.getFromValue(field.descriptor), field.booleanValue()))
        }
        return settings.toTypedArray()
    }

    /**
     * Any failure, whether a missing B or an unknown descriptor, is reported as CydavanDrException
     * code 4 and the partial list is discarded.
     */
    fun fromReadTimeServiceSettingGetSettings(frame: SlaveFrame): Array<Pair<TimeServiceSetting, String>> {

        try {
            val settings = mutableListOf<Pair<TimeServiceSetting, String>>()
            for (field in frame.get('B').subFieldsList) {
                settings.add(Pair(TimeServiceSetting.getFromValue(field.descriptor), field.value))
            }
            return settings.toTypedArray()
        } catch (e: Exception) {
            throw CydavanDrException(4, "not expect field")
        }
    }

    fun fromReadTimeServicePricingBitSettingGetSettings(frame: SlaveFrame): Array<Pair<TimeServicePricingBitSetting, Boolean>> {
        val settings = mutableListOf<Pair<TimeServicePricingBitSetting, Boolean>>()
        for (field in frame.get('A').subFieldsList) {
            settings.add(Pair(TimeServicePricingBitSetting.getFromValue(field.descriptor), field.booleanValue()))
        }
        return settings.toTypedArray()
    }

    /**
     * Same shape as the time-service settings reader, but failures are reported with code 3.
     */
    fun fromReadTimeServicePricingSettingGetSettings(frame: SlaveFrame): Array<Pair<TimeServicePricingSettings, String>> {
        try {
            val settings = mutableListOf<Pair<TimeServicePricingSettings, String>>()
            for (field in frame.get('B').subFieldsList) {
                settings.add(Pair(TimeServicePricingSettings.getFromValue(field.descriptor), field.value))
            }
            return settings.toTypedArray()
        } catch (e: Exception) {
            throw CydavanDrException(3, "not expected field")
        }
    }

    /**
     * A nested sub-field gets the descriptors of parent and child joined as its key, so child B
     * under parent A looks up "AB". A leaf field uses its own descriptor alone. An unrecognised
     * key is not caught.
     */
    fun fromReadTimeServicesPeriodSettingsGetSettings(frame: SlaveFrame): Array<Pair<TimeServicePeriodSetting, String>> {
        val settings = mutableListOf<Pair<TimeServicePeriodSetting, String>>()
        for (field in frame.get('B').subFieldsList) {
            val des = field.descriptor.toString()
            if (field.hasSubField) {
                for (field1 in field.subFieldsList) {
                    val subDes = des + field1.descriptor
                    settings.add(Pair(TimeServicePeriodSetting.getFromValue(subDes), field1.value))
                }
            } else {
                settings.add(Pair(TimeServicePeriodSetting.getFromValue(des), field.value))
            }
        }
        return settings.toTypedArray()
    }

    /**
     * Always returns exactly one pair, the isActive flag taken from A→' '.
     */
    fun fromReadTimeBitServicesPeriodSettingsGetBitSettings(frame: SlaveFrame): Array<Pair<TimeServicePeriodBitSetting, Boolean>> {
        return arrayOf(Pair(TimeServicePeriodBitSetting.isActive, frame.get('A').get(' ').booleanValue()))
    }

    /**
     * Each header type reads its own group: w for the three address forms, v for the name, and x
     * for NIP. The wide, tall and centre flags always come from C, D and E of that same group.
     */
    fun fromReadHeaderOnlineGetLine(frame: SlaveFrame, type: HeaderLineType): HeaderLine {
        val line: HeaderLine
        when (type) {
            HeaderLineType.AddressStreet -> line = AddressStreetHeaderLine(
                frame.get('w').get('c').value,
                frame.get('w').get('d').value,
                frame.get('w').get('e').value
            ).apply {
                fontWide = frame.get('w').get('C').booleanValue()
                fontHight = frame.get('w').get('D').booleanValue()
                centerText = frame.get('w').get('E').booleanValue()
            }
            HeaderLineType.AddressCity -> line = AddressCityHeaderLine(
                frame.get('w').get('f').value,
                frame.get('w').get('g').value
            ).apply {
                fontWide = frame.get('w').get('C').booleanValue()
                fontHight = frame.get('w').get('D').booleanValue()
                centerText = frame.get('w').get('E').booleanValue()
            }
            HeaderLineType.AddressPost -> line = AddressPostHeaderLine(
                frame.get('w').get('h').value
            ).apply {
                fontWide = frame.get('w').get('C').booleanValue()
                fontHight = frame.get('w').get('D').booleanValue()
                centerText = frame.get('w').get('E').booleanValue()
            }
            HeaderLineType.Name -> line = NameHeaderLine(
                frame.get('v').get('b').value,
                frame.get('v').get('a').intValue()
            ).apply {
                fontWide = frame.get('v').get('C').booleanValue()
                fontHight = frame.get('v').get('D').booleanValue()
                centerText = frame.get('v').get('E').booleanValue()
            }
            HeaderLineType.NIP -> line = NIPHeaderLine(
                frame.get('x').get('i').value
            ).apply {
                fontWide = frame.get('x').get('C').booleanValue()
                fontHight = frame.get('x').get('D').booleanValue()
                centerText = frame.get('x').get('E').booleanValue()
            }
        }
        return line
    }

    /**
     * Every "/\" pair, a slash followed by a backslash, is collapsed into one slash, so dir/\file
     * becomes dir/file.
     */
    fun fromReadSearchEReceiptGetPath(frame: SlaveFrame): String {
        return frame.get('g').value.replace("/\\", "/")
    }

    /**
     * Returns the raw text of field E from the open-file reply.
     */
    internal fun fromOpenFileGet(frame: SlaveFrame): String {
        return frame.get('E').value
    }

    /**
     * A missing G gives an empty string, so callers cannot tell a missing data field from an empty
     * one.
     */
    internal fun fromReadFileGetData(frame: SlaveFrame): String {
        if (!frame.hasSubField('G')) return ""
        return frame.get('G').value
    }

    /**
     * Only the name line's text is taken from v→b, without the formatting flags that
     * fromReadHeaderOnlineGetLine reads.
     */
    fun fromReadHeaderLineOnlineGetLineText(frame: SlaveFrame): String {
        return frame.get('v').get('b').value
    }


}
