/*
 * Signs a document as PAdES (PDF) or XAdES using a key from the Windows certificate store, a
 * PKCS#11 library or a PKCS#12 file. The PAdES path first checks the PDF's existing signatures. It
 * then opens a KeyStore, picks a certificate and reads its key and chain, and hands them to the
 * visible or invisible PDF signer. The XAdES path builds a DSS token connection instead, picks a
 * private key entry and hands it to XadesSignature. The shared callbacks object supplies PINs and
 * the user's choice of certificate or key. Every failure is turned into a
 * SignatureServiceException carrying a Polish message for the user, and the token is released in
 * finally blocks.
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

import lombok.extern.java.Log;

import pl.elvobex.bifilar.callbacks.SignatureCallbacks;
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

@Log
public class SignatureService {

    /** Pytania podpisu (PIN/hasło, wybór certyfikatu lub klucza): okna dialogowe albo klient websocket. */
    private final SignatureCallbacks callbacks;

    /**
     * The callbacks are kept for the whole service lifetime and reused by both signing paths for
     * password prompts and selection lists.
     */
    public SignatureService(SignatureCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Dispatch is by runtime type only: any request that is not a PadesSigningRequest is cast to
     * XadesSigningRequest, so another subtype would raise a ClassCastException here, outside the
     * service's own error handling.
     */
    public byte[] sign(SigningRequest request) throws SignatureServiceException {
        if(request instanceof PadesSigningRequest)
            return signPades((PadesSigningRequest)request);
        else
            return signXades((XadesSigningRequest)request);
    }

    private byte[] signPades (PadesSigningRequest request) throws SignatureServiceException {
        PkcsXXToken pkcsXXToken = null;
        try {
            // Existing signatures are checked before any token is opened, so an invalid document
            // stops the process before the user is asked for a PIN; pkcsXXToken is still null
            // then, so the finally block does nothing.
            verifyPdfSignatures(request.getFileContent(), request.getPass());

            // token
            KeyStore keyStore;
            Provider provider;
            char[] pin;
            // The Windows store needs load(null, null) before use; the empty PIN array is what is
            // later passed to getKey for this method.
            if (request.getSigningMethod() == SigningMethod.TPM_WIN) {
                keyStore = KeyStore.getInstance("Windows-MY");
                keyStore.load(null, null);
                provider = keyStore.getProvider();
                pin = new char[0];
            } else {
                // PKCS_11 selects the PKCS#11 token; every other method that reaches this branch
                // is treated as a PKCS#12 file at the same path.
                if (request.getSigningMethod() == SigningMethod.PKCS_11)
                    pkcsXXToken = new Pkcs11Token(request.getPkcsPath(), callbacks);
                else
                    pkcsXXToken = new Pkcs12Token(request.getPkcsPath(), true, callbacks);

                keyStore = pkcsXXToken.getKeyStore();
                provider = pkcsXXToken.getProvider();
                pin = pkcsXXToken.getPin().toCharArray();
            }
            log.info("prov: " + provider.getName() + " | " + provider.isConfigured());

            // certificate chain
            List<X509Certificate> certificates = SignatureServiceUtils.filterCertificates(keyStore);

            X509Certificate selectedCert = null;
            // With exactly one filtered certificate no prompt is shown; with zero or several, the
            // list is handed to the callbacks first and the certificate the callback returns is
            // used.
            if (certificates.size() == 1)
                selectedCert = certificates.get(0);
            else {
                callbacks.setCertificates(certificates);
                selectedCert = callbacks.GetCertificateListCallback();
            }
            // The key and the chain are both looked up by the alias of the chosen certificate, so
            // they belong to the same keystore entry.
            final String alias = keyStore.getCertificateAlias(selectedCert);
            PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, pin);
            Certificate[] certificateChain = keyStore.getCertificateChain(alias);

            // initialize signator
            PadesVisibleSignatureConfig config = request.getPadesVisibleSignatureConfig();

            // A missing visible-signature configuration means an invisible signature; otherwise
            // the configuration is passed to the visible signer.
            if (config == null)
                return new PadesInvisibleSignature(privateKey, selectedCert, certificateChain, provider).sign(request);
            else
                return new PadesVisibleSignature(privateKey, selectedCert, certificateChain, provider, config).sign(request);
        } catch (ProviderException e) {
            // Provider failures get a generic retry message; the known exception types below keep
            // their own message, and anything else gets a generic prefix plus its message.
            log.log(Level.SEVERE, e.getMessage(), e);
            throw new SignatureServiceException("Wystąpił nieoczekiwany problem podczas podpisywania. Proszę spróbować ponownie.");
        } catch (PkcsXXTokenException | Pkcs11Exception | SignatureServiceException | PadesSignatureException e) {
            log.log(Level.SEVERE, e.getMessage(), e);
            throw new SignatureServiceException(e.getMessage());
        } catch (Exception e) {
            log.log(Level.SEVERE, e.getMessage(), e);
            throw new SignatureServiceException("Wystapił błąd podczas podpisywania; " + e.getMessage());
        } finally {
            // Only PKCS#11 tokens are logged out, on success and on failure alike; PKCS#12 and
            // Windows-store sessions need no cleanup here.
            if (pkcsXXToken instanceof Pkcs11Token) {
                ((Pkcs11Token) pkcsXXToken).logoutProvider();
            }
        }
    }

    private byte[] signXades(XadesSigningRequest request) throws SignatureServiceException {
        AbstractKeyStoreTokenConnection tokenConnection = null;
        try {
            // token
            if (request.getSigningMethod() == SigningMethod.PKCS_11) {
                PKCS11 pkcs11 = Pkcs11Token.getPkcs11Instance(request.getPkcsPath());
                // for the TPM2 PKCS#11 library slots with an empty label are skipped
                boolean filterSlotWithEmptyLabel = false;
                // For the TPM2 PKCS#11 library, recognised by its file name appearing in the path,
                // slots with an empty label are dropped from the slot choice.
                if (request.getPkcsPath().contains("libtpm2_pkcs11")) {
                    filterSlotWithEmptyLabel = true;
                }
                long slotIndex = Pkcs11Utils.handleSlotSelection(pkcs11, filterSlotWithEmptyLabel);

                // The PIN is requested only after a slot has been chosen.
                char[] pin = callbacks.GetPasswordFromCallback().toCharArray();

                KeyStore.PasswordProtection passwordProtection = new KeyStore.PasswordProtection(pin);
                // The long slot index is narrowed to int because the DSS token constructor takes
                // an int.
                tokenConnection = new Pkcs11SignatureToken_JDK9(request.getPkcsPath(), passwordProtection, (int) slotIndex);
            } else if (request.getSigningMethod() == SigningMethod.PKCS_12) {
                char[] pin = callbacks.GetPasswordFromCallback().toCharArray();

                KeyStore.PasswordProtection passwordProtection = new KeyStore.PasswordProtection(pin);
                tokenConnection = new Pkcs12SignatureToken(request.getPkcsPath(), passwordProtection);
            } else {
                // Every method other than PKCS_11 and PKCS_12 uses the Windows store, where no PIN
                // is requested.
                tokenConnection = new MSCAPISignatureToken();
            }
            log.info(tokenConnection.toString());

            List<DSSPrivateKeyEntry> keys = SignatureServiceUtils.filterDssPrivateKeys(tokenConnection.getKeys());

            DSSPrivateKeyEntry dssPrivateKeyEntry;
            // Same rule as for PAdES: a single key is used directly, and otherwise the user picks
            // from the filtered list.
            if (keys.size() == 1) {
                dssPrivateKeyEntry = keys.get(0);
            } else {
                callbacks.setDssPrivateKeyEntries(keys);
                dssPrivateKeyEntry = callbacks.GetDssPrivateKeyListCallback();
            }

            // initialize signator
            return new XadesSignature(tokenConnection, dssPrivateKeyEntry).sign(request);
        } catch (ProviderException e) {
            log.log(Level.SEVERE, e.getMessage(), e);
            throw new SignatureServiceException("Wystąpił nieoczekiwany problem podczas podpisywania. Proszę spróbować ponownie.");
        } catch (PkcsXXTokenException | Pkcs11Exception | SignatureServiceException | XadesSignatureException e) {
            log.log(Level.SEVERE, e.getMessage(), e);
            throw new SignatureServiceException(e.getMessage());
        } catch (Exception e) {
            log.log(Level.SEVERE, e.getMessage(), e);
            // A wrong PKCS#11 PIN is recognised by CKR_PIN_INCORRECT three causes deep, and a
            // wrong PKCS#12 password by the direct cause's message. A missing cause or message
            // anywhere in the chain throws a NullPointerException, which is swallowed so the next
            // check, or finally the generic message, applies.
            if(e instanceof DSSException) {
                try {
                    if(e.getCause().getCause().getCause().getMessage().equalsIgnoreCase("CKR_PIN_INCORRECT"))
                        throw new SignatureServiceException("Wprowadzony pin jest niepoprawny.");
                } catch (NullPointerException nullPointerEx){}
                try {
                    if(e.getCause().getMessage().equalsIgnoreCase("keystore password was incorrect"))
                        throw new SignatureServiceException("Wprowadzony pin jest niepoprawny.");
                } catch (NullPointerException nullPointerEx){}
            }
            throw new SignatureServiceException("Wystapił błąd podczas podpisywania");
        } finally {
            if (tokenConnection != null) {
                // The connection is closed whenever it was created, including when key selection
                // or signing failed.
                tokenConnection.close();
            }
        }
    }
    
    /**
     * Weryfikuje poprawność istniejących podpisów
     * @param bytes - zawartość dokumentu
     * @throws SignatureServiceException
     */
    private void verifyPdfSignatures(byte[] bytes, String pass) throws SignatureServiceException
    {
        // The catch takes every Throwable, including the SignatureServiceException thrown below.
        // An invalid signature therefore reaches the user as "Problem z weryfikacją istniejącego
        // podpisu dokumentu:" followed by the "Podpis dokumentu (...) jest niepoprawny" text.
        try {
            List<PadesSignatureVerificationResult> results = new PadesSignatureVerifier().verifySignatures(bytes, pass);
            for (PadesSignatureVerificationResult res : results)
            {
                // A signature fails the check if it is not verified or if the document was
                // modified after it was applied; the first such signature aborts with its signer's
                // subject and signing time.
                if (!res.verified || res.document_modified) {
                    throw new SignatureServiceException(String.format("Podpis dokumentu (%s %s) jest niepoprawny.\nNie można podpisać.",
                            res.sign_cert.getSubjectDN().toString(), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(res.signing_time.getTime())));
                }
            }
        } catch (Throwable e) {
            log.log(Level.SEVERE, e.getMessage(), e);
            throw new SignatureServiceException("Problem z weryfikacją istniejącego podpisu dokumentu:\n" + e.getMessage());
        }
    }
}
