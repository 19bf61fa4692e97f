/*
 * Builds an outgoing command: a descriptor plus fields added one at a time through the addField
 * overloads, then turned into bytes by toByteArray.
 */
package pl.com.cydavan.stx.stxcomponents.frames

import pl.com.cydavan.stx.stxcomponents.fields.Field
import pl.com.cydavan.stx.stxcomponents.frames.components.Data
import pl.com.cydavan.stx.stxcomponents.frames.components.Header
import pl.com.cydavan.stx.stxcomponents.frames.components.MasterData

/** Rozkaz wysyłany do drukarki. */
class MasterFrame : Frame(Header(), MasterData()) {

    var commandDescriptor: String
        get() = (data as MasterData).descriptor
        set(value) {
            (data as MasterData).descriptor = value
        }

    fun addField(des: Char) = data.insertField(Field(des))

    fun addField(des: Char, value: String) = data.insertField(des, value)

    fun addField(des: Char, value: Int) = data.insertField(Field(des, value))

    /**
     * A Boolean is sent as the integer 1 or 0.
     */
    fun addField(des: Char, value: Boolean) = addField(des, if (value) 1 else 0)

    /**
     * A Double is always inserted with 2 as the digits argument.
     */
    fun addField(des: Char, value: Double) = data.insertField(des, value, 2)

    fun addField(field: Field) = data.insertField(field)

    /**
     * Lets callers write frame += field.
     */
    operator fun plusAssign(field: Field) = addField(field)

    /** Bajty ramki do wysłania; zapamiętuje ją jako ostatnio wysłaną (SlaveData rozpoznaje po niej numer błędnego pola). */
    override fun toByteArray(): ByteArray {
        // The stored frame is static and shared by every instance, so each call replaces the frame
        // recorded before it.
        Data.lastSendFrame = this
        return super.toByteArray()
    }
}
