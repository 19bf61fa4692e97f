/*
 * A header line holding name text and a line number, whose type is always Name.
 */
package pl.com.cydavan.stx.enums

class NameHeaderLine(var name: String, var lineNumber: Int) : HeaderLine() {
    override val type: HeaderLineType get() {
        return HeaderLineType.Name
    }
}
