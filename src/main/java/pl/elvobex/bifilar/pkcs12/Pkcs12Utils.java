/*
 * Reads a PKCS#12 file and summarises its entries for display. It opens the file, creates a
 * keystore, asks for the password through a GUI callback and loads the store. Each certificate or
 * key entry then becomes a Pkcs12CertInfo, optionally carrying the certificate itself. Checked
 * failures are rethrown as RuntimeException with a Polish message, and once the stream is open it
 * is closed on every path.
 */
package pl.elvobex.bifilar.pkcs12;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Enumeration;

import org.apache.pdfbox.io.IOUtils;

import pl.elvobex.bifilar.callbacks.SignatureGuiCallbacks;
import pl.elvobex.bifilar.misc.Utils;

public class Pkcs12Utils
{
    /**
     * Metoda pobierająca informacje o certyfikatach przechowywanych w keystore.
     * @param keystorePath Ścieżka do pliku .pfx/.p12 z kluczem i certyfikatem
     * @param getCerts Czy zwrócić certyfikaty wewnątrz obiektu
     */
    public static Pkcs12KeystoreInfo getPkcs12Infos(String keystorePath, boolean getCerts)
    {
        FileInputStream is;
        try
        {
            is = new FileInputStream(keystorePath);
        }
        catch (FileNotFoundException e)
        {
            throw new RuntimeException("Nie znaleziono pliku w ścieżce: " + keystorePath);
        }

        KeyStore keystore;
        try
        {
            // Uses the platform's default PKCS12 implementation, not the Bouncy Castle provider
            // that Pkcs12Token uses.
            keystore = KeyStore.getInstance("PKCS12");
        }
        catch (KeyStoreException e)
        {
            IOUtils.closeQuietly(is);
            throw new RuntimeException("Błąd przy otwieraniu pliku keystore'a; Plik jest prawdopodobnie niepoprawny lub uszkodzony.");
        }

        Pkcs12KeystoreInfo infos = new Pkcs12KeystoreInfo(keystorePath);
        try
        {
            SignatureGuiCallbacks callback = new SignatureGuiCallbacks();
            // A null password makes toCharArray throw NullPointerException; that is not caught
            // below, but the finally block still closes the stream.
            String pass = callback.GetPasswordFromCallback();
            keystore.load(is, pass.toCharArray());

            Enumeration<String> aliases = keystore.aliases();
            while (aliases.hasMoreElements())
            {
                String alias = aliases.nextElement();
                if (keystore.isCertificateEntry(alias) || keystore.isKeyEntry((alias)))
                {
                    // For a key entry, getCertificate returns the first certificate of its chain,
                    // so each row describes that certificate.
                    X509Certificate cert = (X509Certificate) keystore.getCertificate(alias);
                    String subjectName = Utils.getOptionalCn(cert.getSubjectDN().getName());
                    String issuerName = Utils.getOptionalCn(cert.getIssuerDN().getName());
                    // A new formatter is built for each entry; it uses the default time zone and
                    // prints the zone name after the time.
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy KK:mm:ss z");
                    String notBefore = sdf.format(cert.getNotBefore());
                    String notAfter = sdf.format(cert.getNotAfter());

                    Pkcs12CertInfo certInfo = new Pkcs12CertInfo(alias, subjectName, issuerName, notBefore, notAfter);
                    // Without getCerts the certificate field stays null.
                    if (getCerts)
                        certInfo.setCertificate(Utils.getEnvelopedCertificate(cert));
                    infos.addCertInfo(certInfo);
                }
            }
        }
        catch (IOException | NoSuchAlgorithmException | CertificateException | KeyStoreException e)
        {
            // An exact message match turns a wrong password into its own message; any other
            // failure keeps its original text after a prefix.
            if (e.getMessage().equals("keystore password was incorrect"))
            {
                throw new RuntimeException("Podane hasło jest niepoprawne.");
            }
            throw new RuntimeException("Wystąpił błąd: " + e.getMessage());
        }
        finally
        {
            IOUtils.closeQuietly(is);
        }

        return infos;
    }
}
