/*
 * Parses a printer reply. The text between the start and end bytes is split once at the separator
 * into header and data.
 */
package pl.com.cydavan.stx.stxcomponents.frames

import pl.com.cydavan.stx.stxcomponents.fields.Field
import pl.com.cydavan.stx.stxcomponents.frames.components.Header
import pl.com.cydavan.stx.stxcomponents.frames.components.SlaveData

/** Odpowiedź drukarki: bajty od STX do ETX. */
class SlaveFrame private constructor(parts: List<String>) : Frame(Header(parts[0]), SlaveData(parts.getOrElse(1) { "" })) {

    // Bytes before STX and after ETX are dropped. A reply without a separator gets empty data.
    constructor(bytes: ByteArray) : this(
        String(bytes, charSet).substringAfter(STX.toInt().toChar()).substringBefore(ETX.toInt().toChar()).split(SEPARATOR, limit = 2)
    )

    val errorCode: Int
        get() = (data as SlaveData).errorCode

    val fieldList: List<Field>
        get() = data.fieldList
}
