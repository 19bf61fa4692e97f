/*
 * Gives each printable character, Polish capital letter, function key and two other keys a numeric
 * code, and converts into the enum from either side: map(Int) takes a code and map(String) takes
 * the key's text. The two lookups fail differently, since an unknown number raises a plain
 * Exception while unknown text raises CydavanDrException with code 5, so callers may need to
 * handle both kinds. From space to caret, the codes run one apart in the same order as the
 * characters listed in map(String).
 */
package pl.com.cydavan.stx.enums

import pl.com.cydavan.stx.exceptions.CydavanDrException

enum class KeyCode(val value: Int){
    /**
     * Space opens the character block at 0x63, and each following character in the text table adds
     * one, so "0" is 0x73 and "A" is 0x84.
     */
    KEY_SPACE(0x63),
    KEY_EXCLAMATION(0x64),
    KEY_DOUBLE_APOSTROPHE(0x65),
    KEY_SHARP(0x66),
    KEY_DOLLAR(0x67),
    KEY_PERCENT(0x68),
    KEY_AMPERSAND(0x69),
    KEY_SINGLE_APOSTROPHE(0x6A),
    KEY_LBRACKET(0x6B),
    KEY_RBRACKET(0x6C),
    KEY_ASTERISK(0x6D),
    KEY_PLUS(0x6E),
    KEY_COMMA(0x6F),
    KEY_MINUS(0x70),
    KEY_DOT(0x71),
    KEY_SLASH(0x72),
    KEY_0(0x73),
    KEY_1(0x74),
    KEY_2(0x75),
    KEY_3(0x76),
    KEY_4(0x77),
    KEY_5(0x78),
    KEY_6(0x79),
    KEY_7(0x7A),
    KEY_8(0x7B),
    KEY_9(0x7C),
    KEY_COLON(0x7D),
    KEY_SEMICOLON(0x7E),
    KEY_LESS(0x7F),
    KEY_EQUALS(0x80),
    KEY_GREATER(0x81),
    KEY_QUESTIONMARK(0x82),
    KEY_AT(0x83),
    KEY_A(0x84),
    KEY_B(0x85),
    KEY_C(0x86),
    KEY_D(0x87),
    KEY_E(0x88),
    KEY_F(0x89),
    KEY_G(0x8A),
    KEY_H(0x8B),
    KEY_I(0x8C),
    KEY_J(0x8D),
    KEY_K(0x8E),
    KEY_L(0x8F),
    KEY_M(0x90),
    KEY_N(0x91),
    KEY_O(0x92),
    KEY_P(0x93),
    KEY_Q(0x94),
    KEY_R(0x95),
    KEY_S(0x96),
    KEY_T(0x97),
    KEY_U(0x98),
    KEY_V(0x99),
    KEY_W(0x9A),
    KEY_X(0x9B),
    KEY_Y(0x9C),
    KEY_Z(0x9D),
    KEY_LBRACKET2(0x9E),
    KEY_BACKSLASH(0x9F),
    KEY_RBRACKET2(0xA0),
    KEY_CARET(0xA1),
    /**
     * The Polish capitals run from 0xA2 to 0xAA, and map(String) sends "Ż" to KEY_ZPOL (0xA9) and
     * "Ź" to KEY_ZIPOL (0xAA).
     */
    KEY_APOL(0xA2),
    KEY_CPOL(0xA3),
    KEY_EPOL(0xA4),
    KEY_LPOL(0xA5),
    KEY_NPOL(0xA6),
    KEY_OPOL(0xA7),
    KEY_SPOL(0xA8),
    KEY_ZPOL(0xA9),
    KEY_ZIPOL(0xAA),
    /**
     * No constant has a code from 0xAB to 0xB2 or from 0xB9 to 0xC4, so map(Int) throws for those
     * codes.
     */
    KEY_F1(0xB3),
    KEY_F2(0xB4),
    KEY_F3(0xB5),
    KEY_F4(0xB6),
    KEY_F5(0xB7),
    KEY_F6(0xB8),
    KEY_ALT_ALT_F1(0xC5),
    KEY_ALT_ALT_F2(0xC6),
    KEY_ALT_ALT_F3(0xC7),
    KEY_ALT_ALT_F4(0xC8),
    KEY_ALT_ALT_F5(0xC9),
    KEY_ALT_ALT_F6(0xCA),
    /**
     * These two codes sit far below the rest and have no text in map(String), so only map(Int) can
     * yield them.
     */
    KEY_LEFT_CODE(0x22),
    KEY_RIGHT_CODE(0x23);
    companion object{
        /**
         * Scans the constants in declaration order and returns the first with an equal code, so
         * 0x85 gives KEY_B while 0x00 throws.
         */
        fun map(value:Int)= values().firstOrNull { value == it.value } ?: throw Exception("unknow value $value")
        /**
         * Matches the whole string exactly and case-sensitively, so "F1" gives KEY_F1 but "f1" or
         * "a" throws CydavanDrException with code 5; lowercase Polish letters are rejected too.
         */
        fun map(value:String)= when(value){
            " " -> KEY_SPACE
            "!" -> KEY_EXCLAMATION
            "\"" -> KEY_DOUBLE_APOSTROPHE
            "#" -> KEY_SHARP
            "$" -> KEY_DOLLAR
            "%" -> KEY_PERCENT
            "&" -> KEY_AMPERSAND
            "'" -> KEY_SINGLE_APOSTROPHE
            "(" -> KEY_LBRACKET
            ")" -> KEY_RBRACKET
            "*" -> KEY_ASTERISK
            "+" -> KEY_PLUS
            "," -> KEY_COMMA
            "-"  -> KEY_MINUS
            "."  -> KEY_DOT
            "/"  -> KEY_SLASH
            "0"  -> KEY_0
            "1"  -> KEY_1
            "2"  -> KEY_2
            "3"  -> KEY_3
            "4"  -> KEY_4
            "5"  -> KEY_5
            "6"  -> KEY_6
            "7"  -> KEY_7
            "8"  -> KEY_8
            "9"  -> KEY_9
            ":"  -> KEY_COLON
            ";"  -> KEY_SEMICOLON
            "<"  -> KEY_LESS
            "="  -> KEY_EQUALS
            ">"  -> KEY_GREATER
            "?"  -> KEY_QUESTIONMARK
            "@"  -> KEY_AT
            "A"  -> KEY_A
            "B"  -> KEY_B
            "C"  -> KEY_C
            "D"  -> KEY_D
            "E"  -> KEY_E
            "F"  -> KEY_F
            "G"  -> KEY_G
            "H"  -> KEY_H
            "I"  -> KEY_I
            "J"  -> KEY_J
            "K"  -> KEY_K
            "L"  -> KEY_L
            "M"  -> KEY_M
            "N"  -> KEY_N
            "O"  -> KEY_O
            "P"  -> KEY_P
            "Q"  -> KEY_Q
            "R"  -> KEY_R
            "S"  -> KEY_S
            "T"  -> KEY_T
            "U"  -> KEY_U
            "V"  -> KEY_V
            "W"  -> KEY_W
            "X"  -> KEY_X
            "Y"  -> KEY_Y
            "Z"  -> KEY_Z
            "["  -> KEY_LBRACKET2
            "\\" -> KEY_BACKSLASH
            "]"  -> KEY_RBRACKET2
            "^"  -> KEY_CARET
            "Ó"  -> KEY_OPOL
            "Ą"  -> KEY_APOL
            "Ć"  -> KEY_CPOL
            "Ę" -> KEY_EPOL
            "Ł" -> KEY_LPOL
            "Ń" -> KEY_NPOL
            "Ś" -> KEY_SPOL
            "Ź" -> KEY_ZIPOL
            "Ż" -> KEY_ZPOL
            "F1"  -> KEY_F1
            "F2"  -> KEY_F2
            "F3"  -> KEY_F3
            "F4"  -> KEY_F4
            "F5"  -> KEY_F5
            "F6"  -> KEY_F6
            "ALT_ALT_F1" -> KEY_ALT_ALT_F1
            "ALT_ALT_F2" -> KEY_ALT_ALT_F2
            "ALT_ALT_F3" -> KEY_ALT_ALT_F3
            "ALT_ALT_F4" -> KEY_ALT_ALT_F4
            "ALT_ALT_F5" -> KEY_ALT_ALT_F5
            "ALT_ALT_F6" -> KEY_ALT_ALT_F6
            else -> throw CydavanDrException(5, "unknown key")
        }
    }
}
