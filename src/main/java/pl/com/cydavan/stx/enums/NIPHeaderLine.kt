/*
 * A header line carrying a NIP string, whose type is always NIP.
 */
package pl.com.cydavan.stx.enums

class NIPHeaderLine(var NIP: String) : HeaderLine() {
    override val type: HeaderLineType get() {
        return HeaderLineType.NIP
    }
}
