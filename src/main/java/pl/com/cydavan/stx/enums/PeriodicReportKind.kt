/*
 * Periodic report variants with their integer codes.
 */
package pl.com.cydavan.stx.enums

enum class PeriodicReportKind(val value: Int) {

    Detailed(1), Shortened(3), Checksums(4);

    companion object {
        /**
         * Code 2 has no entry, so from(2) throws NoSuchElementException.
         */
        fun from(findValue: Int): PeriodicReportKind = values().first { it.value == findValue }
    }
}
