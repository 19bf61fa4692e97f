package pl.com.cydavan.stx.stxcomponents.fields

import pl.com.cydavan.stx.stxcomponents.exceptions.ParserExceptions

/**
 * Field contains Field(s) which informs string a positions
 *
 */
class Field {

    /**
     * This is derived from subFieldsList on every read, so assigning to it has no effect.
     */
    var  hasSubField: Boolean = false
        get() = !subFieldsList.isEmpty()

    var subFieldsList: MutableList<Field> = mutableListOf()

    /**
     * field typically be single letter
     */
    var descriptor: Char = ' '

    var separator : Char = '\u001d'
    var value: String = ""
        get() {
            // A field holds either a value or subfields, so reading the value fails once any
            // subfield exists.
            if (hasSubField) {
                throw ParserExceptions(0, "this field have subField")
            }
            return field
        }
        set(value) {
            if (hasSubField){
                throw ParserExceptions(0, "this field cannot have values")
            }
            field = value
        }
    var depthLevel : FieldLevel = FieldLevel.field
    set(value) {
    field = value
    // This keeps separator in step with the level. It throws if separatorMap has no entry for the
    // level's value.
    separator = separatorMap[value.value]!!
    }

    /**
     * 0 main field
     * 1 - field typically is descriptor and value pair
     * 2 - field is part of rebate pair
     */

    companion object {
        /**
         * These are the ASCII group, record and unit separators, one for each nesting level.
         */
        val separatorMap = mapOf<Int, Char>(0 to '\u001d', 1 to '\u001e', 2 to '\u001f')
    }

    fun intValue() = value.toInt()

    /**
     * This accepts a comma as the decimal mark, so "12,50" gives 12.5.
     */
    fun doubleValue() = value.replace(',', '.').toDouble()

    /**
     * Only the exact text "1" is true. "true" and "01" are false.
     */
    fun booleanValue() = if (value == "1") true else false

    fun hasSubField(des: Char): Boolean {
        subFieldsList.forEach{
            if (it.descriptor == des){
                return true
            }
        }
        return false
    }

    fun insertIntValue(value: Int) {
        this.value = value.toString()
    }

    fun insertDoubleValue(value: Double, digitsAfterDecimalSeparator: Int = 2) {
        // Either locale's decimal point ends up as a comma, so 3.14159 with 2 digits becomes
        // "3,14".
        this.value = "%.${digitsAfterDecimalSeparator}f".format(value).replace('.',',')
    }

    /**
     * This method will initialize and parse field from String
     * if field contains any values then will be parsed down to a level
     * of InternalFields
     * @param fieldConvertetToString must be starts and ends with seperator cannot be blank
     */
    constructor(fieldLevel: FieldLevel, fieldConvertetToString: String) {
        // The level must be set first, because the subfield check and split use the next level's
        // separator.
        depthLevel = fieldLevel
        setDescriptor(fieldConvertetToString)
        if (checkIfParsedHasSubField(fieldConvertetToString)) {
            // substring(1) drops the descriptor. An empty input throws here or in
            // setValueFromParsed.
            addSubFieldFromParsedField(fieldConvertetToString.substring(1))
        } else {
            setValueFromParsed(fieldConvertetToString)
        }

    }

    /**
     * This method will initialize a Field object from descriptor and value
     * @param descriptor
     * @param value
     */
    constructor(descriptor: Char, value: String, fieldLevel: FieldLevel = FieldLevel.field) {
        depthLevel = fieldLevel
        this.descriptor = descriptor
        this.value = value
    }

    constructor(descriptor: Char, value: Int, fieldLevel: FieldLevel = FieldLevel.field) {
        depthLevel = fieldLevel
        this.descriptor = descriptor
        insertIntValue(value)
    }

    constructor(descriptor: Char, value: Double, fieldLevel: FieldLevel = FieldLevel.field, digitsAfterDecimalSeparator: Int = 2) {
        depthLevel = fieldLevel
        this.descriptor = descriptor
        insertDoubleValue(value,digitsAfterDecimalSeparator)
    }

    /**
     * This method will working with sub fields
     */
    constructor(descriptor: Char, subField: Field, fieldLevel: FieldLevel = FieldLevel.field) {
        this.descriptor = descriptor
        // The depth must be set before insertSubField, which checks the subfield against it.
        depthLevel = fieldLevel
        insertSubField(subField)
    }

//    this will be constructor for main Field object

    constructor(descriptor: Char, fieldLevel: FieldLevel = FieldLevel.field) {
        this.descriptor = descriptor
        depthLevel = fieldLevel
    }


    /**
     * This method will return true if string will contain depth level pointer
     */
    private fun checkIfParsedHasSubField(parsed: String): Boolean {
        // The deepest level never splits further, and it has no next-level separator.
        if (depthLevel == FieldLevel.subSubField) return false
        val nextLevelSeparator  = separatorMap[depthLevel.value+1]!!
        if (parsed.contains(nextLevelSeparator)) return true else return false
    }

    private fun setDescriptor(parsed: String) {
        if (parsed.isNotEmpty()) descriptor = parsed[0]
    }

    /**
     * This method will add sub fields from string split by the next level separator
     * @param parsedWithoutDescriptor is string without descriptor
     */
    private fun addSubFieldFromParsedField(parsedWithoutDescriptor: String) {

        val sep = separatorMap[depthLevel.value+1]!!
        val subFields = parsedWithoutDescriptor.split(sep)

        for (sub in subFields){
            // Empty pieces are skipped, so "X" followed by RS, "a1", RS, "b2" yields only "a1" and
            // "b2".
            if (sub.isNotEmpty()) insertSubField(sub)
        }

    }

    private fun setValueFromParsed(parsed: String) {
        value = parsed.substring(1)
    }

    /**
     * Adds a sub field, which must be exactly one level deeper than this field
     */
    fun insertSubField(field: Field) {
        if (depthLevel == FieldLevel.subSubField) throw ParserExceptions(0, "zaglebokie pole")
        // Only subfields exactly one level deeper are accepted.
        if (field.depthLevel.value != this.depthLevel.value + 1) throw ParserExceptions(0, "Niepoprawna poziom pola")
        this.subFieldsList.add(field)
    }

    fun insertSubField(parsed: String) {
        val field = Field(FieldLevel.from(depthLevel.value+1),parsed)
        this.insertSubField(field)
    }

    fun insertSubField(des: Char, value: Boolean) {
        // Booleans are stored as 1 or 0, which matches booleanValue.
        this.insertSubField(des, if (value) 1 else 0)
    }

    fun insertSubField(des: Char) {
        this.insertSubField(des, "")
    }

    fun insertSubField(des: Char, value: String) {
        val field = Field(des, value,
                FieldLevel.from(depthLevel.value+1))
        this.insertSubField(field)
    }

    fun insertSubField(des: Char, value: Int) {
        val field = Field(des, value,
                FieldLevel.from(depthLevel.value+1))
        this.insertSubField(field)
    }

    fun insertSubField(des: Char, value: Double, digitsAfterDecimalSeparator: Int = 2) {
        val field = Field(des, value,
                FieldLevel.from(depthLevel.value+1),digitsAfterDecimalSeparator)
        this.insertSubField(field)
    }

    override fun toString(): String {
        // No leading or trailing separator is written, and parsing tolerates either way.
        return descriptor.toString() + getValuePart()
    }

    private fun getValuePart(): String {
        return if (this.hasSubField) parseSubField() else value
    }

    private fun parseSubField(): String {
        var res = ""
        for (sub in subFieldsList) {
            res += sub.toString()
            if (sub != subFieldsList.last()) res += separatorMap[depthLevel.value+1]
        }
        return res
    }

    fun isContain(des: Char) : Boolean {
        this.subFieldsList.forEach {
            if (it.descriptor == des) return true
        }
        return false
    }

    /**
     * When descriptors repeat, the first match wins.
     */
    fun getSubFieldByDescriptorOrNull (descriptor: Char) : Field? {
        this.subFieldsList.forEach {
            if (it.descriptor == descriptor) return it
        }
        return null
    }

    fun get (des: Char): Field {
        val fieldToReturn =  getSubFieldByDescriptorOrNull(des)
        if ( fieldToReturn != null ) return fieldToReturn else throw ParserExceptions(1, "field with descriptor $des does not exist")
    }

    fun get(index: Int): Field {
        // An index out of range throws IndexOutOfBoundsException rather than ParserExceptions.
        return subFieldsList[index]
    }
    operator fun plusAssign(subField: Field) {
        this.insertSubField(subField)
    }

}
