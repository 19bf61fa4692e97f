/*
 * Checks whether an X.509 certificate is revoked by reading the CRL distribution point URIs from
 * its extension, fetching each CRL over HTTP(S)/FTP or LDAP and looking the certificate up in it.
 * Downloaded CRLs go into a static cache shared by all callers and keyed by URL, and are reused
 * until their next-update time passes. A revocation found in any CRL ends the check with
 * CRLCheckCertRevokedException. Download failures are only counted and logged, so the check still
 * returns normally when no list could be fetched.
 */
package pl.elvobex.bifilar.signature.crlCheck;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.cert.CRLException;
import java.security.cert.CRLReason;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;

public class CRLChecker {

    private final static Logger logger = Logger.getLogger(CRLChecker.class.getName());
    /**
     * Shared across all calls and threads for the lifetime of the class, so a CRL downloaded for
     * one certificate serves every later check against the same URL.
     */
    private static final CRLCache crlCache = new CRLCache();

    /**
     * Metoda sprawdza certyfikat pod względem CRL na podstawie jego extensionów.
     *
     * @param cert
     * @throws CRLCheckException
     */
    public static void checkCertificateRevocations(X509Certificate cert) throws CRLCheckException {
        List<String> crlDistributionPoints = null;
        try {
            // A certificate without the distribution points extension yields an empty list, and
            // the method returns without any check.
            crlDistributionPoints = getCrlDistributionPoints(cert);

            if (crlDistributionPoints.isEmpty()) {
                logger.info("Nie znaleziono CRL distribution points.");
                return;
            } else {
                logger.info(String.format("Znaleziono %s CRL distribution points.", crlDistributionPoints.size()));
            }
        } catch (CRLCheckException e) {
            // Only the message of the parsing failure is kept in the new exception; its cause is
            // not attached.
            throw new CRLCheckException(String.format("Problem z ustaleniem CRL distribution points: %s", e.getMessage()));
        }

        int failedCount = 0;
        String lastFailedMessage = "";
        // Points are checked in extension order, and a revocation throws at once, so later points
        // are not fetched. Example: with two points, where the first download fails and the second
        // lists the certificate, failedCount is 1 when the exception is thrown.
        for (String crlDistributionPoint : crlDistributionPoints) {
            CRLCheckResult crlCheckResult = checkCertificateRevocation(cert, crlDistributionPoint);

            if (crlCheckResult.isFailed()) {
                failedCount++;
                lastFailedMessage = String.format("Nie udało się sprawdzić CRL (%s): %s;\ncertyfikat: %s",
                        crlDistributionPoint, crlCheckResult.getReason(), cert.getSubjectDN().toString());
            }
            if (crlCheckResult.isRevoked()) {
                throw new CRLCheckCertRevokedException(String.format("Certyfikat %s został wycofany w CRL (%s): %s (%s)",
                        cert.getSubjectDN().toString(), crlDistributionPoint, crlCheckResult.getReason(), crlCheckResult.getRevocationDate()));
            }
        }

        // jesli nie zostal sprawdzony (timeout i/lub inny blad, np. http 404)
        if (crlDistributionPoints.size() == failedCount) {
            logger.info("doNotThrowOnCrlCheckError == 1");
            logger.severe(lastFailedMessage);
        }

        logger.info("CRL Check OK");
    }

    /**
     * Metoda sprawdza certyfikat pod względem certyfikatów wycofanych na podstawie podanego CRL.
     *
     * @param cert
     * @param crlDistributionPoint
     * @return
     */
    private static CRLCheckResult checkCertificateRevocation(X509Certificate cert, String crlDistributionPoint) {
        // The result carries its distribution point URL; a download failure marks it failed and
        // returns before any lookup, leaving the revoked flag unset.
        CRLCheckResult result = new CRLCheckResult(crlDistributionPoint);

        X509CRL x509CRL;
        try {
            x509CRL = crlCache.get(crlDistributionPoint);
        } catch (CRLCheckException e) {
            result.setFailed(true);
            result.setReason(e.getMessage());
            return result;
        }

        // getRevokedCertificate returns null when the certificate is not listed in this CRL, which
        // counts as not revoked.
        X509CRLEntry crlEntry = x509CRL.getRevokedCertificate(cert);

        if (crlEntry == null) {
            result.setRevoked(false);
        } else {
            result.setRevoked(true);
            CRLReason revocationReason = crlEntry.getRevocationReason();
            // A listed entry without a reason code is reported as UNSPECIFIED.
            result.setReason(revocationReason != null ? revocationReason.name() : CRLReason.UNSPECIFIED.name());
            result.setRevocationDate(crlEntry.getRevocationDate());
        }

        return result;
    }

    /**
     * @param cert certyfikat, z którego odczytywane są CRL Distribution Points
     */
    private static List<String> getCrlDistributionPoints(X509Certificate cert) throws CRLCheckException {
        List<String> crlUrls = new ArrayList<String>();

        // getExtensionValue returns the extension value still wrapped in a DER OCTET STRING, which
        // is why the bytes are parsed twice: first the octet string, then its contents as
        // CRLDistPoint.
        byte[] crlDPExtensionValue = cert.getExtensionValue(Extension.cRLDistributionPoints.getId());
        if (crlDPExtensionValue == null) {
            return crlUrls;
        }

        //Wyciagniecie CRLDistributionPoint z extensiona
        ASN1InputStream asn1In = null;
        CRLDistPoint distPoint;
        try {
            asn1In = new ASN1InputStream(crlDPExtensionValue);
            DEROctetString crlDEROctetString = (DEROctetString) asn1In.readObject();
            ASN1InputStream asn1InOctets = new ASN1InputStream(crlDEROctetString.getOctets());
            ASN1Primitive crlDERObject = asn1InOctets.readObject();
            distPoint = CRLDistPoint.getInstance(crlDERObject);
        } catch (IOException e) {
            throw new CRLCheckException("Nie można odczytać CRL z certyfikatu", e);
        }

        //Wyciagniecie z obiektu distPoint adresow urli
        for (DistributionPoint dp : distPoint.getDistributionPoints()) {
            // Only URIs in a fullName are collected; points without a name, names relative to the
            // CRL issuer and non-URI general names are skipped, and each URL is trimmed.
            DistributionPointName dpn = dp.getDistributionPoint();
            // Look for URIs in fullName
            if (dpn != null) {
                if (dpn.getType() == DistributionPointName.FULL_NAME) {
                    GeneralName[] genNames = GeneralNames.getInstance(dpn.getName()).getNames();
                    // Look for an URI
                    for (GeneralName genName : genNames) {
                        if (genName.getTagNo() == GeneralName.uniformResourceIdentifier) {
                            String url = DERIA5String.getInstance(genName.getName()).getString().trim();
                            crlUrls.add(url);
                        }
                    }

                }
            }
        }

        return crlUrls;
    }

    /**
     * Metoda pobiera CRL na podstawie komunikacji http lub LDAP.
     *
     * @param crlURL Url dostępu do CRL
     * @return Obiekt reprezentujący CRL
     */
    private static X509CRL downloadCRL(String crlURL) throws CRLCheckException {
        if (crlURL.startsWith("http://") || crlURL.startsWith("https://") || crlURL.startsWith("ftp://")) {
            try {
                return downloadCRLFromWeb(crlURL);
            } catch (CertificateException | CRLException | IOException e) {
                throw new CRLCheckException("Nie można pobrać CRL z: " + crlURL);
            }
        } else if (crlURL.startsWith("ldap://")) {
            try {
                return downloadCRLFromLDAP(crlURL);
            } catch (CRLCheckException | CertificateException | NamingException | CRLException e) {
                throw new CRLCheckException("Nie można pobrać CRL z: " + crlURL);
            }
        } else {
            throw new CRLCheckException("Nie można pobrać CRL z: " + crlURL);
        }
    }

    /**
     * Metoda pobiera CRL, używając protokołu LDAP.
     *
     * @param ldapURL Url dostępu do CRL na protokole LDAP
     * @return Obiekt reprezentujący CRL
     * @throws CertificateException
     * @throws NamingException
     * @throws CRLException
     */
    private static X509CRL downloadCRLFromLDAP(String ldapURL) throws CertificateException, NamingException, CRLException, CRLCheckException {
        // where url represents an LDAP URL designating an entry in
        // which the CRL or ARL is stored.
        Hashtable<String, String> env = new Hashtable<String, String>();
        // The LDAP URL itself is the JNDI provider URL, so attributes are read from the entry it
        // designates by using an empty name.
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, ldapURL);

        // timeout połączenia 1000ms
        env.put("com.sun.jndi.ldap.connect.timeout", "1000");

        DirContext ctx = new InitialDirContext(env);
        Attributes avals = ctx.getAttributes("");
        // A missing or empty certificateRevocationList;binary attribute is reported as a download
        // failure rather than returning null.
        Attribute aval = avals.get("certificateRevocationList;binary");
        byte[] val = (aval != null) ? (byte[]) aval.get() : null;
        if ((val == null) || (val.length == 0)) {
            throw new CRLCheckException("Nie można pobrać CRL z: " + ldapURL);
        } else {
            InputStream inStream = new ByteArrayInputStream(val);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            return (X509CRL) cf.generateCRL(inStream);
        }
    }

    /**
     * Metoda pobiera CRL przez komunikacje WWW.
     *
     * @param crlURL Url dostępu do CRL na protokole http
     * @return Obiekt reprezentujący CRL
     * @throws IOException
     * @throws CertificateException
     * @throws CRLException
     */
    private static X509CRL downloadCRLFromWeb(String crlURL)
            throws IOException, CertificateException, CRLException {

        // The whole response body is parsed as a single CRL by the X.509 CertificateFactory, and
        // try-with-resources closes the stream on success and on a parse error.
        URL url = new URL(crlURL);
        try (InputStream crlStream = url.openStream()) {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            return (X509CRL) cf.generateCRL(crlStream);
        }
    }


    /**
     * A URL-keyed store of parsed CRLs, consulted and filled only through get.
     */
    private static class CRLCache {
        private final ConcurrentHashMap<String, X509CRL> cache;

        public CRLCache() {
            cache = new ConcurrentHashMap<>();
        }

        /**
         * @param crlURL CRL Distribution Point URL
         * @return X509CRL
         */
        public synchronized X509CRL get(String crlURL) throws CRLCheckException {
            X509CRL crl = cache.get(crlURL);
            if (crl != null && crl.getNextUpdate().toInstant().isAfter(Instant.now())) {
                return crl;
            } else {
                // A failed download throws before put, so the cache keeps any older entry and
                // nothing is stored for that URL.
                X509CRL crl2 = downloadCRL(crlURL);
                cache.put(crlURL, crl2);
                return crl2;
            }
        }
    }
}
