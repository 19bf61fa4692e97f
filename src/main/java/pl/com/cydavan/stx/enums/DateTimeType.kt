/*
 * Keeps a date and time as two-digit fields and prints them as zero-padded digit strings, year
 * first.
 */
package pl.com.cydavan.stx.enums

class DateTimeType(year: Int = 0, month: Int = 0, day: Int = 0) {
    /**
     * The setter keeps only the last two digits, so 2024 becomes 24; the init block assigns
     * through it too.
     */
    var year: Int = 0
        set(value) {
            field = value.rem(100)
        }
    var month: Int = 0
    var day: Int = 0
    var hour: Int = 0
    var min: Int = 0
    var sec: Int = 0
    init{
        this.year = year
        this.month = month
        this.day = day
    }
    /**
     * Reads a YYMMDDhhmmss string; input shorter than twelve characters throws from substring, and
     * non-digit pairs throw from toInt.
     */
    constructor(fullDate: String) : this() {
        year = fullDate.substring(0, 2).toInt()
        month = fullDate.substring(2, 4).toInt()
        day = fullDate.substring(4, 6).toInt()
        hour = fullDate.substring(6, 8).toInt()
        min = fullDate.substring(8, 10).toInt()
        sec = fullDate.substring(10, 12).toInt()
    }

    fun toMonthStyle() = unitToStr(year) + unitToStr(month)
    fun toDate() = unitToStr(year) + unitToStr(month) + unitToStr(day)
    /**
     * Gives twelve digits, e.g. 2024-03-05 14:07:09 becomes 240305140709.
     */
    override fun toString(): String = unitToStr(year) + unitToStr(month) + unitToStr(day) +
            unitToStr(hour) + unitToStr(min) + unitToStr(sec)

    /**
     * Pads values below 10 with one leading zero, so 7 gives 07 and 12 stays 12.
     */
    private fun unitToStr(value: Int): String =
        if (value < 10) {"0$value"} else {value.toString()}
}
