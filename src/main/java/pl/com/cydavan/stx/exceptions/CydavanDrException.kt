/*
 * An exception that carries a numeric error code alongside its message.
 */
package pl.com.cydavan.stx.exceptions

class CydavanDrException(
    var errorNumber: Int,
    override var message: String
) : Exception(message) {

}
