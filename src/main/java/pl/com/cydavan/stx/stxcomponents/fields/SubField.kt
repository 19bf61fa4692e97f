/*
 * Parses one string into a descriptor plus either a plain value or a list of SubFieldElement
 * pieces, taking the split path whenever the element separator appears anywhere in the input.
 */
package pl.com.cydavan.stx.stxcomponents.fields

class SubField (parsedSubField: String) {
    var hasSubFieldElement: Boolean = false
    get() = this.subFieldElements.isNotEmpty()
    var subFieldElements: MutableList<SubFieldElement> = mutableListOf()
    var value: String = ""
    var descriptor: Char = ' '
    companion object {
        var separator: Char = '\u001e'
        private var defaultDescriptor : Char = '\u0003'
    }

    init {
        this.value = ""
        this.descriptor = defaultDescriptor
        setDescriptor(parsedSubField)
        // The descriptor is dropped before splitting, so for Q<sep>ab<sep>cd the pieces are "",
        // "ab" and "cd"; the empty first piece still becomes an element.
        if (isSubFieldElementsExist(parsedSubField)) deparseSubFieldElement(parsedSubField.substring(1))
        else setValueFromParsed(parsedSubField)
    }

    private fun setDescriptor(parsed: String) {
        if (parsed.isNotEmpty()) descriptor = parsed[0]
    }

    private fun setValueFromParsed(parsed: String) {

        // An empty input makes substring(1) throw StringIndexOutOfBoundsException.
        value = parsed.substring(1)

    }

    private fun isSubFieldElementsExist (parsed: String) : Boolean {
        if (parsed.contains(SubFieldElement.separator) ) return true else return false
    }

    private fun deparseSubFieldElement (parsedWithOutSubFieldDescriptor: String) {
        val elements = parsedWithOutSubFieldDescriptor.split(SubFieldElement.separator)
        for (element in elements) {
            subFieldElements.add(SubFieldElement(element))
        }
    }
}
