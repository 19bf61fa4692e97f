/*
 * Wraps a Command into the byte sequence sent to the printer, built once in the constructor. The
 * sequence is STX, the command's bytes, '#', the hex form of the value CRC16_v3.crceruj computes
 * from getCmdBytes, then ETX. getFrame hands out the live list, which FramesSender writes out byte
 * by byte.
 */
package pl.elvobex.bifilar.posnet_online.frame;

import java.util.ArrayList;
import java.util.List;

import pl.elvobex.bifilar.posnet_online.commands.Command;
import pl.elvobex.bifilar.posnet_online.utils.CRC16_v3;
import pl.elvobex.bifilar.posnet_online.utils.ZS;

public class Frame {

    private Command command;
    private List<Byte> frame = new ArrayList<>();

    public Frame(Command command) {
        this.command = command;
        
        prepareFrame();
    }
    
    private void prepareFrame(){
         //      stx      komenda
        frame.add(ZS.STX);
        
        command.get().stream().forEach(frame::add);
        
        //   #
        frame.add(ZS.HASH);

        //   crc16
        String wynik = String.format("%04x", CRC16_v3.crceruj(command.getCmdBytes()));
        // %04x pads to four lowercase digits, so a checksum of 0xff becomes "00ff" and is added as
        // the ASCII bytes '0', '0', 'f', 'f'.
        for (int j = 0; j < wynik.getBytes().length; j++) {
            frame.add(wynik.getBytes()[j]);
        }

        //   etx
        frame.add(ZS.ETX);

    }

    public List<Byte> getFrame() {
        return frame;
    }

    public Command getCommand() {
        return command;
    }

}
