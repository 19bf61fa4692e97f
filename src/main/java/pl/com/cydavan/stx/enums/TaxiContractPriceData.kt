/*
 * Adds a contract price and a tax rate to TaxiData and passes the trip fields to its constructor.
 */
package pl.com.cydavan.stx.enums

class TaxiContractPriceData(
        plateNumber:String,
        startDate: DateTimeType,
        endDate: DateTimeType,
        distance: Int,
        var pricec: Int,
        var taxRate: TaxRateSymbol,
        sideNumber: String? = null,
) : TaxiData(plateNumber,startDate, endDate, distance,sideNumber)
