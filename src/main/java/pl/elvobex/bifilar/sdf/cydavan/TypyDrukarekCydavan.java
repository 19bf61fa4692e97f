/*
 * Maps a printer-type code to a model name by linear search of a fixed table.
 */
package pl.elvobex.bifilar.sdf.cydavan;

public class TypyDrukarekCydavan {
	private TypDrukarki[] drukarki = new TypDrukarki[]{
			new TypDrukarki( 2,"FP-600A w wersji 5-cio stawkowej"),
			new TypDrukarki( 17,"FP-600B w wersji 7-cio stawkowej"),
			new TypDrukarki( 28,"OMEGA"),

	};

	/**
	 * The first match wins; an unlisted code such as 5 yields an empty name.
	 */
	public String dajTypDrukarki(int bit) {
		String nazwa="";
		for(TypDrukarki drukarka:drukarki) {
			if(bit == drukarka.getBit()) {
				nazwa=drukarka.getNazwa();
				break;
			}
		}
		return nazwa;
	}
	
}
