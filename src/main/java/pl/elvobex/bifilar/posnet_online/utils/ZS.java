/*
 * Shares named single-byte values as interface constants for code that builds or reads protocol
 * frames.
 */
package pl.elvobex.bifilar.posnet_online.utils;

public interface ZS {
	public static final byte STX = 0x02;
	public static final byte TAB = 0x09;
	public static final byte ETX = 0x03;
	public static final byte HASH = 0x23;
	public static final byte MALPA = 0x40;
	public static final byte LF = 0x10;
	public static final byte CR = 0x13;
}
