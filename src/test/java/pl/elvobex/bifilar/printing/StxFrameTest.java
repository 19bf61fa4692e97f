package pl.elvobex.bifilar.printing;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.Charset;

import org.junit.jupiter.api.Test;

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
}
