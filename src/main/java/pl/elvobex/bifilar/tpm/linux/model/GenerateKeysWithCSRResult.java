/*
 * Immutable result of key generation: an entry label, key id and CSR text.
 */
package pl.elvobex.bifilar.tpm.linux.model;

public class GenerateKeysWithCSRResult {
    public final String entryLabel;
    public final String keyId;
    public final String csr;

    public GenerateKeysWithCSRResult(String entryLabel, String keyId, String csr) {
        this.entryLabel = entryLabel;
        this.keyId = keyId;
        this.csr = csr;
    }
}
