/*
 * Pairs a single-bit mask with the message shown when that bit is set in a status byte.
 */
package pl.elvobex.bifilar.sdf.cydavan;

public class Stan {
	private int bit;
	private String komunikat;

	public Stan(int bit, String komunikat) {
		this.bit=bit;
		this.komunikat = komunikat;
	}
	public Stan(){
	
	}
	public int getBit() {
		return bit;
	}
	public void setBit(int bit) {
		this.bit = bit;
	}
	public String getKomunikat() {
		return komunikat;
	}
	public void setKomunikat(String komunikat) {
		this.komunikat = komunikat;
	}
}
