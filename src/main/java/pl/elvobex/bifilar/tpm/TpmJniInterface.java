/*
 * Declares the native TPM key, CSR and certificate operations; these calls resolve only once a
 * library is loaded.
 */
package pl.elvobex.bifilar.tpm;

public class TpmJniInterface {
    public static native String genKeyCsr(String knownKeyName, String hashAlgorithmName) throws TpmJniException;

    public static native void importCert(String keyNameAndCertificate, String pin) throws TpmJniException;
}
