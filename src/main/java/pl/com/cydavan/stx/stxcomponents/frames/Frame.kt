/*
 * Base of protocol frames: a header and data, encoded between start and end bytes in one charset
 * shared by every frame. frameID reads the command id from the header. get and hasSubField look up
 * fields by their one-character descriptor.
 */
package pl.com.cydavan.stx.stxcomponents.frames

import java.nio.charset.Charset
import pl.com.cydavan.stx.stxcomponents.exceptions.ParserExceptions
import pl.com.cydavan.stx.stxcomponents.fields.Field
import pl.com.cydavan.stx.stxcomponents.frames.components.Data
import pl.com.cydavan.stx.stxcomponents.frames.components.Header

/**
 * Ramka STX na łączu: STX(0x02) nagłówek FS(0x1C) dane ETX(0x03), w obu kierunkach.
 */
abstract class Frame(val header: Header, val data: Data) {

    val frameID: Long
        get() = header.comandId

    /**
     * Throws ParserExceptions with code 1 when no field has that descriptor.
     */
    fun get(des: Char): Field =
        data.getFieldByDescriptorOrNull(des) ?: throw ParserExceptions(1, "field with descriptor $des does not exist")

    fun hasSubField(des: Char): Boolean = data.isContain(des)

    open fun toByteArray(): ByteArray = byteArrayOf(STX) + "$header$SEPARATOR$data".toByteArray(charSet) + byteArrayOf(ETX)

    /**
     * Shows the group, record and unit separators as tags, for logging.
     */
    fun toReadAbleString(): String = "$header|$data".replace("\u001D", "<GS>").replace("\u001E", "<RS>").replace("\u001F", "<US>")

    companion object {
        const val STX: Byte = 0x02
        const val ETX: Byte = 0x03
        const val SEPARATOR = '\u001C'
        var charSet: Charset = Charset.forName("Cp1250")
    }
}
