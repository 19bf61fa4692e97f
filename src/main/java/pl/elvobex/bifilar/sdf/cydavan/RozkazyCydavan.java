/*
 * Byte constants for the printer protocol: control bytes, command codes, status byte identifiers
 * and the int PUSTY.
 */
package pl.elvobex.bifilar.sdf.cydavan;

public interface RozkazyCydavan {

	byte ESC = (byte) 27;
	byte ACK = (byte) 6;
	byte NAK = (byte) 21;
	byte START = (byte) 33;
	byte POCZP=32;
	byte SPACE = (byte) 32;
	byte DOT = (byte) 46;
	byte KONIEC_POZ=7;
	byte KONIEC_PAR = (byte) 36;
	byte PIERWSZY_BAJT_STANU =(byte)'T';
	byte DRUGI_BAJT_STANU =(byte)'U';
	byte TRZECI_BAJT_STANU =(byte)'V';
	byte STAN_DRUKARKI=(byte)'&';
	byte RAPORT_DOBOWY=(byte)'%';
	byte TYP_DRUKARKI =-1;
	/**
	 * (byte)148 and (byte)149 wrap to -108 and -107, the values TesterStanow's switch accepts.
	 */
	byte PIERWSZY_BAJT_STANU_NO_ACK= (byte)148;
	byte DRUGI_BAJT_STANU_NO_ACK=(byte)149;
	byte UNIEWAZNIENIE=35;
	
	int PUSTY=-1;
}
