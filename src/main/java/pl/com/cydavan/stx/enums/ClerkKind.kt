package pl.com.cydavan.stx.enums

/**
 * The constructor parameters are plain parameters, not properties, so init must copy them.
 */
class ClerkKind(number: Int, name: String) {
    /** numer rodzaju kasjera */
    var number: Int = -1
    /** nazwa rodzaju kasjera */
    var name: String = ""

    /**
     * The no-argument form passes -1 and an empty name, the same as the property defaults.
     */
    constructor() : this(-1, "")

    /**
     * This runs after the number and name initializers above it, so the passed values replace
     * those defaults.
     */
    init {
        this.number = number
        this.name = name
    }

    /** Seria par (pytania wkonfiguracji kasjera/pole bitowe / tak lub nie) */
    var permisions: Array<Pair<ClerkKindPermission, Boolean>>? = null

    /** raport nie podlegający kasowaniu */
    var notClearReportSet: NoClearReportSet =
        NoClearReportSet()

    /** podlegający kasowaniu */
    var clearReportSet: ClearReportSet =
        ClearReportSet()

    /** bezwzględny dla rabatu */
    var maxDiscount : String = ""

    /** bezwzględny dla narzutu */
    var maxSurcharge : String = ""

    /** procentowe definiowane dla rabatu (5 pozycji) */
    var definedPercentDiscount: Array<String>? = null

    /** wartościowe stałe definiowane dla rabatu (5 pozycji) */
    var definedValueDiscount: Array<String>? = null

    /** procentowe definiowane dla narzutu (5 pozycji) */
    var definedPercentSurcharge: Array<String>? = null

    /** wartościowe stałe definiowane dla narzutu (3 pozycje) */
    var definedValueSurcharge: Array<String>? = null
}
