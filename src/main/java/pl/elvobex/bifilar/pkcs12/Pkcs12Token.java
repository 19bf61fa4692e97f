/*
 * Wraps a PKCS#12 keystore, backed by the Bouncy Castle provider, as a PkcsXXToken that is either
 * loaded from a file or created empty. The constructor asks the given callbacks for a password
 * once and keeps it. That same password unlocks the file and protects every key entry written,
 * which getKey and updateCertificate rely on. createEntryWithPrivateKey adds a new key entry, and
 * updateCertificate later replaces the chain of an existing one. Both rewrite the whole file at
 * pkcsFilePath after the change, and failures are logged and rethrown as Pkcs12TokenException.
 */
package pl.elvobex.bifilar.pkcs12;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import pl.elvobex.bifilar.callbacks.SignatureCallbacks;
import pl.elvobex.bifilar.callbacks.SignatureGuiCallbacks;
import pl.elvobex.bifilar.common.PkcsXXToken;
import pl.elvobex.bifilar.common.PkcsXXTokenException;

public class Pkcs12Token implements PkcsXXToken
{
    /**
     * Target of every store() call; both write methods overwrite this file with the complete
     * keystore.
     */
    private final String pkcsFilePath;
    private KeyStore keyStore;
    private Provider provider;
    /**
     * Password from the callbacks, used both as the keystore password and as each key entry's
     * password; getPin returns it as is.
     */
    private String pin;

    private static final Logger log = Logger.getLogger(Pkcs12Token.class.getName());


    /**
     * @param pkcsFilePath Plik Pkcs12 (czyli najczęściej plik .p12)
     * @param loadKeystore Czy wczytać istniejący keystore
     * @throws PkcsXXTokenException
     */
    public Pkcs12Token(String pkcsFilePath, boolean loadKeystore) throws PkcsXXTokenException
    {
        this(pkcsFilePath, loadKeystore, new SignatureGuiCallbacks());
    }

    /**
     * @param callbacks skąd pochodzi hasło (okno dialogowe albo klient websocket)
     */
    public Pkcs12Token(String pkcsFilePath, boolean loadKeystore, SignatureCallbacks callbacks) throws PkcsXXTokenException
    {
        this.pkcsFilePath = pkcsFilePath;
        init(loadKeystore, callbacks);
    }

    /**
     * load must run here before any other keystore method, since a KeyStore that was never loaded
     * throws KeyStoreException on use.
     */
    private void init(boolean loadKeystore, SignatureCallbacks callbacks) throws PkcsXXTokenException
    {
        try
        {
            provider = new BouncyCastleProvider();
            keyStore = KeyStore.getInstance("PKCS12", provider);

            //Wczytywanie hasła do keystore bądź hasła, które zostanie użyte do zabezpieczenia nowego
            //keystore, zależnie od tego, co chcemy zrobić (wczytać istniejący, czy utworzyć nowy).
            String dialogText = loadKeystore
                    ? "Podaj hasło do keystore"
                    : "Podaj hasło, które zostanie wykorzystane do zabezpieczenia keystore";
            // Only the GUI callbacks receive the tailored prompt text and title; other callbacks
            // are asked for the password without them.
            if (callbacks instanceof SignatureGuiCallbacks signatureGuiCallbacks) {
                signatureGuiCallbacks.setPasswordDialogText(dialogText);
                signatureGuiCallbacks.setDialogTitle("Podaj hasło do keystore");
            }
            pin = callbacks.GetPasswordFromCallback();
            // A null, empty or whitespace-only password stops construction; this exception is
            // caught below and rethrown with the same message.
            if (pin == null || pin.isBlank())
                throw new Pkcs12TokenException("pin nie może być pusty");

            //Ładowanie istniejącego keystore PKCS#12 do programu.
            if (loadKeystore)
            {
                keyStore.load(new FileInputStream(pkcsFilePath), this.pin.toCharArray());
            }
            //Utworzenie nowego keystore PKCS#12
            else
            {
                // A null stream initialises an empty keystore in memory; nothing reaches the disk
                // until an entry is added.
                keyStore.load(null, null);
            }
        }
        catch (Exception e)
        {
            log.log(Level.SEVERE, e.getMessage(), e);
            // Only the message is carried into the rethrown exception; the full cause is kept in
            // the log record.
            throw new Pkcs12TokenException(e.getMessage());
        }
    }


    /**
     * Implementacja metody do tworzenia klucza prywatnego i certyfikatu w keystore.
     */
    @Override
    public void createEntryWithPrivateKey(String alias, Key privKey, X509Certificate[] selfSignedCert) throws PkcsXXTokenException
    {
        try
        {
            // Only key entries count as duplicates; an alias held by a certificate-only entry is
            // overridden by setKeyEntry.
            if (keyStore.isKeyEntry(alias))
            {
                // Thrown inside the try, so the caller receives it wrapped again with the
                // adding-entry prefix.
                throw new Pkcs12TokenException("W keystore znajduje się już wpis z aliasem: " + alias);
            }
            else
            {
                keyStore.setKeyEntry(
                        alias,
                        privKey,
                        this.pin.toCharArray(),
                        selfSignedCert);

                // Writes the whole keystore, so a token created with loadKeystore false first
                // reaches the disk here.
                keyStore.store(new FileOutputStream(this.pkcsFilePath), this.pin.toCharArray());
            }
        }
        catch (Exception e)
        {
            log.log(Level.SEVERE, e.getMessage(), e);
            throw new Pkcs12TokenException("Problem z dodaniem wpisu do keystore: " + e.getMessage());
        }
    }

    /**
     * Implementacja metody do aktualizacji klucza prywatnego i certyfikatu w keystore - wykorzystywana w drugim etapie certyfikacji.
     */
    @Override
    public void updateCertificate(String alias, X509Certificate[] certificateChain) throws PkcsXXTokenException
    {
        try
        {
            //Odszukiwanie wpisu o określonym aliasie i powiązanego z nim klucza prywatnego.
            //Aktualizacja wpisu w keystore o przekazany łańcuch certyfikatów.
            boolean entryFound = false;
            // Exact, case-sensitive comparison against every alias in the store.
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements())
            {
                String currentAlias = aliases.nextElement();
                if (currentAlias.equals(alias))
                {
                    entryFound = true;
                }
            }
            if (!entryFound)
            {
                throw new Pkcs12TokenException("W przekazanym keystore PKCS#12 nie znaleziono wpisu stworzonego na pierwszym etapie certyfikacji, niezbędnego do finalizacji całego procesu. Proszę upewnić się\u00a0czy podano właściwy keystore.");
            }

            // Reuses the private key stored in the first stage, unlocked with the same pin, so
            // only the chain changes.
            Key privKey = keyStore.getKey(alias, this.pin.toCharArray());

            // Overrides the entry under the same alias, keeping the key and swapping the chain,
            // then persists the result immediately.
            keyStore.setKeyEntry(
                    alias,
                    privKey,
                    this.pin.toCharArray(),
                    certificateChain);

            keyStore.store(new FileOutputStream(this.pkcsFilePath), this.pin.toCharArray());
        }
        catch (Exception e)
        {
            log.log(Level.SEVERE, e.getMessage(), e);
            throw new Pkcs12TokenException("Problem z aktualizacją certyfikatu: " + e.getMessage());
        }
    }

    @Override
    public KeyStore getKeyStore()
    {
        // Returns the live instance, so callers share every later change made through this token.
        return keyStore;
    }

    /**
     * Wyciągnięcie klucza prywatnego powiązanego z wpisem o danym aliasie ze .pkcs keystore'a
     * @param alias Alias do wpisu powiązanego z kluczem prywatnym.
     */
    @Override
    public Key getKey(String alias) throws PkcsXXTokenException
    {
        try
        {
            Key key = keyStore.getKey(alias, this.pin.toCharArray());
            // KeyStore.getKey returns null for an unknown alias or a certificate-only entry; this
            // exception is outside the multi-catch, so it reaches the caller unwrapped.
            if (key == null)
                throw new Pkcs12TokenException("Nie znaleziono klucza dla wpisu: " + alias);
            return key;
        }
        catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException e)
        {
            log.log(Level.SEVERE, e.getMessage(), e);
            throw new Pkcs12TokenException("Problem z uzyskaniem klucza prywatnego: " + e.getMessage());
        }
    }

    @Override
    public String getPin()
    {
        return pin;
    }

    @Override
    public Provider getProvider()
    {
        // The provider created in init, so callers can work with the same provider that backs the
        // keystore.
        return provider;
    }

}
