/*
 * Key sources for signing; string input can reach only PKCS_11 and PKCS_12.
 */
package pl.elvobex.bifilar.signature.model;

public enum SigningMethod {
    PKCS_11, PKCS_12, TPM_WIN;    
}
