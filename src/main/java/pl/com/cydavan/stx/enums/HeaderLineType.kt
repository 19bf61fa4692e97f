/*
 * Kinds of header line: the tax number, the name and the parts of the address.
 */
package pl.com.cydavan.stx.enums

enum class HeaderLineType {
    NIP, Name, AddressPost, AddressCity, AddressStreet
}
