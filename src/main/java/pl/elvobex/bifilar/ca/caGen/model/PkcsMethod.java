/*
 * Two constants, PKCS11 and PKCS12, with no fields or behaviour.
 */
package pl.elvobex.bifilar.ca.caGen.model;

public enum PkcsMethod {
    PKCS11, PKCS12
}
