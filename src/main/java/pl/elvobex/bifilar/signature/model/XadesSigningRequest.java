/*
 * Adds the XAdES placement to the SigningRequest fields. Inherited setters return SigningRequest,
 * so xadesSignatureType belongs first in a chain.
 */
package pl.elvobex.bifilar.signature.model;

public class XadesSigningRequest extends SigningRequest {

    private XadesSignatureType xadesSignatureType;

    public XadesSigningRequest xadesSignatureType(XadesSignatureType xadesSignatureType) {
        this.xadesSignatureType = xadesSignatureType;
        return this;
    }

    public XadesSignatureType getXadesSignatureType() {
        return xadesSignatureType;
    }

}
