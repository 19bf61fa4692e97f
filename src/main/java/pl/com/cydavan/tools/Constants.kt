/*
 * Shared price formatting settings: a comma separator and two decimal places.
 */
package pl.com.cydavan.tools

class Constants {
    companion object {
        val priceSeparator = ","
        val pricePrecision = 2
    }
}
