/*
 * Dispatches signing requests to PAdES (PDF) or XAdES signing and chooses the key source from the
 * request's signing method: the Windows certificate store, a PKCS#11 library or a PKCS#12 file.
 * For PAdES it first checks every signature already in the PDF and refuses to sign if one fails.
 * It then picks a certificate, opening a SignatureGuiCallbacks dialog only when the choice is not
 * a single certificate, and delegates to the visible or invisible signer. For XAdES it builds a
 * DSS token connection and delegates to XadesSignature. Both paths convert caught exceptions into
 * SignatureServiceException and release the token in finally.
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

    public byte[] sign(SigningRequest req) throws SignatureServiceException {
        // Any request that is not a PadesSigningRequest is cast to XadesSigningRequest, so another
        // subtype would fail with ClassCastException.
        if (req instanceof PadesSigningRequest)
            return signPades((PadesSigningRequest) req);
        else
            return signXades((XadesSigningRequest) req);

    }

    private byte[] signPades(PadesSigningRequest req) throws SignatureServiceException {
        PkcsXXToken xxToken = null;
        try {
            // Existing signatures are checked before any key store is opened, so a document with a
            // broken signature is rejected without touching the token.
            verifyPdfSignatures(req.getFileContent(), req.getPass());

            KeyStore keyStore;
            Provider provider;
            char[] pin;

            // TPM_WIN opens the current user's Windows-MY store, which is loaded with a null
            // stream and password. It uses an empty PIN for getKey and leaves xxToken null.
            if (req.getSigningMethod() == SigningMethod.TPM_WIN) {
                keyStore = KeyStore.getInstance("Windows-MY");
                keyStore.load(null, null);
                provider = keyStore.getProvider();
                pin = new char[0];

            } else {
                // Any method other than TPM_WIN and PKCS_11 falls through to PKCS#12.
                if (req.getSigningMethod() == SigningMethod.PKCS_11) {
                    xxToken = new Pkcs11Token(req.getPkcsPath());
                } else // PKCS_12
                {
                    xxToken = new Pkcs12Token(req.getPkcsPath(), true);
                }

                keyStore = xxToken.getKeyStore();
                provider = xxToken.getProvider();
                pin = xxToken.getPin().toCharArray();
            }

            log.info("prov: " + provider.getName() + " | " + provider.isConfigured());

            X509Certificate certificate;
            List<X509Certificate> certificates = SignatureServiceUtils.filterCertificates(keyStore);
            // Exactly one filtered certificate is used directly. Zero or several go to the
            // selection dialog, so an empty list still reaches the dialog.
            if (certificates.size() == 1) {
                // if there is only one certificate, don't show callback dialog.
                certificate = certificates.get(0);
            } else {
                // multiple certificates, show callback dialog.
                SignatureGuiCallbacks callbacks = new SignatureGuiCallbacks(certificates);
                certificate = callbacks.GetCertificateListCallback();
            }

            // The alias is taken from the chosen certificate so that the private key and chain
            // come from the same key store entry. The PIN unlocks the key.
            String alias = keyStore.getCertificateAlias(certificate);
            PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, pin);
            Certificate[] chain = keyStore.getCertificateChain(alias);

            // sign pdf document.
            PadesVisibleSignatureConfig visSign = req.getPadesVisibleSignatureConfig();

            // When the request has no visible-signature config, the invisible signer is used. Both
            // signers receive identical key material and the original request.
            if (visSign == null) {
                return new PadesInvisibleSignature(privateKey, certificate, chain, provider).sign(req);
            } else {
                return new PadesVisibleSignature(privateKey, certificate, chain, provider, visSign).sign(req);
            }

        } catch (ProviderException e) {
            log.log(Level.SEVERE, e.getMessage(), e);
            throw new SignatureServiceException("Wystąpił nieoczekiwany problem podczas podpisywania. Proszę spróbować ponownie.");
        } catch (PkcsXXTokenException | Pkcs11Exception | SignatureServiceException | PadesSignatureException e) {
            log.log(Level.SEVERE, e.getMessage(), e);
            throw new SignatureServiceException(e.getMessage());
        } catch (Exception e) {
            log.log(Level.SEVERE, e.getMessage(), e);
            throw new SignatureServiceException("Wystapił błąd podczas podpisywania; " + e.getMessage());
        } finally {
            // Only PKCS#11 tokens are logged out, and this runs on success and failure alike. For
            // TPM_WIN, xxToken is null, so instanceof is false and nothing runs.
            if (xxToken instanceof Pkcs11Token)
                ((Pkcs11Token) xxToken).logoutProvider();
        }
    }

    private byte[] signXades(XadesSigningRequest req) throws SignatureServiceException {
        AbstractKeyStoreTokenConnection token = null;
        try {
            // For PKCS#11 the slot is chosen first and the PIN is then asked for in a dialog. The
            // long slot id is narrowed to int for the DSS token constructor.
            if (req.getSigningMethod() == SigningMethod.PKCS_11) {
                PKCS11 pkcs11 = Pkcs11Token.getPkcs11Instance(req.getPkcsPath());
                long slotId = Pkcs11Utils.handleSlotSelection(pkcs11);
                char[] pin = new SignatureGuiCallbacks().GetPasswordFromCallback().toCharArray();
                KeyStore.PasswordProtection passwordProtection = new KeyStore.PasswordProtection(pin);
                token = new Pkcs11SignatureToken_JDK9(req.getPkcsPath(), passwordProtection, (int) slotId);

            } else if (req.getSigningMethod() == SigningMethod.PKCS_12) {
                char[] pin = new SignatureGuiCallbacks().GetPasswordFromCallback().toCharArray();
                KeyStore.PasswordProtection passwordProtection = new KeyStore.PasswordProtection(pin);
                token = new Pkcs12SignatureToken(req.getPkcsPath(), passwordProtection);
            } else {
                // All remaining methods, TPM_WIN included, use the Windows CAPI token, which takes
                // no PIN.
                token = new MSCAPISignatureToken();
            }

            log.info(token.toString());

            DSSPrivateKeyEntry privateKey;
            // Keys from the token are filtered, then the same rule as in signPades applies:
            // exactly one key is used directly, otherwise the user picks from a dialog.
            List<DSSPrivateKeyEntry> dssPrivateKeyEntries = SignatureServiceUtils.filterDssPrivateKeys(token.getKeys());
            if (dssPrivateKeyEntries.size() == 1) {
                // if there is only one certificate, don't show callback dialog.
                privateKey = dssPrivateKeyEntries.get(0);
            } else {
                // multiple certificates, show callback dialog.
                SignatureGuiCallbacks callbacks = new SignatureGuiCallbacks();
                callbacks.setDssPrivateKeyEntries(dssPrivateKeyEntries);
                privateKey = callbacks.GetDssPrivateKeyListCallback();
            }

            return new XadesSignature(token, privateKey).sign(req);

        } catch (ProviderException e) {
            log.log(Level.SEVERE, e.getMessage(), e);
            throw new SignatureServiceException("Wystąpił nieoczekiwany problem podczas podpisywania. Proszę spróbować ponownie.");
        } catch (PkcsXXTokenException | Pkcs11Exception | SignatureServiceException | XadesSignatureException e) {
            log.log(Level.SEVERE, e.getMessage(), e);
            throw new SignatureServiceException(e.getMessage());
        } catch (Exception e) {
            log.log(Level.SEVERE, e.getMessage(), e);
            // A DSSException is probed for a wrong PIN in two places. For PKCS#11 it looks for
            // CKR_PIN_INCORRECT three causes deep, and for PKCS#12 it looks for "keystore password
            // was incorrect" as the direct cause's message. A missing cause or null message throws
            // NullPointerException, which is swallowed so the next probe or the generic message
            // follows. The SignatureServiceException thrown inside each try is not a
            // NullPointerException, so it escapes to the caller.
            if (e instanceof DSSException) {
                try {
                    String cause = e.getCause().getCause().getCause().getMessage();
                    if (cause.equalsIgnoreCase("CKR_PIN_INCORRECT")) {
                        throw new SignatureServiceException("Wprowadzony pin jest niepoprawny.");
                    }
                } catch (NullPointerException npe) {
                }
                try {
                    String cause = e.getCause().getMessage();
                    if (cause.equalsIgnoreCase("keystore password was incorrect")) {
                        throw new SignatureServiceException("Wprowadzony pin jest niepoprawny.");
                    }
                } catch (NullPointerException npe) {
                }
            }
            throw new SignatureServiceException("Wystapił błąd podczas podpisywania");
        } finally {
            // The token connection is closed whether signing succeeded or not. It stays null only
            // if construction failed.
            if (token != null) {
                token.close();
            }
        }
    }

    /**
     * Each existing signature must both verify and not report the document as modified. Otherwise
     * the error names the signer's subject DN and signing time, formatted as year-month-day
     * hour:minute:second. A PDF with no signatures yields an empty list and passes.
     */
    private void verifyPdfSignatures(byte[] data, String pass) throws SignatureServiceException {
        try {
            List<PadesSignatureVerificationResult> verification = new PadesSignatureVerifier().verifySignatures(data, pass);
            for (PadesSignatureVerificationResult res : verification) {
                if (!res.verified || res.document_modified) {
                    throw new SignatureServiceException(
                            String.format("Podpis dokumentu (%s %s) jest niepoprawny.\nNie można podpisać.",
                                    res.sign_cert.getSubjectDN().toString(),
                                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(res.signing_time.getTime())));
                }
            }
        } catch (Throwable e) {
            log.log(Level.SEVERE, e.getMessage(), e);
            e.printStackTrace();
            throw new SignatureServiceException("Problem z weryfikacją istniejącego podpisu dokumentu:\n" + e.getMessage());
        }
    }
}
