/*
 * Tests a bit mask against a status report that arrives as hex text. checkFlag decodes the text
 * into bytes, packs each four bytes into one big-endian word, then reads the flag in two parts:
 * the bits above 28 pick the word, and the low 28 bits are the mask tested against it.
 */
package pl.com.cydavan.tools

@OptIn(ExperimentalUnsignedTypes::class)
class StatusFlagChecker {

    companion object {
        private const val ID_STATUS_OFFSET = 28

        // Packs every 4 bytes into one big-endian 32-bit word
        private fun castToUInt32List(byteArray: UByteArray): IntArray {
            return byteArray.toList().chunked(4).map {
                ((it[0].toInt() and 0xFF) shl 24) or
                        ((it[1].toInt() and 0xFF) shl 16) or
                        ((it[2].toInt() and 0xFF) shl 8) or
                        (it[3].toInt() and 0xFF)

            }.toIntArray()
        }

        fun checkFlag(hexString: String, flag: Int): Boolean {
            val decoded = decodeHex(hexString).toUByteArray()
            val flags = castToUInt32List(decoded)
            // The upper bits of the flag select the status word
            val idx = flag shr ID_STATUS_OFFSET
            // For example, the flag (1 shl 28) or 4 selects word 1 and is true when bit 2 of that
            // word is set.
            return (flags[idx] and (flag and ((1 shl ID_STATUS_OFFSET) - 1))) != 0
        }

        private fun decodeHex(s: String): ByteArray {
            return s.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        }
    }

    enum class StatusGroup(val id: Int) {
        SYSTEM(1), FISCAL(2), PRINTER(3)
    }
}
