package pl.com.cydavan.stx.enums

class NameHeaderLine(var name: String, var lineNumber: Int) : HeaderLine() {
    override fun getType(): HeaderLineType {
        return HeaderLineType.Name
    }
}
