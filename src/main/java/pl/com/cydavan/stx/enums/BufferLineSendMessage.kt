/*
 * Holds one fragment of a sent message, tagged SendMessage in init; fragmentNumber starts at -1
 * until a caller numbers it.
 */
package pl.com.cydavan.stx.enums

/// <summary>
/// Linia z fragmentem wysłanej wiadomości.
/// </summary>
class BufferLineSendMessage : BufferLine()
{
    var clerkNumber: Int
    var bufferItemDate: DateTimeType
    var fragmentNumber: Int
    var message: String

    init
    {
        this.setKind(BufferItemKind.SendMessage)
        this.clerkNumber = -1
        this.bufferItemDate = DateTimeType()
        this.fragmentNumber = -1
        this.message = ""
    }
}
