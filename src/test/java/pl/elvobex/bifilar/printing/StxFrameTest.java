package pl.elvobex.bifilar.printing;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kotlin.Pair;
import pl.com.cydavan.stx.enums.BarcodePrefixes;
import pl.com.cydavan.stx.enums.SaleSetting;
import pl.com.cydavan.stx.enums.TimeServicePricingSettings;
import pl.com.cydavan.stx.enums.TimeServiceSetting;
import pl.com.cydavan.stx.enums.WiFiData;
import pl.com.cydavan.stx.stxcomponents.CommandDescriptorFactory;
import pl.com.cydavan.stx.stxcomponents.Decorator;
import pl.com.cydavan.stx.stxcomponents.STXTranslator;
import pl.com.cydavan.stx.stxcomponents.exceptions.ParserExceptions;
import pl.com.cydavan.stx.stxcomponents.frames.MasterFrame;
import pl.com.cydavan.stx.stxcomponents.frames.SlaveFrame;
import pl.com.cydavan.stx.stxcomponents.frames.components.Converter;
import pl.com.cydavan.stx.stxcomponents.frames.components.Data;

/** Ramki sterownika STX na łączu i przeliczanie kwot. */
class StxFrameTest {

    private static final Charset CP1250 = Charset.forName("Cp1250");

    @Test
    void ramkaRozkazu() {
        MasterFrame f = new MasterFrame();
        f.setCommandDescriptor("LBP");
        f.addField('B', "GOTÓWKA");
        f.addField('D', true);
        byte[] oczekiwane = ("\u0002" + f.getFrameID() + "\u001CLBP\u001DBGOTÓWKA\u001DD1\u0003").getBytes(CP1250);
        assertArrayEquals(oczekiwane, f.toByteArray());
        assertEquals(f, Data.Companion.getLastSendFrame());
    }

    @Test
    void ramkaOdpowiedzi() {
        SlaveFrame ok = new SlaveFrame("\u0000\u00027\u001C\u001DDA1,00\u001EE12,34\u0003".getBytes(CP1250));
        assertEquals(7, ok.getFrameID());
        assertEquals(0, ok.getErrorCode());
        assertEquals(12.34, ok.get('D').get('E').doubleValue());
        assertThrows(ParserExceptions.class, () -> ok.get('U'));
        assertEquals(449, new SlaveFrame("\u00028\u001C449\u0003".getBytes(CP1250)).getErrorCode());
    }

    @Test
    void kwoty() {
        assertEquals(29, Converter.INSTANCE.doubleToInt(0.29, 2));
        assertEquals("12,34", Converter.INSTANCE.intToDoubleString(1234, 2));
    }

    /** Odpowiedź drukarki z polami rozkazu: ramka bez kodu rozkazu (bez kodu błędu). */
    private static SlaveFrame odpowiedz(MasterFrame rozkaz) {
        String ramka = new String(rozkaz.toByteArray(), CP1250).replace("\u001C" + rozkaz.getCommandDescriptor(), "\u001C");
        return new SlaveFrame(ramka.getBytes(CP1250));
    }

    /** Odczyt ustawień czyta te pola i podpola, pod którymi zapis je wysyła. */
    @Test
    @SuppressWarnings("unchecked")
    void odczytUstawienZPolZapisu() {
        CommandDescriptorFactory f = new CommandDescriptorFactory();
        Decorator d = new Decorator();
        STXTranslator t = new STXTranslator();
        MasterFrame hw = f.writeHardwareSettings();
        d.insertIntoWriteHardwareSettings_WifiSettings_WifiPassword(hw, "tajne");
        d.insertIntoWriteHardwareSettings_WifiSettings_WifiSsid(hw, "siec");
        d.insertIntoWriteHardwareSettings_WifiSettings_WifiIpPort(hw, 9100);
        d.insertIntoWriteHardwareSettings_BluetoothSettings_BluetoothOn(hw, true);
        d.insertIntoWriteHardwareSettings_BluetoothSettings_BluetoothMaster(hw, false);
        SlaveFrame ustawienia = odpowiedz(hw);
        assertEquals(Map.of("wifiPassword", "tajne", "wifiSSID", "siec", "wifiIpPort", "9100"), t.fromReadHardwareSettingGetWifiSettings(ustawienia));
        assertEquals(Map.of("bluetoothOn", "1", "bluetoothMaster", "0"), t.fromReadHardwareSettingGetBluetoothBitSettings(ustawienia));
        String kolory = "\u001EFA2\u001FB6\u001FC1\u001FD1\u001FE1\u001FF1\u001FG1"; // grupa kolorów: A wszystkie linie oprócz pozycji
        SlaveFrame wyswietlacze = new SlaveFrame(("\u00021\u001C\u001DdA30" + kolory + "\u001DBA40" + kolory.replace("A2", "A3") + "\u0003")
                .getBytes(CP1250));
        Map<String, String> klienta = t.fromReadHardwareSettingGetCustomerDisplaySettings(wyswietlacze);
        Map<String, String> zewnetrzny = t.fromReadHardwareSettingGetExternalDisplaySettings(wyswietlacze);
        assertEquals(List.of("30", "2", "40", "3"), List.of(klienta.get("autoBacklightOffTime"), klienta.get("allLinesExceptTheSalesItemColor"),
                zewnetrzny.get("autoBacklightOffTime"), zewnetrzny.get("allLinesExceptTheSalesItemColor")));

        BarcodePrefixes prefiksy = new BarcodePrefixes();
        prefiksy.getQuantity()[0] = "21";
        prefiksy.getValue()[0] = "28";
        assertEquals("28", t.fromReadBarcodePrefiqesGetPrefixes(odpowiedz(f.writeBarcodePrefixes(prefiksy))).getValue()[0]);

        WiFiData wifi = t.fromReadWiFiDataGetWiFi(odpowiedz(f.writeWiFiData(
                new WiFiData("siec", false, "192.0.2.5", "255.255.255.0", "192.0.2.1", "192.0.2.53", "192.0.2.54", null))));
        assertEquals(List.of("192.0.2.5", "255.255.255.0", "192.0.2.1", "192.0.2.53", "192.0.2.54"),
                List.of(wifi.getIpAddres(), wifi.getIpMask(), wifi.getIpGateway(), wifi.getIpDns(), wifi.getAdditionalDns()));

        assertEquals(new Pair<>(TimeServiceSetting.ServiceName, "Sauna"), t.fromReadTimeServiceSettingGetSettings(odpowiedz(
                f.writeTimeServiceSetting(new Pair[]{new Pair<>(TimeServiceSetting.ServiceName, "Sauna"),
                        new Pair<>(TimeServiceSetting.CustomDataDescription1, "Szafka")})))[0]);
        assertEquals(new Pair<>(TimeServicePricingSettings.PricingName, "Godzina"), t.fromReadTimeServicePricingSettingGetSettings(odpowiedz(
                f.writeTimeServicePricingSetting(new Pair[]{new Pair<>(TimeServicePricingSettings.PricingName, "Godzina"),
                        new Pair<>(TimeServicePricingSettings.PricingPluName, "Wstęp")}, 1)))[0]);
        assertEquals(new Pair<>(SaleSetting.MaxDiscount, "50"), t.fromReadSaleSettingGetSetting(odpowiedz(
                d.insertIntoWriteSaleSetting_Setting(f.writeSaleSetting(), new Pair[]{new Pair<>(SaleSetting.MaxDiscount, "50"),
                        new Pair<>(SaleSetting.MaxSurcharge, "20")})))[0]);
    }
}
