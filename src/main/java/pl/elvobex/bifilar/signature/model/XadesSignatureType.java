/*
 * Placements a XadesSigningRequest can ask for.
 */
package pl.elvobex.bifilar.signature.model;

public enum XadesSignatureType {
    ENVELOPED, ENVELOPING, DETACHED, PARALLEL;    
}
