package pl.elvobex.bifilar.signature.verification;

import java.security.cert.X509Certificate;
import java.util.Calendar;

/**
 * Wynik weryfikacji jednego podpisu PDF.
 */
public class PadesSignatureVerificationResult {
    /** podpis kryptograficznie poprawny */
    public boolean verified;
    /** podpisane bajty dokumentu nie zgadzają się z podpisem */
    public boolean document_modified;
    /**
     * sign_cert is the first certificate matching the signer ID. signing_time comes from the
     * signature dictionary and can be null.
     */
    public X509Certificate sign_cert;
    public Calendar signing_time;
}
