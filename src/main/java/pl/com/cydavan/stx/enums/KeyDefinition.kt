/*
 * Base class for key definitions, holding a reassignable key and the subclass's kind.
 */
package pl.com.cydavan.stx.enums

abstract class KeyDefinition(var keyNumber: KeyCode) {
    abstract val type: KeyDefinitionType
}
