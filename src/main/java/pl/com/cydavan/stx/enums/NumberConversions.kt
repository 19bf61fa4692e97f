/*
 * Extension forms of the fixed-point number conversions.
 */
package pl.com.cydavan.stx.enums

import kotlin.math.pow
import kotlin.math.roundToInt

fun Int.intToDouble(digits: Int): Double = intToDouble(this, digits)

/**
 * Scales the value and then rounds it; for example, 1.5 at two digits gives 150.
 */
fun Double.doubleToInt(digits: Int = 2): Int = (this * 10.0.pow(digits)).roundToInt()
