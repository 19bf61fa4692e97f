/*
 * Describes one token. Serial, slot description, manufacturer and label are fixed at construction,
 * and a certificate list starts empty and grows through addCertInfo. The slot ID stays 0 until
 * setSlotIndex is called; handleSlotSelection sets it so that a chosen entry maps back to a slot.
 */
package pl.elvobex.bifilar.pkcs11;

import java.util.ArrayList;
import java.util.List;

public class Pkcs11TokenInfo {

    public final String tokenSerial;
    public final String slotDescription;
    public final String manufacturerID;
    public final String tokenLabel;
    public final List<Pkcs11CertInfo> certs;
    private long slotIndex;

    public Pkcs11TokenInfo(String tokenSerial, String slotDescription, String manufacturerID, String tokenLabel) {
        this.tokenSerial = tokenSerial;
        this.slotDescription = slotDescription;
        this.manufacturerID = manufacturerID;
        this.tokenLabel = tokenLabel;
        certs = new ArrayList<>();
    }

    public void addCertInfo(Pkcs11CertInfo certInfo) {
        certs.add(certInfo);
    }

    public long getSlotIndex() {
        return slotIndex;
    }

    public void setSlotIndex(long slotIndex) {
        this.slotIndex = slotIndex;
    }

}
