/*
 * Confirm-read-message buffer entry of kind ConfirmReadMessage; clerk number and message ID
 * default to -1, and the date to a new DateTimeType.
 */
package pl.com.cydavan.stx.enums

class BufferLineConfirmReadMessage : BufferLine() {
    var clerkNumber: Int
    var bufferItemDate: DateTimeType
    var messageID: Int

    init {
        setKind(BufferItemKind.ConfirmReadMessage)
        this.clerkNumber = -1
        this.bufferItemDate = DateTimeType()
        this.messageID = -1
    }
}
