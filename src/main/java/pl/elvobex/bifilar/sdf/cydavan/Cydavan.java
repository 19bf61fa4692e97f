/*
 * Drives a fiscal printer over a serial link: each command is written as ESC plus a command byte,
 * and the reply is read byte by byte with ReadByte(50). testOdpowiedzi treats a reply of 21 or -1
 * as failure. TesterStanow.testuj turns status bytes into message strings, keyed by the query code
 * 84, 85 or 86 (ASCII T, U, V, as noted beside the commands). Most methods return those messages,
 * and an empty list means nothing was reported. Each reply is read right after its command on the
 * same link, so a caller must not interleave other traffic. Two test methods stream a complete
 * sample receipt byte by byte.
 */
package pl.elvobex.bifilar.sdf.cydavan;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import pl.elvobex.bifilar.sdf.SerialLink;
import pl.elvobex.bifilar.sdf.drukarka.DefinicjaPortu;
import pl.elvobex.bifilar.sdf.drukarka.Drukarka;

public class Cydavan implements Drukarka{
    private static final java.util.logging.Logger log=Logger.getLogger(Cydavan.class.getName());    
    /**
     * Shared status decoder used by every method that interprets a status byte.
     */
    TesterStanow tester = new TesterStanow();
    SerialLink sl;    

   @Override
    public DefinicjaPortu dajDefinicjePortu(){
            // A new port definition is built on each call.
            return new PortCydavan();
    }
    
    /**Funkcja wysylajaca komende druku raportu dobowego do drukarki
     * -testuje stan drukarki i ew. generuje odpowiedni komunikat oraz zwraca liste tych komunikatow
     * 
     * @param sl - uchwyt do portu szeregowego
     */
    @Override
    public List<String> drukujRaportDobowy(SerialLink sl) {
        List<String> komunikaty = new ArrayList();
        sl.WriteByte(RozkazyCydavan.ESC); //<ESC>
        sl.WriteByte(RozkazyCydavan.RAPORT_DOBOWY); //%
        // The status scan runs only when the reply is 21 or no byte arrives (-1). Any other reply
        // leaves the list empty.
        if (!testOdpowiedzi("testujStanDrukarki", "Błąd wykonania PIERWSZY_BAJT_STANU ", sl.ReadByte(50))){
            komunikaty.addAll(testujStanDrukarki(sl));
        }
        return komunikaty;
    }
    
    /**
     * Funkcja, ktora odczytuje stan drukarki z interpretacja bitow oraz generowaniem komunikatow
     * 
     * @param sl klasa-port szeregowy
     * @return lista komunikatow
     */
    @Override
    public List<String> testujStanDrukarki(SerialLink sl)
    {
        boolean flaga=true;
        List<String> komunikaty = new ArrayList();
        int res=-1;
        int result=0;
        sl.WriteByte(RozkazyCydavan.ESC); //<ESC>
        sl.WriteByte(RozkazyCydavan.PIERWSZY_BAJT_STANU); //T
        // The first byte read is the acknowledgement and the second is the status byte itself.
        // Both are read before either is checked.
        res=sl.ReadByte(50);
        //przeskanowanie 1 bajtu
        result=sl.ReadByte(50);
        //warunek kontynuacji skanowania stanu
        if (testOdpowiedzi("testujStanDrukarki", "Błąd wykonania PIERWSZY_BAJT_STANU ", res)) {
            komunikaty.addAll(tester.testuj(84,result));
            
        } else {
            komunikaty.add(StanyDrukarki.BIT_7_54H.getKomunikat()+ " lub błędna odpowiedź z drukarki podczas testu");
        }

            // The second byte is queried unless the printer was silent. A 21 reply still adds the
            // fixed message and then goes on to query U, so one scan can yield two messages.
            if (res!=-1)
            {
               sl.WriteByte(RozkazyCydavan.ESC); //<ESC>
               sl.WriteByte(RozkazyCydavan.DRUGI_BAJT_STANU); //U
               res=sl.ReadByte(50);
                //przeskanowanie 2 bajtu
               result=sl.ReadByte(50);
               // Same acknowledgement-then-status pattern as the first byte, decoded under code
               // 85.
               if (testOdpowiedzi("testujStanDrukarki", "Błąd wykonania DRUGI_BAJT_STANU", res)) {
                    komunikaty.addAll(tester.testuj(85,result));
               } else {
                    komunikaty.add(StanyDrukarki.BIT_7_54H.getKomunikat()+ " lub błędna odpowiedź z drukarki podczas testu");
               }
            }
            
        return komunikaty;
    }
    
    
    /**
     * Odczytuje trzeci bajt stanu drukarki i generuje komunikaty
     * @param sl klasa-port szeregowy
     * @return lista komunikatow
     */
    public List<String> TypiStanDrukarki(SerialLink sl)
    {
        List<String> komunikaty = new ArrayList();
        int res=-1;
        int result=0;
            // Third status byte query, V. Unlike the two-byte scan, it is sent unconditionally and
            // decoded under code 86.
            sl.WriteByte(RozkazyCydavan.ESC); //<ESC>
            sl.WriteByte(RozkazyCydavan.TRZECI_BAJT_STANU); //V
            res=sl.ReadByte(50);
            //przeskanowanie 3 bajtu
            result=sl.ReadByte(50);
            if (testOdpowiedzi("testujStanDrukarki", "Błąd wykonania TRZECI_BAJT_STANU", res)) {
               komunikaty.addAll(tester.testuj(86,result));
            } else {
                komunikaty.add(StanyDrukarki.BIT_7_54H.getKomunikat()+ " lub błędna odpowiedź z drukarki podczas testu");
            }
        return komunikaty;
        
    }
    
    /**
     * do programowego sprawdznia czy drukarka jest podłączona 
     * @param sl klasa-port szeregowy
     */
    @Override
    public List<String> sprawdzObecnoscDrukarki(SerialLink sl)
    {
        List<String> komunikaty = new ArrayList();
        sl.WriteByte(RozkazyCydavan.ESC);
        sl.WriteByte(RozkazyCydavan.STAN_DRUKARKI);
        // Any reply except 21 or -1 counts as presence and triggers the full two-byte status scan.
        // No reply gives the single fixed message.
        if (testOdpowiedzi("sprawdzObecnoscDrukarki", "", sl.ReadByte(50))) {
            //jesli odpowiedz od drukarki
            komunikaty.addAll(testujStanDrukarki(sl));
        } else {
            komunikaty.add(StanyDrukarki.BIT_7_54H.getKomunikat()+ " lub błędna odpowiedź z drukarki podczas testu");
        }
        return komunikaty;
    }
    
    /**
     * Sprawdza, czy odpowiedz drukarki nie jest bledem (21) ani brakiem odpowiedzi (-1).
     * W przeciwnym razie generujemy komunikat do konsoli
     */
    private boolean testOdpowiedzi(String callfun, String text, int res){
        // Only 21 and -1 fail, so any other byte, 0 included, is accepted. Failures are printed to
        // standard output with the caller name and text, not to the logger.
        if (res == 21||res == -1) {
            System.out.println(callfun + " : " + text+ " : " + res);
            return false;
        }
        return true;
        
    }
    
    /**
     * Testowe drukowanie paragonu
     * @param sl - uchwyt do portu szeregowego z drukarka
     */
    public List<String>ParagonTestowy(SerialLink sl)
    {
        final int PUSTY=-1;
        int res=PUSTY;
        
        int result=0;
        List<String> komunikaty = new ArrayList();
        //wyczyszczenie bufora drukarki
        czyscBuforDrukarki(sl);
        // Up to six stale bytes have been drained before START is sent, so they cannot be mistaken
        // for its acknowledgement.
        sl.WriteByte(RozkazyCydavan.ESC);
        sl.WriteByte(RozkazyCydavan.START);
        res=sl.ReadByte(50);
        //blad lub brak odpowiedzi - sprawdzenie stanu drukarki
        if (!testOdpowiedzi("testujStanDrukarki", "Błąd wykonania PIERWSZY_BAJT_STANU", res)) {
                // On 21 the full status scan replaces the list, and on silence only the fixed
                // message is added. The method returns only if a message was produced, so a 21
                // reply with clean status bytes still goes on to print.
                if (res!=-1){
                    komunikaty=testujStanDrukarki(sl);
                } else {
                    komunikaty.add(StanyDrukarki.BIT_7_54H.getKomunikat()+ " lub błędna odpowiedź z drukarki podczas testu");
                }
                //jesli sa jakiekolwiek komunikaty, przerywamy dalsze operacje
                if (komunikaty.size()>0) return komunikaty;
        }
        
        // Starts one receipt item. The bytes that follow are the name, quantity, precision, unit,
        // price, rate and value, in that order.
        sl.WriteByte(RozkazyCydavan.ESC);
        sl.WriteByte((byte)6);
        sl.WriteByte((byte)32);
        //kodowanie polskich znakow w Cp852
        String nazwa="MAKARONY";
        try{
            // The name is encoded in Cp852 and padded with DOT to 28 bytes. For example, MAKARONY
            // is 8 bytes, so 20 dots follow. A name over 28 bytes gives a negative count, so no
            // dots are written and the name is not cut.
            byte []bajty =nazwa.getBytes("Cp852");
            for (int i=0;i<bajty.length;i++) sl.WriteByte(bajty[i]);
            //dopelnienie nazwy kropkami do 28 znakow
            int count=28-bajty.length;
            for (int j=0;j<count;j++) sl.WriteByte(RozkazyCydavan.DOT);
            //ilosc
            sl.WriteByte((byte)48);
            sl.WriteByte((byte)100);
            sl.WriteByte((byte)0);
            sl.WriteByte((byte)0);
            sl.WriteByte((byte)0);
            //precyzja ilosci
            sl.WriteByte((byte)2);
            //jednostka miary
            String jedn_miary="bl.";
            
            // Unlike the name, the unit uses the platform default charset. It is cut to 4 bytes
            // and then padded with spaces. For bl. that is 3 bytes, so count becomes 1 and one
            // space follows.
            bajty =jedn_miary.getBytes();
            count=bajty.length;
            if (count>4) count=4;
            for (int i=0;i<count;i++) sl.WriteByte(bajty[i]);
            //dopelnienie spacjami
            if (count<4) count=4-count;
            for (int i=0;i<count;i++) sl.WriteByte((byte)32);
            
            //cena
            sl.WriteByte((byte)228);
            // Price as four bytes, least significant first: 228 + 12×256 = 3300.
            sl.WriteByte((byte)12);
            sl.WriteByte((byte)0);
            sl.WriteByte((byte)0);
            //stawka
            sl.WriteByte(RozkazyCydavan.ESC);//ESC
            // ESC followed by the rate byte 4.
            sl.WriteByte((byte)4);
            //wartosc
            sl.WriteByte((byte)228);
            sl.WriteByte((byte)12);
            sl.WriteByte((byte)0);
            sl.WriteByte((byte)0);
            
            // ESC KONIEC_POZ ends the items and is followed by the total, here the same 3300 as
            // the single item.
            sl.WriteByte(RozkazyCydavan.ESC);//ESC
            sl.WriteByte(RozkazyCydavan.KONIEC_POZ);
            
            sl.WriteByte((byte)228);
            sl.WriteByte((byte)12);
            sl.WriteByte((byte)0);
            sl.WriteByte((byte)0);
            
            sl.WriteByte(RozkazyCydavan.ESC);//ESC
            //zamykanie paragonu
            sl.WriteByte(RozkazyCydavan.KONIEC_PAR);//$
        
            // After closing, a passing reply leads to a first status byte query, decoded under 84.
            // Its acknowledgement byte is read but not checked.
            res=sl.ReadByte(50);
            if (testOdpowiedzi("testujStanDrukarki", "Błąd wykonania PIERWSZY_BAJT_STANU", res)) {
                sl.WriteByte(RozkazyCydavan.ESC);
                sl.WriteByte(RozkazyCydavan.PIERWSZY_BAJT_STANU);
                res=sl.ReadByte(50);
                result=sl.ReadByte(50);
                komunikaty.addAll(tester.testuj(84, result));
            } else {
                komunikaty.add(StanyDrukarki.BIT_7_54H.getKomunikat()+ " lub błędna odpowiedź z drukarki podczas testu");
            }
        }
         catch(UnsupportedEncodingException ex){
            // If Cp852 is unavailable, the item start bytes already sent are followed by nothing
            // further. Only the messages gathered so far are returned.
            log.log(Level.SEVERE, ex.getMessage(),ex);
        }
        return komunikaty;
    }
    /**
     * Odczytuje typ urzadzenia podlaczonego do portu szeregowego
     * @return typ drukarki
     */
    @Override
    public String dajTypDrukarki(SerialLink sl){
       String drukarka="";
       int res=-1;
       int result=0;
       sl.WriteByte(RozkazyCydavan.ESC);
       sl.WriteByte(RozkazyCydavan.TYP_DRUKARKI);
       // Acknowledgement first, then the type byte, which TypyDrukarekCydavan maps to a name.
       res=sl.ReadByte(50);
       result=sl.ReadByte(50);
       if (testOdpowiedzi("dajTypDrukarki", "Błąd wykonania ", res)) drukarka=new TypyDrukarekCydavan().dajTypDrukarki(result);
       else{ 
               ArrayList<String> komunikaty = new ArrayList();
               // On a failed reply the result becomes Błąd wykonania only if the status scan
               // reports something. Otherwise the empty string is returned.
               if (testujStanDrukarki(sl).size()>0) drukarka="Błąd wykonania";
           }
       return drukarka;
    }
    
    /**
     * Sprawdza komunikacje z drukarka bez drukowania
     * @param sl klasa-port szeregowy
     * @return -1 gdy ustawiony jest bit BIT_7_54H, w przeciwnym razie 0
     */
    public int sprawdzKomunikacjeZDrukarka(SerialLink sl){
        //sprawdzenie komunikacji z drukarka nic nie drukujac
        sl.WriteByte(RozkazyCydavan.ESC);
        // Returns -1 only when the acknowledgement passes and BIT_7_54H is set in the status byte.
        // A 21 reply or silence also gives 0.
        sl.WriteByte(RozkazyCydavan.PIERWSZY_BAJT_STANU);
        int res=sl.ReadByte(50);
        int result = sl.ReadByte(50);
        //warunek kontynuacji skanowania stanu
        if (testOdpowiedzi("testujStanDrukarki", "Błąd wykonania PIERWSZY_BAJT_STANU", res)
                && (result&StanyDrukarki.BIT_7_54H.getBit())>0) {
            return -1;
        }
        return 0;
    }
    
      
    /**
     * Always performs six reads (i = 0 to 5) and discards them, whatever arrives. Each read waits
     * as ReadByte(50) does.
     */
    private void czyscBuforDrukarki (SerialLink sl){
        for(int i=0; i<=5; i++){
            sl.ReadByte(50);
        }
    }
    

    
    /**
     * One receipt item. Quantity, price and value are four ints, each sent as one byte, least
     * significant first. The full constructor stores the given array references as they are.
     */
    private class LiniaParagonu{
        private String nazwa_pozycji;
        private int[] ilosc = new int[4];
        private int precyzja;
        private String jednostka_miary;
        private int[] cena = new int[4];
        private int stawka;
        
        public String getNazwa_pozycji() {
            return nazwa_pozycji;
        }
        
        public int[] getIlosc() {
            return ilosc;
        }
        
        public int getPrecyzja() {
            return precyzja;
        }
        
        public String getJednostka_miary() {
            return jednostka_miary;
        }
        
        public int[] getCena() {
            return cena;
        }
        
        public int getStawka() {
            return stawka;
        }
        
        public int[] getWartosc() {
            return wartosc;
        }
        
        private int[] wartosc = new int[4];
        
        public LiniaParagonu(){};
        public LiniaParagonu(String nazwa_pozycji, int[] ilosc, int precyzja, String jednostka_miary, int[] cena, int stawka, int[] wartosc) {
            this.nazwa_pozycji = nazwa_pozycji;
            this.ilosc = ilosc;
            this.precyzja = precyzja;
            this.jednostka_miary = jednostka_miary;
            this.cena = cena;
            this.stawka = stawka;
            this.wartosc = wartosc;
        }
    }
    
    /**
     * Supplies four fixed sample items and the receipt total.
     */
    private class LinieParagonu{
        private int[] wartosc = new int[4];
        
        public int[] getWartosc() {
            return wartosc;
        }
        
        public LiniaParagonu[] dajLinieParagonu(){
            // The same ilosc, cena and wartosc arrays are passed to all four items, so every item
            // refers to the same arrays. Changing a value for one item changes it for all four.
            // Rewriting identical values keeps them equal.
            LiniaParagonu[] linie_paragonu = new LiniaParagonu[4];
            int ilosc[] = new int[4];
            ilosc[0] = 100;
            ilosc[1] = 0;
            ilosc[2] = 0;
            ilosc[3] = 0;
            int precyzja = 2;
            int cena[] = new int[4];
            cena[0] = 100;
            cena[1] = 0;
            cena[2] = 0;
            cena[3] = 0;
            int stawka = 1;
            int wartosc[] = new int[4];
            wartosc[0] = 100;
            wartosc[1] = 0;
            wartosc[2] = 0;
            wartosc[3] = 0;
            linie_paragonu [0] = new LiniaParagonu("badzo długa nazwa 1", ilosc, precyzja, "szt.", cena, stawka, wartosc);
            ilosc[0] = 100;
            ilosc[1] = 0;
            ilosc[2] = 0;
            ilosc[3] = 0;
            precyzja = 2;
            cena[0] = 100;
            cena[1] = 0;
            cena[2] = 0;
            cena[3] = 0;
            stawka = 2;
            wartosc[0] = 100;
            wartosc[1] = 0;
            wartosc[2] = 0;
            wartosc[3] = 0;
            linie_paragonu [1] = new LiniaParagonu("badzo długa nazwa towaru 2", ilosc, precyzja, "kg", cena, stawka, wartosc);
            ilosc[0] = 100;
            ilosc[1] = 0;
            ilosc[2] = 0;
            ilosc[3] = 0;
            precyzja = 2;
            cena[0] = 100;
            cena[1] = 0;
            cena[2] = 0;
            cena[3] = 0;
            stawka = 3;
            wartosc[0] = 100;
            wartosc[1] = 0;
            wartosc[2] = 0;
            wartosc[3] = 0;
            linie_paragonu [2] = new LiniaParagonu("badzo długa nazwa usługi 3", ilosc, precyzja, "m3", cena, stawka, wartosc);
            ilosc[0] = 100;
            ilosc[1] = 0;
            ilosc[2] = 0;
            ilosc[3] = 0;
            precyzja = 2;
            cena[0] = 100;
            cena[1] = 0;
            cena[2] = 0;
            cena[3] = 0;
            stawka = 4;
            wartosc[0] = 100;
            wartosc[1] = 0;
            wartosc[2] = 0;
            wartosc[3] = 0;
            linie_paragonu [3] = new LiniaParagonu("badzo długa nazwa czegoś 2", ilosc, precyzja, "m22", cena, stawka, wartosc);
            // Total 144,1,0,0 = 144 + 256 = 400, which is four items of 100. It is set only inside
            // dajLinieParagonu, so getWartosc returns zeros before that call.
            this.wartosc[0] = 144;
            this.wartosc[1] = 1;
            this.wartosc[2] = 0;
            this.wartosc[3] = 0;
            return linie_paragonu;
        }
    }
/**
 * Prints the four sample items as one receipt. It does not drain the buffer before START, unlike
 * ParagonTestowy.
 */
public List<String>ParagonTestowy4(SerialLink sl)
    {
        final int PUSTY=-1;
        int res=PUSTY;
        int result=0;
        List<String> komunikaty = new ArrayList();
        LinieParagonu linie= new LinieParagonu();
        LiniaParagonu[] linie_paragonu = linie.dajLinieParagonu();
        
        sl.WriteByte(RozkazyCydavan.ESC);
        sl.WriteByte(RozkazyCydavan.START);
        res=sl.ReadByte(50);
        //blad lub brak odpowiedzi - sprawdzenie stanu drukarki
        if (!testOdpowiedzi("testujStanDrukarki", "Błąd wykonania PIERWSZY_BAJT_STANU", res)) {
                // Same rule as in ParagonTestowy: a 21 reply with a clean status scan lets
                // printing go on.
                if (res!=-1){
                    komunikaty=testujStanDrukarki(sl);
                } else {
                    komunikaty.add(StanyDrukarki.BIT_7_54H.getKomunikat()+ " lub błędna odpowiedź z drukarki podczas testu");
                }
                //jesli sa jakiekolwiek komunikaty, przerywamy dalsze operacje
                if (komunikaty.size()>0) return komunikaty;
        }
        
        LiniaParagonu liniaParagonu = null;
        // Each item is streamed in the same layout as in ParagonTestowy, with the values taken
        // from LiniaParagonu.
        for(int ij=0;ij<linie_paragonu.length;ij++){
            liniaParagonu = linie_paragonu[ij];
            
            sl.WriteByte(RozkazyCydavan.ESC);
            sl.WriteByte((byte)6);
            sl.WriteByte((byte)32);
            //kodowanie polskich znakow w Cp852
            try{
                System.out.println("---Początek linii");
                byte []bajty =liniaParagonu.getNazwa_pozycji().getBytes("Cp852");
                for (int i=0;i<bajty.length;i++) sl.WriteByte(bajty[i]);
                //dopelnienie nazwy kropkami do 28 znakow
                int count=28-bajty.length;
                for (int j=0;j<count;j++) sl.WriteByte(RozkazyCydavan.DOT);
                sl.WriteByte((byte)48);
                //ilosc
                for (int i=0;i<liniaParagonu.getIlosc().length;i++) sl.WriteByte((byte)liniaParagonu.getIlosc()[i]);
                //precyzja ilosci
                sl.WriteByte((byte)liniaParagonu.getPrecyzja());
                //jednostka miary
                bajty =liniaParagonu.getJednostka_miary().getBytes();
                count=bajty.length;
                if (count>4) count=4;
                for (int i=0;i<count;i++) sl.WriteByte(bajty[i]);
                //dopelnienie spacjami
                if (count<4) {
                    count=4-count;
                    for (int i=0;i<count;i++) sl.WriteByte((byte)32);
                }
                //cena
                for (int i=0;i<liniaParagonu.getCena().length;i++) sl.WriteByte((byte)liniaParagonu.getCena()[i]);
                //stawka
                sl.WriteByte(RozkazyCydavan.ESC);//ESC
                sl.WriteByte((byte)liniaParagonu.getStawka());
                //wartosc
                for (int i=0;i<liniaParagonu.getWartosc().length;i++)
                    sl.WriteByte((byte)liniaParagonu.getWartosc()[i]);
                // After each item the second status byte is requested in its no-ack form. The
                // single byte read is the status itself, with no acknowledgement in front.
                sl.WriteByte(RozkazyCydavan.ESC);//ESC
                sl.WriteByte(RozkazyCydavan.DRUGI_BAJT_STANU_NO_ACK);
                res=sl.ReadByte(50);
                //ponawianie zapytania o stan, najwyzej 20 razy
                int counter=20;
                // Re-queries while BIT_0_55H stays set, at most 20 more times, so 21 queries in
                // all. Silence (-1) stops the loop at once.
                while (res>-1 && (res&StanyDrukarki.BIT_0_55H.getBit())>0 && counter>0){
                    sl.WriteByte(RozkazyCydavan.ESC);//ESC
                    sl.WriteByte(RozkazyCydavan.DRUGI_BAJT_STANU_NO_ACK);
                    res=sl.ReadByte(50);
                    counter--;
                }
                // The last reply is decoded under 85 even if BIT_0_55H is still set after the
                // retries. Silence adds no message.
                if (res>-1){
                   komunikaty.addAll(tester.testuj(85, res));

                }
            }catch(UnsupportedEncodingException ex){
                log.log(Level.SEVERE, ex.getMessage(),ex);
                // On an encoding failure UNIEWAZNIENIE is sent, then the first status byte is read
                // and decoded. The loop still continues with the next item.
                sl.WriteByte(RozkazyCydavan.ESC);
                sl.WriteByte(RozkazyCydavan.UNIEWAZNIENIE);
                res=sl.ReadByte(50);
                if (testOdpowiedzi("testujStanDrukarki", "Błąd wykonania PIERWSZY_BAJT_STANU", res)) {
                    sl.WriteByte(RozkazyCydavan.ESC);
                    sl.WriteByte(RozkazyCydavan.PIERWSZY_BAJT_STANU);
                    res=sl.ReadByte(50);
                    result=sl.ReadByte(50);
                    komunikaty.addAll(tester.testuj(84, result));
                } else {
                    komunikaty.add(StanyDrukarki.BIT_7_54H.getKomunikat()+ " lub błędna odpowiedź z drukarki podczas testu");
                }

            }catch(NullPointerException ex){
                log.log(Level.SEVERE, ex.getMessage(),ex);
                // A null name or unit in an item lands here and gets the same UNIEWAZNIENIE and
                // status handling. The loop then continues with the next item.
                sl.WriteByte(RozkazyCydavan.ESC);
                sl.WriteByte(RozkazyCydavan.UNIEWAZNIENIE);
                res=sl.ReadByte(50);
                if (testOdpowiedzi("testujStanDrukarki", "Błąd wykonania PIERWSZY_BAJT_STANU", res)) {
                    sl.WriteByte(RozkazyCydavan.ESC);
                    sl.WriteByte(RozkazyCydavan.PIERWSZY_BAJT_STANU);
                    res=sl.ReadByte(50);
                    result=sl.ReadByte(50);
                    komunikaty.addAll(tester.testuj(84, result));
                } else {
                    komunikaty.add(StanyDrukarki.BIT_7_54H.getKomunikat()+ " lub błędna odpowiedź z drukarki podczas testu");
                }

            }
            System.out.println("---Koniec linii");
        }
            // ESC KONIEC_POZ is followed by the receipt total from LinieParagonu, which is 400 in
            // four bytes.
            sl.WriteByte(RozkazyCydavan.ESC); //ESC
            sl.WriteByte(RozkazyCydavan.KONIEC_POZ);//BEL
            for (int i=0;i<linie.getWartosc().length;i++)
                    sl.WriteByte((byte)linie.getWartosc()[i]);

            sl.WriteByte(RozkazyCydavan.ESC);//ESC
            //zamykanie paragonu
            sl.WriteByte(RozkazyCydavan.KONIEC_PAR);//$

            res=sl.ReadByte(50);
            // After closing, a passing reply leads to a first status byte query decoded under 84.
            // Otherwise the fixed message is added.
            if (testOdpowiedzi("testujStanDrukarki", "Błąd wykonania PIERWSZY_BAJT_STANU", res)) {
                sl.WriteByte(RozkazyCydavan.ESC);
                sl.WriteByte(RozkazyCydavan.PIERWSZY_BAJT_STANU);
                res=sl.ReadByte(50);
                result=sl.ReadByte(50);
                komunikaty.addAll(tester.testuj(84, result));
            } else {
                komunikaty.add(StanyDrukarki.BIT_7_54H.getKomunikat()+ " lub błędna odpowiedź z drukarki podczas testu");
            }
        
        return komunikaty;
    }
}
