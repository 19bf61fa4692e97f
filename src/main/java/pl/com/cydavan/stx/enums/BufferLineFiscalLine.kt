/*
 * Holds one receipt sale line as a mutable record whose fields callers set one by one. The init
 * block tags the object with the ReceiptLine kind through setKind and gives every field a starting
 * value, so no property is left unassigned.
 */
package pl.com.cydavan.stx.enums

/// <summary>
/// Linia paragonowa.
/// </summary>
class BufferLineFiscalLine : BufferLine()
{
    var lineType: FiscalLineType
    var fiscalReportNumber: Int
    var receiptNumber: Int
    var receiptItemNumber: Int
    var isReturn: Boolean = false
    var pluNumber: Int
    var saleQuantity: String
    var saleAmountFinal: String
    var bufferItemDate: DateTimeType
    var taxRate: TaxRateSymbol
    var clerkNumber: Int
    var saleAmountTransit: String
    var saleAmountInit: String
    var salesmanNumber: Int
    var barcode: String
    var printoutNumber: Int
    var priceModification: ReceiptItemSaleDiscountOrSurcharge

    init
    {
        this.setKind(BufferItemKind.ReceiptLine)
        this.lineType = FiscalLineType.SellOrReturnPackageInReceipt
        // Every Int field starts at -1 and every String field starts empty until a caller assigns
        // it.
        this.fiscalReportNumber = -1
        this.receiptNumber = -1
        this.receiptItemNumber = -1
        this.pluNumber = -1
        this.saleQuantity = ""
        this.saleAmountFinal = ""
        this.bufferItemDate = DateTimeType()
        this.taxRate = TaxRateSymbol.All
        this.clerkNumber = -1
        this.saleAmountTransit = ""
        this.saleAmountInit = ""
        this.salesmanNumber = -1
        this.barcode = ""
        this.printoutNumber = -1
        // Starts as a fresh discount-or-surcharge object, so it is never null.
        this.priceModification = ReceiptItemSaleDiscountOrSurcharge()
    }
}
