package pl.com.cydavan.stx.enums

/** Rodzaje urządzeń nie są nazwane w kodzie sterownika. */
enum class ExternalDeviceType(val value: Int) {
    ;

    companion object {
        /**
         * Throws an Exception for any value that no constant matches.
         */
        fun getFromValue(value: Int): ExternalDeviceType =
            values().firstOrNull { it.value == value } ?: throw Exception("ExternalDeviceType UnKnown value")
    }
}
