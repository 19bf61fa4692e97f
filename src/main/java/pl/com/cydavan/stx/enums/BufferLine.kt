/*
 * Base for buffer lines whose kind must be set before it is read.
 */
package pl.com.cydavan.stx.enums

abstract class BufferLine {
    lateinit var kind: BufferItemKind
        /**
         * Renamed so the property setter does not clash with setKind on the JVM.
         */
        @JvmName("assignKind") set

    fun setKind(kind: BufferItemKind) {
        this.kind = kind
    }
}
