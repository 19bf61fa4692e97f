package pl.com.cydavan.stx.enums

class PrinterLine {

    constructor()

    /**
     * Called with no arguments, PrinterLine() resolves to the empty constructor. Both give empty
     * text, Normal style and None justification.
     */
    constructor(text: String = "", caligraph: CalligraphyStyle = CalligraphyStyle.Normal, justification: TextJustification = TextJustification.None) : this() {
        firstText = text
        firstCalligraphy = caligraph
        this.justification = justification
    }

    /**
     * Two-part line: justification stays None, and generator stays Main as in every constructor.
     */
    constructor(text: String, firstCalligraphyStyle: CalligraphyStyle, secondText: String, secondCalligraphy: CalligraphyStyle) : this() {
        firstText = text
        firstCalligraphy = firstCalligraphyStyle
        this.secondText = secondText
        this.secondCalligraphy = secondCalligraphy
    }

    /**
     * Text the end (42 char from ISO-8859-2)
     */
    var firstText = ""

    /**
     * Determines the type of fonts used to print the information (bold, italics).
     */
    var firstCalligraphy: CalligraphyStyle = CalligraphyStyle.Normal

    /**
     * Determines the type of justifying information (right, center, left).
     */
    var justification: TextJustification = TextJustification.None

    /**
     * Text the end (42 char from ISO-8859-2)
     */
    var secondText = ""

    /**
     * Determines the type of fonts used to print the information (bold, italics).
     */
    var secondCalligraphy: CalligraphyStyle = CalligraphyStyle.Normal

    // Default is printer 1 (default)
    var generator: GeneratorType = GeneratorType.Main
}
