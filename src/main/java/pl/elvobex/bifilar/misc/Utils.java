/*
 * Shared helpers: OS and architecture flags computed once at class load, Windows keystore
 * detection, file checks and digests, a dialog that respects headless mode, access to the bundled
 * TLS keystore and its certificate chain, PEM encoding, and extraction of the common name from a
 * distinguished name. The keystore helpers load the resource again on every call.
 */
package pl.elvobex.bifilar.misc;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Logger;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;
import javax.swing.JOptionPane;

import org.apache.commons.codec.digest.DigestUtils;

import pl.elvobex.bifilar.ca.CAUtilities;

/**
 * Wspólne funkcje pomocnicze programu.
 */
public class Utils {

    private static final Logger log = Logger.getLogger(Utils.class.getName());

    /**
     * Password used to load the bundled keystore in getLocalhostSSLKeystore.
     */
    private static final char[] KEYSTORE_PASSWORD = "KEYSTORE_PASSWORD".toCharArray();

    public static final boolean IS_WINDOWS_OS = Library.os().equals("windows");

    /**
     * Case-insensitive match on the two usual 64-bit x86 names; any other architecture value gives
     * false.
     */
    public static final boolean IS_X86_64 = System.getProperty("os.arch").toLowerCase(Locale.ROOT).matches("amd64|x86_64");

    /**
     * Czy dostępny jest magazyn certyfikatów Windows (SunMSCAPI).
     */
    public static boolean isWindowsKeystoreSupported() {
        if (!IS_WINDOWS_OS) {
            return false;
        }
        try {
            // A successful load shows the provider is present. Any failure, including a missing
            // provider, gives false.
            KeyStore.getInstance("Windows-MY").load(null, null);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static int getJavaVersion() {
        // Returns the major feature release number only, without update or patch parts.
        return Runtime.version().feature();
    }

    public static boolean checkIfFileExist(String path) {
        // A null path gives false instead of throwing.
        return path != null && new File(path).exists();
    }

    public static String fileDigestMD5(String path) throws IOException {
        try (InputStream is = new FileInputStream(path)) {
            // Streams the file rather than reading it whole. The result is a labelled line holding
            // the path and the hex digest.
            return "MD5 " + path + ": " + DigestUtils.md5Hex(is);
        }
    }

    public static String currentDateTime() {
        // Uses the default time zone, with a new formatter on each call.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /**
     * Pokazuje komunikat, o ile jest dostępny ekran; nigdy nie rzuca wyjątku.
     */
    public static void tryShowDialog(String msg) {
        try {
            // When headless, returns silently: no dialog and no log entry.
            if (!GraphicsEnvironment.isHeadless()) {
                JOptionPane.showMessageDialog(null, msg);
            }
        } catch (Throwable e) {
            log.warning("Nie można pokazać komunikatu: " + msg);
        }
    }

    /**
     * Keystore serwera HTTPS (zasób /localhost.keystore).
     */
    public static KeyStore getLocalhostSSLKeystore() throws IOException, CertificateException, KeyStoreException, NoSuchAlgorithmException {
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream is = Utils.class.getResourceAsStream("/localhost.keystore")) {
            // getResourceAsStream returns null for a missing resource, so that case is turned into
            // an IOException here.
            if (is == null) {
                throw new IOException("Brak zasobu /localhost.keystore");
            }
            ks.load(is, KEYSTORE_PASSWORD);
        }
        return ks;
    }

    /**
     * Certyfikat nr i łańcucha klucza serwera: 0 - localhost, 1 - CA Bifilar, 2 - root CA.
     */
    public static X509Certificate getCertificateFromSSLKeystore(int i) throws IOException, CertificateException, KeyStoreException, NoSuchAlgorithmException {
        KeyStore ks = getLocalhostSSLKeystore();
        // Uses the first alias the keystore lists. i must be below the chain length, or the array
        // access throws.
        Certificate[] chain = ks.getCertificateChain(ks.aliases().nextElement());
        return (X509Certificate) chain[i];
    }

    public static X509Certificate getElvobexRootCaCertificate() throws IOException, CertificateException, KeyStoreException, NoSuchAlgorithmException {
        return getCertificateFromSSLKeystore(2);
    }

    public static byte[] encodeCertificate(X509Certificate cert) throws CertificateEncodingException {
        return cert.getEncoded();
    }

    public static String getEnvelopedCertificate(X509Certificate cert) throws CertificateEncodingException {
        // PEM form: Base64 in lines of 64 characters, between the standard certificate markers.
        return "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(cert.getEncoded())
                + "\n-----END CERTIFICATE-----\n";
    }

    public static X509Certificate buildCertFromBytes(byte[] bytes) throws CertificateException {
        return CAUtilities.buildCertFromBytes(bytes);
    }

    /**
     * CN z nazwy DN lub cała nazwa, gdy nie ma w niej CN.
     */
    public static String getOptionalCn(String dn) {
        try {
            // getRdns lists RDNs from right to left, so when a name has several CNs, the rightmost
            // one is returned; for example, "CN=a,OU=x,CN=b" gives "b".
            for (Rdn rdn : new LdapName(dn).getRdns()) {
                if (rdn.getType().equalsIgnoreCase("CN")) {
                    return rdn.getValue().toString();
                }
            }
        } catch (InvalidNameException e) {
            // An unparseable name falls through, and the input is returned unchanged.
            log.fine("Niepoprawna nazwa DN: " + dn);
        }
        return dn;
    }

    public static String getCnFromDn(X500Principal principal) {
        // getName gives the RFC 2253 form; for example, "CN=host,O=Org" gives "host".
        return getOptionalCn(principal.getName());
    }
}
