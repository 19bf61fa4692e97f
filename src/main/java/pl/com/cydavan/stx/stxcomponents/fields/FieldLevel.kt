/*
 * Numbers three nesting depths; from() throws NoSuchElementException for any unmatched number.
 */
package pl.com.cydavan.stx.stxcomponents.fields

enum class FieldLevel(val value: Int) {
    field(0), subField(1), subSubField(2);

    companion object {
        fun from(findValue: Int): FieldLevel = values().first { it.value == findValue}
    }

}
