/*
 * Holds five quantity and five value barcode prefixes, all empty at first.
 */
package pl.com.cydavan.stx.enums

class BarcodePrefixes {
    var quantity =  Array<String>(5){""}
    var value = Array<String>(5){""}
}
