/*
 * One method returning a chosen index as an int.
 */
package pl.elvobex.bifilar.callbacks;

public interface Pkcs11Callbacks {
    public int getPkcs11SlotCallback();
}
