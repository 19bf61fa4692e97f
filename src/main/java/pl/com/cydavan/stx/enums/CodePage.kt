/*
 * Names three code pages by number and converts them to a display name or to a Java Charset.
 */
package pl.com.cydavan.stx.enums

import java.nio.charset.Charset

import pl.com.cydavan.stx.exceptions.CydavanDrException

enum class CodePage(val value: Int) {
    CP1250(1),
    CP852(0),
    Mazovia(2);

    /**
     * Switches on value rather than on the constant name, so CP852 gives "CP852"; none of the
     * three constants reaches the else branch.
     */
    override fun toString(): String {
        when (value)
        {
            0 -> return "CP852"
            1 -> return "CP1250"
            2 -> return "Mazovia"
            else -> throw CydavanDrException(0,"Unknown codepage")
        }
    }

    /**
     * Only CP852 and CP1250 yield a Charset; Mazovia always throws, so callers that need bytes
     * must avoid it.
     */
    fun toCharset(): Charset {
        when (value)
        {
            0 -> return Charset.forName("CP852")
            1 -> return Charset.forName("Cp1250")
            2 -> throw CydavanDrException(0,"Mazovia is not supported")
            else -> throw CydavanDrException(0,"Unknown codepage")
        }
    }

    companion object {
        /**
         * first throws NoSuchElementException when nothing matches, e.g. from(3); the String
         * overload compares against toString, so "CP1250" finds CP1250.
         */
        fun from(findValue: Int): CodePage = values().first { it.value == findValue }

        fun from(findValue: String): CodePage = values().first { it.toString() == findValue }
    }


}
