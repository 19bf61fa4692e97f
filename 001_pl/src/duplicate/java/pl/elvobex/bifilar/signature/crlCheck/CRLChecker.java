/*
 * Checks whether an X.509 certificate is revoked by reading the CRL distribution point URIs from
 * its extension, downloading each CRL and looking the certificate up in it.
 * checkCertificateRevocations is the only public entry. It gets the URIs from
 * getCrlDistributionPoints and calls checkCertificateRevocation once per URI. That method fetches
 * through downloadCRL, which picks web or LDAP retrieval by URL prefix. A failed download becomes
 * a result object rather than an exception, so one unreachable point does not stop the others from
 * being tried. All members are static and share only the logger.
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
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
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
    
    private static final Logger logger = Logger.getLogger(CRLChecker.class.getName());

    /**
     * Returns normally when the certificate has no distribution points, or when at least one CRL
     * was read and none listed it. Throws CRLCheckCertRevokedException at the first CRL that lists
     * it, and later points are not checked. Throws CRLCheckException when the extension cannot be
     * parsed or every point fails. Example: with three points where two fail and one loads without
     * the certificate, failedCount is 2, not 3, so the check passes.
     */
    public static void checkCertificateRevocations(X509Certificate cert) throws CRLCheckException {
        List<String> crlDistributionPoints = null;
        try {
            crlDistributionPoints = getCrlDistributionPoints(cert);
            if (crlDistributionPoints.isEmpty()) {
                logger.info("Nie znaleziono CRL distribution points.");
                return;
            }
            logger.info(String.format("Znaleziono %s CRL distribution points.", crlDistributionPoints.size()));
        } catch (CRLCheckException e) {
            // Only the message of the inner exception is carried into the new one.
            throw new CRLCheckException(String.format("Problem z ustaleniem CRL distribution points: %s", e.getMessage()));
        }
        int failedCount = 0;
        // Read only when every point failed; since the list is non-empty here, at least one
        // failure will have overwritten this value by then.
        String lastFailedMessage = "";
        //Sprawdzanie bazy CDP
        for (String crlDistributionPoint : crlDistributionPoints) {
            CRLCheckResult crlCheckResult = checkCertificateRevocation(cert, crlDistributionPoint);
            if (crlCheckResult.isFailed()) {
                failedCount++;
                lastFailedMessage = String.format("Nie udało się sprawdzić CRL (%s): %s;\ncertyfikat: %s", 
                        crlDistributionPoint, crlCheckResult.getReason(), cert.getSubjectDN().toString());
            }
            if (crlCheckResult.isRevoked())
                throw new CRLCheckCertRevokedException(
                        String.format("Certyfikat %s został wycofany w CRL (%s): %s (%s)", 
                        cert.getSubjectDN().toString(), crlDistributionPoint, 
                                crlCheckResult.getReason(), crlCheckResult.getRevocationDate())
                );
        }
        // Equality means no CRL could be read at all, so the message of the last failure is
        // reported.
        if (crlDistributionPoints.size() == failedCount)
            throw new CRLCheckException(lastFailedMessage);
        logger.info("CRL Check OK");
    }

    /**
     * Never throws checked exceptions: download problems set failed on the result. A
     * CRLCheckException keeps its own message, while I/O, parsing and naming errors get one
     * generic reason.
     */
    private static CRLCheckResult checkCertificateRevocation(X509Certificate cert, String crlDistributionPoint) {
        CRLCheckResult result = new CRLCheckResult(crlDistributionPoint);
        X509CRL x509CRL;
        try {
            x509CRL = downloadCRL(crlDistributionPoint);
        } catch (IOException | CertificateException | CRLException | NamingException | CRLCheckException e) {
            result.setFailed(true);
            if (e instanceof CRLCheckException)
                result.setReason(e.getMessage());
            else
                result.setReason("Nie udało się pobrać CRL");
            return result;
        }

        // X509CRL.getRevokedCertificate returns null when the CRL has no entry for this
        // certificate.
        X509CRLEntry crlEntry = x509CRL.getRevokedCertificate(cert);
        if (crlEntry == null)
            result.setRevoked(false);
        else {
            result.setRevoked(true);
            // the reason code extension is optional in CRL entries
            CRLReason revocationReason = crlEntry.getRevocationReason();
            // The enum constant name is stored, for example KEY_COMPROMISE; an entry without a
            // reason code is reported as UNSPECIFIED.
            result.setReason(revocationReason != null ? revocationReason.name() : CRLReason.UNSPECIFIED.name());
            result.setRevocationDate(crlEntry.getRevocationDate());
        }
        return result;
    }
    
    /**
     * getExtensionValue returns the extension wrapped in a DER OCTET STRING, so the bytes are
     * parsed twice: once to unwrap the octets and once to decode the CRLDistPoint. Returns an
     * empty list when the extension is absent. URIs keep their order in the certificate, and
     * duplicates are kept.
     */
    private static List<String> getCrlDistributionPoints(X509Certificate cert) throws CRLCheckException {
        List<String> crlUrls = new ArrayList<>();

        byte[] crlDPExtensionValue = cert.getExtensionValue(Extension.cRLDistributionPoints.getId());

        if (crlDPExtensionValue == null) {
            return crlUrls;
        }

        ASN1InputStream asn1In = new ASN1InputStream(crlDPExtensionValue);
        CRLDistPoint distPoint;
        try {
            DEROctetString crlDEROctetString = (DEROctetString) asn1In.readObject();
            ASN1InputStream asn1InOctets = new ASN1InputStream(crlDEROctetString.getOctets());
            ASN1Primitive crlDERObject = asn1InOctets.readObject();
            distPoint = CRLDistPoint.getInstance(crlDERObject);
        } catch (IOException e) {
            throw new CRLCheckException("Nie można odczytać CRL z certyfikatu", e);
        }

        for (DistributionPoint dp : distPoint.getDistributionPoints()) {
            DistributionPointName dpn = dp.getDistributionPoint();
            if (dpn == null) {
                continue;
            }
            // Points named relative to the CRL issuer are skipped, as are other general-name kinds
            // below; only full-name URIs are collected.
            if (dpn.getType() != DistributionPointName.FULL_NAME)
                continue;
            GeneralName[] genNames = GeneralNames.getInstance(dpn.getName()).getNames();
            for (GeneralName genName : genNames) {
                if (genName.getTagNo() == GeneralName.uniformResourceIdentifier) {
                    String url = DERIA5String.getInstance(genName.getName()).getString().trim();
                    crlUrls.add(url);
                }
            }
        }
        return crlUrls;
    }

    private static X509CRL downloadCRL(String crlUrl) throws IOException, CertificateException, NamingException, CRLException, CRLCheckException {
        if (crlUrl.startsWith("http://") || crlUrl.startsWith("https://") || crlUrl.startsWith("ftp://")) {
            return downloadCRLFromWeb(crlUrl);
        } else if (crlUrl.startsWith("ldap://")) {
            return downloadCRLFromLDAP(crlUrl);
        } else {
            throw new CRLCheckException("Nie można pobrać CRL z: " + crlUrl);
        }
    }

    /**
     * The URL is the JNDI provider URL with a 1000 ms connect timeout, and the empty name reads
     * the entry the URL points to. A missing or empty certificateRevocationList;binary attribute
     * throws CRLCheckException.
     */
    private static X509CRL downloadCRLFromLDAP(String ldapURL) throws CertificateException, NamingException, CRLException, CRLCheckException {
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, ldapURL);
        env.put("com.sun.jndi.ldap.connect.timeout", "1000");
        DirContext ctx = new InitialDirContext(env);
        Attributes avals = ctx.getAttributes("");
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

    private static X509CRL downloadCRLFromWeb(String crlURL) throws IOException, CertificateException, CRLException {
        // Try-with-resources closes the stream; the JDK URL handlers serve the http, https and ftp
        // schemes.
        try (InputStream crlStream = (new URL(crlURL)).openStream()) {
            return (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(crlStream);
        }
    }
}
