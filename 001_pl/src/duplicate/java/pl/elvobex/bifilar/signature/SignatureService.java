/*
 * Signs a document as PAdES (PDF) or XAdES, taking keys from the Windows certificate store, a
 * PKCS#11 library or a PKCS#12 file, as the request's signing method selects. The PDF path first
 * checks every existing signature and refuses to sign if one fails. It then loads a key store,
 * picks a certificate and passes the key, chain and provider to the visible or invisible signer.
 * The XAdES path opens a DSS token connection, picks a key the same way and hands both to
 * XadesSignature. Caught exceptions are logged and rethrown as SignatureServiceException with a
 * Polish message for the user, and tokens are released in finally blocks.
 */
package pl.elvobex.bifilar.signature;

import eu.europa.esig.dss.model.DSSException;
import eu.europa.esig.dss.token.AbstractKeyStoreTokenConnection;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.MSCAPISignatureToken;
import eu.europa.esig.dss.token.Pkcs11SignatureToken_JDK9;
import eu.europa.esig.dss.token.Pkcs12SignatureToken;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import pl.elvobex.bifilar.callbacks.SignatureGuiCallbacks;
import pl.elvobex.bifilar.common.PkcsXXToken;
import pl.elvobex.bifilar.common.PkcsXXTokenException;
import pl.elvobex.bifilar.pkcs11.Pkcs11Exception;
import pl.elvobex.bifilar.pkcs11.Pkcs11Token;
import pl.elvobex.bifilar.pkcs11.Pkcs11Utils;
import pl.elvobex.bifilar.pkcs12.Pkcs12Token;
import pl.elvobex.bifilar.signature.model.PadesSigningRequest;
import pl.elvobex.bifilar.signature.model.PadesVisibleSignatureConfig;
import pl.elvobex.bifilar.signature.model.SigningMethod;
import pl.elvobex.bifilar.signature.model.SigningRequest;
import pl.elvobex.bifilar.signature.model.XadesSigningRequest;
import pl.elvobex.bifilar.signature.verification.PadesSignatureVerificationResult;
import pl.elvobex.bifilar.signature.verification.PadesSignatureVerifier;

import sun.security.pkcs11.wrapper.PKCS11;

public class SignatureService {
    private static final Logger log = Logger.getLogger(SignatureService.class.getName());

    /**
     * Any request that is not a PadesSigningRequest, including null, goes to the XAdES path; a
     * null request then fails inside signXades's try and ends with the generic error.
     */
    public byte[] sign(SigningRequest request) throws SignatureServiceException {

        if(request instanceof PadesSigningRequest){
            return signPades((PadesSigningRequest) request);
        } else {
            return signXades((XadesSigningRequest) request);
        }
    }

    private byte[] signPades(PadesSigningRequest request) throws SignatureServiceException {

        // Declared before the try so the finally block can see pkcsXXToken, which stays null on
        // the Windows store path.
        KeyStore keyStore = null;
        PrivateKey privateKey = null;
        Provider provider = null;
        Certificate[] certificateChain = null;
        X509Certificate selectedCert = null;
        char[] pin = null;
        PkcsXXToken pkcsXXToken = null;

        try {
            // Signature verification
            verifyPdfSignatures(request.getFileContent(), request.getPass());

            // Load key store
            if (request.getSigningMethod() == SigningMethod.TPM_WIN) {

                // The store must be loaded before use; null stream and password open the current
                // user's store, and the empty pin is later passed to getKey.
                keyStore = KeyStore.getInstance("Windows-MY");
                keyStore.load(null, null);
                provider = keyStore.getProvider();
                pin = new char[]{};

            } else {

                // Load pkcs11/pkcs12
                if(request.getSigningMethod() == SigningMethod.PKCS_11) {
                    pkcsXXToken = new Pkcs11Token(request.getPkcsPath());
                } else {
                    pkcsXXToken = new Pkcs12Token(request.getPkcsPath(), true);
                }

                keyStore = pkcsXXToken.getKeyStore();
                provider = pkcsXXToken.getProvider();
                // This PIN is reused below to unlock the private key with getKey.
                pin = pkcsXXToken.getPin().toCharArray();

            }

            log.info("prov: " + provider.getName() + " | " + provider.isConfigured());

            // Select certificate
            var certificates = SignatureServiceUtils.filterCertificates(keyStore);
            // Exactly one filtered certificate is used without asking; zero or several go to the
            // GUI picker.
            if(certificates.size() == 1){
                selectedCert = certificates.get(0);
            } else {
                selectedCert = new SignatureGuiCallbacks(certificates).GetCertificateListCallback();
            }

            // Get key alias
            String alias = keyStore.getCertificateAlias(selectedCert);

            // Get private key and certificate chain
            privateKey = (PrivateKey) keyStore.getKey(alias, pin);
            certificateChain = keyStore.getCertificateChain(alias);

            PadesVisibleSignatureConfig config = request.getPadesVisibleSignatureConfig();
            // A missing visible-signature config means the signature is invisible.
            if(config == null) {
                // Sign invisible signature
                return new PadesInvisibleSignature(privateKey, selectedCert, certificateChain, provider)
                    .sign(request);

            } else {
                // Sign visible signature
                return new PadesVisibleSignature(privateKey, selectedCert, certificateChain, provider, config)
                    .sign(request);
            }

        } catch (ProviderException e){
            log.log(Level.SEVERE, e.getMessage(), e);
            // Provider failures get a generic retry message instead of the provider's own text.
            throw new SignatureServiceException("Wystąpił nieoczekiwany problem podczas podpisywania. " +
                    "Proszę spróbować ponownie.");
        } catch (PkcsXXTokenException | Pkcs11Exception | SignatureServiceException | PadesSignatureException e) {
            log.log(Level.SEVERE, e.getMessage(), e);
            throw new SignatureServiceException(e.getMessage());
        } catch (Exception e) {
            log.log(Level.SEVERE, e.getMessage(), e);
            throw new SignatureServiceException("Wystapił błąd podczas podpisywania; " + e.getMessage());
        } finally {

            // The pattern switch's case null covers a token that was never created. Only a PKCS#11
            // token is logged out; other tokens need nothing here.
            switch (pkcsXXToken) {
                case Pkcs11Token pkcsXXtoken -> pkcsXXtoken.logoutProvider();
                case null, default -> { }
            }
        }
    }

    private byte[] signXades(XadesSigningRequest request) throws SignatureServiceException {

        AbstractKeyStoreTokenConnection tokenConnection = null;
        DSSPrivateKeyEntry dssPrivateKeyEntry = null;

        try {
            // Load PKCS12 or PKCS11 token
            if(request.getSigningMethod() == SigningMethod.PKCS_11){
                // The raw PKCS#11 wrapper is used only to pick a slot, whose index is then cast to
                // int for the DSS token.
                PKCS11 pkcs11 = Pkcs11Token.getPkcs11Instance(request.getPkcsPath());

                long slotIndex = Pkcs11Utils.handleSlotSelection(pkcs11);

                // Get pin
                char[] pin = new SignatureGuiCallbacks().GetPasswordFromCallback().toCharArray();

                KeyStore.PasswordProtection passwordProtection = new KeyStore.PasswordProtection(pin);

                tokenConnection = new Pkcs11SignatureToken_JDK9(request.getPkcsPath(), passwordProtection, (int) slotIndex);

            } else if (request.getSigningMethod() == SigningMethod.PKCS_12){
                // Get pin
                char[] pin = new SignatureGuiCallbacks().GetPasswordFromCallback().toCharArray();

                // Parse key from file
                KeyStore.PasswordProtection passwordProtection = new KeyStore.PasswordProtection(pin);
                tokenConnection = new Pkcs12SignatureToken(request.getPkcsPath(), passwordProtection);
            } else {
                // Load MSCAPI and ask for user certificate (TPM)
                tokenConnection = new MSCAPISignatureToken();
            }

            log.info(tokenConnection.toString());

            List<DSSPrivateKeyEntry> dssPrivateKeyEntries =
                    SignatureServiceUtils.filterDssPrivateKeys(tokenConnection.getKeys());

            // Select key
            if (dssPrivateKeyEntries.size() == 1) {
                dssPrivateKeyEntry = dssPrivateKeyEntries.get(0);
            } else {

                SignatureGuiCallbacks signatureGuiCallbacks = new SignatureGuiCallbacks();
                signatureGuiCallbacks.setDssPrivateKeyEntries(dssPrivateKeyEntries);
                dssPrivateKeyEntry = signatureGuiCallbacks.GetDssPrivateKeyListCallback();
            }

            // Signing runs inside the try, so the finally block closes the token only after the
            // signature is produced.
            return new XadesSignature(tokenConnection, dssPrivateKeyEntry).sign(request);

        } catch (ProviderException e){
            log.log(Level.SEVERE, e.getMessage(), e);
            throw new SignatureServiceException("Wystąpił nieoczekiwany problem podczas podpisywania. " +
                    "Proszę spróbować ponownie.");
        } catch (PkcsXXTokenException | Pkcs11Exception | SignatureServiceException | XadesSignatureException e) {
            log.log(Level.SEVERE, e.getMessage(), e);
            throw new SignatureServiceException(e.getMessage());
        } catch (Exception e) {
            log.log(Level.SEVERE, e.getMessage(), e);

            // DSS wraps token errors, so the real cause is found by walking down the cause chain.
            if(e instanceof DSSException) {
                // Wrong Pin
                try{
                    // Reads the message three causes deep. If any level or its message is null,
                    // the NullPointerException is swallowed and the next check runs.
                    if (e.getCause().getCause().getCause().getMessage().equalsIgnoreCase("CKR_PIN_INCORRECT")) {
                        // This exception is not a NullPointerException, so it leaves the catch
                        // block and replaces the generic error below.
                        throw new SignatureServiceException("Wprowadzony pin jest niepoprawny.");
                    }
                } catch (NullPointerException ignored) { }

                // Wrong password (pkcs12)
                try{
                    // A wrong PKCS#12 password shows up one cause deep with the key store's
                    // message and gets the same wrong-PIN text.
                    if (e.getCause().getMessage().equalsIgnoreCase("keystore password was incorrect")) {
                        throw new SignatureServiceException("Wprowadzony pin jest niepoprawny.");
                    }
                } catch (NullPointerException ignored) { }
            }

            // Unexpected error
            throw new SignatureServiceException("Wystapił błąd podczas podpisywania");
        } finally {
            // Null when the token constructor threw, so there is nothing to close.
            if(tokenConnection != null) {
                tokenConnection.close();
            }
        }
    }

    private void verifyPdfSignatures(byte[] bytes, String pass) throws SignatureServiceException {

        try {
            // Uses the document password to open a protected PDF. An empty result list means an
            // unsigned document, which passes.
            List<PadesSignatureVerificationResult> results = new PadesSignatureVerifier().verifySignatures(bytes, pass);

            for (var res: results){
                // A signature fails if it does not verify or if the document was changed after it
                // was applied.
                if(!res.verified || res.document_modified) {
                    throw new SignatureServiceException(String.format("Podpis dokumentu (%s %s) jest niepoprawny.\n" +
                        "Nie można podpisać.", res.sign_cert.getSubjectDN().toString(),
                        new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").format(res.signing_time.getTime())));
                }
            }

        } catch (Throwable throwable) {
            // Catches Throwable, so the rejection thrown in the loop is also caught here and
            // rewrapped, its message following the verification-problem prefix.
            log.log(Level.SEVERE, throwable.getMessage(), throwable);
            throw new SignatureServiceException(
                    "Problem z weryfikacją istniejącego podpisu dokumentu:\n" + throwable.getMessage());
        }
    }
}
