/*
 * Wraps a PKCS#12 key store file, backed by the Bouncy Castle provider, behind the PkcsXXToken
 * interface. The constructor asks the user for a password through a GUI callback. It then either
 * reads the store from the given path or starts an empty in-memory store. That one password, kept
 * in pin, protects each key entry, unlocks keys and is used to write the whole store back to the
 * same path after every change. updateCertificate expects an alias that createEntryWithPrivateKey
 * added earlier.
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

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import pl.elvobex.bifilar.callbacks.SignatureGuiCallbacks;
import pl.elvobex.bifilar.common.PkcsXXToken;
import pl.elvobex.bifilar.common.PkcsXXTokenException;

public class Pkcs12Token implements PkcsXXToken
{
  private KeyStore keyStore;
  private Provider provider;
  private String pin;

  /**
   * Read in init only when loadKeystore is true, and overwritten by every store call.
   */
  private final String pkcsFilePath;

  public Pkcs12Token(final String pkcsFilePath, boolean loadKeystore) throws PkcsXXTokenException
  {
    this.pkcsFilePath = pkcsFilePath;
    init(loadKeystore);
  }

  /**
   * Inicjuje parametry obsługi keystore, pobiera pin do keystore i ładuje keyStore z pliku
   * albo tworzy pusty keystore.
   */
  private void init(boolean loadKeystore) throws PkcsXXTokenException
  {
    try
    {
      provider = new BouncyCastleProvider();
      keyStore = KeyStore.getInstance("PKCS12", provider);

      SignatureGuiCallbacks signatureGuiCallbacks = new SignatureGuiCallbacks();

      // When loading, the password must match the existing file; when creating, it becomes the
      // password of the new store.
      String dialogText = loadKeystore
          ? "Podaj hasło do keystore"
          : "Podaj hasło, które zostanie wykorzystane do zabezpieczenia keystore";


      signatureGuiCallbacks.setPasswordDialogText(dialogText);
      signatureGuiCallbacks.setDialogTitle("Podaj hasło do keystore");

      pin = signatureGuiCallbacks.GetPasswordFromCallback();

      // Rejected before any load is attempted; the catch below rewraps this exception with the
      // same message.
      if (pin == null || pin.isBlank())
      {
        throw new Pkcs12TokenException("pin nie może być pusty");
      }

      if (loadKeystore)
      {
        keyStore.load(new FileInputStream(pkcsFilePath), pin.toCharArray());
      }
      else
      {
        // A null stream gives an empty store, so nothing exists on disk until
        // createEntryWithPrivateKey stores it.
        keyStore.load(null, null);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      throw new Pkcs12TokenException(e.getMessage());
    }
  }

  @Override
  public void createEntryWithPrivateKey(String alias, Key privKey, X509Certificate[] selfSignedCert) throws PkcsXXTokenException
  {
    try
    {
      // isKeyEntry checks only key entries, so an alias held by a certificate-only entry does not
      // stop the add.
      if (keyStore.isKeyEntry(alias))
      {
        throw new Pkcs12TokenException("W keystore znajduje się już wpis z aliasem: " + alias);
      }

      // The key is protected with the store pin, which is what lets getKey and updateCertificate
      // recover it later.
      keyStore.setKeyEntry(alias, privKey, pin.toCharArray(), selfSignedCert);

      // Zapisanie keystore
      keyStore.store(new FileOutputStream(pkcsFilePath), pin.toCharArray());
    }
    catch (Exception e)
    {
      e.printStackTrace();
      throw new Pkcs12TokenException("Problem z dodaniem wpisu do keystore: " + e.getMessage());
    }
  }

  @Override
  public void updateCertificate(String alias, X509Certificate[] certificateChain) throws PkcsXXTokenException
  {
    final String errorMessage = "W przekazanym keystore PKCS#12 nie znaleziono wpisu stworzonego na pierwszym etapie certyfikacji, " +
                                "niezbędnego do finalizacji całego procesu. Proszę upewnić się\u00a0czy podano właściwy keystore.";

    try
    {
      // Wyszukiwanie aliasu wśród wszystkich aliasów keystore
      boolean entryFound = false;

      Enumeration<String> aliases = keyStore.aliases();
      // Every alias is compared with exact, case-sensitive equals, and the scan continues after a
      // match; only whether any alias matched is used.
      while (aliases.hasMoreElements())
      {
        String entryAlias = aliases.nextElement();
        if (entryAlias.equals(alias))
        {
          entryFound = true;
        }
      }

      if (!entryFound)
      {
        throw new Pkcs12TokenException(errorMessage);
      }


      // The stored private key is read back and set again with the new chain, so the key stays the
      // same and only its certificates change.
      Key privKey = keyStore.getKey(alias, pin.toCharArray());
      // Aktualizacja keystore o nowy łańcuch certyfikatów
      keyStore.setKeyEntry(alias, privKey, pin.toCharArray(), certificateChain);

      // Zapisanie keystore
      keyStore.store(new FileOutputStream(pkcsFilePath), pin.toCharArray());
    }
    catch (Exception e)
    {
      e.printStackTrace();
      throw new Pkcs12TokenException("Problem z aktualizacją certyfikatu: " + e.getMessage());
    }
  }

  @Override
  public KeyStore getKeyStore()
  {
    return keyStore;
  }

  @Override
  public Key getKey(String alias) throws PkcsXXTokenException
  {
    try
    {
      final Key key = keyStore.getKey(alias, pin.toCharArray());

      // KeyStore.getKey returns null for an absent alias; this turns that case into an exception,
      // so callers never receive null.
      if (key == null)
      {
        throw new Pkcs12TokenException("Nie znaleziono klucza dla wpisu: " + alias);
      }

      return key;
    }
    catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException e)
    {
      e.printStackTrace();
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
    return provider;
  }
}
