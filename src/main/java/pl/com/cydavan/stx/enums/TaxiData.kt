/*
 * Abstract base that holds mutable taxi trip fields; the side number defaults to null.
 */
package pl.com.cydavan.stx.enums

abstract class TaxiData(
        var plateNumber: String,
        var startDate: DateTimeType,
        var endDate: DateTimeType,
        var distance: Int,
        var sideNumber: String? = null
)
