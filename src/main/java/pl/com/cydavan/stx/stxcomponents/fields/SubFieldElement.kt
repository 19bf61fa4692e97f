/*
 * Splits one string into its leading descriptor character and the remaining text as value.
 */
package pl.com.cydavan.stx.stxcomponents.fields

class SubFieldElement (parsed: String) {
    var value: String = ""
    var descriptor: Char = ' '
    companion object {
        var separator: Char = '\u001f'
        private var defaultDescriptor : Char = '\u0003'
    }

    init {
        this.value = ""
        this.descriptor = defaultDescriptor
        setDescriptor(parsed)
        setValueFromParsed(parsed)
    }

    private fun setDescriptor(parsed: String) {
        if (parsed.isNotEmpty()) descriptor = parsed[0]
    }

    private fun setValueFromParsed(parsed: String) {
        // A one-character input keeps the empty value, and an empty input also keeps the default
        // descriptor.
        if (parsed.length > 1) value = parsed.substring(1)
    }
}
