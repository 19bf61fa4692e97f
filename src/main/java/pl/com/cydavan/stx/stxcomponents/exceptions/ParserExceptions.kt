/*
 * Parse error that carries a numeric error code next to its message.
 */
package pl.com.cydavan.stx.stxcomponents.exceptions

class ParserExceptions(val errorNumber: Int, message: String) : Exception(message)
