/*
 * Base for the device commands. get() serialises the command name and then each key/value element
 * into bytes, with each part followed by ZS.TAB, and getCmdBytes() copies that result into an
 * array.
 */
package pl.elvobex.bifilar.posnet_online.commands;

import java.util.ArrayList;
import java.util.List;

import pl.elvobex.bifilar.posnet_online.utils.ZS;

public abstract class Command implements ICommand {

    private final String cmd;
    private Element[] elements;
    /**
     * Buffer filled by get() and read by getCmdBytes, so get() must run first or the array is
     * empty.
     */
    private List<Byte> fragment = new ArrayList<>();

    public Command(String cmd, Element[] elements){
        this.cmd = cmd;
        this.elements = elements;
    }

    /**
     * Leaves elements null; the subclass must call setElements before get() iterates them.
     */
    public Command(String cmd){
        this.cmd = cmd;
    }

    public void setElements(Element[] elements) {
        this.elements = elements;
    }

    @Override
    public List<Byte> get() {
        byte[] bytes = cmd.getBytes();
        for (int i = 0; i < bytes.length; i++) {
            fragment.add(bytes[i]);
        }

        // add tab
        fragment.add(ZS.TAB);

        for (Element e : elements) {
            // Key and value are joined with no separator: key "id" and value "5" give the bytes of
            // "id5".
            byte[] values = (e.getKey() + e.getValue()).getBytes();
            for (int j = 0; j < values.length; j++) {
                fragment.add(values[j]);
            }
            // add tab
            fragment.add(ZS.TAB);
        }


        return fragment;
    }

    @Override
    public byte[] getCmdBytes(){
        byte[] buf = new byte[fragment.size()];
        int i = 0;
        for (Byte b : fragment) {
            buf[i++] = b.byteValue();
        }
        return buf;
    }
}
