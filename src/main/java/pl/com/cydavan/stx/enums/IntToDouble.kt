package pl.com.cydavan.stx.enums

import kotlin.math.pow

/** Wartość całkowita w 1/10^digits jako liczba zmiennoprzecinkowa. */
fun intToDouble(value: Int, digits: Int): Double = value / 10.0.pow(digits)
