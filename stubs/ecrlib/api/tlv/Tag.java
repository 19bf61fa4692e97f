// Stand-in for the vendor library ecrlib (eService), which no registry serves: only what BIFILAR calls.
package ecrlib.api.tlv;

import java.nio.charset.Charset;

public class Tag {
    private final int id;
    private final byte[] data;

    public Tag(int id, String data) {
        this.id = id;
        this.data = data.getBytes(Charset.forName("Cp1250"));
    }

    public int getId() {
        return id;
    }

    public byte[] getData() {
        return data;
    }
}
