/*
 * Clerk logout buffer entry of kind ClerkLogout; the clerk number defaults to -1, and logoutMethod
 * must be set before it is read.
 */
package pl.com.cydavan.stx.enums

class BufferLineClerkLogout : BufferLine() {
    var clerkNumber: Int
    var bufferItemDate: DateTimeType
    lateinit var logoutMethod: ClerkLogoutMethod

    init {
        setKind(BufferItemKind.ClerkLogout)
        this.clerkNumber = -1
        this.bufferItemDate = DateTimeType()
    }
}
