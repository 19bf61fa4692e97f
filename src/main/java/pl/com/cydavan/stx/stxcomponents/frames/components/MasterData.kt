/*
 * Writes its descriptor string followed by each field with its separator in front.
 */
package pl.com.cydavan.stx.stxcomponents.frames.components

class MasterData : Data() {

    var descriptor: String = ""

    override fun toString(): String {
        return this.descriptor + parseSubListWithFirstSeparator()
    }
}
