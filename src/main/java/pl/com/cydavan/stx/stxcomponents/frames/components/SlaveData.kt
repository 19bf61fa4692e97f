/*
 * Parses and writes a reply's data section: an optional error code first, then separator-delimited
 * elements. Each numeric element is either an error element number or a field, chosen by checking
 * Data.lastSendFrame. toString writes the error code back only when it is non-zero, followed by
 * the fields.
 */
package pl.com.cydavan.stx.stxcomponents.frames.components

import pl.com.cydavan.stx.stxcomponents.fields.Field
import pl.com.cydavan.stx.stxcomponents.fields.FieldLevel

class SlaveData : Data {

    constructor() : super() {}

    constructor(parsed: String) : super() {
        setDescriptorAndFields(parsed)
    }

    var errorCode: Int = 0

    var errorElementNumber: Int = 0

    /**
     * For "3", "X", "12" where lastSendFrame has no subfield '1', this gives errorCode 3,
     * errorElementNumber 12 and one field for "X". An exception stops parsing but keeps whatever
     * was already set.
     */
    fun setDescriptorAndFields(parsed: String) {
        try {
            val sep = Field.separatorMap[FieldLevel.field.value]!!
            val list = parsed.split(sep)
            if (list.isEmpty()) {
                if(parsed.length >0 )
                    errorCode = parsed.toInt()
            }
            else {
                if (list[0].isNotEmpty())
                    errorCode = list[0].toInt()

                val size = list.size
                // Index 0 holds the error code; if several numeric elements qualify, the last one
                // wins, and empty elements are skipped.
                for (i in 1 until size) {
                    if (checkIfElementIsErrorElementNumber(list[i])) {
                        errorElementNumber = list[i].toInt()
                    } else if (list[i] != "") insertField(Field(FieldLevel.field, list[i]))
                }
            }
        }catch (e:Exception){
            // malformed input is ignored
        }

    }

    /**
     * An empty or non-numeric element fails at toIntOrNull, so elem[0] is only read on a non-empty
     * string.
     */
    private fun checkIfElementIsErrorElementNumber(elem: String): Boolean {
        if(elem.toIntOrNull() == null) return false
        if(lastSendFrame.hasSubField(elem[0])) return false
        return true
    }


    /**
     * An error code of 0 is omitted, so a code of 0 and an absent code serialize the same way.
     */
    override fun toString(): String {
        var res = ""
        if (errorCode != 0) res += errorCode.toString()
        res += parseSubListWithFirstSeparator()
        return res
    }

}
