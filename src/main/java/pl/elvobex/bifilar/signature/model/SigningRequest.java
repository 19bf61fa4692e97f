/*
 * Holds the common input for a signing job: key source, PKCS path, document bytes, format and
 * name. Values are set through chaining setters that return this and read back through getters. No
 * field is checked or defaulted, so unset ones read as null.
 */
package pl.elvobex.bifilar.signature.model;

import org.apache.commons.codec.binary.Base64;

public class SigningRequest {
    
    private SigningMethod signingMethod;
    private String pkcsPath;
    private byte[] fileContent;
    private String fileFormat;
    private String fileName;
    
    public SigningRequest signingMethod(SigningMethod signingMethod) {
        this.signingMethod = signingMethod;
        return this;
    }
    /**
     * Matches exact, case-sensitive strings: "pkcs11" and "pkcs12" set the method, while "tpm-win"
     * and any other value throw RuntimeException. TPM_WIN can therefore only be set through the
     * enum overload, and a null argument fails on equals.
     */
    public SigningRequest signingMethod(String signingMethod) {
        if(signingMethod.equals("pkcs11")) {
            return signingMethod(SigningMethod.PKCS_11);
        }
        if(signingMethod.equals("pkcs12")) {
            return signingMethod(SigningMethod.PKCS_12);
        }        
        if(signingMethod.equals("tpm-win")) {
            throw new RuntimeException("Metoda TPM-WIN jest niedostępna w tym systemie operacyjnym.");
        }        
        throw new RuntimeException("Nieznana metoda: "+signingMethod);
    }
    public SigningRequest pkcsPath(String pkcsPath) {
        this.pkcsPath = pkcsPath;
        return this;
    }
    public SigningRequest fileContent(byte[] fileContent) {
        this.fileContent = fileContent;
        return this;
    }
    public SigningRequest fileContent(String fileContentBase64) {
        // Commons Codec decoding skips characters outside the Base64 alphabet instead of rejecting
        // them.
        return fileContent(Base64.decodeBase64(fileContentBase64));
    }
    public SigningRequest fileFormat(String fileFormat) {
        this.fileFormat = fileFormat;
        return this;
    }
    public SigningRequest fileName(String fileName) {
        this.fileName = fileName;
        return this;
    }
    public SigningMethod getSigningMethod() {
        return signingMethod;
    }
    public String getPkcsPath() {
        return pkcsPath;
    }
    public byte[] getFileContent() {
        return fileContent;
    }
    public String getFileFormat() {
        return fileFormat;
    }    
    public String getFileName() {
        return fileName;
    }
    
}
