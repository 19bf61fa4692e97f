/*
 * Builds the request frames for a fiscal printer protocol. Each public builder creates a new
 * MasterFrame, sets a three-character command descriptor and fills lettered fields, subfields and
 * sub-subfields from its arguments, then returns the frame for the caller to send. The companion
 * object holds module-wide formatting state, digitAfterComa and separator, which builders read
 * when they scale integer money values or write decimal text, so changing either affects every
 * frame built afterwards. The companion also turns the error code of a SlaveFrame reply into a
 * message. Builders share no other state and can be called in any order; several descriptors come
 * in pairs that differ only in the case of their first letter.
 */
package pl.com.cydavan.stx.stxcomponents

import pl.com.cydavan.stx.enums.AddressCityHeaderLine
import pl.com.cydavan.stx.enums.AddressPostHeaderLine
import pl.com.cydavan.stx.enums.AddressStreetHeaderLine
import pl.com.cydavan.stx.enums.AmountCountersKind
import pl.com.cydavan.stx.enums.AmountOrPercent
import pl.com.cydavan.stx.enums.Article
import pl.com.cydavan.stx.enums.ArticleDataBasePrints
import pl.com.cydavan.stx.enums.BarcodePrefixes
import pl.com.cydavan.stx.enums.ClerkData
import pl.com.cydavan.stx.enums.ClerkKind
import pl.com.cydavan.stx.enums.Currency
import pl.com.cydavan.stx.enums.DepartmentData
import pl.com.cydavan.stx.enums.DiscountCardData
import pl.com.cydavan.stx.enums.DiscountOrSurcharge
import pl.com.cydavan.stx.enums.DiscountSurchargeInfo
import pl.com.cydavan.stx.enums.ExternalDevice
import pl.com.cydavan.stx.enums.FiscalPrints
import pl.com.cydavan.stx.enums.HeaderLine
import pl.com.cydavan.stx.enums.HeaderLineType
import pl.com.cydavan.stx.enums.KeyCode
import pl.com.cydavan.stx.enums.NIPHeaderLine
import pl.com.cydavan.stx.enums.NameHeaderLine
import pl.com.cydavan.stx.enums.NonFiscalPrintType
import pl.com.cydavan.stx.enums.NormalOrCorrection
import pl.com.cydavan.stx.enums.PackageItem
import pl.com.cydavan.stx.enums.PaymentMethod
import pl.com.cydavan.stx.enums.PeriodicReportKind
import pl.com.cydavan.stx.enums.PrinterLine
import pl.com.cydavan.stx.enums.PrintoutsFilter
import pl.com.cydavan.stx.enums.PrintoutsRange
import pl.com.cydavan.stx.enums.QuantityCounterKind
import pl.com.cydavan.stx.enums.ReceiptItem
import pl.com.cydavan.stx.enums.RemotePrintoutDest
import pl.com.cydavan.stx.enums.RemotePrintoutKind
import pl.com.cydavan.stx.enums.SearchOrPrint
import pl.com.cydavan.stx.enums.TaxRateSymbol
import pl.com.cydavan.stx.enums.TaxRateValueKind
import pl.com.cydavan.stx.enums.TimeServiceBitSetting
import pl.com.cydavan.stx.enums.TimeServicePricingBitSetting
import pl.com.cydavan.stx.enums.TimeServicePricingSettings
import pl.com.cydavan.stx.enums.TimeServiceSetting
import pl.com.cydavan.stx.enums.WiFiData
import pl.com.cydavan.stx.enums.intToDouble
import pl.com.cydavan.stx.exceptions.CydavanDrException
import pl.com.cydavan.stx.stxcomponents.fields.Field
import pl.com.cydavan.stx.stxcomponents.fields.FieldLevel
import pl.com.cydavan.stx.stxcomponents.frames.MasterFrame
import pl.com.cydavan.stx.stxcomponents.frames.SlaveFrame

/**
 * Holds no instance state, so one instance can build any number of frames; each frame it returns
 * is a separate object owned by the caller.
 */
class CommandDescriptorFactory {
    companion object {
        /**
         * Digit count passed to intToDouble wherever an integer price, value or amount is written
         * (receipt lines, packages, payments, articles, discounts). Because it is a shared
         * internal var, changing it changes the scaling for all later frames. The discount amounts
         * attached inside receiptLine divide by 100 directly and do not read it.
         */
        internal var digitAfterComa = 2
        /**
         * Decimal separator used in text values: writeClerkKind swaps '.' for it in the maximum
         * discount and surcharge, and addDigitAndComeIfNeed and the "0,0" padding entries are
         * built from it.
         */
        internal var separator = ','
        /**
         * Maps numeric device error codes to Polish messages, many with a %s placeholder for a
         * field name. Lookups are by exact key, and a code missing from the map falls back to its
         * number in getErrorMessage. Being a public var, the whole table can be replaced by a
         * caller.
         */
        var errorCode = mapOf(1 to "NIEZNANY ROZKAZ %s Z KOMPUTERA",
                2 to "BRAK POLA %s",
                3 to "NIEZNANE POLE %s",
                4 to "POWTÓRZONE POLE %s",
                5 to "POLE %s ZA KRÓTKIE",
                6 to "POLE %s za DŁUGIE",
                7 to "POLE %s ZAWIERA ZNAKI NIEDRUKOWALNE",
                8 to "POLE %s NIE ZAWIERA LICZBY",
                9 to "POLE %s NIE ZAWIERA WARTOŚCI BITOWEJ",
                10 to "POLE %s NIE ZAWIERA LICZBY SZESNASTKOWEJ",
                11 to "POLE %s NIE ZAWIERA WARTOŚCI OPCJI",
                12 to "POLE %s POZA ZAKRESEM",
                13 to "POLE %s PO KONWERSJI JEST NIEPOPRAWNE",
                14 to "UŻYCIE WYKLUCZAJĄCYCH SIĘ PÓL",
                15 to "NIE PODANO ŻADNEGO PARAMETRU ROZKAZU",
                16 to "BRAK WSZYSTKICH PODPÓL",
                17 to "NIEZNANY SEPARATOR",
                18 to "PUSTE POLE/PODPOLE",
                102 to "PEŁNA BAZA TOWARÓW",
                110 to "ZA DŁUGA LINIA DLA SZEROKIEJ CZCIONKI",
                114 to "ROZKAZ WYMAGA INICJALIZACJI",
                116 to "SPRZEDAŻ ZABLOKOWANA - UPŁYNĄŁ CZAS",
                117 to "DHCP JEST WŁĄCZONE",
                200 to "MODUŁ FISKALNY NIEZAINICJOWANY",
                201 to "BRAK DANYCH O PAMIĘCI FISKALNEJ",
                202 to "BŁĄD INICJOWANIA MODUŁU FISKALNEGO",
                203 to "BŁĄD ODCZYTU INICJALIZACJI MODUŁU FISKALNEGO",
                204 to "SKASOWANA PAMIĘĆ RAM",
                205 to "PAMIĘĆ RAM SPRAWNA",
                206 to "NIEAKTYWNA ZWORA SERWISOWA",
                207 to "AKTYWNA ZWORA SERWISOWA",
                208 to "KOREKTA CZASU WYKRACZA POZA DOBĘ",
                209 to "DATA WSZEŚNIEJSZA NIŻ W PAMIĘCI FISKALNEJ",
                210 to "ZBYT DUŻA KOREKTA CZASU",
                211 to "PRZEKROCZONY DZIENNY LIMIT KOREKTY",
                212 to "ZATRZYMANY ZEGAR",
                213 to "BŁĘDNE DANE W ZEGARZE",
                214 to "NIEUDANY ZAPIS DO ZEGARA",
                215 to "NIE MOŻNA SKONFIGUROWAĆ ZEGARA",
                216 to "NIESKONFIGUROWANY ZEGAR",
                217 to "BRAK PAMIĘCI FISKALNEJ",
                218 to "BŁĄD PAMIĘCI FISKALNEJ",
                219 to "BŁĄD PODCZAS ODCZYTU PAMIĘCI FISKALNEJ",
                220 to "NUMER REKORDU FISKALNEGO POZA ZAKRESEM",
                221 to "NIEZGODNA PAMIĘĆ FISKALNA – ADRES",
                222 to "NIEZGODNA PAMIĘĆ FISKALNA - NUMER UNIKATOWY",
                244 to "NIEZGODNA PAMIĘĆ FISKALNA – REKORD OPCJI",
                223 to "NIEZGODNA PAMIĘĆ FISKALNA - IDENTYFIKATOR",
                224 to "NISKIE NAPIĘCIE BATERII ZEGARA",
                225 to "NISKIE NAPIĘCIE AKUMULATORA GŁÓWNEGO",
                226 to "BRAK REKORDU W PAMIĘCI FISKALNEJ",
                227 to "PAMIĘĆ FISKALNA JEST JUZ ZAINICJOWANA",
                228 to "PAMIĘĆ FISKALNA W TRYBIE TYLKO ODCZYT",
                231 to "KASA W TRYBIE FISKALNYM",
                232 to "PRZEKROCZONA MAKSYMALNA LICZBA ZMIAN",
                233 to "BŁĄD TESTU ZAPISU PAMIĘCI FISKALNEJ",
                234 to "PRZEKROCZONA MAKSYMALNA LICZBA ZAMKNIĘĆ KARTY",
                235 to "BŁĘDNE HASŁO",
                236 to "USZKODZONA PAMIĘĆ PROGRAMU",
                237 to "USZKODZONA PAMIĘĆ OPERACYJNA",
                238 to "BŁĄD WERYFIKACJI PODŁĄCZONEJ PAMIĘCI  FISKALNEJ",
                239 to "NIEZGODNA PAMIĘĆ PROGRAMU",
                240 to "NIEZNANY KOD ODBLOKOWUJĄCY",
                400 to "BRAK DANYCH KASJERA",
                401 to "KASJER MA OTWARTĄ ZMIANĘ",
                402 to "KASJER MA ZAMKNIĘTĄ ZMIANĘ",
                403 to "WYKONAJ RAPORT KOŃCA ZMIANY",
                404 to "KASJER WYLOGOWANY",
                405 to "HASŁO JUŻ ISTNIEJE",
                407 to "BRAK UPRAWNIEŃ",
                408 to "ZEROWY KURS WYMIANY",
                409 to "BŁĄD WERYFIKACJI SHA",
                411 to "NALEŻY JUŻ WYKONAĆ RAPORT DOBOWY",
                412 to "BRAK STAWEK PODATKU",
                413 to "TAKIE STAWKI JUŻ ISTNIEJĄ",
                414 to "OTWARTA DOBA",
                415 to "BRAK NUMERU DOBY",
                416 to "WYKONAJ ZALEGŁY RAPORT DOBOWY",
                417 to "BRAK WYŚWIETLACZA KLIENTA",
                418 to "BRAK MOŻLIWOŚCI EDYCJI",
                421 to "PUSTA NAZWA",
                422 to "NIEPOPRAWNA NAZWA",
                423 to "BRAK STAWKI PODATKU",
                427 to "BRAK TOWARU O PODANEJ NAZWIE",
                435 to "RABAT LUB NARZUT ZBYT DUŻY",
                436 to "RABAT LUB NARZUT ZABRONIONY",
                437 to "RABAT LUB NARZUT ZEROWY",
                438 to "PARAMETR POZA ZAKRESEM",
                440 to "TOWAR ZABLOKOWANY",
                443 to "BŁĄD W CENIE LUB CENA ZEROWA",
                445 to "BŁĄD W ILOŚCI",
                446 to "ZA DUŻA WARTOŚĆ POZYCJI",
                447 to "ZA DUŻA WARTOŚĆ PARAGONU/FAKTURY",
                448 to "OTWARTY PARAGON LUB FAKTURA",
                449 to "PARAGON/FAKTURA NIE JEST OTWARTY",
                450 to "PARAGON ANULOWANY",
                452 to "BRAK MIEJSCA NA DALSZE POZYCJE",
                453 to "POZYCJA PARAGONOWA SKASOWANA",
                458 to "ZMIANA WALUTY DO WYKONANIA",
                459 to "BRAK ZMIANY WALUTY DO WYKONANIA",
                464 to "WARTOŚĆ POZYCJI NIEZGODNA Z ILOŚĆ X CENA",
                465 to "SUMA NIEZGODNA Z PRZESŁANĄ",
                466 to "BRAK OSTATNIEGO PARAGONU",
                467 to "UJEMNE SALDO DLA POZYCJI KOREKCYJNEJ",
                469 to "TRYB MENU LOKALNEGO",
                471 to "WYDRUK NIE ZOSTAŁ OTWARTY",
                472 to "PŁATNOŚĆ WYLICZONA PRZEZ URZĄDZENIE RÓŻNA OD PRZESŁANEJ",
                473 to "BRAK POZYCJI DO ANULOWANIA",
                474 to "BRAK POZYCJI DO RABATU/NARZUTU",
                475 to "BŁĘDNY BILANS PŁATNOŚCI",
                476 to "PRZEKROCZONA ILOŚĆ LINII DODATKOWYCH",
                477 to "ZEROIWA WARTOŚĆ POZYCJI",
                478 to "BRAK OSTATNIEJ FAKTURY",
                479 to "UJEMNA PŁATNOŚĆ LUB RESZTA",
                480 to "NAZWA PO KONWERSJI NIEPOPRAWNA",
                481 to "RABAT LUB NARZUT POZA ZAKRESEM",
                482 to "BRAK POZYCJI NA PARAGONIE",
                483 to "TRANSAKCJA OTWARTA Z INNEGO INTERFEJSU",
                484 to "BRAK UPRAWNIEŃ DO OTWARCIA PARAGONU",
                485 to "WYKONAJ RAPORT MIESIĘCZNY",
                486 to "ZABRONIONA NAZWA WALUTY PŁATNOŚCI",
                500 to "BŁĘDNY ZAKRES DAT",
                501 to "BŁĘDNY ZAKRES NUMERÓW",
                502 to "BŁĘDNE WYWOŁANIE RAPORTU",
                503 to "BRAK RAPORTÓW W OKRESIE",
                504 to "BŁĘDNE NUMERY RAPORTÓW",
                505 to "BŁĘDNE DATY RAPORTÓW",
                506 to "BŁĘDNY ZAKRES RAPORTÓW",
                507 to "NIEZAKOŃCZONY MIESIĄC",
                508 to "BRAK DANYCH DO WYDRUKU",
                600 to "PEŁNA PAMIĘĆ PODRĘCZNA",
                601 to "MIEJSCE TYLKO NA RAPORT DOBOWY",
                602 to "ZA DUZO OTWARTYCH DÓB",
                603 to "NIEDOZWOLONE OTWARCIE DOBY",
                604 to "USZKODZONA PAMIĘĆ PODRĘCZNA",
                605 to "BRAK KARTY",
                606 to "KARTA TYLKO DO ODCZYTU",
                607 to "KARTA JEST JUŻ ZAINICJOWANA",
                608 to "BŁĄD INICJOWANIA KARTY",
                609 to "KARTA OBCA",
                610 to "DANE NA KARCIE USZKODZONE",
                611 to "KARTA ZAPEŁNIA SIĘ",
                613 to "TRWA WERYFIKACJA KARTY",
                614 to "NA KARCIE DANE FISKALNE",
                615 to "BRAK DANYCH NA KARCIE",
                616 to "TRWA ZAPIS DANYCH NA KARTĘ",
                617 to "BŁĄD ZAMYKANIA NOŚNIKA",
                700 to "BRAK NOŚNIKA",
                701 to "NOŚNIK NIEZNANY",
                702 to "TRWA WYKRYWANIE NOŚNIKA",
                704 to "BRAK PAMIĘCI PENDRIVE",
                708 to "OPERACJA ANULOWANA",
                709 to "TRWA WYDRUK",
                710 to "BRAK PAPIERU, UZUPEŁNIJ PAPIER",
                711 to "WYDRUK WSTRZYMANY Z POWODU BRAKU PAPIERU",
                712 to "AWARIA DRUKARKI",
                713 to "WYDRUK WSTRZYMANY PRZEZ UŻYTKOWNIKA",
                714 to "BACKUP KARTY WYKONUJE INNE ZADANIE",
                716 to "BŁĘDNY PARAMETR BACKUPU KARTY",
                717 to "NIEZAINICJOWANY BACKUP KARTY",
                718 to "BŁĄD PODCZAS BACKUPU KARTY",
                719 to "ZMIENIONE DANE PODCZAS BACKUPU KARTY",
                720 to "NIEZAINICJOWANE LISTOWANIE KARTY",
                721 to "BŁĄD PRZY TWORZENIU KODU QR",
                722 to "WYDRUK WSTRZYMANY",
                65293 to "BRAK ZASOBÓW")
        /**
         * Any non-zero errorCode in the reply counts as an error; 0 is the only value treated as
         * success.
         */
        fun isError(frame : SlaveFrame) : Boolean{
            if(!frame.errorCode.equals(0)){
                return true
            }
            return false
        }
        /**
         * Returns the stored message for the reply's code, or the code as decimal text when it is
         * not in the map, so 114 yields its message while 999 yields "999". Messages are returned
         * as stored, with any %s placeholder left in the text.
         */
        fun getErrorMessage(frame : SlaveFrame): String {
            return errorCode.get(frame.errorCode) ?: frame.errorCode.toString()
        }

        /**
         * Makes sure a decimal string has at least one digit after the separator. With ',' as
         * separator: "5" becomes "5,0", "5," becomes "5,0", "5,25" is returned unchanged and ""
         * becomes ",0". Only the first separator is checked, so "1,2," stays as it is because its
         * first comma is not the last character. The padding entries in writeClerkKind use the
         * same separator.
         */
        fun addDigitAndComeIfNeed(to : String, numberOfDigit : Int = 1) : String{
            if(to.contains(separator)){
                if(to.indexOf(separator) == to.lastIndex) {
                    return to + "0"
                }else{
                    return to
                }
            }else{
                return to + separator + '0'
            }
        }
    }
    /**
     * Descriptor-only frame; no fields are attached.
     */
    fun openReceiptFrame(): MasterFrame {
        var frame = MasterFrame()
        frame.commandDescriptor = "LOR"
        return frame
    }

    fun timeRequestFrame() : MasterFrame {
        var frame = MasterFrame()
        frame.commandDescriptor = "XCR"
        return frame
    }

    fun nextDailyReportNumberFrame(): MasterFrame {
        var frame = MasterFrame()
        frame.commandDescriptor = "RNR"
        return frame
    }

    fun lastErrorRequestFrame(): MasterFrame {
        var frame = MasterFrame()
        frame.commandDescriptor = "YLE"
        return frame
    }

    fun receiptEnd(): MasterFrame {
        var frame = MasterFrame()
        frame.commandDescriptor = "LCL"
        return frame
    }

    /**
     * The counter kind's numeric value is converted to text and sent in field C.
     */
    fun amountCountersReadFrame(counter: AmountCountersKind): MasterFrame {
        var frame = MasterFrame()
        frame.commandDescriptor = "SAR"
        frame.addField('C', counter.value.toString())
        return frame
    }

    fun receiptNumberFrame(): MasterFrame {
        var frame = MasterFrame()
        frame.commandDescriptor = "SER"
        return frame
    }

    /**
     * Builds a transaction-level discount or surcharge inside field I. Subfield A groups the kind,
     * then either C for a percent or B for an amount, both scaled by digitAfterComa, and D only
     * when a description is given. Subfield B carries "1" for a normal entry and "0" for a
     * correction, and subfield C carries the tax rate unless its text form is empty.
     */
    fun discountOrSurcharge(discountInf: DiscountSurchargeInfo): MasterFrame {
        var frame = MasterFrame()
        frame.commandDescriptor = "LDS"
        var discountSurchargeField = Field('A', FieldLevel.subField)
        discountSurchargeField.insertSubField('A', discountInf.discountOrSurcharge.value.toString())
        // Only Percent selects key C; every other type falls to the amount key B.
        if(discountInf.type == AmountOrPercent.Percent){
            discountSurchargeField.insertSubField('C', intToDouble(discountInf.value, digitAfterComa))
        }
        else{
            discountSurchargeField.insertSubField('B', intToDouble(discountInf.value, digitAfterComa))
        }
        // An empty description leaves out subfield D rather than sending it blank.
        if(discountInf.description != "") {
            discountSurchargeField.insertSubField('D', discountInf.description)
        }
        var discountSurchargeCancelField = Field('B', FieldLevel.subField)
        // Only Normal gives "1"; any other NormalOrCorrection value gives "0".
        if(discountInf.normalOrCorrection == NormalOrCorrection.Normal){
            discountSurchargeCancelField.value = "1"
        }
        else{
            discountSurchargeCancelField.value = "0"
        }
        var IField = Field('I')
        IField.insertSubField(discountSurchargeField)
        IField.insertSubField(discountSurchargeCancelField)
        // An empty tax-rate string leaves out subfield C entirely.
        if(discountInf.taxRate.toString() != ""){
            IField.insertSubField('C',discountInf.taxRate.toString())
        }
        frame.addField(IField)
        return frame
    }

    fun receiptLine(receiptItem: ReceiptItem, sellOrCorrection: NormalOrCorrection, discountOrSurchargeInfo : DiscountSurchargeInfo? = null): MasterFrame {
        var frame = MasterFrame()
        frame.commandDescriptor = "LIT"
        val field: Field = Field('G')

        field.insertSubField('A', receiptItem.name)
        field.insertSubField('B', receiptItem.taxRate.toString())
        // Quantity uses quantityDecimalPoint twice, as the scale for the integer and as the
        // precision argument of insertSubField, and does not depend on digitAfterComa.
        field.insertSubField('C', intToDouble(
                receiptItem.quantity,
                receiptItem.quantityDecimalPoint),
                receiptItem.quantityDecimalPoint
        )
        field.insertSubField('D', intToDouble(receiptItem.price, digitAfterComa))
        field.insertSubField('E', intToDouble(receiptItem.value, digitAfterComa))
        field.insertSubField('F', sellOrCorrection.value)
        field.insertSubField('G', receiptItem.unit)
        // The field is added before the description and discount steps, which reach it again
        // through frame.get('G'). H is inserted on the local field and then fetched from the
        // frame, so those steps rely on the frame holding this same object.
        frame += field
        if(receiptItem.description.size > 0){
            // Subfield H is created, empty, only when there is at least one description line, so
            // the two later checks for more than one and more than two lines always find it.
            field.insertSubField('H', "")
            var descriptionField : Field = Field('A', receiptItem.description[0], FieldLevel.subSubField)
            frame.get('G')!!.get('H')!!.insertSubField(descriptionField)
        }
        if(receiptItem.description.size > 1){
            var descriptionField : Field = Field('B', receiptItem.description[1], FieldLevel.subSubField)
            frame.get('G')!!.get('H')!!.insertSubField(descriptionField)
        }
        if(receiptItem.description.size > 2){
            var descriptionField : Field = Field('C', receiptItem.description[2], FieldLevel.subSubField)
            frame.get('G')!!.get('H')!!.insertSubField(descriptionField)
        }
        // A null info or a value of 0 or less sends no discount. Both forms divide the integer by
        // 100, so a value of 250 is sent as 2.5, under B for an amount or C for a percent.
        // Subfield D is added only for a non-empty description.
        if(discountOrSurchargeInfo != null && discountOrSurchargeInfo.value > 0){
            var discountField : Field = Field('I', FieldLevel.subField)
            discountField.insertSubField('A', discountOrSurchargeInfo.discountOrSurcharge.value)
            when (discountOrSurchargeInfo.type){
                AmountOrPercent.Amount -> discountField.insertSubField('B', discountOrSurchargeInfo.value.toDouble() / 100)
                AmountOrPercent.Percent -> discountField.insertSubField('C', discountOrSurchargeInfo.value.toDouble() / 100)
            }
            if(discountOrSurchargeInfo.description != ""){
                discountField.insertSubField('D', discountOrSurchargeInfo.description)
            }
            frame.get('G')!!.insertSubField(discountField)
        }

        return frame
    }

    fun reportFrame(kind: RemotePrintoutKind, dest: RemotePrintoutDest) :MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "RRP"
        frame.addField('I', kind.value)
        frame.addField('J', dest.value)
        if(kind == RemotePrintoutKind.ShiftReport){
            frame.addField('O')
        }
        return frame
    }

    /**
     * The time text is passed through unchanged; no format check happens here.
     */
    fun changeTime(data : String) : MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "XCW"
        frame.addField('A', data)
        return frame
    }

    /**
     * Asks the device to describe a code, which is sent as decimal text in field T.
     */
    fun errorDescriptionFrame(errorCode : Int) : MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "YER"
        frame.addField('T', errorCode.toString())
        return frame
    }

    /**
     * Builds the same frame as initializePrintOrSearch with the same defaults, then replaces its
     * descriptor with "DPC"; all fields come from that method unchanged.
     */
    fun initializePrintOrSearchOffline(rangeType : PrintoutsRange, printOrSearch : SearchOrPrint, printType : PrintoutsFilter = PrintoutsFilter.AllPrintsFromRange,
                  startReportNumber: String = "", endReportNumber: String = "",
                  startPrintNumber: Int = 1, stopPrintNumber: Int = 0) : MasterFrame{
        var frame = initializePrintOrSearch(rangeType, printOrSearch, printType, startReportNumber, endReportNumber, startPrintNumber, stopPrintNumber)
        frame.commandDescriptor = "DPC"
        return frame
    }

    /**
     * Builds a print or search request over stored printouts. Field Y picks the range: Date sends
     * the start and end strings as A and B, Number parses them to integers for C and D, and
     * LastInvoice or LastReceipt send only an empty marker, F or E. Field Z, a filter holding one
     * marker or a start/stop pair, is built only for Date and Number ranges. The empty field d
     * turns the request into a search.
     */
    fun initializePrintOrSearch(rangeType : PrintoutsRange, printOrSearch : SearchOrPrint, printType : PrintoutsFilter = PrintoutsFilter.AllPrintsFromRange,
                                  startReportNumber: String = "", endReportNumber: String = "",
                                  startPrintNumber: Int = 1, stopPrintNumber: Int = 0) : MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "dPC"
        var rangeField : Field = Field('Y')
        when(rangeType){
            PrintoutsRange.Date -> {
                rangeField.insertSubField('A', startReportNumber)
                rangeField.insertSubField('B', endReportNumber)
            }
            PrintoutsRange.Number -> {
                // toInt throws NumberFormatException for non-numeric text, including the empty
                // default, so a Number range needs both report numbers given as digits.
                rangeField.insertSubField('C', startReportNumber.toInt())
                rangeField.insertSubField('D', endReportNumber.toInt())
            }
            PrintoutsRange.LastInvoice -> {
                rangeField.insertSubField('F', "")
            }
            PrintoutsRange.LastReceipt ->{
                rangeField.insertSubField('E', "")
            }
        }
        frame.addField(rangeField)
        // For LastReceipt and LastInvoice no Z field is built, so printType and the print numbers
        // are ignored.
        if(rangeType != PrintoutsRange.LastReceipt && rangeType != PrintoutsRange.LastInvoice) {
            frame.addField('Z', "")
            // Each filter adds exactly one entry to Z: DailyReport to CanceledInvoice add empty
            // flags A to E, while the three range filters send startPrintNumber and
            // stopPrintNumber, 1 and 0 by default, under F/G, H/I or J/K.
            when (printType) {
                PrintoutsFilter.DailyReport                       -> {
                    frame.get('Z')!!.insertSubField('A', "")
                }
                PrintoutsFilter.NotFiscal             ->  {
                    frame.get('Z')!!.insertSubField('B', "")
                }
                PrintoutsFilter.FiscalPrints      ->  {
                    frame.get('Z')!!.insertSubField('C', "")
                }
                PrintoutsFilter.CanceledReceipt
                ->
                {
                    frame.get('Z')!!.insertSubField('D', "")
                }
                PrintoutsFilter.CanceledInvoice
                -> {
                    frame.get('Z')!!.insertSubField('E', "")
                }
                PrintoutsFilter.ReceiptFromRange
                -> {
                    frame.get('Z')!!.insertSubField('F', startPrintNumber)
                    frame.get('Z')!!.insertSubField('G', stopPrintNumber)
                }
                PrintoutsFilter.InvoiceFromRange
                -> {
                    frame.get('Z')!!.insertSubField('H', startPrintNumber)
                    frame.get('Z')!!.insertSubField('I', stopPrintNumber)
                }
                PrintoutsFilter.AllPrintsFromRange           ->
                {

                    frame.get('Z')!!.insertSubField('J', startPrintNumber)
                    frame.get('Z')!!.insertSubField('K', stopPrintNumber)
                }
            }
        }
        // Printing is the default; only Search adds the empty d field.
        if(printOrSearch == SearchOrPrint.Search){
            frame.addField('d', "")
        }
        return frame
    }

    /**
     * Uppercase counterpart of readEJPrintsOnline; both are descriptor-only.
     */
    fun readEJPrints() : MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "DCR"
        return frame
    }


    fun readEJPrintsOnline() : MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "dCR"
        return frame
    }

    /**
     * The print type's character becomes a top-level field. For Line with a PrinterLine, the code
     * then reads field 'N', so it relies on Line mapping to 'N'; otherwise get returns null and
     * the !! throws. The first text goes in subfield A, keyed by its calligraphy character, and D
     * carries the generator value. After that, either B holds the second text under its own
     * calligraphy key, or, when there is no second text, C holds the justification.
     */
    fun nonFiscalPrint(type: NonFiscalPrintType, line : PrinterLine? = null) : MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "RNP"
        frame.addField(type.toChar())
        // Any other type, or Line with a null line, gives a frame holding only the empty type
        // field.
        if(type == NonFiscalPrintType.Line && line != null){
            var textField = Field('A', FieldLevel.subField)
            textField.insertSubField(line.firstCalligraphy.toChar(), line.firstText)
            frame.get('N')!!.insertSubField(textField)
            frame.get('N')!!.insertSubField('D', line.generator.value)
            // Justification is sent only for single-text lines; a non-empty second text replaces
            // it with subfield B.
            if(line.secondText.length > 0){
                frame.get('N')!!.insertSubField('B')
                frame.get('N')!!.get('B')!!.insertSubField(line.secondCalligraphy.toChar(),line.secondText)
            }
            else{
                frame.get('N')!!.insertSubField('C', line.justification.value)
            }
        }
        return frame
    }

    /**
     * Descriptor-only request.
     */
    fun deviceInfo() : MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "XTR"
        return frame
    }


    /**
     * Uppercase form of the hardware-settings read; readHardwareSetting sends the lowercase form
     * with no fields either.
     */
    fun readHardwareSettingOffline() : MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "XHR"
        return frame
    }


    fun readHardwareSetting() : MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "xHR"
        return frame
    }
    /**
     * Report kind value in field E.
     */
    fun periodicReportPrint(kind : PeriodicReportKind) : MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "RPP"
        frame.addField('E', kind.value)
        return frame
    }

    fun openDrawer() : MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "LDO"
        return frame
    }

    /**
     * Builds a package line in field H: quantity scaled and sent at the item's own precision,
     * price scaled by digitAfterComa, pack number only when above 0, then the sale/return and
     * sale/correction flags.
     */
    fun packageItem(item : PackageItem): MasterFrame {
        var frame = MasterFrame()
        frame.commandDescriptor = "LRP"
        frame.addField('H')
        frame.get('H')!!.insertSubField('A', intToDouble(item.quantity, item.quantityDecimalPoint), item.quantityDecimalPoint)
        frame.get('H')!!.insertSubField('B', intToDouble(item.price, digitAfterComa))
        // A pack number of 0 or below leaves out C instead of sending it.
        if(item.packNumber > 0){
            frame.get('H')!!.insertSubField('C', item.packNumber)
        }
        frame.get('H')!!.insertSubField('D', item.saleOrReturn.value)
        frame.get('H')!!.insertSubField('E', item.sellOrCorrection.value)
        return frame
    }

    /**
     * Group 0 leaves out field R, so the request carries no group number. Any other value,
     * including a negative one, is sent as given.
     */
    fun readStatus(groupNumber: Int) : MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "YSR"
        if(groupNumber != 0){
            frame.addField('R', groupNumber)
        }
        return frame
    }

    /**
     * Lowercase-descriptor counterpart of readStatus, with the same rule for group 0.
     */
    fun readStatusOnline(groupNumber: Int) : MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "ySR"
        if(groupNumber != 0){
            frame.addField('R', groupNumber)
        }
        return frame
    }
    /**
     * Descriptor-only request, as are the subtotal and tax-rate reads below.
     */
    fun continuationPrinting() : MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "LCP"
        return frame
    }

    fun printSubtotal() : MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "LPS"
        return frame
    }

    fun readTaxRate() : MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "FTR"
        return frame
    }
    /**
     * Requested fiscal print kind value in field A.
     */
    fun canOpenFiscalPrint(fiscalPrints: FiscalPrints) : MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "LPC"
        frame.addField('A', fiscalPrints.value)
        return frame
    }

    /**
     * Writes all seven tax rates at once into field A, in the symbol order A to G. Each pair is
     * encoded by insertSubfieldTosetValueFrame, so every call sends exactly seven subfields.
     */
    fun setVat(A: Pair<TaxRateValueKind, Double>, B: Pair<TaxRateValueKind, Double>, C: Pair<TaxRateValueKind, Double>,
                D: Pair<TaxRateValueKind, Double>, E: Pair<TaxRateValueKind, Double>, F: Pair<TaxRateValueKind, Double>,
                G: Pair<TaxRateValueKind, Double>) : MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "FTW"
        frame.addField('A')

        insertSubfieldTosetValueFrame(frame,A,TaxRateSymbol.A)
        insertSubfieldTosetValueFrame(frame,B,TaxRateSymbol.B)
        insertSubfieldTosetValueFrame(frame,C,TaxRateSymbol.C)
        insertSubfieldTosetValueFrame(frame,D,TaxRateSymbol.D)
        insertSubfieldTosetValueFrame(frame,E,TaxRateSymbol.E)
        insertSubfieldTosetValueFrame(frame,F,TaxRateSymbol.F)
        insertSubfieldTosetValueFrame(frame,G,TaxRateSymbol.G)

        return frame
    }

    /**
     * A Defined rate sends its Double, for example 23.0; any other kind sends the kind's string
     * and ignores the Double. Field A must already exist in the frame, which setVat guarantees by
     * adding it first.
     */
    private fun insertSubfieldTosetValueFrame(frame: MasterFrame, taxRate : Pair<TaxRateValueKind, Double>, taxRateSymbol: TaxRateSymbol){
        if(taxRate.first == TaxRateValueKind.Defined){
            frame.get('A')!!.insertSubField(taxRateSymbol.toChar(), taxRate.second)
        }
        else {
            frame.get('A')!!.insertSubField(taxRateSymbol.toChar(), taxRate.first.string)
        }
    }

    /**
     * Builds a foreign-currency payment in field L: number A, name B, amount C scaled by
     * digitAfterComa, and rate E scaled by digitsAfterDecimalSeparatorInCurrencyRate, 6 by
     * default. The rate therefore uses its own precision, separate from the amount's. Subfield D
     * is not sent.
     */
    fun additionalCurrencyPayment(foreignPaymentNumber : Int, foreignPaymentName : String, foreignPaymentValue : Int, currencyConversionRate : Int,
                                   digitsAfterDecimalSeparatorInCurrencyRate : Int = 6) : MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "LFP"
        var LSFdata = Field('L')
        LSFdata.insertSubField('A', foreignPaymentNumber)
        LSFdata.insertSubField('B', foreignPaymentName)
        LSFdata.insertSubField('C', intToDouble(foreignPaymentValue, digitAfterComa))
        LSFdata.insertSubField('E', intToDouble(currencyConversionRate, digitsAfterDecimalSeparatorInCurrencyRate))
        frame.addField(LSFdata)
        return frame
    }

    /**
     * The article name goes in field E as given.
     */
    fun checkIfArticleCanBySell(name : String) : MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "LAC"
        frame.addField('E', name)
        return frame
    }

    /**
     * For the Line report a name is required, and a null name throws at the !!. Every other report
     * type sends only its marker field and ignores the name.
     */
    fun articleBaseReport(type : ArticleDataBasePrints, name : String? = null) : MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "RRA"
        if(type == ArticleDataBasePrints.Line){
            var toChar = type.toChar()
            frame.addField(toChar, name!!)
        }
        else{
            frame.addField(type.toChar())
        }

        return frame
    }

    /**
     * Base payment number, name and amount scaled by digitAfterComa, as subfields A to C of field
     * K.
     */
    fun fillPayment(basePaymentNumber: Int, basePaymentName: String, basePaymentValue: Int) : MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "LBP"
        frame.addField('K')
        frame.get('K')!!.insertSubField('A', basePaymentNumber)
        frame.get('K')!!.insertSubField('B', basePaymentName)
        frame.get('K')!!.insertSubField('C', intToDouble(basePaymentValue, digitAfterComa))
        return frame
    }

    /**
     * Invoice number under subfield A of field D.
     */
    fun openInvoice(invoiceNumber : String) : MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "LOI"
        frame.addField('D')
        frame.get('D')!!.insertSubField('A', invoiceNumber)
        return frame
    }

    /**
     * Builds the two invoice parties in field P: subfield A holds the drawer lines and name,
     * subfield B the purchaser lines and name. Each side takes up to seven info lines and a name.
     * More than seven lines on either side throws CydavanDrException with code 2 before any frame
     * is built.
     */
    fun additionalInfoToInvoice(drawerName : String, drawerInfo : Array<String>, purchaserName : String, purchaserInfo : Array<String>) : MasterFrame{
        if(drawerInfo.size > 7){
            throw CydavanDrException(2, "drawerInfo max size is 7, currency: ${drawerInfo.size}")
        }
        if(purchaserInfo.size > 7){
            throw CydavanDrException(2, "purchaserInfo max size is 7, currency: ${purchaserInfo.size}")
        }
        var frame = MasterFrame()
        frame.addField('P')
        frame.get('P')!!.insertSubField('A')
        frame.commandDescriptor = "LTD"
        // Lines fill keys in order without gaps, so three lines give A, B and C and leave out D to
        // G. The name always goes in H, so an empty array sends only the name.
        if(drawerInfo.size > 0)
            frame.get('P')!!.get('A')!!.insertSubField('A', drawerInfo[0])
        if(drawerInfo.size > 1)
            frame.get('P')!!.get('A')!!.insertSubField('B', drawerInfo[1])
        if(drawerInfo.size > 2)
            frame.get('P')!!.get('A')!!.insertSubField('C', drawerInfo[2])
        if(drawerInfo.size > 3)
            frame.get('P')!!.get('A')!!.insertSubField('D', drawerInfo[3])
        if(drawerInfo.size > 4)
            frame.get('P')!!.get('A')!!.insertSubField('E', drawerInfo[4])
        if(drawerInfo.size > 5)
            frame.get('P')!!.get('A')!!.insertSubField('F', drawerInfo[5])
        if(drawerInfo.size > 6)
            frame.get('P')!!.get('A')!!.insertSubField('G', drawerInfo[6])
        // The drawer name is added after the lines, so H follows whatever lines were present.
        frame.get('P')!!.get('A')!!.insertSubField('H', drawerName)
        frame.get('P')!!.insertSubField('B')
        if(purchaserInfo.size > 0)
            frame.get('P')!!.get('B')!!.insertSubField('A', purchaserInfo[0])
        if(purchaserInfo.size > 1)
            frame.get('P')!!.get('B')!!.insertSubField('B', purchaserInfo[1])
        if(purchaserInfo.size > 2)
            frame.get('P')!!.get('B')!!.insertSubField('C', purchaserInfo[2])
        if(purchaserInfo.size > 3)
            frame.get('P')!!.get('B')!!.insertSubField('D', purchaserInfo[3])
        if(purchaserInfo.size > 4)
            frame.get('P')!!.get('B')!!.insertSubField('E', purchaserInfo[4])
        if(purchaserInfo.size > 5)
            frame.get('P')!!.get('B')!!.insertSubField('F', purchaserInfo[5])
        if(purchaserInfo.size > 6)
            frame.get('P')!!.get('B')!!.insertSubField('G', purchaserInfo[6])
        frame.get('P')!!.get('B')!!.insertSubField('H', purchaserName)
        return frame
    }

    /**
     * Counter kind value in field A.
     */
    fun saleQuantityConters(quantityCounterKind: QuantityCounterKind) : MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "SQR"
        frame.addField('A', quantityCounterKind.value)
        return frame
    }

    /**
     * Footer line number in field A; readHeaderLine does the same for header lines.
     */
    fun readFootLine(footNumber : Int) : MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "YFR"
        frame.addField('A', footNumber)
        return frame
    }

    fun readHeaderLine(headerLineNumber : Int) : MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "YHR"
        frame.addField('A', headerLineNumber)
        return frame
    }

    /**
     * Reads one header part. The top-level field selects the group: x for NIP, v for Name, w for
     * the address parts. Except for Name, a lowercase marker subfield picks the item, so
     * AddressCity sends w with f and AddressStreet sends w with c.
     */
    fun readHeaderLineOnline(type : HeaderLineType) : MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "yHR"
        when(type){
            HeaderLineType.NIP -> {
                frame.addField('x')
                frame.get('x')!!.insertSubField('i')
            }
            HeaderLineType.Name ->{
                frame.addField('v')
            }
            HeaderLineType.AddressPost ->{
                frame.addField('w')
                frame.get('w')!!.insertSubField('h')
            }
            HeaderLineType.AddressCity ->{
                frame.addField('w')
                frame.get('w')!!.insertSubField('f')
            }
            HeaderLineType.AddressStreet ->{
                frame.addField('w')
                frame.get('w')!!.insertSubField('c')
            }
        }
        return frame
    }

    /**
     * NIP text under subfield A of field O.
     */
    fun printNIP(NIP: String): MasterFrame {
        var frame = MasterFrame()
        frame.commandDescriptor = "LNP"
        frame.addField('O')
        frame.get('O')!!.insertSubField('A', NIP)
        return frame
    }

    /**
     * Device number text in field F; readDeviceNumber sends only the descriptor.
     */
    fun saveDeviceNumber(devNumber : String) : MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "YNW"
        frame.addField('F', devNumber)
        return frame
    }

    fun readDeviceNumber() : MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "YNR"
        return frame
    }

    /**
     * Operator name in field K.
     */
    fun saveOperatorName(name : String) : MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "YOW"
        frame.addField('K', name)
        return frame
    }

    fun readOperatorName() : MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "YOR"
        return frame
    }

    fun readUniqueNumber() : MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "FNR"
        return frame
    }

    /**
     * Footer line number in A and its text in B; no length check happens here, and
     * saveHeaderOffline uses the same layout.
     */
    fun saveFooter(number : Int, text : String) : MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "YFW"
        frame.addField('A', number)
        frame.addField('B', text)
        return frame
    }

    fun saveHeaderOffline(number : Int, text : String) : MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "YHW"
        frame.addField('A', number)
        frame.addField('B', text)
        return frame
    }

    /**
     * Writes one header part. The header is cast to the subclass that matches its type, so a type
     * that disagrees with the object's class throws ClassCastException. After the type-specific
     * lowercase subfields, each of the five variants gets the same C, D and E subfields for wide
     * font, tall font and centring.
     */
    fun writeHeader(header: HeaderLine) : MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "yHW"
        // AddressPost, AddressCity and AddressStreet all use field w, told apart only by which
        // lowercase subfields are set.
        var field : Field = when(header.type){
            HeaderLineType.NIP -> Field('x').also {
                it.insertSubField('i', (header as NIPHeaderLine).NIP)
            }
            HeaderLineType.Name -> Field('v').also {
                it.insertSubField('a', (header as NameHeaderLine).lineNumber)
                it.insertSubField('b', (header as NameHeaderLine).name)
            }
            HeaderLineType.AddressPost -> Field('w').also {
                it.insertSubField('h', (header as AddressPostHeaderLine).postOffice)
            }
            HeaderLineType.AddressCity -> Field('w').also {
                it.insertSubField('f', (header as AddressCityHeaderLine).location)
                it.insertSubField('g', (header as AddressCityHeaderLine).postalCode)
            }
            HeaderLineType.AddressStreet-> Field('w').also {
                it.insertSubField('c', (header as AddressStreetHeaderLine).street)
                it.insertSubField('d', (header as AddressStreetHeaderLine).houseNumber)
                it.insertSubField('e', (header as AddressStreetHeaderLine).placeNumber)
            }
        }
        field.insertSubField('C', header.fontWide)
        field.insertSubField('D', header.fontHight)
        field.insertSubField('E', header.centerText)
        frame.addField(field)
        return frame
    }

    /**
     * Descriptor only; no settings are attached, and the lowercase writeHardwareSettings is the
     * same.
     */
    fun writeHardwareSettingsOffline(): MasterFrame {
        var frame = MasterFrame()
        frame.commandDescriptor = "XHW"
        return frame
    }

    fun writeHardwareSettings() : MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "xHW"
        return frame
    }

    /**
     * Clerk kind number in field T.
     */
    fun readClerkCounters(clerkKindNumber : Int) : MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "LCR"
        frame.addField('T', clerkKindNumber)
        return frame
    }

    /**
     * Descriptor-only request.
     */
    fun saleAdditionalLInes() : MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "LAL"
        return frame
    }

    /**
     * Feed amount under subfield A of field N.
     */
    fun paperFeed(howMuch : Int) : MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "LPF"
        frame.addField('N')
        frame.get('N')!!.insertSubField('A', howMuch)
        return frame
    }

    /**
     * Builds a discount or surcharge for a named item in field J. Subfield A groups the kind, the
     * amount scaled by digitAfterComa, and the description, which is sent even when empty. B holds
     * the normal/correction flag, C the tax-rate value and D the item name. There is no percent
     * form here.
     */
    fun discountToAnyItem(name : String, value : Int, discountOrSurcharge: DiscountOrSurcharge, taxRate : TaxRateSymbol, description: String, normalOrCorrection: NormalOrCorrection) : MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "LIS"
        frame.addField('J')
        var discountSurcharge = Field('A', FieldLevel.subField)
        discountSurcharge.insertSubField('A', discountOrSurcharge.value)
        discountSurcharge.insertSubField('B', intToDouble(value, digitAfterComa))
        discountSurcharge.insertSubField('D', description)
        frame.get('J')!!.insertSubField(discountSurcharge)
        frame.get('J')!!.insertSubField('B', normalOrCorrection.value)
        frame.get('J')!!.insertSubField('C', taxRate.value)
        frame.get('J')!!.insertSubField('D', name)
        return frame
    }

    fun initiatingCard() : MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "DCI"
        return frame
    }

    /**
     * Writes an article. PLU number, name and tax-rate value are the mandatory fields A to C. Each
     * later field from D to P is added only when its property is non-null, so a null property is
     * left out of the frame rather than sent empty. Only the price is scaled, by digitAfterComa.
     */
    fun writeArticleFrame(article: Article) : MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "ADW"
        frame.addField('A', article.pluNumber)
        frame.addField('B', article.name)
        frame.addField('C', article.taxRate.value)
        if(article.groupNumber != null)
            frame.addField('D', article.groupNumber!!)
        if(article.quantityPrecision != null)
            frame.addField('E', article.quantityPrecision!!)
        if(article.unitNumber != null)
            frame.addField('F', article.unitNumber!!)
        if(article.saleBlock != null)
            frame.addField('G', article.saleBlock!!)
        if(article.barkode != null)
            frame.addField('H', article.barkode!!)
        if(article.price != null)
            frame.addField('I', intToDouble(article.price!!, digitAfterComa))
        if(article.isPack != null)
            frame.addField('J', article.isPack!!)
        if(article.discountSurchargeBlock != null)
            frame.addField('K', article.discountSurchargeBlock!!)
        if(article.allowFreePrice != null)
            frame.addField('L', article.allowFreePrice!!)
        if(article.onHandyList != null)
            frame.addField('M', article.onHandyList!!)
        if(article.scaleNumber != null)
            frame.addField('N', article.scaleNumber!!)
        if(article.lastSaleDataTime != null)
            frame.addField('O', article.lastSaleDataTime!!)
        if(article.linkPlu != null)
            frame.addField('P', article.linkPlu!!)
        return frame
    }

    /**
     * PLU in field A; deleteArticleFrame uses the same layout with another descriptor.
     */
    fun readArticleFrame(plu: Int): MasterFrame {
        var frame = MasterFrame()
        frame.commandDescriptor = "ADR"
        frame.addField('A', plu)
        return frame
    }

    fun deleteArticleFrame(plu : Int) : MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "ADD"
        frame.addField('A', plu)
        return frame
    }

    fun readArticleInformation() = MasterFrame().apply {
        commandDescriptor = "AIR"
    }

    /**
     * PLU under subfield A and barcode text under B of field V.
     */
    fun writeAdditionalBarcodeFrame(plu: Int, code : String) : MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "ABW"
        frame.addField('V')
        frame.get('V')!!.insertSubField('A', plu)
        frame.get('V')!!.insertSubField('B', code)
        return frame
    }

    /**
     * The init flag is sent as a Boolean in field W.
     */
    fun readAddirionalBarcodeFrame(init : Boolean) : MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "ABR"
        frame.addField('W', init)
        return frame
    }

    fun deleteAditionalBarcodeFrame() = MasterFrame().apply {
        commandDescriptor = "ABD"
    }

    fun readSaleCountersFrame() = MasterFrame().apply {
        commandDescriptor = "SCR"
    }

    fun readReturnCountersFrame() = MasterFrame().apply {
        commandDescriptor = "SRR"
    }

    /**
     * The deletion frame carries an empty field H.
     */
    fun delateCountersFrame() = MasterFrame().apply {
        commandDescriptor = "SCD"
        addField('H')
    }

    fun readTotalizers() = MasterFrame().apply {
        commandDescriptor = "STR"
    }

    /**
     * Buffer number in L, current name in M and new name in N.
     */
    fun writeReceiptItemBufferName(number : Int, currName : String, newName : String) : MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "SNW"
        frame.addField('L', number)
        frame.addField('M', currName)
        frame.addField('N', newName)
        return frame
    }

    fun readReceiptItemBufferName(number : Int) : MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "SNR"
        frame.addField('L', number)
        return frame
    }

    /**
     * Flag A and buffer number L.
     */
    fun readReceiptItemsBuffer(isInit : Boolean, bufferNumber : Int) : MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "SLR"
        frame.addField('A', isInit)
        frame.addField('L', bufferNumber)
        return frame
    }

    fun readInvoiceCounter() : MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "ICR"
        return frame
    }

    /**
     * Clerk number, name, password and kind number in fields A to D, each as given.
     */
    fun writeClerkDataFrame(clerkData: ClerkData) : MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "CDW"
        frame.addField('A', clerkData.number)
        frame.addField('B', clerkData.name)
        frame.addField('C', clerkData.password)
        frame.addField('D', clerkData.kindNumber)
        return frame
    }

    fun readClerkDataFrame(number : Int) = MasterFrame().apply {
        commandDescriptor = "CDR"
        addField('A', number)
    }

    fun deleteClerkData(number : Int) : MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "CDD"
        frame.addField('A', number)
        return frame
    }

    /**
     * Clerk kind number in field D, the same key writeClerkKind uses.
     */
    fun readClerkKind(number : Int) = MasterFrame().apply {
        commandDescriptor = "CKR"
        addField('D', number)
    }

    fun writeClerkKind(clerkKind: ClerkKind) : MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "CKW"
        frame.addField('D', clerkKind.number)
        frame.addField('F', clerkKind.name)
        if(clerkKind.permisions != null) {
            frame.addField('G')
            clerkKind.permisions?.forEach {
                // Each permission's stxNum becomes the subfield key and its Boolean or value the
                // content.
                frame.get('G')!!.insertSubField(it.first.stxNum, it.second)
            }
        }
        frame.addField('H') //not clear report
        frame.get('H')!!.insertSubField('\u0020',clerkKind.notClearReportSet.financial)
        frame.get('H')!!.insertSubField('\u0021',clerkKind.notClearReportSet.detailSale)
        frame.get('H')!!.insertSubField('\u0022',clerkKind.notClearReportSet.saleByDepartment)
        frame.get('H')!!.insertSubField('\u0023',clerkKind.notClearReportSet.returnPackage)
        frame.get('H')!!.insertSubField('\u0024',clerkKind.notClearReportSet.currentClerkState)
        frame.addField('I')
        frame.get('I')!!.insertSubField('\u0020',clerkKind.clearReportSet.dailyReport)
        frame.get('I')!!.insertSubField('\u0021',clerkKind.clearReportSet.detailedSale)
        frame.get('I')!!.insertSubField('\u0022', clerkKind.clearReportSet.saleByDepartment)
        frame.get('I')!!.insertSubField('\u0023', clerkKind.clearReportSet.returnPackage)
        frame.get('I')!!.insertSubField('\u0024', clerkKind.clearReportSet.endOfCurrencyShift)
        // Only '.' is replaced, so with separator ',' the text "12.5" becomes "12,5" and text
        // without a dot is sent as is.
        frame.addField('J', clerkKind.maxDiscount.replace('.', separator))
        frame.addField('K', clerkKind.maxSurcharge.replace('.', separator))
        clerkKind.definedPercentDiscount?.let {
            if(it.isNotEmpty()){
                frame.addField('L')
                var i = 0
                it.forEach {
                    frame.get('L')!!.insertSubField('\u0041'+i++, addDigitAndComeIfNeed(it))
                }
                while (i < 9){
                    frame.get('L')!!.insertSubField('\u0041'+i++, "0${separator}0")
                }
            }
        }
        clerkKind.definedValueDiscount?.let {
            var i = 0
            frame.addField('M')
            it.forEach {
                frame.get('M')!!.insertSubField('\u0041'+i++, addDigitAndComeIfNeed(it))
            }
            while (i < 9){
                frame.get('M')!!.insertSubField('\u0041'+i++, "0${separator}0")
            }
        }
        clerkKind.definedPercentSurcharge?.let {
            var i = 0
            frame.addField('N')
            it.forEach {
                frame.get('N')!!.insertSubField('\u0041'+i++, addDigitAndComeIfNeed(it))
            }
            while (i < 9){
                frame.get('N')!!.insertSubField('\u0041'+i++, "0${separator}0")
            }

        }
        clerkKind.definedValueSurcharge?.let {
            frame.addField('O')
            var i = 0
            it.forEach {
                frame.get('O')!!.insertSubField('\u0041'+i++, addDigitAndComeIfNeed(it))
            }
            while (i < 9){
                frame.get('O')!!.insertSubField('\u0041'+i++, "0${separator}0")
            }
        }
        return frame
    }

    fun readCardDiscount(number : Int) = MasterFrame().apply {
        commandDescriptor = "CCR"
        addField('A', number)
    }

    /**
     * Writes a discount card definition in fields A to F and a discount table in H.
     */
    fun writeCardDiscount(card : DiscountCardData) : MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "CCW"
        frame.addField('A', card.number)
        frame.addField('B', card.definitionIndex)
        frame.addField('C', card.definition)
        frame.addField('D', card.dateIndex)
        frame.addField('E', card.dateLength)
        frame.addField('F', card.EANCheckSumEnable)
        frame.addField('H')
        var i = 0
        // Table entries are keyed from 'a' upward and padded with "0" up to ten entries, 'a' to
        // 'j'. Entries beyond ten continue past 'j' without padding.
        card.discountTableArray.forEach {
            frame.get('H')!!.insertSubField('\u0061'+i++, it)
        }
        while (i < 10){
            frame.get('H')!!.insertSubField('\u0061'+i++, "0")
        }
        return frame
    }

    /**
     * Unit number in G and name in H; readUnitName sends only G.
     */
    fun writeUnitName(number: Int, name : String) : MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "YUW"
        frame.addField('G', number)
        frame.addField('H', name)
        return frame
    }

    fun readUnitName(number : Int) : MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "YUR"
        frame.addField('G', number)
        return frame
    }

    fun writeDepartment(department: DepartmentData): MasterFrame {
        var frame = MasterFrame()
        frame.commandDescriptor = "YDW"
        frame.addField('I', department.number)
        frame.addField('J', department.name)
        if(department.maxDiscount != null)
            frame.addField('c', department.maxDiscount!!)
        if(department.maxSurcharge != null)
            frame.addField('d', department.maxSurcharge!!)
        if(department.isDiscountSurchargeBlock != null)
            frame.addField('t', department.isDiscountSurchargeBlock!!)
        if(department.isOrderPrinter != null)
            frame.addField('u', department.isOrderPrinter!!)
        return frame
    }

    fun readDepartment(number : Int) : MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "YDR"
        frame.addField('I', number)
        return frame
    }

    fun readBarcodePrefixes() : MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "YRR"
        return frame
    }

    /**
     * Quantity prefixes go in field K and value prefixes in L. Each is keyed from 'A' and padded
     * with empty strings to five entries, A to E. Both fields are created up front, so an empty
     * list still sends five blanks.
     */
    fun writeBarcodePrefixes(prefixy : BarcodePrefixes) : MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "YRW"
        frame.addField('K')
        frame.addField('L')
        var i = 0
        prefixy.quantity.forEach {
            frame.get('K')!!.insertSubField('\u0041'+i++, it)
        }
        while (i < 5){
            frame.get('K')!!.insertSubField('\u0041'+i++, "")
        }
        i = 0
        prefixy.value.forEach {
            frame.get('L')!!.insertSubField('\u0041'+i++, it)
        }
        while (i < 5){
            frame.get('L')!!.insertSubField('\u0041'+i++, "")
        }
        return frame
    }

    /**
     * Payment number in field M, the same key writePayment uses.
     */
    fun readPayment(number: Int) : MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "YPR"
        frame.addField('M', number)
        return frame
    }

    /**
     * Number and name in M and N are mandatory. Payment kind value, over-receipt flag, terminal
     * number, external device number and payment-date flag are added as X, r, s, t and u only when
     * non-null.
     */
    fun writePayment(payment: PaymentMethod) : MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "YPW"
        frame.addField('M', payment.number)
        frame.addField('N', payment.name)
        if(payment.paymentKind != null)
            frame.addField('X', payment.paymentKind!!.value)
        if(payment.isOverReceipt != null)
            frame.addField('r', payment.isOverReceipt!!)
        if(payment.terminalNumber != null)
            frame.addField('s', payment.terminalNumber!!)
        if(payment.externalDeviceNumber != null)
            frame.addField('t', payment.externalDeviceNumber!!)
        if(payment.hasPaymentdate != null)
            frame.addField('u', payment.hasPaymentdate!!)
        return frame
    }

    /**
     * The conversion rate is added as stored in Currency, without intToDouble scaling. The payment
     * name N is optional.
     */
    fun writeCurrency(currency: Currency) : MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "YCW"
        frame.addField('O', currency.number)
        frame.addField('P', currency.name)
        frame.addField('Q', currency.conversionRate)
        if(currency.paymentName != null)
            frame.addField('N', currency.paymentName!!)
        return frame
    }

    fun readCurrency(number : Int) : MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "YCR"
        frame.addField('O', number)
        return frame
    }

    /**
     * Sends the key text as given in V. writeKeyOnline sends a KeyCode's value in the same field
     * under the lowercase descriptor.
     */
    fun writeKey(number : String) : MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "YKW"
        frame.addField('V', number)
        return frame
    }

    fun writeKeyOnline(number : KeyCode) : MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "yKW"
        frame.addField('V', number.value)
        return frame
    }

    /**
     * Key number in field V.
     */
    fun readKey(key : Int) : MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "YKR"
        frame.addField('V', key)
        return frame
    }

    /**
     * Descriptor-only frames follow for the sale settings and the notes shortcuts.
     */
    fun writeSaleSetting() : MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "YAW"
        return frame
    }

    fun readSaleSetting(): MasterFrame {
        var frame = MasterFrame()
        frame.commandDescriptor = "YAR"
        return frame
    }

    fun writeNotesShortCut(): MasterFrame {
        var frame = MasterFrame()
        frame.commandDescriptor = "YJW"
        return frame
    }

    fun readNotesShortcut(): MasterFrame {
        var frame = MasterFrame()
        frame.commandDescriptor = "YJR"
        return frame
    }

    fun deleteNotesShortcut(): MasterFrame {
        var frame = MasterFrame()
        frame.commandDescriptor = "YJD"
        return frame
    }

    /**
     * Every device property is sent, enums as their value, in fields j to r; none are optional.
     */
    fun writeExternalDevice(device : ExternalDevice): MasterFrame {
        var frame = MasterFrame()
        frame.commandDescriptor = "YQW"
        frame.addField('j', device.name)
        frame.addField('k', device.type.value)
        frame.addField('l', device.baudRate)
        frame.addField('m', device.dataBits.value)
        frame.addField('n', device.parity.value)
        frame.addField('o', device.stopBits.value)
        frame.addField('p', device.scaleNuber)
        frame.addField('q', device.scaleProtocol.value)
        frame.addField('r', device.uniquNumber)
        return frame
    }

    /**
     * A null name still sends field j, but empty, instead of leaving it out.
     */
    fun readExternalDevice(name: String?): MasterFrame {
        var frame = MasterFrame()
        frame.commandDescriptor = "YQR"
        if(name != null) {
            frame.addField('j', name)
        }else{
            frame.addField('j')
        }
        return frame
    }

    fun deleteExternalDevice(name: String): MasterFrame {
        var frame = MasterFrame()
        frame.commandDescriptor = "YQD"
        frame.addField('j', name)
        return frame
    }

    /**
     * Network fields A to G are always sent; the password H is left out when null.
     */
    fun writeWiFiData(data: WiFiData): MasterFrame {
        var frame = MasterFrame()
        frame.commandDescriptor = "YWW"
        frame.addField('A', data.ssid)
        frame.addField('B', data.dhcpActive)
        frame.addField('C', data.ipAddres)
        frame.addField('D', data.ipMask)
        frame.addField('E', data.ipGateway)
        frame.addField('F', data.ipDns)
        frame.addField('G', data.additionalDns)
        if(data.password != null)
            frame.addField('H', data.password!!)
        return frame
    }

    /**
     * As in readExternalDevice, a null name sends an empty field A instead of omitting it.
     */
    fun readWiFiData(prevName: String?): MasterFrame {
        var frame = MasterFrame()
        frame.commandDescriptor = "YWR"
        if(prevName != null)
            frame.addField('A', prevName)
        else{
            frame.addField('A')
        }
        return frame
    }

    /**
     * Set Time Service Bit Setting
     */
    fun writeTimeServiceBitSetting(settings: Array<Pair<TimeServiceBitSetting, Boolean>>) : MasterFrame{
        // Field A is created before the loop so each pair can be added as a Boolean subfield keyed
        // by the setting's descriptor; an empty array sends an empty A.
        var frame = MasterFrame()
        frame.commandDescriptor = "TSW"
        frame.addField('A')
        settings.forEach {
            frame.get('A')!!.insertSubField(it.first.descriptor, it.second)
        }

        return frame
    }

    /**
     * The empty field A selects the bit-setting group. readTimeServiceSetting uses field B with
     * the same descriptor.
     */
    fun readTimeServiceBitSetting() : MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "TSR"
        frame.addField('A')

        return frame
    }

    /**
     * Set time service settings
     */
    fun writeTimeServiceSetting(settings: Array<Pair<TimeServiceSetting, String>>) : MasterFrame{
        // Same TSW descriptor as the bit-setting writer, but each setting is sent as a string
        // under field B.
        var frame = MasterFrame()
        frame.commandDescriptor = "TSW"
        frame.addField('B')
        settings.forEach {
            frame.get('B')!!.insertSubField(it.first.descriptor, it.second)
        }

        return frame
    }

    fun readTimeServiceSetting() : MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "TSR"
        frame.addField('B')

        return frame
    }

    /**
     * Descriptor-only delete with no selector field.
     */
    fun deleteTimeServicesSettings() : MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "TSD"

        return frame
    }



    /**
     * Read Time Service Pricing BitSettings
     */
    fun readTimeServicePricingBitSetting(pricingNumber : Int) : MasterFrame{
        // Pricing number in C; the empty field A selects the bit settings, as B does in
        // readTimeServicePricingSetting.
        var frame = MasterFrame()
        frame.commandDescriptor = "TPR"
        frame.addField('C', pricingNumber)
        frame.addField('A')
        return frame
    }

    /**
     * Each pair becomes a Boolean subfield of A keyed by its descriptor, next to the pricing
     * number in C.
     */
    fun writeTimeServicePricingBitSetting(settings: Array<Pair<TimeServicePricingBitSetting, Boolean>>, pricingNumber: Int) : MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "TPW"
        frame.addField('A')
        frame.addField('C', pricingNumber)
        settings.forEach {
            frame.get('A')!!.insertSubField(it.first.descriptor, it.second)
        }
        return frame
    }
    /**
     * Set Time Service Pricing Settings
     */
    fun writeTimeServicePricingSetting(settings: Array<Pair<TimeServicePricingSettings, String>>, pricingNumber: Int) : MasterFrame{
        // Like the pricing bit-setting writer, but each setting is sent as a string under field B.
        var frame = MasterFrame()
        frame.commandDescriptor = "TPW"
        frame.addField('B')
        frame.addField('C', pricingNumber)
        settings.forEach {
            frame.get('B')!!.insertSubField(it.first.descriptor, it.second)
        }
        return frame
    }

    fun readTimeServicePricingSetting(pricingNumber: Int) : MasterFrame{
        var frame = MasterFrame()
        frame.addField('C', pricingNumber)
        frame.commandDescriptor = "TPR"
        frame.addField('B')

        return frame
    }

    /**
     * Deletes a pricing, identified only by its number in C.
     */
    fun deleteTimeServicesPricing(pricingNumber: Int) : MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "TPD"
        frame.addField('C', pricingNumber)

        return frame
    }

    /**
     * Pricing number in C and period number in D identify the period; the read and delete frames
     * below use the same pair.
     */
    fun writeTimeServicesPeriodSetting(pricingNumber: Int, periodNumber: Int) : MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "TEW"
        frame.addField('C', pricingNumber)
        frame.addField('D', periodNumber)

        return frame
    }

    fun readTimeServicesPeriodSetting(pricingNumber: Int, periodNumber: Int) : MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "TER"
        frame.addField('C', pricingNumber)
        frame.addField('D', periodNumber)

        return frame
    }

    fun deleteTimeServicesPeriod(pricingNumber: Int, periodNumber: Int) : MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "TED"
        frame.addField('C', pricingNumber)
        frame.addField('D', periodNumber)

        return frame
    }

    /**
     * Field R is sent whenever reset is non-null, so the default false is sent explicitly; only an
     * explicit null leaves R out.
     */
    fun turnOffDevice(reset : Boolean? = false) : MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "VDO"
        if (reset != null) {
            frame.addField('R', reset)
        }
        return frame
    }

    /**
     * Descriptor-only frames for system settings and user login.
     */
    fun writeSystemSettings() : MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "YYW"
        return frame
    }

    fun userLogin() : MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "OLU"
        return frame
    }

    /**
     * Handle sId in A, path in C and the fixed value "03" in D.
     */
    fun openFile(path: String, sId : Int) : MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "fOP"
        frame.addField('A', sId)
        frame.addField('C', path)
        frame.addField('D', "03")
        return frame
    }

    /**
     * Handle sId in field A; mountFile uses the same layout.
     */
    fun unmountFile(sId : Int) : MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "fUM"
        frame.addField('A', sId)
        return frame
    }

    fun mountFile(sId : Int) : MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "fMO"
        frame.addField('A', sId)
        return frame
    }

    /**
     * Handle sId in A and the file id in E.
     */
    fun closeFile(id : String, sId : Int) : MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "fCL"
        frame.addField('A', sId)
        frame.addField('E', id)
        return frame
    }

    /**
     * File id in E, handle sId in A and the requested length in F.
     */
    fun readFile(id : String, sId : Int, length : Int) : MasterFrame{
        var frame = MasterFrame()
        frame.commandDescriptor = "fRE"
        frame.addField('E', id)
        frame.addField('A', sId)
        frame.addField('F', length)
        return frame
    }
}
