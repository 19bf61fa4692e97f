/*
 * Turns a status byte into readable messages: testuj picks the bit group from the byte's code and
 * a helper checks each of the eight masks, adding one message per set bit in mask order. The three
 * helpers differ only in which StanyDrukarki group they read.
 */
package pl.elvobex.bifilar.sdf.cydavan;

import java.util.ArrayList;
import java.util.List;

public class TesterStanow {

	/**
	 * kod identifies the status byte and wynik is its value; the result lists a message for each
	 * set bit and is empty when no bit is set.
	 */
	public List<String> testuj(int kod,int wynik){
		List<String> komunikaty = null;
		switch (kod) {
		// -108 and -107 equal (byte)148 and (byte)149 from RozkazyCydavan, so those two codes
		// share the 54H and 55H decoders with 'T' and 'U'.
		case -108: komunikaty = testuj_54H( wynik);break;
		case -107: komunikaty = testuj_55H( wynik);break;
		// 84, 85 and 86 are the character codes of 'T', 'U' and 'V', the three status byte
		// constants.
		case 84: komunikaty = testuj_54H( wynik);break;
		case 85: komunikaty = testuj_55H( wynik);break;
		case 86: komunikaty = testuj_56H( wynik);break;
		};
		// Any other kod matches no case, so null is returned rather than an empty list.
		return komunikaty;
	}
	private List<String>testuj_54H(int wynik){
		List<String> komunikaty = new ArrayList<>();
		if((wynik&StanyDrukarki.BIT_0_54H.getBit())>0)komunikaty.add((StanyDrukarki.BIT_0_54H.getKomunikat()));
		if((wynik&StanyDrukarki.BIT_1_54H.getBit())>0)komunikaty.add((StanyDrukarki.BIT_1_54H.getKomunikat()));
		if((wynik&StanyDrukarki.BIT_2_54H.getBit())>0)komunikaty.add((StanyDrukarki.BIT_2_54H.getKomunikat()));
		if((wynik&StanyDrukarki.BIT_3_54H.getBit())>0)komunikaty.add((StanyDrukarki.BIT_3_54H.getKomunikat()));
		if((wynik&StanyDrukarki.BIT_4_54H.getBit())>0)komunikaty.add((StanyDrukarki.BIT_4_54H.getKomunikat()));
		if((wynik&StanyDrukarki.BIT_5_54H.getBit())>0)komunikaty.add((StanyDrukarki.BIT_5_54H.getKomunikat()));
		if((wynik&StanyDrukarki.BIT_6_54H.getBit())>0)komunikaty.add((StanyDrukarki.BIT_6_54H.getKomunikat()));
		if((wynik&StanyDrukarki.BIT_7_54H.getBit())>0)komunikaty.add((StanyDrukarki.BIT_7_54H.getKomunikat()));
		return komunikaty;
	}
	
	private List<String>testuj_55H(int wynik){
		List<String> komunikaty = new ArrayList<>();
		// Example: wynik 10 (binary 1010) sets masks 2 and 8, giving the paper-out and low-battery
		// messages in that order. Masks are positive and at most 128, so a sign-extended byte such
		// as -128 is still tested only on its low eight bits.
		if((wynik&StanyDrukarki.BIT_0_55H.getBit())>0)komunikaty.add((StanyDrukarki.BIT_0_55H.getKomunikat()));
		if((wynik&StanyDrukarki.BIT_1_55H.getBit())>0)komunikaty.add((StanyDrukarki.BIT_1_55H.getKomunikat()));
		if((wynik&StanyDrukarki.BIT_2_55H.getBit())>0)komunikaty.add((StanyDrukarki.BIT_2_55H.getKomunikat()));
		if((wynik&StanyDrukarki.BIT_3_55H.getBit())>0)komunikaty.add((StanyDrukarki.BIT_3_55H.getKomunikat()));
		if((wynik&StanyDrukarki.BIT_4_55H.getBit())>0)komunikaty.add((StanyDrukarki.BIT_4_55H.getKomunikat()));
		if((wynik&StanyDrukarki.BIT_5_55H.getBit())>0)komunikaty.add((StanyDrukarki.BIT_5_55H.getKomunikat()));
		if((wynik&StanyDrukarki.BIT_6_55H.getBit())>0)komunikaty.add((StanyDrukarki.BIT_6_55H.getKomunikat()));
		if((wynik&StanyDrukarki.BIT_7_55H.getBit())>0)komunikaty.add((StanyDrukarki.BIT_7_55H.getKomunikat()));
		return komunikaty;
	}
	
	private List<String>testuj_56H(int wynik){
		List<String> komunikaty = new ArrayList<>();
		if((wynik&StanyDrukarki.BIT_0_56H.getBit())>0)komunikaty.add((StanyDrukarki.BIT_0_56H.getKomunikat()));
		if((wynik&StanyDrukarki.BIT_1_56H.getBit())>0)komunikaty.add((StanyDrukarki.BIT_1_56H.getKomunikat()));
		if((wynik&StanyDrukarki.BIT_2_56H.getBit())>0)komunikaty.add((StanyDrukarki.BIT_2_56H.getKomunikat()));
		if((wynik&StanyDrukarki.BIT_3_56H.getBit())>0)komunikaty.add((StanyDrukarki.BIT_3_56H.getKomunikat()));
		if((wynik&StanyDrukarki.BIT_4_56H.getBit())>0)komunikaty.add((StanyDrukarki.BIT_4_56H.getKomunikat()));
		if((wynik&StanyDrukarki.BIT_5_56H.getBit())>0)komunikaty.add((StanyDrukarki.BIT_5_56H.getKomunikat()));
		if((wynik&StanyDrukarki.BIT_6_56H.getBit())>0)komunikaty.add((StanyDrukarki.BIT_6_56H.getKomunikat()));
		if((wynik&StanyDrukarki.BIT_7_56H.getBit())>0)komunikaty.add((StanyDrukarki.BIT_7_56H.getKomunikat()));
		return komunikaty;
	}
	
}
