package pl.com.cydavan.stx.enums

class ReceiptItem {

    /**
     * Copies field by field, but description is an array, so the copy shares it with the source.
     * Changing an element changes the source item too.
     */
    constructor(item: ReceiptItem) : this() {
        name = item.name
        taxRate = item.taxRate
        price = item.price
        quantity = item.quantity
        quantityDecimalPoint = item.quantityDecimalPoint
        unit = item.unit
        value = item.value
        description = item.description
    }

    constructor() {

    }

    /**
     * Parameter decimalPoint sets quantityDecimalPoint. Called with no arguments, ReceiptItem()
     * resolves to the empty constructor, and the defaults match either way, including tax rate
     * All. Nothing is range-checked.
     */
    constructor(name: String = "", taxRate: TaxRateSymbol = TaxRateSymbol.All, price: Int = 0, quantity: Int = 0, decimalPoint: Int = 0, unit: String = "", value: Int = 0, description: Array<String> = arrayOf()) : this() {
        this.name = name
        this.price = price
        this.quantity = quantity
        quantityDecimalPoint = decimalPoint
        this.taxRate = taxRate
        this.unit = unit
        this.value = value
        this.description = description
    }

    /**
     * Name of position (max. 16 chars)
     */
    var name = ""

    /**
     * - 0 taxRate
     * - 1 taxRate
     * - 2 taxRate
     * - e-z All registered taxRates
     */
    var taxRate: TaxRateSymbol = TaxRateSymbol.All

    /**
     * price of position in cents (in range 0 - 999999999)
     */
    var price: Int = 0

    /**
     * quantity of position (in range 0 - 999999999)
     */
    var quantity: Int = 0

    /**
     * Quantity decimal point [0-5]
     */
    var quantityDecimalPoint: Int = 0

    /**
     * unit of position (max. 3 chars)
     */
    var unit: String = ""

    /**
     * Value in cents (in range -999999999 - 999999990)
     */
    var value: Int = 0

    /**
     * Article description, 2 lines, 42 chars each [0-1]
     */
    var description: Array<String> = arrayOf()
}
