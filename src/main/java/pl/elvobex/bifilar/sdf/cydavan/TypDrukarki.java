/*
 * One printer type: the code TypyDrukarekCydavan matches and its display name.
 */
package pl.elvobex.bifilar.sdf.cydavan;

public class TypDrukarki {
	
	private int bit;
	private String nazwa;
	

	public TypDrukarki(int bit,String nazwa) {
		this.bit=bit;
		this.nazwa=nazwa;
		
	
	}


	public int getBit() {
		return bit;
	}


	public String getNazwa() {
		return nazwa;
	}
	
	
}
