/*
 * Holds the ordered fields of a frame's data section and writes them out with the field-level
 * separator in front of each one. Subclasses put their own leading part in front of that list in
 * toString. The companion keeps one frame that all instances share, and SlaveData reads it while
 * parsing.
 */
package pl.com.cydavan.stx.stxcomponents.frames.components

import pl.com.cydavan.stx.stxcomponents.exceptions.ParserExceptions
import pl.com.cydavan.stx.stxcomponents.fields.Field
import pl.com.cydavan.stx.stxcomponents.fields.FieldLevel
import pl.com.cydavan.stx.stxcomponents.frames.Frame
import pl.com.cydavan.stx.stxcomponents.frames.MasterFrame

abstract class Data {

    var fieldList: MutableList<Field> = mutableListOf()

    /**
     * Returns the first field with a matching descriptor, so when descriptors are duplicated the
     * later fields are never returned; returns null if none match.
     */
    fun getFieldByDescriptorOrNull(descriptor: Char): Field? {
        for (f in fieldList)
            if (f.descriptor == descriptor) return f
        return null
    }

    /**
     * Only fields at FieldLevel.field are accepted; any other level throws ParserExceptions with
     * code 0 and nothing is added.
     */
    fun insertField(field: Field) {
        if (field.depthLevel != FieldLevel.field)
            throw ParserExceptions(0, "incorrect field level")
        else
            fieldList.add(field)
    }

    fun isContain(des: Char): Boolean {
        for (f in fieldList) {
            if (f.descriptor == des) return true
        }
        return false
    }

    /**
     * Appends the field without checking its level or whether the descriptor is already present.
     */
    fun insertField(descriyptor: Char, value: String) {
        fieldList.add(Field(descriyptor, value))

    }

    fun insertField(descriyptor: Char, value: Double, digitsAfterSeparator: Int) {
        fieldList.add(Field(descriyptor, value, digitsAfterDecimalSeparator = digitsAfterSeparator))
    }

    /**
     * For fields A and B this gives sep+A+sep+B, so the result starts with a separator and is
     * empty when the list is empty; the !! throws if separatorMap has no entry for the field
     * level.
     */
    fun parseSubListWithFirstSeparator(): String {
        var res = ""
        for (f in fieldList)
            res += Field.separatorMap[FieldLevel.field.value]!!.toString() + f.toString()
        return res
    }

    abstract override fun toString(): String

    private fun checkIfElementIsErrorElementNumber(elem: String): Boolean {
        if (elem.toIntOrNull() == null) return false
        if (lastSendFrame.hasSubField(elem[0])) return false
        return true
    }


    companion object {

        /**
         * Shared by every Data instance; SlaveData checks it to tell subfield elements apart from
         * error element numbers.
         */
        var lastSendFrame: Frame =  MasterFrame()
    }
}
