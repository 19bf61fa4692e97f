package pl.com.cydavan.stx.stxcomponents

import java.io.BufferedWriter
import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Calendar
import pl.com.cydavan.stx.enums.DateTimeType
import pl.com.cydavan.stx.enums.DeviceInfo
import pl.com.cydavan.stx.enums.FiscalPrints
import pl.com.cydavan.stx.enums.PeriodicReportKind
import pl.com.cydavan.stx.enums.PrinterLine
import pl.com.cydavan.stx.enums.PrintoutsFilter
import pl.com.cydavan.stx.enums.PrintoutsRange
import pl.com.cydavan.stx.enums.QuantityCounterKind
import pl.com.cydavan.stx.enums.ReceiptOrInvoice
import pl.com.cydavan.stx.enums.RemotePrintoutDest
import pl.com.cydavan.stx.enums.RemotePrintoutKind
import pl.com.cydavan.stx.enums.SearchOrPrint
import pl.com.cydavan.stx.enums.TaxRateSymbol
import pl.com.cydavan.stx.enums.TaxRateValueKind
import pl.com.cydavan.stx.enums.TextJustification
import pl.com.cydavan.stx.enums.intToDouble
import pl.com.cydavan.stx.exceptions.CydavanDrException
import pl.com.cydavan.stx.exceptions.PrinterException
import pl.com.cydavan.stx.stxcomponents.fields.Field
import pl.com.cydavan.stx.stxcomponents.frames.Frame
import pl.com.cydavan.stx.stxcomponents.frames.MasterFrame
import pl.com.cydavan.stx.stxcomponents.frames.SlaveFrame

/**
 * Creates commands and analyzes answers ,objects of this class works through OutputStream and InputStream. To communicate with device they need to be connected.
 * @param outPut
 * Object of [OutputStream] which means that some one writes to this stream. It can be created through for example java.io.OutputStream or com.cy.bluetooth.BluetoothSerialSocket.
 * @param input
 * Object of [InputStream] which means that some one reads from an data stream. It can be created through for example java.io.InputStream or com.cy.bluetooth.BluetoothSerialSocket .
 */
class CommandsBase(private val outPut: OutputStream, private val input: InputStream) {
    private val output = PrintWriter(BufferedWriter(OutputStreamWriter(outPut)), true)
    private val reader = DataInputStream(input)

    // <editor-fold desc="Const, Val, lateInit Var">
    internal var factory = CommandDescriptorFactory()
    internal var translator = STXTranslator()
    internal var decorator = Decorator()
    private var lastError: Int = 0
    var logOnConsole: Boolean = true
    /**
     * Holds answers that arrived while a different frameID was awaited. Entries leave only when a
     * getFrame call with their ID removes them.
     */
    private val frameBuffer = mutableListOf<SlaveFrame>()
    var logBuffer: BufferedWriter? = null

    /**
     * The device GA-6 gives the answer when it ends the work, normally this parameter is set to 500 ms.
     * But, when you are printing big receipts it can be increased to seconds.
     */
    var timeOut: Int = 500
    var charset: Charset
        get() {
            // charSet is read from Frame by class name rather than through an instance, so setting
            // it here changes the charset for every CommandsBase and every frame, not just this
            // one.
            return Frame.charSet
        }
        set(value) {
            Frame.charSet = value
        }
    // </editor-fold>

    // <editor-fold desc="Utility Functions">
    internal fun checkError(frame: SlaveFrame) {
        // lastError is updated on every checked answer, including successful ones, so it always
        // holds the code of the latest answer.
        lastError = frame.errorCode
        if (CommandDescriptorFactory.isError(frame))
            // The description is fetched before the exception is built. If that fetch times out,
            // the CydavanDrException from listen escapes instead of the PrinterException.
            throw PrinterException(frame.errorCode, getErrorDescription(frame))
    }

    @SuppressWarnings("SpellCheckingInspection")
    private fun getErrorDescription(frame: SlaveFrame, descriptionMap: Map<Char, String> = emptyMap()): String {
        var errorMesage = ""
        // Building an error message costs a second round trip to the device, sent while the failed
        // answer is being handled.
        val errorFrame = factory.errorDescriptionFrame(frame.errorCode)
        write(errorFrame)
        try {
            // This answer is not passed to checkError. A failing description request therefore
            // cannot call back into getErrorDescription and recurse.
            val answer = getFrame(errorFrame.frameID)
            errorMesage = translator.getErrorDescriptionFromErrorDescriptionFrame(answer)
        } catch (e: Exception) {
            // If the device cannot supply a description, the text comes from
            // CommandDescriptorFactory for the original failed frame.
            errorMesage = CommandDescriptorFactory.getErrorMessage(frame)
        }
        // Up to the first three field descriptors are joined with no separator. For example,
        // descriptors "A" and "B" give "AB". Each missing field throws and is skipped, so a frame
        // with no fields gives an empty string.
        var errorField = ""
        try {
            errorField += frame.fieldList[0].descriptor
        } catch (e: Exception) {
        }
        try {
            errorField += frame.fieldList[1].descriptor
        } catch (e: Exception) {
        }
        try {
            errorField += frame.fieldList[2].descriptor
        } catch (e: Exception) {
        }
        // Every "%s" in the message is replaced by the same combined descriptor text.
        errorMesage = errorMesage.replace("%s", errorField)
        log("errorDes", errorMesage)
        return errorMesage
    }

    internal fun write(frame: MasterFrame) {
        log("wyslane", frame.toReadAbleString())
        // Raw frame bytes go straight to outPut, bypassing the PrintWriter. The flush makes sure
        // the device has the whole frame before getFrame starts waiting for the reply.
        outPut.write(frame.toByteArray())
        outPut.flush()
    }

    internal fun getFrame(frameNumber: Long): SlaveFrame {
        // Answers are matched by frameID. Any frame that arrives for a different request is kept
        // in frameBuffer for a later getFrame call. The loop ends only on a match or when listen
        // throws its timeout exception.
        while (true) {
            frameBuffer.forEach { frameInBuffer ->
                if (frameInBuffer.frameID == frameNumber) {
                    // Removing inside forEach works here only because the function returns
                    // straight after it, so the iterator never advances over the changed list.
                    // Keep the return next to the remove.
                    frameBuffer.remove(frameInBuffer)
                    return frameInBuffer
                }
            }
            val frame = listen()
            log("Odebrano", frame.toReadAbleString())
            if (frame.frameID == frameNumber)
                return frame
            else
                frameBuffer.add(frame)
        }
    }

    private fun listen(): SlaveFrame {
        var singleByte: Byte = 0.toByte()
        val ba = mutableListOf<Byte>()
        var startTime = System.currentTimeMillis()
        // The closing ETX byte is kept in the collected bytes, so SlaveFrame always receives the
        // complete frame including its terminator.
        while (singleByte != Frame.ETX) {
            try {
                // readByte throws EOFException when no byte is available at end of stream. The
                // catch below treats that, and any other read failure, as "no byte yet" and
                // retries until the timeout passes.
                singleByte = reader.readByte()
                ba.add(singleByte)
                // Resetting the start time on every byte means the limit applies to the gap
                // between bytes.
                startTime = System.currentTimeMillis()
            } catch (e: Exception) {
                // The timeout is counted from the last byte received, not from the start of the
                // call. A device that keeps sending bytes without an ETX never times out, and a
                // silent one fails after roughly timeOut milliseconds.
                if (System.currentTimeMillis() > startTime + timeOut) {
                    log("error", "" + (e.message ?: "Timeout"))
                    throw CydavanDrException(1, "timeout")
                }
            }
        }
        return SlaveFrame(ba.toByteArray())
    }

    private fun log(tag: String, value: String) {
        if (logOnConsole)
            println("$tag $value")
        if (logBuffer != null) {
            try {
                val cal = Calendar.getInstance()
                val sdf = SimpleDateFormat("YY:MM:dd:HH:mm:ss")
                logBuffer?.write(sdf.format(cal.time) + " ")
            } catch (e: Exception) {
            }
        }
        // The line is written even when the timestamp above fails. Nothing here flushes or closes
        // logBuffer; the caller that assigns it owns it.
        logBuffer?.write("$tag: $value\r\n")
    }

    // </editor-fold>

    // <editor-fold desc="Cat 0">
    /**
     * Read the unique number of device.
     * @return The unique number of device.
     */
    fun readUniqueNumber(): String {
        // Every command follows the same order: build, write, wait for the answer with the same
        // frameID, then checkError. The answer is translated only after checkError, so the
        // translator always sees a non-error frame.
        val frame = factory.readUniqueNumber()
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
        return translator.fromReadUniqueNumberGetUniqueNumber(answer)
    }

    /**
     * Read the error message for numeric identification of error.
     * The description is downloaded from memory of device.
     * @param errorNumber Numeric ID of error.
     * @return Description of error.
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
            // If the device lookup fails for any reason, including an error answer, the local
            // errorCode map is used. Numbers it lacks give "Unknown error " with a trailing space.
            errorDescrition = if (CommandDescriptorFactory.errorCode.containsKey(errorNumber)) {
                CommandDescriptorFactory.errorCode[errorNumber] as String
            } else "Unknown error "
        }
        return errorDescrition
    }

    /**
     * Reads status of device.
     * @param groupNumber Group to be read, can be 100 for basic statuses or 101 for accumulator status
     * @param bitNumber The bit to read, to read one of this status bits, see on log file of device.
     * @return Status.
     */
    fun readStatusBit(groupNumber: Int, bitNumber: Int): Boolean {
        val frame = factory.readStatus(groupNumber)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
        val byteArrayFromReadStatusFrame = translator.getByteArrayFromReadStatusFrame(answer)
        // The result is true only when the translator returns exactly 1 for that bit.
        return if (translator.getBitFromByte(byteArrayFromReadStatusFrame, bitNumber) == 1) true else false
    }

    /**
     * Reads device consecutive number, and temporary bit of this number.
     * @return Device consecutive number.
     */
    fun readDeviceNumber(temporary: Boolean? = null): String {
        var frame = factory.readDeviceNumber()
        // With temporary null the frame is sent as the factory built it, without the temporary
        // field.
        temporary?.let { frame = decorator.insertInToDeviceNumber_Temporary(frame, it) }
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
        return translator.fromReadDeviceNumberGetNumber(answer)
    }

    fun writeDeviceNumber(number: String, isTemporary: Boolean? = null) {
        var frame = factory.saveDeviceNumber(number)
        // Same rule as readDeviceNumber: a null isTemporary leaves the temporary field out of the
        // frame.
        if (isTemporary != null) frame = decorator.insertInToDeviceNumber_Temporary(frame, isTemporary)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
    }

    /**
     * Read line of receipt footer.
     * @param lineNumber Number of line from 1 to 8.
     * @return Line with maximum 21 characters for 40cloumns printer or 38 characters for 80columns printer.
     */
    fun readFooterLine(lineNumber: Int): PrinterLine {
        val frame = factory.readFootLine(lineNumber)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
        return translator.fromReadFootLineGetLine(answer, lineNumber)
    }

    /**
     * Read line of receipt header.
     * @param lineNumber Number of line from 1 to 8.
     * @return Line with maximum 21 characters for 40cloumns printer or 38 characters for 80columns printer.
     */

    fun readHeaderLine(lineNumber: Int): PrinterLine {
        val frame = factory.readHeaderLine(lineNumber)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
        return translator.fromReadHeaderLineGetLine(answer, lineNumber)
    }

    /**
     * Save line of receipt header to device.
     * @param number Number of line from 1 to 8 which will set the text.
     * @param text A line with maximum 21 characters for 40cloumns printer or 38 characters for 80columns printers which wil lset the line.
     * When the last character of text is the text control character it will not be printed on receipt.
     */
    fun writeHeaderLine(number: Int, text: PrinterLine) {
        // secondText is appended after a single space only when it is non-empty. For example,
        // "SHOP" and "NO 1" are sent as "SHOP NO 1", and "SHOP" with an empty second text is sent
        // as "SHOP". secondCalligraphy is not sent.
        var saveHeaderFrame = factory.saveHeaderOffline(number, text.firstText + (if (text.secondText.isNotEmpty()) " ${text.secondText}" else ""))
        saveHeaderFrame = decorator.insertInToSaveHeader_CalligraphStyle(saveHeaderFrame, text.firstCalligraphy)
        // Only TextJustification.Center sends true. Every other justification value sends false.
        saveHeaderFrame = decorator.insertInToSaveHeader_Justification(saveHeaderFrame, text.justification == TextJustification.Center)
        write(saveHeaderFrame)
        val answer = getFrame(saveHeaderFrame.frameID)
        checkError(answer)
    }

    /**
     * Save line of receipt footer to device.
     * @param number Number of line from 1 to 8 which will set the text.
     * @param text A line with maximum 21 characters for 40cloumns printer or 38 characters for 80columns printers which wil lset the line.
     * When the last character of text is the text control character it will not be printed on receipt.
     */
    fun writeFooterLine(number: Int, text: PrinterLine) {
        // Joins the text the same way as writeHeaderLine: secondText follows a single space only
        // when it is non-empty.
        var saveFooterFrame = factory.saveFooter(number, text.firstText + (if (text.secondText.isNotEmpty()) " ${text.secondText}" else ""))
        saveFooterFrame = decorator.insertInToSaveFooter_CalligraphStyle(saveFooterFrame, text.firstCalligraphy)
        // As for the header, only Center justification sends true.
        saveFooterFrame = decorator.insertInToSaveFooter_Justification(saveFooterFrame, text.justification == TextJustification.Center)
        write(saveFooterFrame)
        val answer = getFrame(saveFooterFrame.frameID)
        checkError(answer)
    }
    // </editor-fold>

    // <editor-fold desc="Cat 1">
    /**
     * Change Wi-Fi, web/SOAP paramters of devices it configures the device to connect and be managed through this Wi-Fi, web/SOAP.
     * If Wi-Fi will not be turned on in Wi-Fi preference you can not transmit data through it.
     * These paramters can be restored to factory reset through pair check GO1.
     * @param wifiPassword
     * Max 16 characters, Password of network to which device will connect.
     * Blank network name will not be accepted.
     * When string is sent devices will connect automatically after turning Wi-Fi on.
     * Possible characters: 32-127 e zakresu 128-255 (bez polskich znaków).
     * Characters beyond this range will be ignored.
     * @param wifiSsid
     * Max 32 characters, network name to which device will connect.
     * Blank network name will not be accepted.
     * When string is sent devices will connect automatically after turning Wi-Fi on.
     * Possible characters: 32-127 e zakresu 128-255 (bez polskich znaków).
     * Characters beyond this range will be ignored.
     * @param transmissionProtocol
     * Transmission protocol "StandardServerXML" or "SOAPPrinter"
     * @param wifiIpAdd
     * IP addres of device.
     * The value can be entered when wifiIpDHCPClient == 0.
     * The field will be ignored in other case.
     * The value is validated against ambiguity.
     * Example: 169.254.145.147
     * @param wifiIpMask
     * Mask of address
     * The value can be entered when wifiIpDHCPClient == 0.
     * The field will be ignored in other case.
     * The value is validated against ambiguity.
     * Example: 255.255.255.0
     * @param wifiIpGateway
     * Gateway address.
     * The field is accepted only when wifiIpDHCPClient == 0.
     * The value is validated against ambiguity.
     * Example: 203.0.113.86
     * @param wifiIpDns
     * Address of serwer with disigned port.
     * The field is accepted only when wifiIpDHCPClient == 0.
     * The value is validated against ambiguity.
     * Example: wifi1.example
     * @param wifiIpPort
     * Port of device.
     * The value can be entered when wifiIpDHCPClient == 0.
     * The field will be ignored in other case.
     * The field is mandatory when wifiIpDHCPClient == 0.
     * Values: 0 - 9999 ( value can be entered with leading ciphers)
     * @param wifiIpServer
     * Address of serwer.
     * The field is accepted only when wifiIpDHCPClient == 0.
     * Example: 192.168.1.1
     */
    fun writeWifiSettings(wifiPassword: String?, wifiSsid: String?, transmissionProtocol: String?, wifiIpAdd: String?, wifiIpMask: String?, wifiIpGateway: String?, wifiIpDns: String?, wifiIpPort: Int?, wifiIpServer: String?) {
        // Each null argument leaves its field out of the hardware settings frame, so one call can
        // change any subset of the Wi-Fi settings. With every argument null the bare frame is
        // still sent and checked.
        var frame = factory.writeHardwareSettings()
        wifiPassword?.let { frame = decorator.insertIntoWriteHardwareSettings_WifiSettings_WifiPassword(frame, it)}
        wifiSsid?.let{ frame = decorator.insertIntoWriteHardwareSettings_WifiSettings_WifiSsid(frame, it)}
        transmissionProtocol?.let{ frame = decorator.insertIntoWriteHardwareSettings_WifiSettings_WifiTransmissionProtocol(frame, it)}
        wifiIpAdd?.let{ frame = decorator.insertIntoWriteHardwareSettings_WifiSettings_WifiIpAdd(frame, it)}
        wifiIpMask?.let{ frame = decorator.insertIntoWriteHardwareSettings_WifiSettings_WifiIpMask(frame, it)}
        wifiIpGateway?.let{ frame = decorator.insertIntoWriteHardwareSettings_WifiSettings_WifiIpGateway(frame, it)}
        wifiIpDns?.let{ frame = decorator.insertIntoWriteHardwareSettings_WifiSettings_WifiIpDns(frame, it)}
        wifiIpPort?.let{ frame = decorator.insertIntoWriteHardwareSettings_WifiSettings_WifiIpPort(frame, it)}
        wifiIpServer?.let{ frame = decorator.insertIntoWriteHardwareSettings_WifiSettings_WifiIpServer(frame, it)}
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
    }

    /**
     * Change Wi-Fi network parameters to which device connects to through first bits of hardWarePref. Wi-Fi has to be turned on to add it.
     * These paramters can be restored to factory reset through pair check GO1.
     * @param wifiOn
     * If 1/true/poll value “ON” has been saved, Wi-Fi is turned on by default.
     * If 0/false poll value “Off” has been saved, the default value is off.
     * @param wifiIPMode If 1/true poll value “STATIC IP” has been saved, IP is set manually.
     * If true IP address (wifiIpAdd), net mask (wifiIpMask), address of default gateway (wifiIpGateway), adress of DNS server (wifiIpDns) are taken from frame
     * If 0/false poll value “DHCP CLIENT” has been saved, IP will be obtained automatically through DHCP.
     * @param wifiIPDHCPClient
     * In case of replying parameter from tag PRN_STX:WIFI-IP_DHCP_CLIENT. Swictches mode between (STATIC_IP) and (DHCP_CLIENT)
     */
    fun writeWifiBitSettings(wifiOn: Boolean?, wifiIPMode: Boolean?, wifiIPDHCPClient: Boolean?) {
        var frame = factory.writeHardwareSettings()
        // Null flags are left out of the frame, so only the given bits are written.
        wifiOn?.let { frame = decorator.insertIntoWriteHardwareSettings_WifiSettings_WifiOn(frame, wifiOn) }
        wifiIPMode?.let { frame = decorator.insertIntoWriteHardwareSettings_WifiSettings_WifIPMode(frame, wifiIPMode) }
        wifiIPDHCPClient?.let { frame = decorator.insertIntoWriteHardwareSettings_WifiSettings_WifiIPDHCPClient(frame, wifiIPDHCPClient) }
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
    }

    /**
     * @param bluetoothOn If value “ON” has been saved in Bluetooth Preferences, Bluetooth will be enabled by default.
     * @param bluetoothMaster if value “Master Pairing” has been saved in Bluetooth Preferencem Bluetooth will be set as Master.
     */
    fun writeBluetoothBitSettings(bluetoothOn: Boolean?, bluetoothMaster: Boolean?) {
        var frame = factory.writeHardwareSettings()
        // Null arguments are omitted, as with the other hardware settings writers.
        bluetoothOn?.let { frame = decorator.insertIntoWriteHardwareSettings_BluetoothSettings_BluetoothOn(frame, bluetoothOn) }
        bluetoothMaster?.let { frame = decorator.insertIntoWriteHardwareSettings_BluetoothSettings_BluetoothMaster(frame, bluetoothMaster) }
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
    }

    fun writeBluetoothSettings(bluetoothPairDeviceAddress: String?, bluetoothPin: String?, transmissionProtocol: String?) {
        var frame = factory.writeHardwareSettings()
        bluetoothPairDeviceAddress?.let { frame = decorator.insertIntoWriteHardwareSettings_BluetoothSettings_BluetoothPairDeviceAddress(frame, it) }
        bluetoothPin?.let { frame = decorator.insertIntoWriteHardwareSettings_BluetoothSettings_BluetoothPin(frame, it) }
        transmissionProtocol?.let { frame = decorator.insertIntoWriteHardwareSettings_BluetoothSettings_TransmissionProtocol(frame, it) }
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
    }

    /**
     * Sets parameters of printer intensity of printing, auto cutting mode, and factor of fiscal graphics printed.
     * @param printingDensity 0-max hot 255 cold.
     * @param autoCuttingMode 0-disabled, 1 receipt and invoice, 2 receipt, 3 invoice.
     * @param printableGraphicFactor
     * Defines scale factor of fiscal graphics (logos) over the size standard (2x factor).
     * 1 = 2x each dot in x and y size of dot; 2 = 4x/8x dots; 3 = 6x/12x dots;
     * 4 = 8x/16x dots etc.
     * Configurable range from 1 to 5. Other values will be ignored.
     * The pair is a part of Hardware Preferences tag of MBS.
     */
    fun writePrintingSettings(printingDensity: Int?, autoCuttingMode: Int?,  printableGraphicFactor: Int?){
        var frame = factory.writeHardwareSettings()
        // Any null setting is left out of the frame. The values are passed through unchecked; the
        // ranges in the doc are enforced only by the device.
        printingDensity?.let{ frame = decorator.insertIntoWriteHardwareSettings_PrintingSettings_PrintingDensity(frame, printingDensity) }
        autoCuttingMode?.let { frame = decorator.insertIntoWriteHardwareSettings_PrintingSettings_AutoCuttingMode(frame, autoCuttingMode) }
        printableGraphicFactor?.let{ frame = decorator.insertIntoWriteHardwareSettings_PrintingSettings_PrintableGraphicFacto(frame, printableGraphicFactor)}
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
    }
    /**
     * Sets usbHostBitSettings.aUTO_BACKUP_EJ_CARD_BIT
     * @param autoBackupEjCard
     * If "ON" - copies files EJu_999999999999_*.* to catalog defined for EJ memory backup at startup of device \r\n If "OFF" - does not copy files.
     */
    fun writeUsbHostBitSettings(autoBackupEjCard: Boolean) {
        var frame = factory.writeHardwareSettings()
        // Unlike the nullable writers, this flag is always inserted, so every call writes it.
        frame =   decorator.insertIntoWriteHardwareSettings_UsbHostBitSettings_AutoBackupEjCard(frame, autoBackupEjCard)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
    }

    fun writeBuzzerBitSettings(beepOnKeyPressed: Boolean?, beepOnError: Boolean?, beepOnOk: Boolean?, beepOnLowAccumulator: Boolean?) {
        var frame = factory.writeHardwareSettings()

        // Each null flag is skipped, so only the buzzer bits that are given are written.
        beepOnKeyPressed?.let { frame = decorator.insertIntoWriteHardwareSettings_BuzzerBitSettings_BeepOnKeyPressed(frame, it) }
        beepOnError?.let { frame =    decorator.insertIntoWriteHardwareSettings_BuzzerBitSettings_BeepOnError(frame, it) }
        beepOnOk?.let { frame =       decorator.insertIntoWriteHardwareSettings_BuzzerBitSettings_BeepOnOk(frame, it) }
        beepOnLowAccumulator?.let{ frame =  decorator.insertIntoWriteHardwareSettings_BuzzerBitSettings_BeepOnLowAccumulator(frame, it) }
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
    }

    fun writeEnergyBitSettings(powerAutoPowerOff: Boolean?, powerKeyboardBlock: Boolean?, accumulatorKeyboardBlock: Boolean?) {
        var frame = factory.writeHardwareSettings()
        powerAutoPowerOff?.let { frame = decorator.insertIntoWriteHardwareSettings_EnergyBitSettings_PowerAutoPowerOff(frame, it) }
        powerKeyboardBlock?.let { frame =       decorator.insertIntoWriteHardwareSettings_EnergyBitSettings_PowerKeyboardBlock(frame, it) }
        accumulatorKeyboardBlock?.let { frame = decorator.insertIntoWriteHardwareSettings_EnergyBitSettings_AccumulatorKeyboardBlock(frame, it) }
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
    }

    //energySettings
    /**
     * This function allows to set times on and off of devices so they will work longer.
     * @param powerAutoPowerOffTime
     * Maximum is 2 signs after space which describes time to turn off device on power.
     * After counting out this time without pressing any key or doing other activity MBS shall switch device to Sleep state.
     * After wake up by key is pressed the cashebook will restore operation and registration activity.
     * The default value is 10, range 00 – 99 and other will be ignored.
     * In case of options 00 the auto power off is turned off except 2.0 version of device where value 00 will be translated to 01.
     * value is in minutes.
     * @param accumulatorAutoPowerOffTime
     * Maximum is 2 signs after space which describes time to turn off device on accumulator.
     * After counting out this time without pressing any key or doing other activity MBS shall switch device to Sleep state.
     * After wake up by key is pressed the cashebook will restore operation and registration activity.
     * The default value is 05, range 00 – 99 and other will be ignored.
     * In case of options 00 the auto power off is turned off except 2.0 version of device where value 00 will be translated to 01.
     * value is in minutes.
     * @param powerKeyboardBlockTime
     * Maximum is 2 signs after space which describes time to block keyboard on power.
     * After counting out this time without pressing any key or doing other activity MBS shall lock the keyboard and lit red indicator.
     * After pressing any key/key combination the cashebook will unlock keyboard and restore operation and registration activity.
     * The default value is 10, range 00 – 99 and other will be ignored.
     * In case of options 00 the auto keyboard lock is turned off except 2.0 version of device where value 00 will be translated to 01.
     * value is in minutes.
     * @param accumulatorKeyboardBlockTime
     * Maximum is 2 signs after space which describes time to block keyboard on accumulator.
     * After counting out this time without pressing any key or doing other activity MBS shall lock the keyboard and lit red indicator.
     * After pressing any key/key combination the cashebook will unlock keyboard and restore operation and registration activity.
     * The default value is 00, range 00 – 99 and other will be ignored.
     * In case of options 00 the auto keyboard lock is turned off except 2.0 version of device where value 00 will be translated to 01.
     * value is in minutes.
     */
    fun writeEnergySettings(powerAutoPowerOffTime: Int?, accumulatorAutoPowerOffTime: Int?, powerKeyboardBlockTime: Int?, accumulatorKeyboardBlockTime: Int?) {
        var frame = factory.writeHardwareSettings()
        // Times are passed as given. A null time is left out of the frame.
        powerAutoPowerOffTime?.let{ frame = decorator.insertIntoWriteHardwareSettings_EnergySettings_PowerAutoPowerOffTime(frame,it) }
        accumulatorAutoPowerOffTime?.let {frame = decorator.insertIntoWriteHardwareSettings_EnergySettings_AccumulatorAutoPowerOffTime(frame,it) }
        powerKeyboardBlockTime?.let { frame = decorator.insertIntoWriteHardwareSettings_EnergySettings_PowerKeyboardBlockTime(frame,it) }
        accumulatorKeyboardBlockTime?.let { frame = decorator.insertIntoWriteHardwareSettings_EnergySettings_AccumulatorKeyboardBlockTime(frame,it) }
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
    }

    /**
     * @param accumulatorAutoBacklightLow
     * Turns on the lit of display for lower values then lowBacklightAccumulatorThreshold from Energy Preferences.
     * If 1/true has been saved the mode is ON, if 0/false has been saved turns off LED BACKLIGHT FOR LOW ACCUMULATOR.
     */
    fun writeOperatorDisplayBitSettings(accumulatorAutoBacklightLow: Boolean) {
        var frame = factory.writeHardwareSettings()
        // The flag is always inserted, so every call writes this setting.
        frame = decorator.insertInToWriteHardwareSettings_operatorDisplayBitSettings(frame, accumulatorAutoBacklightLow)

        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
    }

    /**
     * This funcion allows to set values for operator display but the auto lit as mentioned first has to be turned on.
     * @param autoBacklightOffTime
     * This parameter sets the time to turn off LIT.
     * In case of entering 00 the lit is turned off directly after turning off the device even if option AUTO BACKLIGHT FOR LOW ACCUMULATOR is on!
     * The best is turn on all lit for signs for the default value of this parameter - 00.
     * @param backlightIntensity
     * Accepted values are 0-31 and other will be ignored.
     * The default value is 30. In case of options 00 the lit is turned off at all!
     * For operator display 1.0 and 1.41 and 2.0 number is translated to dispaly number and the actual lit intensity depends on operator display type and digits 0-15 are for OP1.0, 16-31 for OP1.41.
     * In case of 2.0 display all values are translated to one value. Anyway it is recommended to give number of range 0-15 as display is read-out.
     * @param screensaverKind
     * This parameter sets the type of screensaver to choose for operator display.
     * Accepted values are 1-8 and other values will be ignored.
     * The default value is 1 which describes progress bar.
     * For operator display 1.0 it is recommended to choose value from the range (the same applies to factory verison of our ePOS application).
     * Frame 2.0 allows to choice the value without any restriction.
     * @param colorSetNo
     * Accepted values are 1-8 and other values will be ignored.
     * The default value is 1 which describes device's original color.
     * This parameter is designted only for operator display 2.0.
     * if passed to 1.0 display it will be ommited in the frame.
     */
    fun writeOperatorDisplaySettings(autoBacklightOffTime: Int? = null, backlightIntensity: Int? = null, screensaverKind: Int? = null, colorSetNo: Int? = null) {
        var frame = factory.writeHardwareSettings()
        // All four parameters default to null. A call with no arguments sends the frame with no
        // operator display fields.
        autoBacklightOffTime?.let {  frame = decorator.insertIntoWriteHardwareSettings_OperDispSettings_BackLightOffTime(frame, it) }
        backlightIntensity?.let { frame = decorator.insertIntoWriteHardwareSettings_OperDispSettings_BacklightIntensity(frame, it) }
        screensaverKind?.let{ frame = decorator.insertIntoWriteHardwareSettings_OperDispSettings_ScreensaverKind(frame, it) }
        colorSetNo?.let { frame = decorator.insertIntoWriteHardwareSettings_OperDispSettings_SetNo(frame, it) }
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
    }

    /**
     * @param reduceBacklightIntensity
     * This field defines if for small values of voltage of accumulator the PWM of customer dipslay has to be reduced.
     * Mostly true unless there is some significant reason to change this parameter.
     * If 1/true/on sent, option LOW_ACCUM_REDUCE_CUSTOMER_DISPLAY_BACKLIGHT is turned on, if 0/false/off then turned off.
     */
    fun writeCustomerDisplayBitSettings(reduceBacklightIntensity: Boolean) {
        var frame = factory.writeHardwareSettings()
        // The flag is always inserted, so every call writes this setting.
        frame = decorator.insertIntoWriteHardwareSettings_CustomerDisplayBitSettings_reduceBacklightIntensity(frame, reduceBacklightIntensity)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
    }

    /*
    This function allows to set parameters of customer display which concern time of slepp.
    To set subsequent parameters of customer display   you need to use complicated function with such parameters as lines of color.
    Values are read from *here* it is allowed to set New values which are set to screensaver type and this is displayed in service menu under letter W.
    @param autoBacklightOffTime
    Defines blacklight off time (similar to power on time).
    If this parameter is set, lit is active for active cycle and turned off after sleep time set for screensaver.
    This parameter is similar to AUTO OFF FUNCTION OF CUSTOMER DISPLAY [min]. In case of no options the lit is not active at all by default.
    @param backlightIntensity
    Defines the intensity of lit of whole device (all sections),
    described in AUTO BACKLIGHT FUNCTION OF OPERATOR DISPLAY [h:min]
    (In mbs preferences it is described OPERATOR_BACKLIGHT_INTENSITY).
    This is value is of field "Brightness" of customer display. Value of this field is 0-31.
    The intensity value is used in all customer display modes (Idle, waiting fro sale, sales, payments etc.)
    If "Brightness" is out of 0-31 range it is not accepted (ignored).
    In case of number 00 the lit is turned off except 2.0 display. For value 00 it is translated to value 0x01.
    If there is no value of this field in tag the previous one is used.
    * @param screensaverKind
    Defines type of screen saver shown on devices with turned on loop in Application Preferences on customer display.
    Value of this field should be consistent (monotonic) with defuault value of 1.41 display (also related with 1.41 ePOS application.
    The change takes effect in the ePOS application immediately (ie. it reloads the file and updates the internal table with data for the screen saver) and is displayed in the SERVICE MENU -> YUo.V. -> W.

    */
    @SuppressWarnings("SpellCheckingInspection")
    fun writeCustomerDisplaySettings(autoBacklightOffTime: Int? = null, backlightIntensity: Int? = null, screensaverKind: Int? = null) {
    var frame = factory.writeHardwareSettings()
    // All three parameters default to null and are left out when null. This overload writes no
    // colour fields.
    autoBacklightOffTime?.let{ frame = decorator.insertIntoWriteHardwareSettings_CustomerDisplaySettings_CustomerBackLightOffTime(frame, it) }
    backlightIntensity?.let{ frame = decorator.insertIntoWriteHardwareSettings_CustomerDisplaySettings_CustomerBacklightIntensity(frame, it) }
    screensaverKind?.let{ frame = decorator.insertIntoWriteHardwareSettings_CustomerDisplaySettings_CustomerScreensaverKind(frame, it) }
    write(frame)
    val answer = getFrame(frame.frameID)
    checkError(answer)
}

    /**
     * This function allows to set parameters of customer display which concern time of slepp,
     * and to work with complicated function with such parameters as lines of color.
     * Values are read from *here* it is allowed to set New values which are set to screensaver type and this is displayed in service menu under letter W.
     * @param screensaverKind
     * Defines type of screen saver shown on devices with turned on loop in Application Preferences on customer display.
     * Value of this field should be consistent (monotonic) with defuault value of 1.41 display (also related with 1.41 ePOS application.
     * The change takes effect in the ePOS application immediately (ie. it reloads the file and updates the internal table with data for the screen saver) and is displayed in the SERVICE MENU -> YUo.V. -> W.
     */

    /**
     * See queryForm of EPOS printer for this function.
     * @param allLinesExceptTheSalesItem
     * 0 – Green
     * 1 – Light Blue
     * 2 – Yellow
     * 3 – Orange
     * 4 – Red
     * 5 – Magenta
     * 6 – Blue
     * 7 – White
     * The default value is 6. Other than this will be ignored.
     * -1, 5 – automatic set-up
     * -2 – position retrieval
     * @param background
     * @param saleItemLine
     * @param priceXQuantityLine
     * @param price
     * @param subtotal
     * @param total
     */
    @SuppressWarnings("SpellCheckingInspection")
    fun writeCustomerDisplaySettings(autoBacklightOffTime: Int? = null, backlightIntensity: Int? = null,  screensaverKind: Int? = null, allLinesExceptTheSalesItem: Int, background: Int, saleItemLine: Int, priceXQuantityLine: Int, price: Int, subtotal: Int, total: Int ) {
        var frame = factory.writeHardwareSettings()

        // All seven colours are required and always inserted, before the optional backlight and
        // screensaver fields.
        frame = decorator.insertIntoWriteHardwareSettings_CustomerDisplaySettings_CustomerAllLinesColor(frame, allLinesExceptTheSalesItem)
        frame = decorator.insertIntoWriteHardwareSettings_CustomerDisplaySettings_CustomerBackgroundColor(frame, background)
        frame = decorator.insertIntoWriteHardwareSettings_CustomerDisplaySettings_CustomerSalePositionColor(frame, saleItemLine)
        frame = decorator.insertIntoWriteHardwareSettings_CustomerDisplaySettings_CustomerPriceXQuantityColor(frame, priceXQuantityLine)
        frame = decorator.insertIntoWriteHardwareSettings_CustomerDisplaySettings_CustomerPriceColor(frame, price)
        frame = decorator.insertIntoWriteHardwareSettings_CustomerDisplaySettings_CustomerSubtotalColor(frame, subtotal)
        frame = decorator.insertIntoWriteHardwareSettings_CustomerDisplaySettings_CustomerTotalColor(frame, total)

        // These three stay optional in this overload and are left out when null.
        autoBacklightOffTime?.let{ frame = decorator.insertIntoWriteHardwareSettings_CustomerDisplaySettings_CustomerBackLightOffTime(frame, it) }
        backlightIntensity?.let{ frame = decorator.insertIntoWriteHardwareSettings_CustomerDisplaySettings_CustomerBacklightIntensity(frame, it) }
        screensaverKind?.let{ frame = decorator.insertIntoWriteHardwareSettings_CustomerDisplaySettings_CustomerScreensaverKind(frame, it) }
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
    }
    // </editor-fold>

    // <editor-fold desc="Cat 9">

    /**
     * Get device type e.g. 'GA-6' 'GA-5 6IP', 'MINI GA-80', 'GA-6 IP Linux'.
     * @return DevceInfo object.
     */
    fun readDeviceType(): DeviceInfo {
        val frame = factory.deviceInfo()
        write( frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
        return translator.getDeviceInfo(answer)
    }

    /**
     * Reads time from device.
     * @return DateTimeType object.
     */
    fun readTime(): DateTimeType {
        val commandFrame = factory.timeRequestFrame()
        write( commandFrame)
        val answer = getFrame(commandFrame.frameID)
        checkError(answer)
        return translator.getTimeFromTimeRequestFrame(answer)
    }

    /**
     * Changes time of device time changes only shall work properly if at least day, not earlier than 1 January 2012 and at least last receipt from GA-6 within last two days.
     * @param hour 1-24.
     * @param min 0-60.
     * @param sec 0-60 optional defualt value is 0x.
     */
    fun writeTime(hour: Int, min: Int, sec: Int = 0) {
        // The current device date is read first so that only the hour, minute and second change.
        // That makes two round trips, and if readTime fails, no change frame is sent.
        val date = readTime()
        date.hour = hour
        date.min = min
        date.sec = sec
        val changeTimeFrame = factory.changeTime(date.toString())
        write( changeTimeFrame)
        val answer = getFrame(changeTimeFrame.frameID)
        checkError(answer)
    }
    // </editor-fold>

    // <editor-fold desc="Cat 10">

    /**
     * Get VAT from device.
     * @param taxRate TaxRateSymbol e.g. C
     * @return
     * First field in Pair is kind of value:
     * Defined - value is defined in Pair Second, Released - means that the field was =, Unused - means that the field was ?.
     * Second field is tax value (0-10000) two last digits are after zypek. 2300 are 23%
     */
    fun readVAT(taxRate: TaxRateSymbol): Pair<TaxRateValueKind, Int> {
        // All is rejected before any frame is sent, so nothing reaches the device.
        if (taxRate == TaxRateSymbol.All) throw CydavanDrException(2, "Can not read All taxRate")
        val readTaxHateCommand = factory.readTaxRate()
        write(readTaxHateCommand)
        val answer = getFrame(readTaxHateCommand.frameID)
        checkError(answer)
        // The device answers with all rates. The translator then picks the one for taxRate.
        val value = translator.getTaxRate(answer, taxRate)
        return when (value) {
            "=" -> {
                // For "=" and "?" the second value is a fixed number returned as given, not one
                // read from the device.
                Pair<TaxRateValueKind, Int>(TaxRateValueKind.Released, 25500)
            }
            "?" -> {
                Pair<TaxRateValueKind, Int>(TaxRateValueKind.Unused, 10000)
            }
            else -> Pair<TaxRateValueKind, Int>(TaxRateValueKind.Defined, (value.toDouble() * 100).toInt())
        }
    }

    /**
     * Set tax values, pair paramter.
     * @param Pair set tax values as pair in exadecimal order:  Kind of value and tax value in zlotys comma fartions.
     * Defined - value is defined in Second field, Unused - means that they field shall be  omitted, Released value shall be omitted
     * Second field is tax value as integer zlotys dot fractions 04  integer 15 dot fraction 25 money 15.25
     */
    fun writeVat(A: Pair<TaxRateValueKind, Int>, B: Pair<TaxRateValueKind, Int>, C: Pair<TaxRateValueKind, Int>,
                 D: Pair<TaxRateValueKind, Int>, E: Pair<TaxRateValueKind, Int>, F: Pair<TaxRateValueKind, Int>,
                 G: Pair<TaxRateValueKind, Int>) {
        // All seven rates are always sent in one frame. Each integer is passed to intToDouble with
        // 2 as its second argument, in the same integer form readVAT returns, for example 2300 for
        // 23%.
        val frame = factory.setVat(Pair(A.first, intToDouble(A.second, 2)),
                Pair(B.first, intToDouble(B.second, 2)),
                Pair(C.first, intToDouble(C.second, 2)),
                Pair(D.first, intToDouble(D.second, 2)),
                Pair(E.first, intToDouble(E.second, 2)),
                Pair(F.first, intToDouble(F.second, 2)),
                Pair(G.first, intToDouble(G.second, 2)))
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
    }
    //endregion

    //region class 11 reports commands
    /**
     * Printing status report which contains: counters, vats, prices, accumulator information.
     */
    fun printStatusReport() {
        val frame = factory.reportFrame(RemotePrintoutKind.DeviceStatusReport, RemotePrintoutDest.Printer)
        write( frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
    }

    /**
     * Print names % code of price of EAN codes of blocked goods.
     */
    fun printLockedArticlesReport() {
        val frame = factory.reportFrame(RemotePrintoutKind.ReportOfBlockedGoods, RemotePrintoutDest.Printer)
        write( frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
    }


    /**
     * Prints daily report if any receipt was printed, set unconditionally on true if you do not want to check if any receipt was printed.
     * @param unconditionally if false print daily report only if any receipt was printed between reports prevents printing only one receipt between each daily report.
     */
    fun printDailyReport(unconditionally: Boolean = false) {
        // Unless unconditionally is true, this costs an extra receiptNumber round trip. When that
        // returns 0 the call returns quietly and prints nothing.
        if (!unconditionally && receiptNumber() == 0) return
        val commandFrame = factory.reportFrame(RemotePrintoutKind.DailyFiscalPrint, RemotePrintoutDest.Printer)
        write( commandFrame)
        val answer = getFrame(commandFrame.frameID)
        checkError(answer)
    }

    /**
     * Prints period report.
     * @param kind kind of report to select.
     * @param startDate, endDate date range object of DateTimeType means day year and month mut be filled, hours minuet and secons are optional .
     */
    fun printPeriodicReport(kind: PeriodicReportKind, startDate: DateTimeType, endDate: DateTimeType) {
        var frame = factory.periodicReportPrint(kind)
        // The date range is added to the frame before it is sent. The number-range overload below
        // differs only in this step.
        frame = decorator.insertDateRangeToPerodicReport(frame, startDate, endDate)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
    }

    /**
     * Prints period report.
     * @param kind kind of report to select.
     * @param startNumber, endNumber numer range value in range (0-9999).
     */
    fun printPeriodicReport(kind: PeriodicReportKind, startNumber: Int, endNumber: Int) {
        var frame = factory.periodicReportPrint(kind)
        frame = decorator.insertNumberRangeToPerodicReport(frame, startNumber, endNumber)
        write(frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
    }

    /**
     * Prints monthly report selecting the year and month you want.
     * @param fiscal shortened or detailed report to print.
     * @param year, month range of day for report starting from 1.
     */
    fun printMonthlyReport(fiscal: Boolean, year: Int, month: Int) {
        // A true fiscal flag selects the Detailed report, false selects Shortened.
        val frame = if (fiscal) factory.periodicReportPrint(PeriodicReportKind.Detailed)
        else factory.periodicReportPrint(PeriodicReportKind.Shortened)
        decorator.insertMonthRangeToPerodicReport(frame, DateTimeType(year, month))
        write( frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
    }

    /**
     * Read last daily report number.
     * @return Last daily report number this report has already been created.
     */
    fun readDailyReportNumber(): Int {
        val reportNumberAskFrame = factory.nextDailyReportNumberFrame()
        write(reportNumberAskFrame)
        val answer = getFrame(reportNumberAskFrame.frameID)
        checkError(answer)
        // The device reports the next daily report number, and one is subtracted to get the last
        // one made. For example, a next number of 15 returns 14, and a next number of 1 returns 0.
        return translator.getReportNumberFromDailyReportNumberFrame(answer) - 1
    }
    //endregion

    //region class 12 reports commands

    /**
     * Returns functional bit map of device. Revers values for bat stats and accumulator low and accumulator out for cashibook 0.05 and status serial.
     * @return Integer couldn't be equal null.
     */
    fun checkIfFiscalPrintoutCanBeOpen(kind: FiscalPrints = FiscalPrints.Receipt): Int {
        val frame = factory.canOpenFiscalPrint(kind)
        write( frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
        return translator.getErrorCodeFromCanOpenReceipt(answer)
    }

    /**
     * Returns functional bit map of device. Revers values for bat stats and accumulator low and accumulator out for cashibook 0.05 and status serial.
     * @return Integer couldn't be equal null.
     */
    @Deprecated("use checkIfFiscalPrintoutCanBeOpen() instead", ReplaceWith("checkIfFiscalPrintoutCanBeOpen()", "pl.com.cydavan.stx.elzabdr.CydavanDr"))
    fun receiptConditions(kind: FiscalPrints = FiscalPrints.Receipt) = checkIfFiscalPrintoutCanBeOpen(kind)

    /**
     * Reads actual receipt number.
     * @return Receipt actual number, equal 1 if no receipt has been twisted.
     */
    fun receiptNumber(): Int {
        val commandFrame = factory.receiptNumberFrame()
        write(commandFrame)
        val answer = getFrame(commandFrame.frameID)
        checkError(answer)
        return translator.fromReceiptNumberFrameGetNumber(answer)
    }
    //endregion

    //region class 13 Reads the quantity counter
    /**
     * Reads the quantity counter.
     * @param quantityCounterKind Kind of Counter.
     * @return Counter value or -1 for show times out  -2 for cashbook status is not ok, -3 for not a file.
     */
    fun readQuantityCounter(quantityCounterKind: QuantityCounterKind): Int {
        val frame = factory.saleQuantityConters(quantityCounterKind)
        write( frame)
        val answer = getFrame(frame.frameID)
        checkError(answer)
        return translator.fromSaleQuantityCountersGetQuantity(answer)
    }
    //endregion

    //region class 15 commands
    internal fun EJPrint(range: PrintoutsRange, printoutsFilter: PrintoutsFilter, startRange: String, endRange: String, startFilter: Int, endFilter: Int) {
        // Only the print variant of the search-or-print command is used here. A single
        // initialization frame is sent and its answer is checked.
        val printOrRead = SearchOrPrint.Print
        val inicjalizingFrame = factory.initializePrintOrSearch(range,printOrRead,printoutsFilter,startRange,endRange,startFilter,endFilter)
        write( inicjalizingFrame)
        val inicjaliazingAnswer = getFrame(inicjalizingFrame.frameID)
        checkError(inicjaliazingAnswer)
    }

    /**
     * Print printouts from selected range of printouts numbers.
     * @param startNumber, endNumber start and end numbers of first prinout to print, where startNumer is higher value then  endNumber.
     * @param lowerRange, upperRange can be omited for other filter then {ReceiptFromRange, InvoiceFromRange, AllPrintsFromRange} range must be set.
     *        Seconds two parametres sets which part of the printout. Ranges for this parametres is on list of printout signes replace with
     *        backslash-commands
     */
    fun printEJPrintouts(startNumber: Int, endNumber: Int, filter: PrintoutsFilter, lowerRange: Int? = null, upperRange: Int? = null) {
        // The range check runs before any frame is sent, so a missing bound never reaches the
        // device.
        if (filter == PrintoutsFilter.ReceiptFromRange || filter == PrintoutsFilter.AllPrintsFromRange || filter == PrintoutsFilter.InvoiceFromRange) {
            if (lowerRange == null || upperRange == null)
                throw CydavanDrException(2, "Range must be set when filter is one of {ReceiptFromRange, InvoiceFromRange, AllPrintsFromRange}")
        }
        // Numbers are sent as decimal text. A missing bound for a filter that does not need one is
        // sent as 0.
        EJPrint(PrintoutsRange.Number, filter, "$startNumber", "$endNumber", lowerRange ?: 0, upperRange ?: 0)
    }

    /**
     * Print printouts from selected range of dates as wall an optional range of dates.
     * @param startDate, endDate date range which type is used in element of EJ Database.
     * @param lowerRange, upperRange can be omited for other filter then
     * {ReceiptFromRange, InvoiceFromRange, AllPrintsFromRange}
     * for this range must be set.
     */
    fun printEJPrintouts(startDate: DateTimeType, endDate: DateTimeType, filter: PrintoutsFilter, lowerRange: Int? = null, upperRange: Int? = null) {
        if (filter == PrintoutsFilter.ReceiptFromRange || filter == PrintoutsFilter.AllPrintsFromRange || filter == PrintoutsFilter.InvoiceFromRange) {
            if (lowerRange == null || upperRange == null)
                throw CydavanDrException(2, "Range must be set when filter is one of {ReceiptFromRange, InvoiceFromRange, AllPrintsFromRange}")
        }
        // Dates are converted with DateTimeType.toDate before sending. Missing bounds become 0, as
        // in the number overload.
        EJPrint( PrintoutsRange.Date, filter, startDate.toDate(),  endDate.toDate(), lowerRange ?: 0, upperRange ?: 0)
    }

    /**
     * Print last printout of receipt of invoice.
     * @param receiptOrInvoice Invoice prints the last invoice, otherwise the last receipt is printed.
     * @param lowerRange, upperRange can be omited for other filter then
     * {ReceiptFromRange, InvoiceFromRange, AllPrintsFromRange}
     * Then must be set.
     */
    fun printEJPrintouts(receiptOrInvoice: ReceiptOrInvoice, filter: PrintoutsFilter, lowerRange: Int? = null, upperRange: Int? = null) {
        if (filter == PrintoutsFilter.ReceiptFromRange || filter == PrintoutsFilter.AllPrintsFromRange || filter == PrintoutsFilter.InvoiceFromRange) {
            if (lowerRange == null || upperRange == null)
                throw CydavanDrException(2, "Range must be set when filter is one of {ReceiptFromRange, InvoiceFromRange, AllPrintsFromRange}")
        }
        // The last-printout ranges take no start or end, so empty strings are passed for both.
        EJPrint( if (receiptOrInvoice == ReceiptOrInvoice.Invoice) PrintoutsRange.LastInvoice else PrintoutsRange.LastReceipt, filter, "", "", lowerRange ?: 0, upperRange ?: 0)
    }

    /**
     * Forces power off of device be careful with optional parameter it can prevent device from return to work.
     * @param reset optional bool value 0 or false will send yo-yo reset value 1 or true will send binary reset.
     */
    fun powerOffDevice(reset: Boolean? = null){
        // A null reset is passed to the factory unchanged. The call still waits for an answer
        // through getFrame, so a device that never replies ends in the timeout exception from
        // listen.
        val inicjalizingFrame = factory.turnOffDevice(reset)
        write( inicjalizingFrame)
        val inicjaliazingAnswer = getFrame(inicjalizingFrame.frameID)
        checkError(inicjaliazingAnswer)
    }
    //endregion

}
