/*
 * Same two-digit year handling as DateTimeType but with no time fields, and private to this file.
 */
package pl.com.cydavan.stx.enums

private class DateType (year: Int = 0, month: Int = 0, day: Int = 0){
    var year: Int = 0
        set(value) {
            field = value.rem(100)
        }
    var month: Int = 0
    var day: Int = 0

    init{
        this.year = year
        this.month = month
        this.day = day
    }

    fun toMonthStyle() = unitToStr(year) + unitToStr(month)
    /**
     * Prints YYMMDD, e.g. 2024-03-05 gives 240305; toMonthStyle drops the day, giving 2403.
     */
    override fun toString(): String = unitToStr(year) + unitToStr(month) + unitToStr(day)

    private fun unitToStr(value: Int): String =
            if (value < 10) {"0$value"} else {value.toString()}
}
