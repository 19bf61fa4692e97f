/*
 * Holds a department's number and name; its four optional settings stay null until assigned.
 */
package pl.com.cydavan.stx.enums

class DepartmentData(var number: Int, var name:String) {
    var maxDiscount: String? = null
    var maxSurcharge: String? = null
    var isDiscountSurchargeBlock: Boolean? = null
    var isOrderPrinter: Boolean? = null
}
