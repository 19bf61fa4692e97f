/*
 * Adds a password, a reason text and a visible-signature layout to the common SigningRequest
 * fields. Its setters return this for chaining, but the inherited setters return SigningRequest,
 * so these must come first in a chain or the result must be cast.
 */
package pl.elvobex.bifilar.signature.model;

public class PadesSigningRequest extends SigningRequest {

    private String pass;
    private String reason;
    private PadesVisibleSignatureConfig padesVisibleSignatureConfig;

    public PadesSigningRequest pass(String pass) {
        this.pass = pass;
        return this;
    }

    public PadesSigningRequest reason(String reason) {
        this.reason = reason;
        return this;
    }

    public PadesSigningRequest padesVisibleSignatureConfig(PadesVisibleSignatureConfig padesVisibleSignatureConfig) {
        this.padesVisibleSignatureConfig = padesVisibleSignatureConfig;
        return this;
    }

    public String getPass() {
        return pass;
    }

    public String getReason() {
        return reason;
    }

    public PadesVisibleSignatureConfig getPadesVisibleSignatureConfig() {
        return padesVisibleSignatureConfig;
    }

}
