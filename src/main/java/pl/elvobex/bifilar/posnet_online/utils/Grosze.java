/*
 * Multiplies the amount by 100 and cuts off any fraction at the dot, so 12.345 becomes "1234" and
 * -1.999 becomes "-199".
 */
package pl.elvobex.bifilar.posnet_online.utils;

import java.math.BigDecimal;

public class Grosze {

	public static String przelicz(BigDecimal wartosc) {
		wartosc = wartosc.multiply(BigDecimal.valueOf(100));
		String tekst = wartosc.toString();
		int kropka = tekst.indexOf(".");
		if(kropka<0)
			return tekst;
		return tekst.substring(0,kropka);
	}

}
