/*
 * Header line carrying one post office name, typed AddressPost.
 */
package pl.com.cydavan.stx.enums

class AddressPostHeaderLine(var postOffice: String) : HeaderLine()
{
    override val type: HeaderLineType
        get() = HeaderLineType.AddressPost
}
