package pl.com.cydavan.stx.enums

class NIPHeaderLine(var NIP: String) : HeaderLine() {
    override fun getType(): HeaderLineType {
        return HeaderLineType.NIP
    }
}
