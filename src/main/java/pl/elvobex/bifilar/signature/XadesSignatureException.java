/*
 * Checked exception carrying only a message, thrown by the XAdES signing code.
 */
package pl.elvobex.bifilar.signature;

public class XadesSignatureException extends Exception {

    public XadesSignatureException(String message) {
        super(message);
    }

}
