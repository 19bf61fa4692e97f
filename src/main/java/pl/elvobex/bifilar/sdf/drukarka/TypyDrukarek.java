/*
 * Integer codes that distinguish the supported printer families, kept as interface constants.
 */
package pl.elvobex.bifilar.sdf.drukarka;

public interface TypyDrukarek {
    static final int POSNET = 5;
    static final int CYDAVAN = 6;

}
