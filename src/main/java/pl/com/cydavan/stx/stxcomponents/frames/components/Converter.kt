/*
 * Hex and fixed-point helpers for the frame layer; the fixed-point ones call the shared conversion
 * functions.
 */
package pl.com.cydavan.stx.stxcomponents.frames.components

import pl.com.cydavan.stx.enums.doubleToInt
import pl.com.cydavan.stx.enums.intToDouble as toDouble

object Converter {

    /**
     * Two hex digits make one byte; for example, "0AFF" gives 10 and -1.
     */
    fun hexStringToByteArray(s: String): ByteArray = ByteArray(s.length / 2) { s.substring(2 * it, 2 * it + 2).toInt(16).toByte() }

    fun intToDouble(v: Int, digits: Int): Double = toDouble(v, digits)

    /**
     * Uses a comma as the decimal mark; for example, 1234 at 2 digits gives "12,34".
     */
    fun intToDoubleString(v: Int, digits: Int): String = "%.${digits}f".format(intToDouble(v, digits)).replace('.', ',')

    fun doubleToInt(v: Double, digits: Int): Int = v.doubleToInt(digits)
}
