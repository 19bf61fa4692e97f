/*
 * A printer exception that pairs an error number with a message.
 */
package pl.com.cydavan.stx.exceptions

class PrinterException(
    var errorNumber: Int,
    override var message: String
) : Exception(message) {
    /**
     * Uses error number 0 and an empty message.
     */
    constructor() : this(0, "")

    /**
     * Copied once at construction, so later changes to message leave it unchanged.
     */
    var description = message
}
