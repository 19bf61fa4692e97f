package pl.elvobex.bifilar.ca.caGen;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import pl.elvobex.bifilar.ca.caGen.model.CRLEntry;
import pl.elvobex.bifilar.ca.caGen.model.GenCRLData;
import pl.elvobex.bifilar.common.PkcsXXToken;

/**
 * Certificate Revocation List (CRL) Generator.
 * Klasa generująca listy CRL podpisane kluczem CA przechowywanym
 * w PKCS#11/#12.
 */
public class CRLGenerator {

    private static final Logger log = Logger.getLogger(CRLGenerator.class.getName());

    private final String caSymbol;
    private final PkcsXXToken pkcsXXToken;

    /**
     * Konstruktor do generatora CRL.
     *
     * @param caSymbol      symbol CA w PKCS#11/#12
     * @param pkcsXXToken   instancja Pkcs11Token/Pkcs12Token lub inna implementacja interface PkcsXXToken
     */
    public CRLGenerator(String caSymbol, PkcsXXToken pkcsXXToken) {
        this.caSymbol = caSymbol;
        this.pkcsXXToken = pkcsXXToken;
    }

    /**
     * Metoda główna służąca do generacji CRL.
     *
     * @param crlData nowa lista certyfikatów revoke
     * @return lista CRL podpisana kluczem prywatnym CA
     * @throws CRLGeneratorException niepowodzenie na dowolnym kroku w trakcie tworzenia CRL
     */
    public X509CRLHolder generateCRL(GenCRLData crlData) throws CRLGeneratorException {
        // The key, the certificate and the issuer name all come from the token entry under
        // caSymbol, so the CRL issuer always matches the certificate stored there. If that entry
        // holds another key or certificate type, the casts throw a ClassCastException, which the
        // catch below wraps.
        try {
            // klucz prywatny
            PrivateKey privateKey = (PrivateKey) pkcsXXToken.getKey(caSymbol);

            // CRL musi być podpisane, więc budujemy obiekt do podpisu
            ContentSigner contentSigner = new JcaContentSignerBuilder("SHA256WithRSA").build(privateKey);

            // certyfikat
            X509Certificate certificate = (X509Certificate) pkcsXXToken.getKeyStore().getCertificate(caSymbol);

            // unikalna nazwa CA
            X500Name x500Name = X500Name.getInstance(certificate.getSubjectX500Principal().getEncoded());

            // budowanie nowego CRL:
            X509v2CRLBuilder crlBuilder = new X509v2CRLBuilder(x500Name, crlData.getGenerationDate());

            // Entries are added in list order. An empty list yields a signed CRL with no revoked
            // certificates. The reason int is passed through as the CRL reason code.
            for (CRLEntry crlEntry : crlData.getCrlEntries()) {
                crlBuilder.addCRLEntry(crlEntry.getSerialNumber(), crlEntry.getRevocationDate(), crlEntry.getReason());
            }

            // nextUpdate must be set before build, because the signature covers it.
            crlBuilder.setNextUpdate(crlData.getNextUpdate());

            // podsumowanie:
            return crlBuilder.build(contentSigner);

        } catch (Exception e) {
            // The cause is logged here because the thrown CRLGeneratorException carries only the
            // message text.
            log.log(Level.SEVERE, e.getMessage(), e);
            throw new CRLGeneratorException("Problem z generowaniem CRL: " + e.getMessage());
        }
    }
}
