/*
 * Builds device command frames by adding top-level fields and nested subfields to a MasterFrame,
 * each keyed by a single character, with one small mutator per optional part of a command. Every
 * public method changes the frame it is given in place and returns that same instance, so callers
 * can chain calls or reassign the result. Many setters share a group pattern: whichever setter of
 * a group runs first creates the top-level field, and the others only add subfields under it.
 * Other setters call get without a guard, so the caller must already have added the target field
 * ('N', 'L', 'K', 'D', 'P', 'O', 'I' or 'v'). The class keeps no state of its own.
 */
package pl.com.cydavan.stx.stxcomponents

import pl.com.cydavan.stx.enums.CalligraphyStyle
import pl.com.cydavan.stx.enums.DateTimeType
import pl.com.cydavan.stx.enums.FastSaleKeyDefinition
import pl.com.cydavan.stx.enums.FunctionKeyDefinition
import pl.com.cydavan.stx.enums.KeyDefinition
import pl.com.cydavan.stx.enums.KeyDefinitionType
import pl.com.cydavan.stx.enums.PaymentInForeignCurrencyKeyDefinition
import pl.com.cydavan.stx.enums.PaymentKeyDefinition
import pl.com.cydavan.stx.enums.PaymentKind
import pl.com.cydavan.stx.enums.PaymentOrChange
import pl.com.cydavan.stx.enums.PaymentSetOrAddOrSubtract
import pl.com.cydavan.stx.enums.PercentDiscountSurchargeKeyDefinition
import pl.com.cydavan.stx.enums.PrinterLine
import pl.com.cydavan.stx.enums.SaleBitSetting
import pl.com.cydavan.stx.enums.SaleSetting
import pl.com.cydavan.stx.enums.SubtotalPrintKind
import pl.com.cydavan.stx.enums.TaxiContractPriceData
import pl.com.cydavan.stx.enums.TaxiData
import pl.com.cydavan.stx.enums.TextJustification
import pl.com.cydavan.stx.enums.TimeServicePeriodBitSetting
import pl.com.cydavan.stx.enums.TimeServicePeriodSetting
import pl.com.cydavan.stx.enums.ValueDiscountSurchargeKeyDefinition
import pl.com.cydavan.stx.enums.intToDouble
import pl.com.cydavan.stx.exceptions.CydavanDrException
import pl.com.cydavan.stx.stxcomponents.fields.Field
import pl.com.cydavan.stx.stxcomponents.fields.FieldLevel
import pl.com.cydavan.stx.stxcomponents.frames.MasterFrame
import pl.com.cydavan.stx.stxcomponents.frames.components.Converter
import pl.com.cydavan.tools.Constants

/**
 * Utility class used for adding fields required by specified descendant frame
 */
internal class Decorator {
    /**
     * return frame with shift information
     */
    fun addShiftInfoToReportFrame(frame: MasterFrame, resetCounters: Boolean, shiftNumber: Int, operatorName: String): MasterFrame {
        // The 'O' field is created only when the frame does not already report one, so an existing
        // 'O' keeps its contents and the three subfields below are added into it.
        if (!frame.hasSubField('O')) {
            frame.addField('O')
        }
        val field = frame.get('O')
        // resetCounters is sent as the number 1 or 0 under 'A'. 'B' takes the shift number and 'C'
        // the operator name, and both later inserts look 'O' up again through get.
        field.insertSubField('A', if (resetCounters) 1 else 0)
        frame.get('O').insertSubField('B', shiftNumber)
        frame.get('O').insertSubField('C', operatorName)
        return frame
    }

    /**
     * return frame with justification information
     */
    fun insertJustificationToNonFiscalFrame(frame: MasterFrame, justification: TextJustification): MasterFrame {
        // A top-level 'B' field counts as a second line of text. Justification together with it is
        // refused with CydavanDrException code 2, thrown before anything is written to the frame.
        if (frame.hasSubField('B')) {
            throw CydavanDrException(2, "frame cannot have two lines and justification")
        }
        // Requires an 'N' field already on the frame. Only the enum's value is stored, under
        // subfield 'C'.
        frame.get('N').insertSubField('C', justification.value)
        return frame
    }

    /**
     * return frame with code128 information
     */
    fun insertC128CodeToNonFiscalPrint(frame: MasterFrame, code: String): MasterFrame {
        // The code 128 content goes under 'E' of the existing 'N' field, next to the QR variant
        // below, which uses 'F'. The string is inserted as given, with no check or conversion
        // here.
        frame.get('N').insertSubField('E', code)
        return frame
    }

    /**
     * return frame with qr code information
     */
    fun insertQRCodeToNonFiscalPrint(frame: MasterFrame, code: String): MasterFrame {
        // Same precondition as the code 128 variant: 'N' must already exist.
        frame.get('N').insertSubField('F', code)
        return frame
    }

    /**
     * return frame with custom language settings
     */
    fun insertLanguageCodeToHardwareSetting(frame: MasterFrame): MasterFrame {
        // Adds a bare 'w' field with no content. The language read and write setters further down
        // use the same letter.
        frame.addField('w')
        return frame
    }

    /**
     * return frame with id field
     */
    fun insertIdToHardwareSetting(frame: MasterFrame): MasterFrame {
        // Adds an empty top-level 'G' field.
        frame.addField('G')
        return frame
    }

    /**
     * Each of the four periodic-report range methods adds a fresh 'F' field unconditionally and
     * differs only in what goes under it: an empty 'A' for the whole range, 'B' for a month,
     * 'C'/'D' for a number range, or 'E'/'F' for a date range. A caller picks one of them per
     * frame.
     */
    fun insertWholeRangeToPerodicRaport(masterFrame: MasterFrame): MasterFrame {
        masterFrame.addField('F')
        masterFrame.get('F').insertSubField('A')
        return masterFrame
    }

    fun insertMonthRangeToPerodicReport(masterFrame: MasterFrame, month: DateTimeType): MasterFrame {
        masterFrame.addField('F')
        // The month text comes from DateTimeType.toMonthStyle, so that type decides its format.
        masterFrame.get('F').insertSubField('B', month.toMonthStyle())
        return masterFrame
    }

    fun insertNumberRangeToPerodicReport(masterFrame: MasterFrame, startNumber: Int, stopNumber: Int): MasterFrame {
        masterFrame.addField('F')
        // Both numbers are inserted as given. Nothing here checks that the start is not above the
        // stop.
        masterFrame.get('F').insertSubField('C', startNumber)
        masterFrame.get('F').insertSubField('D', stopNumber)
        return masterFrame
    }

    fun insertDateRangeToPerodicReport(masterFrame: MasterFrame, startDate: DateTimeType, stopDate: DateTimeType): MasterFrame {
        masterFrame.addField('F')
        // Both ends are converted with toDate: the start goes under 'E' and the stop under 'F'.
        masterFrame.get('F').insertSubField('E', startDate.toDate())
        masterFrame.get('F').insertSubField('F', stopDate.toDate())
        return masterFrame
    }

    fun positiveReceiptEnd(frame: MasterFrame, total: Double): MasterFrame {
        // The total is first wrapped in a subfield-level Field 'A' and then placed inside a new
        // 'R' field, so the nesting is built in one step rather than through addField followed by
        // get.
        val field = Field('A', total, FieldLevel.subField)
        frame.addField(Field('R', field))
        return frame
    }

    fun cancelReceiptEnd(frame: MasterFrame): MasterFrame {
        // Cancelling uses the same 'R' field as positiveReceiptEnd, but with an empty 'B' subfield
        // in place of a total.
        frame.addField('R')
        frame.get('R').insertSubField('B')
        return frame
    }

    fun insertInToAdditionalCurrencyPaymentPaymentOrChange(frame: MasterFrame, paymentOrChange: PaymentOrChange): MasterFrame {
        // All additional-currency setters write into an 'L' field that must already be on the
        // frame, and none of them creates it. Here the payment-or-change value goes under 'D'.
        frame.get('L').insertSubField('D', paymentOrChange.value)
        return frame
    }

    fun insertInToAdditionalCurrencyPaymentForeignPaymentEquiv(frame: MasterFrame, paymentEquiv: Int): MasterFrame {
        // The Int amount becomes a Double through intToDouble, using
        // CommandDescriptorFactory.digitAfterComa as the digit count, before it is stored under
        // 'F'.
        frame.get('L').insertSubField('F', paymentEquiv.intToDouble(CommandDescriptorFactory.digitAfterComa))
        return frame
    }

    fun insertInToAdditionalCurrencyPaymentPaymentSetOrAddOrSub(
            frame: MasterFrame,
            kind: PaymentSetOrAddOrSubtract
    ): MasterFrame {
        // Only the enum's value is sent, under 'G'. Fill payment uses the same subfield letter for
        // this choice.
        frame.get('L').insertSubField('G', kind.value)
        return frame
    }

    fun insertInToAdditionalCurrencyPaymentCurrencyConversionRateUnit(frame: MasterFrame, value: Int): MasterFrame {
        // The conversion rate unit is stored as a plain Int under 'H', without the digit
        // conversion applied to 'F'.
        frame.get('L').insertSubField('H', value)
        return frame
    }

    fun insertInTOAdditionalCurrencyPayment_PaymentName(frame: MasterFrame, name: String): MasterFrame {
        // The payment name string is stored under 'I' as given.
        frame.get('L').insertSubField('I', name)
        return frame
    }

    fun insertInToAdditionalCurrencyPaymentPaymentKindONLINE(frame: MasterFrame, kind: PaymentKind): MasterFrame {
        // The payment kind's value goes under 'X'. Fill payment uses the same letter for this.
        frame.get('L').insertSubField('X', kind.value)
        return frame
    }

    fun insertInToFillPayment_PaymentOrChange(frame: MasterFrame, paymentOrChange: PaymentOrChange): MasterFrame {
        // The fill-payment setters mirror the additional-currency ones, but on a 'K' field that
        // must already exist. They use the same subfield letters 'D', 'G' and 'X' for the same
        // enums.
        frame.get('K').insertSubField('D', paymentOrChange.value)
        return frame
    }

    fun insertInToFillPayment_PaymentSetOrAddOrSub(
            frame: MasterFrame,
            paymentSetOrAddOrSubtract: PaymentSetOrAddOrSubtract
    ): MasterFrame {
        // Only the enum's value is stored, under 'G' of 'K'.
        frame.get('K').insertSubField('G', paymentSetOrAddOrSubtract.value)
        return frame
    }

    fun insertInToFillPayment_PaymentKindONLINE(frame: MasterFrame, paymentKind: PaymentKind): MasterFrame {
        // Only the enum's value is stored, under 'X' of 'K'.
        frame.get('K').insertSubField('X', paymentKind.value)
        return frame
    }

    fun insertInToOpenInvoice_Type(frame: MasterFrame, type: String): MasterFrame {
        // The invoice setters all write into an existing 'D' field: the type text under 'B', the
        // copy count under 'C' and the signature flag under 'D'.
        frame.get('D').insertSubField('B', type)
        return frame
    }

    fun insertInToOpenInvoice_Copies(frame: MasterFrame, invoiceCopiesNumber: Int): MasterFrame {
        // The copy count is inserted as given, with no range check here.
        frame.get('D').insertSubField('C', invoiceCopiesNumber)
        return frame
    }

    fun insertInToOpenInvoice_PrintSignature(frame: MasterFrame, hasPrintSignature: Boolean): MasterFrame {
        // The flag is sent as the number 1 or 0 rather than as a Boolean.
        frame.get('D').insertSubField('D', if (hasPrintSignature) 1 else 0)
        return frame
    }

    fun insertInToAdditionalInfoToInvoice_DateOfMaturity(frame: MasterFrame, maturity: String): MasterFrame {
        // Additional invoice info needs an existing 'P' field. The maturity text goes under 'C'
        // and the payment form under 'D', both as plain strings.
        frame.get('P').insertSubField('C', maturity)
        return frame
    }

    fun insertInToAdditionalInfoToInvoice_PaymentForm(frame: MasterFrame, paymentForm: String): MasterFrame {
        frame.get('P').insertSubField('D', paymentForm)
        return frame
    }

    fun insertInToPrintNIP_Address(frame: MasterFrame, addres: String): MasterFrame {
        // The address text goes under 'B' of an 'O' field that must already exist.
        frame.get('O').insertSubField('B', addres)
        return frame
    }

    fun insertInToDeviceNumber_Temporary(frame: MasterFrame, isTemporary: Boolean): MasterFrame {
        // The flag is inverted when it is stored: isTemporary true gives 0 and false gives 1,
        // written directly as the value of a top-level 'G' field.
        val temp = if (isTemporary) 0 else 1
        frame.addField('G', temp)
        return frame
    }

    fun insertInToOperatorName_Temporary(frame: MasterFrame, isTemporary: Boolean): MasterFrame {
        // Same inverted 0/1 mapping into 'G' as insertInToDeviceNumber_Temporary.
        val temp = if (isTemporary) 0 else 1
        frame.addField('G', temp)
        return frame
    }

    fun insertInToReadOperatorName_Temporary(frame: MasterFrame, isTemporary: Boolean): MasterFrame {
        // Same inverted 0/1 mapping into 'G' as the two setters above.
        val temp = if (isTemporary) 0 else 1
        frame.addField('G', temp)
        return frame
    }

    fun insertInToPrintSubtotal_Kind(frame: MasterFrame, printType: SubtotalPrintKind): MasterFrame {
        // The print kind's value becomes the value of a new top-level 'V' field.
        frame.addField('V', printType.value)
        return frame
    }

    fun insertInToSaveFooter_CalligraphStyle(frame: MasterFrame, style: CalligraphyStyle): MasterFrame {
        // Enlarged width and enlarged height are separate top-level fields, 'C' and 'D', each set
        // to 1. The combined style sets both. Any other style adds neither field and returns the
        // frame unchanged.
        if (style == CalligraphyStyle.EnlargedWidthAndHeight) {
            frame.addField('C', 1)
            frame.addField('D', 1)
        }
        if (style == CalligraphyStyle.EnlargedWidth) {
            frame.addField('C', 1)
        }
        if (style == CalligraphyStyle.EnlargedHeight) {
            frame.addField('D', 1)
        }

        return frame
    }

    fun insertInToSaveHeader_CalligraphStyle(frame: MasterFrame, style: CalligraphyStyle): MasterFrame {
        // Same mapping as the footer variant. Header and footer frames both use 'C', 'D' and 'E'
        // for these options.
        if (style == CalligraphyStyle.EnlargedWidthAndHeight) {
            frame.addField('C', 1)
            frame.addField('D', 1)
        }
        if (style == CalligraphyStyle.EnlargedWidth) {
            frame.addField('C', 1)
        }
        if (style == CalligraphyStyle.EnlargedHeight) {
            frame.addField('D', 1)
        }
        return frame
    }

    fun insertInToSaveFooter_Justification(frame: MasterFrame, center: Boolean): MasterFrame {
        // The 'E' field is always added: 1 when centred, otherwise 0.
        frame.addField('E', if (center) 1 else 0)
        return frame
    }

    fun insertInToSaveHeader_Justification(frame: MasterFrame, center: Boolean): MasterFrame {
        // Same 1/0 mapping into 'E' as the footer variant.
        frame.addField('E', if (center) 1 else 0)
        return frame
    }

    fun insertInToWriteHardwareSettings_operatorDisplayBitSettings(
            frame: MasterFrame,
            accumulatorAutoBacklightLow: Boolean
    ): MasterFrame {
        // Operator display bit group 'a', created once. Unlike the other bit setters, which pass
        // the Boolean itself, this one turns the flag into 1 or 0 before storing it under the
        // space subfield.
        if (!frame.hasSubField('a')) {
            frame.addField('a')
        }
        frame.get('a').insertSubField(' ', if (accumulatorAutoBacklightLow) 1 else 0)
        return frame
    }

    fun insertInToSaleAdditionalLInes_TextAndJustification(frame: MasterFrame, printerLine: PrinterLine): MasterFrame {
        // The 'Q' field is shared with the QR and code 128 setters below, so it is created only by
        // whichever of them runs first.
        if (!frame.hasSubField('Q')) {
            frame.addField('Q')
        }
        // The generator's value goes under 'D'. An empty 'A' subfield is then created to hold the
        // first text line.
        frame.get('Q').insertSubField('D', printerLine.generator.value)
        frame.get('Q').insertSubField('A')
        // The calligraphy style picks the letter inside Q/A that holds the text: 'C' for width,
        // 'B' for height, 'D' for both and 'A' for any other style. For example, text "ABC" with
        // EnlargedHeight ends up at Q/A/B.
        when (printerLine.firstCalligraphy) {
            CalligraphyStyle.EnlargedWidth -> {
                frame.get('Q').get('A').insertSubField('C', printerLine.firstText)
            }
            CalligraphyStyle.EnlargedHeight -> {
                frame.get('Q').get('A').insertSubField('B', printerLine.firstText)
            }
            CalligraphyStyle.EnlargedWidthAndHeight -> {
                frame.get('Q').get('A').insertSubField('D', printerLine.firstText)
            }
            else -> {
                frame.get('Q').get('A').insertSubField('A', printerLine.firstText)
            }
        }
        // An empty second text means a single line, and only that case writes the justification,
        // under 'C'. A non-empty second text creates a 'B' subfield instead, filled through the
        // same style mapping, and no justification is written. This matches
        // insertJustificationToNonFiscalFrame, which refuses two lines together with
        // justification.
        if (printerLine.secondText.isEmpty()) {
            frame.get('Q').insertSubField('C', printerLine.justification.value)
        } else {
            frame.get('Q').insertSubField('B')
            when (printerLine.secondCalligraphy) {
                CalligraphyStyle.EnlargedWidth -> {
                    frame.get('Q').get('B').insertSubField('C', printerLine.secondText)
                }
                CalligraphyStyle.EnlargedHeight -> {
                    frame.get('Q').get('B').insertSubField('B', printerLine.secondText)
                }
                CalligraphyStyle.EnlargedWidthAndHeight -> {
                    frame.get('Q').get('B').insertSubField('D', printerLine.secondText)
                }
                else -> {
                    frame.get('Q').get('B').insertSubField('A', printerLine.secondText)
                }
            }
        }
        return frame
    }

    fun insertInToSaleAdditionalLInes_QRCode(frame: MasterFrame, code: String): MasterFrame {
        if (!frame.hasSubField('Q')) {
            frame.addField('Q')
        }
        // The QR string goes under 'F' of the shared 'Q' field.
        frame.get('Q').insertSubField('F', code)
        return frame
    }

    fun insertInToSaleAdditionalLInes_C128(frame: MasterFrame, code: String): MasterFrame {
        if (!frame.hasSubField('Q')) {
            frame.addField('Q')
        }
        // The code 128 string goes under 'E' of the shared 'Q' field.
        frame.get('Q').insertSubField('E', code)
        return frame
    }

    fun insertIntoWriteHardwareSettings_OperDispSettings_BackLightOffTime(frame: MasterFrame, time: Int): MasterFrame {
        // Operator display value group 'b', created once. It uses 'A' for the off time, 'C' for
        // intensity, 'D' for screensaver kind and 'E' for the colour set number.
        if (!frame.hasSubField('b')) {
            frame.addField('b')
        }
        frame.get('b').insertSubField('A', time)
        return frame
    }

    fun insertIntoWriteHardwareSettings_OperDispSettings_BacklightIntensity(frame: MasterFrame, intensity: Int): MasterFrame {
        if (!frame.hasSubField('b')) {
            frame.addField('b')
        }
        frame.get('b').insertSubField('C', intensity)
        return frame
    }

    fun insertIntoWriteHardwareSettings_OperDispSettings_ScreensaverKind(frame: MasterFrame, screensaverKind: Int): MasterFrame {
        if (!frame.hasSubField('b')) {
            frame.addField('b')
        }
        frame.get('b').insertSubField('D', screensaverKind)
        return frame
    }

    fun insertIntoWriteHardwareSettings_OperDispSettings_SetNo(frame: MasterFrame, colorSetNo: Int): MasterFrame {
        if (!frame.hasSubField('b')) {
            frame.addField('b')
        }
        frame.get('b').insertSubField('E', colorSetNo)
        return frame
    }

    fun insertIntoWriteHardwareSettings_CustomerDisplayBitSettings_reduceBacklightIntensity(
            frame: MasterFrame,
            reduceBacklightIntensity: Boolean
    ): MasterFrame {
        // Customer display bit group 'c'. The Boolean itself is stored under the space subfield.
        if (!frame.hasSubField('c')) {
            frame.addField('c')
        }
        frame.get('c').insertSubField(' ', reduceBacklightIntensity)
        return frame
    }

    fun insertIntoWriteHardwareSettings_CustomerDisplaySettings_CustomerBackLightOffTime(frame: MasterFrame, time: Int): MasterFrame {
        // Customer display value group 'd' uses the same letters as the operator display 'b': 'A'
        // for time, 'C' for intensity and 'D' for screensaver.
        if (!frame.hasSubField('d')) {
            frame.addField('d')
        }
        frame.get('d').insertSubField('A', time)
        return frame
    }

    fun insertIntoWriteHardwareSettings_CustomerDisplaySettings_CustomerBacklightIntensity(frame: MasterFrame, intensity: Int): MasterFrame {
        if (!frame.hasSubField('d')) {
            frame.addField('d')
        }
        frame.get('d').insertSubField('C', intensity)
        return frame
    }

    fun insertIntoWriteHardwareSettings_CustomerDisplaySettings_CustomerScreensaverKind(
            frame: MasterFrame,
            screensaverKind: Int
    ): MasterFrame {
        if (!frame.hasSubField('d')) {
            frame.addField('d')
        }
        frame.get('d').insertSubField('D', screensaverKind)
        return frame
    }

    fun insertIntoWriteHardwareSettings_CustomerDisplaySettings_CustomerAllLinesColor(frame: MasterFrame, Color: Int): MasterFrame {
        // The colour setters need two levels: 'd' at the top and 'F' inside it, each created only
        // when missing. Each colour then takes one letter from 'A' to 'G' under d/F. For example,
        // calling the background setter and then the total setter leaves one d/F holding both 'B'
        // and 'G'.
        if (!frame.hasSubField('d')) {
            frame.addField('d')
        }
        if (!frame.get('d').hasSubField('F')) {
            frame.get('d').insertSubField('F')
        }
        frame.get('d').get('F').insertSubField('A', Color)
        return frame
    }

    fun insertIntoWriteHardwareSettings_CustomerDisplaySettings_CustomerBackgroundColor(frame: MasterFrame, Color: Int): MasterFrame {
        if (!frame.hasSubField('d')) {
            frame.addField('d')
        }
        if (!frame.get('d').hasSubField('F')) {
            frame.get('d').insertSubField('F')
        }
        frame.get('d').get('F').insertSubField('B', Color)
        return frame
    }

    fun insertIntoWriteHardwareSettings_CustomerDisplaySettings_CustomerSalePositionColor(frame: MasterFrame, Color: Int): MasterFrame {
        if (!frame.hasSubField('d')) {
            frame.addField('d')
        }
        if (!frame.get('d').hasSubField('F')) {
            frame.get('d').insertSubField('F')
        }
        frame.get('d').get('F').insertSubField('C', Color)
        return frame
    }

    fun insertIntoWriteHardwareSettings_CustomerDisplaySettings_CustomerPriceXQuantityColor(frame: MasterFrame, Color: Int): MasterFrame {
        if (!frame.hasSubField('d')) {
            frame.addField('d')
        }
        if (!frame.get('d').hasSubField('F')) {
            frame.get('d').insertSubField('F')
        }
        frame.get('d').get('F').insertSubField('D', Color)
        return frame
    }

    fun insertIntoWriteHardwareSettings_CustomerDisplaySettings_CustomerPriceColor(frame: MasterFrame, Color: Int): MasterFrame {
        if (!frame.hasSubField('d')) {
            frame.addField('d')
        }
        if (!frame.get('d').hasSubField('F')) {
            frame.get('d').insertSubField('F')
        }
        frame.get('d').get('F').insertSubField('E', Color)
        return frame
    }

    fun insertIntoWriteHardwareSettings_CustomerDisplaySettings_CustomerSubtotalColor(frame: MasterFrame, Color: Int): MasterFrame {
        if (!frame.hasSubField('d')) {
            frame.addField('d')
        }
        if (!frame.get('d').hasSubField('F')) {
            frame.get('d').insertSubField('F')
        }
        frame.get('d').get('F').insertSubField('F', Color)
        return frame
    }

    fun insertIntoWriteHardwareSettings_CustomerDisplaySettings_CustomerTotalColor(frame: MasterFrame, Color: Int): MasterFrame {
        if (!frame.hasSubField('d')) {
            frame.addField('d')
        }
        if (!frame.get('d').hasSubField('F')) {
            frame.get('d').insertSubField('F')
        }
        frame.get('d').get('F').insertSubField('G', Color)
        return frame
    }

    fun insertIntoWriteHardwareSettings_EnergyBitSettings_PowerAutoPowerOff(frame: MasterFrame, powerAutoPowerOff: Boolean): MasterFrame {
        // Energy bit group 'e'. Its three flag setters use the subfields ' ', '"' and '#'.
        if (!frame.hasSubField('e')) {
            frame.addField('e')
        }
        frame.get('e').insertSubField(' ', powerAutoPowerOff)
        return frame
    }

    fun insertIntoWriteHardwareSettings_EnergyBitSettings_PowerKeyboardBlock(frame: MasterFrame, powerKeyboardBlock: Boolean): MasterFrame {
        if (!frame.hasSubField('e')) {
            frame.addField('e')
        }
        // The keyboard-block flag for mains power shares group 'e' and uses the '"' subfield.
        frame.get('e').insertSubField('"', powerKeyboardBlock)
        return frame
    }

    fun insertIntoWriteHardwareSettings_EnergyBitSettings_AccumulatorKeyboardBlock(
            frame: MasterFrame,
            accumulatorKeyboardBlock: Boolean
    ): MasterFrame {
        if (!frame.hasSubField('e')) {
            frame.addField('e')
        }
        frame.get('e').insertSubField('#', accumulatorKeyboardBlock)
        return frame
    }

    fun insertIntoWriteHardwareSettings_EnergySettings_PowerAutoPowerOffTime(frame: MasterFrame, powerAutoPowerOffTime: Int): MasterFrame {
        // Energy time values go in a separate 'f' group: 'A' and 'B' for the power and accumulator
        // auto power-off times, 'C' and 'D' for the matching keyboard block times.
        if (!frame.hasSubField('f')) {
            frame.addField('f')
        }
        frame.get('f').insertSubField('A', powerAutoPowerOffTime)
        return frame
    }

    fun insertIntoWriteHardwareSettings_EnergySettings_AccumulatorAutoPowerOffTime(
            frame: MasterFrame,
            accumulatorAutoPowerOffTime: Int
    ): MasterFrame {
        if (!frame.hasSubField('f')) {
            frame.addField('f')
        }
        frame.get('f').insertSubField('B', accumulatorAutoPowerOffTime)
        return frame
    }

    fun insertIntoWriteHardwareSettings_EnergySettings_PowerKeyboardBlockTime(frame: MasterFrame, powerKeyboardBlockTime: Int): MasterFrame {
        if (!frame.hasSubField('f')) {
            frame.addField('f')
        }
        frame.get('f').insertSubField('C', powerKeyboardBlockTime)
        return frame
    }

    fun insertIntoWriteHardwareSettings_EnergySettings_AccumulatorKeyboardBlockTime(
            frame: MasterFrame,
            accumulatorKeyboardBlockTime: Int
    ): MasterFrame {
        if (!frame.hasSubField('f')) {
            frame.addField('f')
        }
        frame.get('f').insertSubField('D', accumulatorKeyboardBlockTime)
        return frame
    }

    fun insertIntoWriteHardwareSettings_BuzzerBitSettings_BeepOnKeyPressed(frame: MasterFrame, beepOnKeyPressed: Boolean): MasterFrame {
        // Buzzer bit group 'g'. Its four beep flags use the subfields ' ', '!', '"' and '#'.
        if (!frame.hasSubField('g')) {
            frame.addField('g')
        }
        frame.get('g').insertSubField(' ', beepOnKeyPressed)
        return frame
    }

    fun insertIntoWriteHardwareSettings_BuzzerBitSettings_BeepOnError(frame: MasterFrame, beepOnError: Boolean): MasterFrame {
        if (!frame.hasSubField('g')) {
            frame.addField('g')
        }
        frame.get('g').insertSubField('!', beepOnError)
        return frame
    }

    fun insertIntoWriteHardwareSettings_BuzzerBitSettings_BeepOnOk(frame: MasterFrame, beepOnOk: Boolean): MasterFrame {
        if (!frame.hasSubField('g')) {
            frame.addField('g')
        }
        frame.get('g').insertSubField('"', beepOnOk)
        return frame
    }

    fun insertIntoWriteHardwareSettings_BuzzerBitSettings_BeepOnLowAccumulator(frame: MasterFrame, beepOnLowAccumulator: Boolean): MasterFrame {
        if (!frame.hasSubField('g')) {
            frame.addField('g')
        }
        frame.get('g').insertSubField('#', beepOnLowAccumulator)
        return frame
    }

    fun insertIntoWriteHardwareSettings_UsbHostBitSettings_AutoBackupEjCard(frame: MasterFrame, autoBackupEjCard: Boolean): MasterFrame {
        // USB host bit group 'k'. Its single flag is stored under the space subfield.
        if (!frame.hasSubField('k')) {
            frame.addField('k')
        }
        frame.get('k').insertSubField(' ', autoBackupEjCard)
        return frame
    }

    fun insertIntoWriteHardwareSettings_PrintingSettings_PrintingDensity(frame: MasterFrame, printingDensity: Int): MasterFrame {
        // Printing group 'n': 'A' for density, 'B' for cutting mode and 'E' for the graphic
        // factor, all plain Ints.
        if (!frame.hasSubField('n')) {
            frame.addField('n')
        }
        frame.get('n').insertSubField('A', printingDensity)
        return frame
    }

    fun insertIntoWriteHardwareSettings_PrintingSettings_AutoCuttingMode(frame: MasterFrame, autoCuttingMode: Int): MasterFrame {
        if (!frame.hasSubField('n')) {
            frame.addField('n')
        }
        frame.get('n').insertSubField('B', autoCuttingMode)
        return frame
    }

    fun insertIntoWriteHardwareSettings_PrintingSettings_PrintableGraphicFacto(frame: MasterFrame, printableGraphicFacto: Int): MasterFrame {
        if (!frame.hasSubField('n')) {
            frame.addField('n')
        }
        frame.get('n').insertSubField('E', printableGraphicFacto)
        return frame
    }

    fun insertIntoWriteHardwareSettings_BluetoothSettings_BluetoothOn(frame: MasterFrame, bluetoothOn: Boolean): MasterFrame {
        // Bluetooth flags go in 'o' under '!' and '"'. The string values (pair address, PIN and
        // protocol) go in a separate 'p' group under 'A', 'B' and 'D'.
        if (!frame.hasSubField('o')) {
            frame.addField('o')
        }
        frame.get('o').insertSubField('!', bluetoothOn)
        return frame
    }

    fun insertIntoWriteHardwareSettings_BluetoothSettings_BluetoothMaster(frame: MasterFrame, bluetoothMaster: Boolean): MasterFrame {
        if (!frame.hasSubField('o')) {
            frame.addField('o')
        }
        frame.get('o').insertSubField('"', bluetoothMaster)
        return frame
    }

    fun insertIntoWriteHardwareSettings_BluetoothSettings_BluetoothPairDeviceAddress(
            frame: MasterFrame,
            bluetoothPairDeviceAddress: String
    ): MasterFrame {
        // The pair address is stored in 'p' as given, with no format check.
        if (!frame.hasSubField('p')) {
            frame.addField('p')
        }
        frame.get('p').insertSubField('A', bluetoothPairDeviceAddress)
        return frame
    }

    fun insertIntoWriteHardwareSettings_BluetoothSettings_BluetoothPin(frame: MasterFrame, bluetoothPin: String): MasterFrame {
        // The PIN string goes under 'B' of 'p' as given.
        if (!frame.hasSubField('p')) {
            frame.addField('p')
        }
        frame.get('p').insertSubField('B', bluetoothPin)
        return frame
    }

    fun insertIntoWriteHardwareSettings_BluetoothSettings_TransmissionProtocol(
            frame: MasterFrame,
            transmissionProtocol: String
    ): MasterFrame {
        if (!frame.hasSubField('p')) {
            frame.addField('p')
        }
        frame.get('p').insertSubField('D', transmissionProtocol)
        return frame
    }

    fun insertIntoWriteHardwareSettings_WifiSettings_WifiOn(frame: MasterFrame, wifiOn: Boolean): MasterFrame {
        // Wi-Fi flags go in 'q' under '!', '"' and '#'. Text values and the port go in the
        // separate 'r' group.
        if (!frame.hasSubField('q')) {
            frame.addField('q')
        }
        frame.get('q').insertSubField('!', wifiOn)
        return frame
    }

    fun insertIntoWriteHardwareSettings_WifiSettings_WifIPMode(frame: MasterFrame, wifIPMode: Boolean): MasterFrame {
        if (!frame.hasSubField('q')) {
            frame.addField('q')
        }
        frame.get('q').insertSubField('"', wifIPMode)
        return frame
    }

    fun insertIntoWriteHardwareSettings_WifiSettings_WifiIPDHCPClient(frame: MasterFrame, wifiIPDHCPClient: Boolean): MasterFrame {
        if (!frame.hasSubField('q')) {
            frame.addField('q')
        }
        frame.get('q').insertSubField('#', wifiIPDHCPClient)
        return frame
    }

    fun insertIntoWriteHardwareSettings_WifiSettings_WifiPassword(frame: MasterFrame, wifiPassword: String): MasterFrame {
        // Wi-Fi value group 'r': 'A' password, 'B' SSID, 'D' protocol, 'F' IP, 'G' mask, 'H'
        // gateway, 'I' DNS, 'J' port and 'K' server. The Ethernet 'F' group below uses the same
        // letters D and F to K for the same kinds of values.
        if (!frame.hasSubField('r')) {
            frame.addField('r')
        }
        frame.get('r').insertSubField('A', wifiPassword)
        return frame
    }

    fun insertIntoWriteHardwareSettings_WifiSettings_WifiSsid(frame: MasterFrame, wifiSsid: String): MasterFrame {
        if (!frame.hasSubField('r')) {
            frame.addField('r')
        }
        frame.get('r').insertSubField('B', wifiSsid)
        return frame
    }

    fun insertIntoWriteHardwareSettings_WifiSettings_WifiTransmissionProtocol(frame: MasterFrame, transmissionProtocol: String): MasterFrame {
        if (!frame.hasSubField('r')) {
            frame.addField('r')
        }
        frame.get('r').insertSubField('D', transmissionProtocol)
        return frame
    }

    fun insertIntoWriteHardwareSettings_WifiSettings_WifiIpAdd(frame: MasterFrame, wifiIpAdd: String): MasterFrame {
        if (!frame.hasSubField('r')) {
            frame.addField('r')
        }
        frame.get('r').insertSubField('F', wifiIpAdd)
        return frame
    }

    fun insertIntoWriteHardwareSettings_WifiSettings_WifiIpMask(frame: MasterFrame, wifiIpMask: String): MasterFrame {
        if (!frame.hasSubField('r')) {
            frame.addField('r')
        }
        frame.get('r').insertSubField('G', wifiIpMask)
        return frame
    }

    fun insertIntoWriteHardwareSettings_WifiSettings_WifiIpGateway(frame: MasterFrame, wifiIpGateway: String): MasterFrame {
        if (!frame.hasSubField('r')) {
            frame.addField('r')
        }
        frame.get('r').insertSubField('H', wifiIpGateway)
        return frame
    }

    fun insertIntoWriteHardwareSettings_WifiSettings_WifiIpDns(frame: MasterFrame, wifiIpDns: String): MasterFrame {
        if (!frame.hasSubField('r')) {
            frame.addField('r')
        }
        frame.get('r').insertSubField('I', wifiIpDns)
        return frame
    }

    fun insertIntoWriteHardwareSettings_WifiSettings_WifiIpPort(frame: MasterFrame, wifiIpPort: Int): MasterFrame {
        // The port is the only Int value in 'r'. Every other entry there is a string.
        if (!frame.hasSubField('r')) {
            frame.addField('r')
        }
        frame.get('r').insertSubField('J', wifiIpPort)
        return frame
    }

    fun insertIntoWriteHardwareSettings_WifiSettings_WifiIpServer(frame: MasterFrame, wifiIpServer: String): MasterFrame {
        if (!frame.hasSubField('r')) {
            frame.addField('r')
        }
        frame.get('r').insertSubField('K', wifiIpServer)
        return frame
    }

    fun insertIntoWriteHardwareSettings_UsbSettings_TranssmissionProtocol(frame: MasterFrame, transmissionProtocol: String): MasterFrame {
        // USB settings group 't'. The protocol goes under 'D', the same letter used for protocol
        // in the Bluetooth, Wi-Fi, RS and Ethernet groups.
        if (!frame.hasSubField('t')) {
            frame.addField('t')
        }
        frame.get('t').insertSubField('D', transmissionProtocol)
        return frame
    }

    fun insertIntoWriteHardwareSettings_LanguageSettings_TransmissionCodePage(frame: MasterFrame, transmissionCodePage: String): MasterFrame {
        // Language group 'w', created only if missing. This letter is also added unconditionally
        // by insertLanguageCodeToHardwareSetting and
        // insertIntoReadHardwareSetting_LanguageSettings.
        if (!frame.hasSubField('w')) {
            frame.addField('w')
        }
        frame.get('w').insertSubField('A', transmissionCodePage)
        return frame
    }

    fun insertIntoWriteHardwareSettings_TimeoutSettings_Timeout_active(frame: MasterFrame, timeoutActive: Boolean): MasterFrame {
        // The timeout flag goes in bit group 'x'. The timeout value is written by the next method
        // into a separate 'y' group.
        if (!frame.hasSubField('x')) {
            frame.addField('x')
        }
        frame.get('x').insertSubField(' ', timeoutActive)
        return frame
    }

    fun insertIntoWriteHardwareSettings_TimeoutSettings_TimeoutValue(frame: MasterFrame, timeoutValue: Int): MasterFrame {
        if (!frame.hasSubField('y')) {
            frame.addField('y')
        }
        frame.get('y').insertSubField('A', timeoutValue)
        return frame
    }

    fun insertIntoWriteHardwareSettings_RsSettings_TransmissionProtocol(frame: MasterFrame, transmissionProtocol: String): MasterFrame {
        // RS settings group 'v': the protocol text under 'D' and the baud rate as an Int under
        // 'E'.
        if (!frame.hasSubField('v')) {
            frame.addField('v')
        }
        frame.get('v').insertSubField('D', transmissionProtocol)
        return frame
    }

    fun insertIntoWriteHardwareSettings_RsSettings_TransmissionBaudRate(frame: MasterFrame, transmissionBaudRate: Int): MasterFrame {
        if (!frame.hasSubField('v')) {
            frame.addField('v')
        }
        frame.get('v').insertSubField('E', transmissionBaudRate)
        return frame
    }

    fun insertIntoWriteHardwareSettings_ExternalDisplayBitSettings_AccumulatorAutoBacklightLow(
            frame: MasterFrame,
            accumulatorAutoBacklightLow: Boolean
    ): MasterFrame {
        // The external display uses upper-case group letters. Its flag goes in 'A', and its values
        // go in 'B', which has the same 'A'/'C'/'D' layout and 'F' colour block as the customer
        // display 'd'.
        if (!frame.hasSubField('A')) {
            frame.addField('A')
        }
        frame.get('A').insertSubField(' ', accumulatorAutoBacklightLow)
        return frame
    }

    fun insertIntoWriteHardwareSettings_ExternalDisplay_AutoBacklightOffTime(frame: MasterFrame, autoBacklightOffTime: Int): MasterFrame {
        if (!frame.hasSubField('B')) {
            frame.addField('B')
        }
        frame.get('B').insertSubField('A', autoBacklightOffTime)
        return frame
    }

    fun insertIntoWriteHardwareSettings_ExternalDisplay_BacklightIntensity(frame: MasterFrame, backlightIntensity: Int): MasterFrame {
        if (!frame.hasSubField('B')) {
            frame.addField('B')
        }
        frame.get('B').insertSubField('C', backlightIntensity)
        return frame
    }

    fun insertIntoWriteHardwareSettings_ExternalDisplay_ScreensaverKind(frame: MasterFrame, screensaverKind: Int): MasterFrame {
        if (!frame.hasSubField('B')) {
            frame.addField('B')
        }
        frame.get('B').insertSubField('D', screensaverKind)
        return frame
    }

    fun insertIntoWriteHardwareSettings_ExternalDisplay_ColorAllLinesExceptTheSalesItem(
            frame: MasterFrame,
            allLinesExceptTheSalesItem: Int
    ): MasterFrame {
        if (!frame.hasSubField('B')) {
            frame.addField('B')
        }
        // Same two-level guard as the customer colours: 'B', then 'F' inside it, with the colour
        // under one letter from 'A' to 'G'.
        if (!frame.get('B').hasSubField('F')) {
            frame.get('B').insertSubField('F')
        }
        frame.get('B').get('F').insertSubField('A', allLinesExceptTheSalesItem)
        return frame
    }

    fun insertIntoWriteHardwareSettings_ExternalDisplay_ColorBackground(frame: MasterFrame, background: Int): MasterFrame {
        if (!frame.hasSubField('B')) {
            frame.addField('B')
        }
        if (!frame.get('B').hasSubField('F')) {
            frame.get('B').insertSubField('F')
        }
        frame.get('B').get('F').insertSubField('B', background)
        return frame
    }

    fun insertIntoWriteHardwareSettings_ExternalDisplayColor_SaleItemLine(frame: MasterFrame, saleItemLine: Int): MasterFrame {
        if (!frame.hasSubField('B')) {
            frame.addField('B')
        }
        if (!frame.get('B').hasSubField('F')) {
            frame.get('B').insertSubField('F')
        }
        frame.get('B').get('F').insertSubField('C', saleItemLine)
        return frame
    }

    fun insertIntoWriteHardwareSettings_ExternalDisplayColor_PriceXQuantityLine(frame: MasterFrame, priceXQuantityLine: Int): MasterFrame {
        if (!frame.hasSubField('B')) {
            frame.addField('B')
        }
        if (!frame.get('B').hasSubField('F')) {
            frame.get('B').insertSubField('F')
        }
        frame.get('B').get('F').insertSubField('D', priceXQuantityLine)
        return frame
    }

    fun insertIntoWriteHardwareSettings_ExternalDisplay_ColorPrice(frame: MasterFrame, price: Int): MasterFrame {
        if (!frame.hasSubField('B')) {
            frame.addField('B')
        }
        if (!frame.get('B').hasSubField('F')) {
            frame.get('B').insertSubField('F')
        }
        frame.get('B').get('F').insertSubField('E', price)
        return frame
    }

    fun insertIntoWriteHardwareSettings_ExternalDisplay_ColorSubtotal(frame: MasterFrame, subtotal: Int): MasterFrame {
        if (!frame.hasSubField('B')) {
            frame.addField('B')
        }
        if (!frame.get('B').hasSubField('F')) {
            frame.get('B').insertSubField('F')
        }
        frame.get('B').get('F').insertSubField('F', subtotal)
        return frame
    }

    fun insertIntoWriteHardwareSettings_ExternalDisplay_ColorTotal(frame: MasterFrame, total: Int): MasterFrame {
        if (!frame.hasSubField('B')) {
            frame.addField('B')
        }
        if (!frame.get('B').hasSubField('F')) {
            frame.get('B').insertSubField('F')
        }
        frame.get('B').get('F').insertSubField('G', total)
        return frame
    }

    fun insertIntoWriteHardwareSettings_EthernetBitSettings_EthernetIpMode(frame: MasterFrame, ethernetIpMode: Boolean): MasterFrame {
        // Ethernet bit group 'E'. Its two flags use '"' and '#'.
        if (!frame.hasSubField('E')) {
            frame.addField('E')
        }
        frame.get('E').insertSubField('"', ethernetIpMode)
        return frame
    }

    fun insertIntoWriteHardwareSettings_EthernetBitSettings_EthernetIpDHCPClient(frame: MasterFrame, ethernetIpDHCPClient: Boolean): MasterFrame {
        if (!frame.hasSubField('E')) {
            frame.addField('E')
        }
        frame.get('E').insertSubField('#', ethernetIpDHCPClient)
        return frame
    }

    fun insertIntoWriteHardwareSettings_EthernetSettings_TransmissionProtoco(frame: MasterFrame, transmissionProtoco: String): MasterFrame {
        // Ethernet value group 'F', laid out like Wi-Fi 'r' but without password or SSID entries.
        if (!frame.hasSubField('F')) {
            frame.addField('F')
        }
        frame.get('F').insertSubField('D', transmissionProtoco)
        return frame
    }

    fun insertIntoWriteHardwareSettings_EthernetSettings_EthernetIpAddress(frame: MasterFrame, ethernetIpAddress: String): MasterFrame {
        if (!frame.hasSubField('F')) {
            frame.addField('F')
        }
        frame.get('F').insertSubField('F', ethernetIpAddress)
        return frame
    }

    fun insertIntoWriteHardwareSettings_EthernetSettings_EthernetIpMask(frame: MasterFrame, ethernetIpMask: String): MasterFrame {
        if (!frame.hasSubField('F')) {
            frame.addField('F')
        }
        frame.get('F').insertSubField('G', ethernetIpMask)
        return frame
    }

    fun insertIntoWriteHardwareSettings_EthernetSettings_EthernetIpGateway(frame: MasterFrame, ethernetIpGateway: String): MasterFrame {
        if (!frame.hasSubField('F')) {
            frame.addField('F')
        }
        frame.get('F').insertSubField('H', ethernetIpGateway)
        return frame
    }

    fun insertIntoWriteHardwareSettings_EthernetSettings_EthernetIpDns(frame: MasterFrame, ethernetIpDns: String): MasterFrame {
        if (!frame.hasSubField('F')) {
            frame.addField('F')
        }
        frame.get('F').insertSubField('I', ethernetIpDns)
        return frame
    }

    fun insertIntoWriteHardwareSettings_EthernetSettings_EthernetIpPort(frame: MasterFrame, ethernetIpPort: Int): MasterFrame {
        if (!frame.hasSubField('F')) {
            frame.addField('F')
        }
        frame.get('F').insertSubField('J', ethernetIpPort)
        return frame
    }

    fun insertIntoWriteHardwareSettings_EthernetSettings_EthernetIpServe(frame: MasterFrame, ethernetIpServer: String): MasterFrame {
        if (!frame.hasSubField('F')) {
            frame.addField('F')
        }
        frame.get('F').insertSubField('K', ethernetIpServer)
        return frame
    }

    fun insertIntoReadHardwareSetting_OperatorDisplayBitSettings(frame: MasterFrame): MasterFrame {
        // The read-hardware-setting methods add only the bare group field, with no subfields and
        // no hasSubField guard. Their letters match the write groups above, plus 's' and 'u',
        // which have no write setter here.
        frame.addField('a')
        return frame
    }

    fun insertIntoReadHardwareSetting_OperatorDisplaySettings(frame: MasterFrame): MasterFrame {
        frame.addField('b')
        return frame
    }

    fun insertIntoReadHardwareSetting_CustomerDisplayBitSettings(frame: MasterFrame): MasterFrame {
        frame.addField('c')
        return frame
    }

    fun insertIntoReadHardwareSetting_CustomerDisplaySettings(frame: MasterFrame): MasterFrame {
        frame.addField('d')
        return frame
    }

    fun insertIntoReadHardwareSetting_EnergyBitSettings(frame: MasterFrame): MasterFrame {
        frame.addField('e')
        return frame
    }

    fun insertIntoReadHardwareSetting_EnergySettings(frame: MasterFrame): MasterFrame {
        frame.addField('f')
        return frame
    }

    fun insertIntoReadHardwareSetting_BuzzerBitSettings(frame: MasterFrame): MasterFrame {
        frame.addField('g')
        return frame
    }

    fun insertIntoReadHardwareSetting_UsbHostBitSettings(frame: MasterFrame): MasterFrame {
        frame.addField('k')
        return frame
    }

    fun insertIntoReadHardwareSetting_PrintingSettings(frame: MasterFrame): MasterFrame {
        frame.addField('n')
        return frame
    }

    fun insertIntoReadHardwareSetting_BluetoothBitSettings(frame: MasterFrame): MasterFrame {
        frame.addField('o')
        return frame
    }

    fun insertIntoReadHardwareSetting_BluetoothSettings(frame: MasterFrame): MasterFrame {
        frame.addField('p')
        return frame
    }

    fun insertIntoReadHardwareSetting_WifiBitSettings(frame: MasterFrame): MasterFrame {
        frame.addField('q')
        return frame
    }

    fun insertIntoReadHardwareSetting_WifiSettings(frame: MasterFrame): MasterFrame {
        frame.addField('r')
        return frame
    }

    fun insertIntoReadHardwareSetting_UsbBitSettings(frame: MasterFrame): MasterFrame {
        frame.addField('s')
        return frame
    }

    fun insertIntoReadHardwareSetting_UsbSettings(frame: MasterFrame): MasterFrame {
        frame.addField('t')
        return frame
    }

    fun insertIntoReadHardwareSetting_RsBitSettings(frame: MasterFrame): MasterFrame {
        frame.addField('u')
        return frame
    }

    fun insertIntoReadHardwareSetting_LanguageSettings(frame: MasterFrame): MasterFrame {
        frame.addField('w')
        return frame
    }

    fun insertIntoReadHardwareSetting_TimeoutBitSettings(frame: MasterFrame): MasterFrame {
        frame.addField('x')
        return frame
    }

    fun insertIntoReadHardwareSetting_TimeoutSettings(frame: MasterFrame): MasterFrame {
        frame.addField('y')
        return frame
    }

    fun insertIntoReadHardwareSetting_RsSettings(frame: MasterFrame): MasterFrame {
        frame.addField('v')
        return frame
    }

    fun insertIntoReadHardwareSetting_ExternalDisplayBitSettings(frame: MasterFrame): MasterFrame {
        frame.addField('A')
        return frame
    }

    fun insertIntoReadHardwareSetting_ExternalDisplaySettings(frame: MasterFrame): MasterFrame {
        frame.addField('B')
        return frame
    }

    fun insertIntoReadHardwareSetting_EthernetBitSettings(frame: MasterFrame): MasterFrame {
        frame.addField('E')
        return frame
    }

    fun insertIntoReadHardwareSetting_EthernetSettings(frame: MasterFrame): MasterFrame {
        frame.addField('F')
        return frame
    }

    fun insertIntodeleteAditionalBarcodeFrame_PluNumber(frame: MasterFrame, plu: Int): MasterFrame {
        // The additional-barcode deletion picks its target by field: 'A' with a PLU number, 'X'
        // with a barcode text, or an empty 'Y' for all of them. Each method adds only its own
        // field.
        frame.addField('A', plu)
        return frame
    }

    fun insertIntodeleteAditionalBarcodeFrame_barcode(frame: MasterFrame, barcode: String): MasterFrame {
        frame.addField('X', barcode)
        return frame
    }

    fun insertIntodeleteAditionalBarcodeFrame_All(frame: MasterFrame): MasterFrame {
        frame.addField('Y')
        return frame
    }

    fun insertIntoReadSaleCountersFrame_sendFirst(frame: MasterFrame, init: Boolean): MasterFrame {
        // The Boolean is stored directly as the value of 'A'.
        frame.addField('A', init)
        return frame
    }

    fun insertIntoReadSaleCountersFrame_PLU(frame: MasterFrame, plu: Int): MasterFrame {
        // The PLU number becomes the value of a top-level 'B' field.
        frame.addField('B', plu)
        return frame
    }

    fun insertIntoWriteKey_Key(frame: MasterFrame, key: KeyDefinition): MasterFrame {
        // 'W' is added before dispatch so that each private helper can write into it. The when is
        // used as a value and has no else branch, so it must cover every KeyDefinitionType. Each
        // branch casts the key to the class for its type, and a key whose type does not match its
        // class fails with ClassCastException.
        frame.addField('W')
        return when (key.type) {
            KeyDefinitionType.FastSale -> insertFastSaleKeyDefinition(frame, key as FastSaleKeyDefinition)
            KeyDefinitionType.Function -> insertFunctionKeyDefinition(frame, key as FunctionKeyDefinition)
            KeyDefinitionType.Payment -> insertPaymentKeyDefinition(frame, key as PaymentKeyDefinition)
            KeyDefinitionType.PaymentInForeignCurrency -> insertPaymentInForeignCurrency(
                frame,
                key as PaymentInForeignCurrencyKeyDefinition
            )
            KeyDefinitionType.ValueDiscountSurcharge -> insertValueDiscountKey(
                frame,
                key as ValueDiscountSurchargeKeyDefinition
            )

            KeyDefinitionType.PercentDiscountSurcharge -> insertPercentDiscountSurchargeKey(
                frame,
                key as PercentDiscountSurchargeKeyDefinition
            )
        }
    }

    private fun insertFastSaleKeyDefinition(frame: MasterFrame, key: FastSaleKeyDefinition): MasterFrame {
        // Fast-sale keys use 'A' to 'D' of 'W'. The other kinds use separate letters (E, F/G, H/I,
        // J to L and M to O), so each key writes only its own part of 'W'.
        frame.get('W').insertSubField('A', key.pLUNumber)
        frame.get('W').insertSubField('B', key.saleOnePiece)
        frame.get('W').insertSubField('C', key.inputPrice)
        frame.get('W').insertSubField('D', key.finishReceipt)
        return frame
    }

    private fun insertFunctionKeyDefinition(frame: MasterFrame, key: FunctionKeyDefinition): MasterFrame {
        frame.get('W').insertSubField('E', key.functionNumber)
        return frame
    }

    private fun insertPaymentKeyDefinition(frame: MasterFrame, key: PaymentKeyDefinition): MasterFrame {
        frame.get('W').insertSubField('F', key.paymentNumber)
        // The payment amount is passed as a string from Converter.intToDoubleString with 2 as the
        // precision. The value-discount key instead stores Converter.intToDouble, and the percent
        // key stores key.value unchanged.
        frame.get('W').insertSubField('G', Converter.intToDoubleString(key.value, 2))
        return frame
    }

    private fun insertPaymentInForeignCurrency(frame: MasterFrame, key: PaymentInForeignCurrencyKeyDefinition): MasterFrame {
        frame.get('W').insertSubField('H', key.paymentNumber)
        // Same string conversion with precision 2 as the payment key, stored under 'I'.
        frame.get('W').insertSubField('I', Converter.intToDoubleString(key.value, 2))
        return frame
    }

    private fun insertValueDiscountKey(frame: MasterFrame, key: ValueDiscountSurchargeKeyDefinition): MasterFrame {
        // The value is inserted first under 'L', then the discount type under 'K' and
        // discount-or-surcharge under 'J', in reverse letter order.
        frame.get('W').insertSubField('L', Converter.intToDouble(key.value, 2))
        frame.get('W').insertSubField('K', key.discountType.value)
        frame.get('W').insertSubField('J', key.discountOrSurcharge.value)
        return frame
    }

    private fun insertPercentDiscountSurchargeKey(frame: MasterFrame, key: PercentDiscountSurchargeKeyDefinition): MasterFrame {
        // The percent value goes in unconverted under 'M', then the type under 'N' and the
        // direction under 'O'.
        frame.get('W').insertSubField('M', key.value)
        frame.get('W').insertSubField('N', key.discountType.value)
        frame.get('W').insertSubField('O', key.discountOrSurcharge.value)
        return frame
    }

    fun insertIntoWriteSaleSetting_BitSetting(frame: MasterFrame, setting: Array<Pair<SaleBitSetting, Boolean>>): MasterFrame {
        // 'a' is added once. Each pair then adds a subfield keyed by the setting's fieldDes with
        // its Boolean, in array order. An empty array leaves 'a' with no subfields.
        frame.addField('a')
        setting.forEach { frame.get('a').insertSubField(it.first.fieldDes, it.second) }
        return frame
    }

    fun insertIntoWriteSaleSetting_Setting(frame: MasterFrame, setting: Array<Pair<SaleSetting, String>>): MasterFrame {
        // Same scheme as the bit settings, using 'b' and string values.
        frame.addField('b')
        setting.forEach { frame.get('b').insertSubField(it.first.fieldDes, it.second) }
        return frame
    }

    fun insertIntoReadSaleSetting_Bit(frame: MasterFrame): MasterFrame {
        // Read requests add only the empty 'a' or 'b' group.
        frame.addField('a')
        return frame
    }

    fun insertIntoReadSaleSetting_Setting(frame: MasterFrame): MasterFrame {
        frame.addField('b')
        return frame
    }

    fun insertIntoWriteCategoryShortcut_category(
            frame: MasterFrame,
            clerk: Int,
            name: String,
            pluNumber: Int?
    ): MasterFrame {
        // The category writes the clerk into 'e', the name into 'f' and, only when given, the PLU
        // into 'g'. The shortcut variant below uses 'h' and 'i' instead of 'f' and 'g'.
        frame.addField('e', clerk)
        frame.addField('f', name)
        if (pluNumber != null) {
            frame.addField('g', pluNumber)
        }
        return frame
    }

    fun insertIntoWriteCategoryShortcut_shortcut(
            frame: MasterFrame,
            clerk: Int,
            name: String,
            funcNumber: Int?
    ): MasterFrame {
        frame.addField('e', clerk)
        frame.addField('h', name)
        if (funcNumber != null) {
            frame.addField('i', funcNumber)
        }
        return frame
    }

    fun insertIntoReadNotes_notes(
            frame: MasterFrame,
            clerk: Int,
            name: String?,
            pluNumber: Int?
    ): MasterFrame {
        // A null name still adds an empty 'f', so 'f' is always present. The PLU 'g' is added
        // whenever it is given, whether or not a name was passed.
        frame.addField('e', clerk)
        if (name != null) {
            frame.addField('f', name)
        } else {
            frame.addField('f')
        }
        if (pluNumber != null) {
            frame.addField('g', pluNumber)
        }
        return frame
    }

    fun insertIntoReadShortcut_shortcut(
            frame: MasterFrame,
            clerk: Int,
            name: String?,
            functionNumber: Int?
    ): MasterFrame {
        // Same rule as insertIntoReadNotes_notes, using 'h' for the name and 'i' for the function
        // number.
        frame.addField('e', clerk)
        if (name != null) {
            frame.addField('h', name)
        } else {
            frame.addField('h')
        }
        if (functionNumber != null) {
            frame.addField('i', functionNumber)
        }
        return frame
    }

    fun insertIntoDeleteNotesShortcut_notes(
            frame: MasterFrame,
            clerk: Int,
            name: String?,
            plu: Int?
    ): MasterFrame {
        // Unlike the read variant, the PLU is considered only when a name is given. With a null
        // name, only an empty 'f' is added and plu is ignored. For example, name null and plu 5
        // give just 'e' and an empty 'f'.
        frame.addField('e', clerk)
        if (name != null) {
            frame.addField('f', name)
            if (plu != null) {
                frame.addField('g', plu)
            }
        } else {
            frame.addField('f')
        }
        return frame
    }

    fun insertIntoDeleteNotesShortcut_shortcut(
            frame: MasterFrame,
            clerk: Int,
            name: String?,
            function: Int?
    ): MasterFrame {
        // Same rule as the notes deletion: the function number is added only together with a name,
        // and a null name yields an empty 'h'.
        frame.addField('e', clerk)
        if (name != null) {
            frame.addField('h', name)
            if (function != null) {
                frame.addField('i', function)
            }
        } else {
            frame.addField('h')
        }
        return frame
    }

    fun insertInToWriteTimeServicePeriodSettings_settings(frame: MasterFrame, settings: Array<Pair<TimeServicePeriodSetting, String>>): MasterFrame {
        // 'B' is created only when missing, so settings can be added to a frame that already
        // carries it.
        if (!frame.hasSubField('B')) {
            frame.addField('B')
        }

        // Settings are applied in array order, and each one's descriptor decides where its string
        // value goes.
        settings.forEach {
            val descriptos = it.first.descriptos
            // two-character descriptor addresses a nested subfield
            if (descriptos.length == 2) {
                if (!frame.get('B').hasSubField(descriptos[0])) {
                    frame.get('B').insertSubField(descriptos[0])
                }
                // For example, a descriptor "CA" creates B/C once and puts the value at B/C/A. Any
                // other length uses only the first character, directly under 'B'. An empty
                // descriptor fails when descriptos[0] is read.
                frame.get('B').get(descriptos[0]).insertSubField(descriptos[1], it.second)
            } else {
                frame.get('B').insertSubField(descriptos[0], it.second)
            }
        }
        return frame
    }


    fun insertIntoWriteTimeServicePeriodBitSetting_bitSetting(
            frame: MasterFrame,
            setting: Array<Pair<TimeServicePeriodBitSetting, Boolean>>
    ): MasterFrame {
        // 'A' is added unconditionally. Each flag then goes under the single character in its
        // descriptos, in array order.
        frame.addField('A')
        setting.forEach {
            frame.get('A').insertSubField(it.first.descriptos, it.second)
        }
        return frame
    }

    fun insertInToDiscountOrSurcharge_SettleAdvance(frame: MasterFrame): MasterFrame {
        // Adds an empty 'D' subfield to an 'I' field that must already exist.
        frame.get('I').insertSubField('D')
        return frame
    }

    fun insertToOpenReceiptFrame_TaxiData(frame: MasterFrame, taxiData: TaxiData): MasterFrame {
        // The course-settlement 'a' field is added before the type check. For an unsupported
        // TaxiData subtype, the passed frame therefore already holds 'a' when CydavanDrException
        // code 0 is thrown.
        var decoratedFrame = insertToOpenReceiptFrame_courseSettlement(frame, taxiData)
        when (taxiData) {
            is TaxiContractPriceData -> {
                decoratedFrame = insertToOpenReceiptFrame_cotractPrice(decoratedFrame, taxiData)
            }
            else -> {
                throw CydavanDrException(0, "unsupported taxi data type")
            }
        }
        return decoratedFrame
    }

    private fun insertToOpenReceiptFrame_courseSettlement(frame: MasterFrame, taxiData: TaxiData): MasterFrame {
        // The field is built on its own and attached to the frame only at the end, with
        // addField(aField).
        val aField = Field('a')
        aField.insertSubField('A', taxiData.plateNumber)
        val numerBoczny = taxiData.sideNumber
        // The side number is optional, and 'B' is omitted when it is null.
        if (numerBoczny != null) {
            aField.insertSubField('B', numerBoczny)
        }
        // Both dates are sent in the form given by their toString.
        aField.insertSubField('C', taxiData.startDate.toString())
        aField.insertSubField('D', taxiData.endDate.toString())
        // The distance is padded to at least four digits, and the separator is placed before the
        // last three. For example, 12345 becomes "12" + separator + "345", and 56 becomes "0056",
        // giving "0" + separator + "056". The padding guarantees at least one digit before the
        // separator.
        val paddedDistance = taxiData.distance.toString().padStart(4, '0')
        val distanceText = paddedDistance.substring(0, paddedDistance.length - 3) + Constants.priceSeparator + paddedDistance.substring(
            paddedDistance.length - 3, paddedDistance.length
        ) // shift comma, fill with zeros if needed
        aField.insertSubField('E', distanceText)
        frame.addField(aField)
        return frame
    }

    private fun insertToOpenReceiptFrame_cotractPrice(frame: MasterFrame, taxiData: TaxiContractPriceData): MasterFrame {
        val dField = Field('d')
        // The price goes under 'A', converted with intToDouble using Constants.pricePrecision. The
        // tax rate goes under 'B' as the enum constant's name, not a value.
        dField.insertSubField(
            'A',
            taxiData.pricec.intToDouble(Constants.pricePrecision)
        )
        dField.insertSubField('B', taxiData.taxRate.name)
        frame.addField(dField)
        return frame
    }

    fun insertToOpenReceiptFrame_paperForm(frame: MasterFrame, printOnPaper: Boolean): MasterFrame {
        // 'Z' holds the inverse of the argument: printing on paper stores false, and
        // electronic-only stores true.
        frame.addField('Z', !printOnPaper)
        return frame
    }

    fun insertInToInitializePrintOrSearch_electronicForm(frame: MasterFrame): MasterFrame {
        // Both form selectors add 'f', electronic with 1 and normal with 0, so a caller uses only
        // one of them per frame.
        frame.addField('f', 1)
        return frame
    }

    fun insertInToInitializePrintOrSearch_normalForm(frame: MasterFrame): MasterFrame {
        frame.addField('f', 0)
        return frame
    }

    fun insertInToInitializePrintOrSearch_savePath(frame: MasterFrame, path: String): MasterFrame {
        // The save path string goes into a top-level 'g' field as given.
        frame.addField('g', path)
        return frame
    }

    fun insertInToUserLogin_userData(frame: MasterFrame, login: String, password: String): MasterFrame {
        // The login goes under 'A' and the password under 'B' as plain strings. Logout instead
        // adds only an empty 'C'.
        frame.addField('A', login)
        frame.addField('B', password)
        return frame
    }

    fun insertInToUserLogin_logout(frame: MasterFrame): MasterFrame {
        frame.addField('C')
        return frame
    }

    fun insertToReadHeaderLineOnline_nameNumber(frame: MasterFrame, no: Int): MasterFrame {
        // Writes the number under 'a' of a 'v' field that must already be on the frame.
        frame.get('v').insertSubField('a', no)
        return frame
    }
}
