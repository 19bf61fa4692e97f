/*
 * Base names of the native libraries for serial and parallel ports.
 */
package pl.elvobex.bifilar.sdf.consts;

/**
 * Nazwy bibliotek natywnych
 */
public interface LibraryName {
	public static final String Serial = "rxtxSerial";
	public static final String Parallel = "rxtxParallel";	
}
