/*
 * Street address header line whose type is fixed at AddressStreet on construction.
 */
package pl.com.cydavan.stx.enums

class AddressStreetHeaderLine(
    var street: String,
    var houseNumber: String,
    apartmentNumber: String
) : HeaderLine() {
    override val type: HeaderLineType = HeaderLineType.AddressStreet

    /**
     * The apartmentNumber constructor argument is kept under the name placeNumber.
     */
    var placeNumber: String = apartmentNumber
}
