/*
 * Builds and signs an X.509 version 2 certificate revocation list for one CA, whose private key
 * and certificate sit on the token under the alias given to the constructor. generateCRL reads
 * both from the token and takes the issuer name from the certificate's subject. It then adds each
 * revocation entry and the next-update date, and signs with SHA256withRSA. Any failure is rethrown
 * as CRLGeneratorException.
 */
package pl.elvobex.bifilar.ca.caGen;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import pl.elvobex.bifilar.ca.caGen.model.CRLEntry;
import pl.elvobex.bifilar.ca.caGen.model.GenCRLData;
import pl.elvobex.bifilar.common.PkcsXXToken;

public class CRLGenerator {
    private final String caSymbol;
    private final PkcsXXToken pkcsXXToken;

    public CRLGenerator(String caSymbol, PkcsXXToken pkcsXXToken) {
        this.caSymbol = caSymbol;
        this.pkcsXXToken = pkcsXXToken;
    }

    public X509CRLHolder generateCRL(GenCRLData crlData) throws CRLGeneratorException {
        try {
            // 1. Pobierz klucz prywatny CA z tokena
            PrivateKey privateKey = (PrivateKey) pkcsXXToken.getKey(caSymbol);

            // 2. Zbuduj signer do CRL
            ContentSigner contentSigner = new JcaContentSignerBuilder("SHA256WithRSA").build(privateKey);

            // 3. Zainicjalizuj CRL Builder
            X509Certificate certificate = (X509Certificate) pkcsXXToken.getKeyStore().getCertificate(caSymbol);
            // Parsing the subject's DER encoding into an X500Name makes the CRL issuer match the
            // CA certificate's subject exactly.
            X500Name x500Name = X500Name.getInstance(certificate.getSubjectX500Principal().getEncoded());
            // The generation date becomes the CRL's thisUpdate time.
            X509v2CRLBuilder crlBuilder = new X509v2CRLBuilder(x500Name, crlData.getGenerationDate());

            // 4. Dodaj wpisy (serial + data + powód) do CRL
            for(CRLEntry crlEntry : crlData.getCrlEntries()) {
                // An empty entry list still yields a valid, signed CRL with no revoked serials.
                crlBuilder.addCRLEntry(crlEntry.getSerialNumber(), crlEntry.getRevocationDate(), crlEntry.getReason());
            }

            // 5. Ustaw datę ważności następnego CRL
            crlBuilder.setNextUpdate(crlData.getNextUpdate());

            // 6. Wygeneruj i zwróć CRL
            return crlBuilder.build(contentSigner);
        } catch (Exception e) {
            e.printStackTrace();
            // Callers receive only the underlying error's message text.
            throw new CRLGeneratorException("Problem z generowaniem CRL: " + e.getMessage());
        }
    }
}
