/*
 * Clerk login buffer entry: creation sets kind ClerkLogin and gives each field a default, numbers
 * -1, date and bits new objects, password empty.
 */
package pl.com.cydavan.stx.enums

class BufferLineClerkLogin : BufferLine() {
    var previousClerkNumber: Int // numer poprzedniego kasjera, jeżeli kasjer zalogował się do pustej kasy, to
                                 //wartość ta wynosi: −1.
    var clerkShiftNumber: Int
    var loginClerkNumber:Int
    var bufferItemDate: DateTimeType
    var clerkBits: ClerkLoginBits
    var isEnteringPassWasInterrupted: Boolean
    var enteredPassword: String

    /**
     * The fields have no initializers, so this block must assign every one of them.
     */
    init {
        setKind(BufferItemKind.ClerkLogin)
        this.previousClerkNumber = -1
        this.clerkShiftNumber = -1
        this.loginClerkNumber = -1
        this.bufferItemDate = DateTimeType()
        this.clerkBits = ClerkLoginBits()
        this.isEnteringPassWasInterrupted = false
        this.enteredPassword = ""
    }
}
