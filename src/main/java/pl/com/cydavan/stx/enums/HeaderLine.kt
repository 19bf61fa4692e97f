/*
 * Base for header lines: a type given by the subclass, plus wide, tall and centred flags.
 */
package pl.com.cydavan.stx.enums

abstract class HeaderLine {
    abstract val type: HeaderLineType
    var fontWide: Boolean = false
    var fontHight: Boolean = false
    var centerText: Boolean = false
}
