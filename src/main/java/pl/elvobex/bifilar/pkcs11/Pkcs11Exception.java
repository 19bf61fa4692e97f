/*
 * Checked exception that carries only a message string, with no cause.
 */
package pl.elvobex.bifilar.pkcs11;

public class Pkcs11Exception extends Exception {

    public Pkcs11Exception(String message) {
        super(message);
    }
}
