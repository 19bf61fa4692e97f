/*
 * Converts certificates, PKCS#7 data and PKCS#10 requests between PEM-style text and raw bytes,
 * and loads X.509 certificates from files, downloads or byte arrays. Reading goes from file to
 * SimpleString to getCertBytes, which strips the BEGIN/END armour and Base64-decodes the body, and
 * then CertificateFactory parses the result. The writers split Base64 into 64-character lines
 * between tags, separated either by real newlines or by the two characters \n, which getCertBytes
 * turns back into newlines. Writer failures go to htCAException.describeException, and the caller
 * gets an empty string instead of an exception.
 */
package pl.elvobex.bifilar.ca;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

import pl.elvobex.bifilar.misc.Utils;

public class CAUtilities {
    static final String VERSION = "$Id: CAUtilities.java 63 2018-11-22 08:11:15Z usr1 $";

    /**
     * The tags have no label, so getCertBytes matches any armour type by the first BEGIN and the
     * first END.
     */
    public static final String BeginCertTag = "-----BEGIN ";
    public static final String EndCertTag = "-----END ";

    /**
     * Used by getOutCert: index 0-15 gives the lowercase hex digit for one nibble.
     */
    private static String digits = "0123456789abcdef";

    public static byte[] getCertBytesFromFile(String sFile) throws FileNotFoundException, IOException {
        SimpleString certStr = SimpleString.readFromFile(sFile);
        return getCertBytes(certStr);
    }
    
    public static byte[] getCertBytes(SimpleString certStr) {
        int start = certStr.indexOf(BeginCertTag);
        int stop = certStr.indexOf(EndCertTag);
        
        byte[] cert_bytes;
        if (start >= 0 && stop > 0) {
            // The body starts after the first newline that follows the BEGIN tag; indexOf returns
            // -1 when there is none, so start becomes 0.
            start = certStr.indexOf((byte) '\n', start)+1;
            // start == 0 means the text holds only the escaped \n that the writers produce when
            // fileOutput is not 1. Each replacement shortens the text by one byte, so both indexes
            // are searched again, and the first real newline now ends the tag line.
            if (start == 0) {
                // nowa linia musi byc zakodowana
                certStr = new SimpleString(new String(certStr.getBytes()).replace("\\n", String.valueOf('\n')));
                start = certStr.indexOf((byte) '\n', start)+1;
                stop = certStr.indexOf(EndCertTag);
            }
            // The slice keeps the line breaks up to the END tag and goes to Base64.decode
            // unchanged.
            cert_bytes = certStr.getBytes(start, stop);
            cert_bytes = Base64.decode(cert_bytes,0,cert_bytes.length);
        }
        else {
        	// No armour, so the input is returned as it is, for example DER.
        	cert_bytes = certStr.getBytes();
        }
        return cert_bytes;
    }    
    
    /**
     * Takes the value after "SPKAC=" up to the end of its line and Base64-decodes it; without the
     * key the whole input is returned unchanged.
     */
    public static byte[] getSPKACCertBytes(SimpleString certStr) {
        int start = certStr.indexOf("SPKAC=");
        
        byte[] cert_bytes;
        if (start >= 0) {
        	start += 6;
        	// dane SPKAC koncza sie na pierwszym znaku konca linii
        	int stop1 = certStr.indexOf((byte)'\r', start);
        	int stop2 = certStr.indexOf((byte)'\n', start);
        	int stop;
        	// The line ends at the first \r or \n found. For "SPKAC=abc\r\n", stop1 = 9 and stop2
        	// = 10, so stop = 9 and the body is "abc".
        	if( stop1 > 0 && stop2 > 0 )
        		stop = Math.min(stop1, stop2);
        	else if( stop1 < 0 )
        		stop = stop2;
        	else
        		stop = stop1;
        	
            cert_bytes = certStr.getBytes(start, stop);
            cert_bytes = Base64.decode(cert_bytes,0,cert_bytes.length);
        }
        else {
        	cert_bytes = certStr.getBytes();
        }
        return cert_bytes;
    }    

    static X509Certificate loadCertData(String sFile) throws CertificateException, FileNotFoundException, IOException {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        ByteArrayInputStream inStream = new ByteArrayInputStream(getCertBytesFromFile(sFile));
        X509Certificate cert = (X509Certificate) cf.generateCertificate(inStream);
        inStream.close();
        return cert;
    }

    /**
     * Returns the DER encoding as lowercase hex, two characters per byte. A null certificate or an
     * encoding error gives "".
     */
    public String getOutCert(X509Certificate certClient) {
        try {
            if (certClient == null)
                throw new htCAException("Nie stworzono podpisanego certyfikatu!");
            StringBuilder sb = new StringBuilder(2048);
            byte[] cert = certClient.getEncoded();
            for (byte b : cert) {
                // Masking maps the signed byte to 0-255, so (byte) -1 becomes 255 and then "ff";
                // v>>4 picks the high nibble and v&0xf the low one.
                int v = b & 0xFF;
                sb.append(digits.charAt(v>>4));
                sb.append(digits.charAt(v&0xf));
            }
            return sb.toString();
        } catch (Throwable e) {
            htCAException.describeException(e);
            return "";
        }
    }    
    
    /**
     * fileOutput 1 gives real newlines for files; any other value gives the literal \n, which
     * getCertBytes can read back.
     */
    public String getOutCertBase64(X509Certificate certClient, int fileOutput) {
        try {
            if (certClient == null)
                throw new htCAException("Nie stworzono podpisanego certyfikatu!");
            
            String certB64 = Base64.encodeBytes(certClient.getEncoded(), false);
            StringBuilder sb = new StringBuilder(certB64.length()+512);
            
            String breakLine = "\\n";
            if( fileOutput == 1 )
            	breakLine = "\n";
            
            sb.append("-----BEGIN CERTIFICATE-----");
            sb.append(breakLine);
            
            int start = 0;
            int stop = 0;
            int PART_LEN = 64;
            // Cuts the text into 64-character lines and clamps the last one. For example, 130
            // characters give lines of 64, 64 and 2, each followed by breakLine, so END starts its
            // own line.
            while (start < certB64.length()) {
                stop = start + PART_LEN;
                if (stop > certB64.length()) {
                    stop = certB64.length();
                }
                String part = certB64.substring(start, stop);
                sb.append(part);
                start += PART_LEN;
                sb.append(breakLine);
            }
            sb.append("-----END CERTIFICATE-----");

            htCAException.info(sb.toString());
            return sb.toString();
        } catch (Throwable e) {
            htCAException.describeException(e);
            return "";
        }
    }
    
    /**
     * Uses the same layout with PKCS7 tags, and also adds a break after the END tag.
     */
    public String getOutCertPKCS7(CMSSignedData signedData, int fileOutput) {
        try {
            String certB64 = Base64.encodeBytes(signedData.getEncoded(), false);
            StringBuilder sb = new StringBuilder(certB64.length()+512);

            String breakLine = "\\n";
            if( fileOutput == 1 )
            	breakLine = "\n";
            
            sb.append("-----BEGIN PKCS7-----");
            sb.append(breakLine);

            int start = 0;
            int stop = 0;
            int PART_LEN = 64;
            while (start < certB64.length()) {
                stop = start + PART_LEN;
                if (stop > certB64.length()) {
                    stop = certB64.length();
                }
                String part = certB64.substring(start, stop);
                sb.append(part);
                start += PART_LEN;
                sb.append(breakLine);
            }
            sb.append("-----END PKCS7-----");
            sb.append(breakLine);

            String pkcs7_out = sb.toString();
            
            htCAException.info(pkcs7_out);

            return pkcs7_out;
        } catch (Throwable e) {
            htCAException.describeException(e);
            return "";
        }
    }
    
    public static String getOutPKCS10Base64(PKCS10CertificationRequest request, int fileOutput) {
        try {
            if (request == null)
                throw new htCAException("Nie przekazano żądania certyfikacji!");
            
            String certB64 = Base64.encodeBytes(request.getEncoded(), false);
            StringBuilder sb = new StringBuilder(certB64.length()+512);
            
            String breakLine = "\\n";
            if( fileOutput == 1 )
            	breakLine = "\n";
            
            sb.append("-----BEGIN CERTIFICATE REQUEST-----");
            sb.append(breakLine);
            
            int start = 0;
            int stop = 0;
            int PART_LEN = 64;
            while (start < certB64.length()) {
                stop = start + PART_LEN;
                if (stop > certB64.length()) {
                    stop = certB64.length();
                }
                String part = certB64.substring(start, stop);
                sb.append(part);
                start += PART_LEN;
                sb.append(breakLine);
            }
            sb.append("-----END CERTIFICATE REQUEST-----");
            
            htCAException.info(sb.toString());
            return sb.toString();
        } catch (Throwable e) {
            htCAException.describeException(e);
            return "";
        }
    }
    
    /**
     * Owija surowe dane PEM zadania PKCS#10 w znaczniki BEGIN i END.
     */
    public static String reformatRawPemPKCS10(String src) {
        StringBuilder sb = new StringBuilder();
        sb.append("-----BEGIN CERTIFICATE REQUEST-----");
        sb.append(System.getProperty("line.separator"));
        sb.append(src);
        // src is appended unchanged, so unless it ends with a line break the END tag shares its
        // last line.
        sb.append("-----END CERTIFICATE REQUEST-----");
        return sb.toString();
    }
    
    /**
     * Writes sContent in the named encoding and replaces any existing file. Errors, including an
     * unknown encoding name, go to describeException and are not passed to the caller.
     */
    public static void createTxtFile(String sContent, String sFileName, String encoding) {
        // Opens a file and prints one string
        synchronized (sFileName) {
            try (BufferedWriter fout = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(sFileName), encoding))) {
                fout.write(sContent);
            } catch (Exception ex) {
                htCAException.describeException(ex);
            }
        }
    }

	/**
	 * Downloads the root CA certificate from a fixed address and parses the bytes with
	 * buildCertFromBytes, without stripping any PEM armour.
	 */
	public static X509Certificate downloadRootCaCertificate() throws IOException, CertificateException {
		byte[] caCertBytes = Utils.downloadFile("https://pki.example/ca.crt");
		return buildCertFromBytes(caCertBytes);
	}

	public static X509Certificate buildCertFromBytes(byte[] bytes) throws CertificateException {
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		ByteArrayInputStream inStream = new ByteArrayInputStream(bytes);
		return (X509Certificate) cf.generateCertificate(inStream);
	}

	/**
	 * Unlike getOutPKCS10Base64, this lets IOException reach the caller, leaves the body layout to
	 * Base64.encodeBytes with the flag true, and puts real newlines around the body.
	 */
	public static String envelopePKCS10Request(PKCS10CertificationRequest certificationRequest) throws IOException {
		String encodedCSR = Base64.encodeBytes(certificationRequest.getEncoded(), true);
		return "-----BEGIN CERTIFICATE REQUEST-----\n"
			+ encodedCSR
			+ "\n-----END CERTIFICATE REQUEST-----";
	}

}
