/*
 * Key definition that calls the function numbered functionNumber.
 */
package pl.com.cydavan.stx.enums

class FunctionKeyDefinition(keyNumber: KeyCode) : KeyDefinition(keyNumber) {
    override val type: KeyDefinitionType = KeyDefinitionType.Function
    var functionNumber: Int = 0
}
