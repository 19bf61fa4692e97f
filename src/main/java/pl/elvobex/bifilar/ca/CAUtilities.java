/*
 * Converts certificates and requests between text and binary forms. The readers find a PEM-style
 * armor block, or an SPKAC= value, in a SimpleString and Base64-decode its body. When no markers
 * are found they return the raw bytes unchanged. The writers Base64-encode the DER of an
 * X509Certificate, CMSSignedData or PKCS#10 request and wrap it in 64-character lines between
 * BEGIN and END headers. A fileOutput of 1 gives real newlines; any other value gives the
 * two-character sequence backslash-n, which getCertBytes turns back into newlines when reading.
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
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

public class CAUtilities
{
	private static final Logger log = Logger.getLogger(CAUtilities.class.getName());

	static final String VERSION = "$Id: CAUtilities.java 63 2018-11-22 08:11:15Z builder $";

	/**
	 * Only the prefix of the armor line is matched, so getCertBytes accepts any label, such as
	 * CERTIFICATE, CERTIFICATE REQUEST or PKCS7.
	 */
	public static final String BeginCertTag = "-----BEGIN ";
	public static final String EndCertTag = "-----END ";
	/**
	 * Lower-case hex alphabet, indexed by nibble value in getOutCert.
	 */
	private static String digits = "0123456789abcdef";

	/**
	 * Reads the whole file and hands it to getCertBytes, so armored and raw DER files are both
	 * accepted.
	 */
	public static byte[] getCertBytesFromFile(String sFile)
			throws FileNotFoundException, IOException
	{
		SimpleString certStr = SimpleString.readFromFile(sFile);
		return getCertBytes(certStr);
	}

	public static byte[] getCertBytes(SimpleString certStr)
	{
		byte[] cert_bytes;
		// stop must be above zero, so an END tag at the very first byte is not treated as armor.
		int start = certStr.indexOf(BeginCertTag);
		int stop = certStr.indexOf(EndCertTag);
		if (start >= 0 && stop > 0)
		{
			// The body begins after the newline that ends the BEGIN line; start becomes 0 only
			// when this search returns -1, meaning no real newline follows the tag.
			start = certStr.indexOf((byte) '\n', start) + 1;
			if (start == 0)
			{
				// Text written with fileOutput other than 1 holds literal backslash-n pairs; these
				// are replaced by real newlines, and both positions are searched again in the
				// rewritten string.
				certStr = new SimpleString(
						new String(certStr.getBytes()).replace("\\n", String.valueOf('\n')));
				start = certStr.indexOf((byte) '\n', start) + 1;
				stop = certStr.indexOf(EndCertTag);
			}
			// The bytes between the header line and the END tag, line breaks included, are
			// Base64-decoded to DER.
			cert_bytes = certStr.getBytes(start, stop);
			cert_bytes = Base64.decode(cert_bytes, 0, cert_bytes.length);
		} else
		{
			// Without both markers the input is returned as-is and treated as binary DER.
			cert_bytes = certStr.getBytes();
		}
		return cert_bytes;
	}

	public static byte[] getSPKACCertBytes(SimpleString certStr)
	{
		byte[] cert_bytes;
		// The value starts after the six characters of SPKAC= and ends at the first CR or LF that
		// follows.
		int start = certStr.indexOf("SPKAC=");
		if (start >= 0)
		{
			start += 6;
			int stop1 = certStr.indexOf((byte) '\r', start);
			int stop2 = certStr.indexOf((byte) '\n', start);
			int stop;
			// When both are found, the nearer one ends the value, so a CRLF ending stops at the
			// CR.
			if (stop1 > 0 && stop2 > 0)
			{
				stop = Math.min(stop1, stop2);
			} else if (stop1 < 0)
			{
				stop = stop2;
			} else
			{
				stop = stop1;
			}
			cert_bytes = certStr.getBytes(start, stop);
			cert_bytes = Base64.decode(cert_bytes, 0, cert_bytes.length);
		} else
		{
			cert_bytes = certStr.getBytes();
		}
		return cert_bytes;
	}

	static X509Certificate loadCertData(String sFile)
			throws java.security.cert.CertificateException, FileNotFoundException, IOException
	{
		java.security.cert.CertificateFactory cf = java.security.cert.CertificateFactory
				.getInstance("X.509");

		// Takes PEM or raw DER file content, since getCertBytes reduces both to DER.
		ByteArrayInputStream inStream = new ByteArrayInputStream(getCertBytesFromFile(sFile));
		java.security.cert.X509Certificate cert = (java.security.cert.X509Certificate) cf
				.generateCertificate(inStream);

		inStream.close();
		return cert;
	}

	/**
	 * Metoda zwraca kodowanie DER certyfikatu w formie szesnastkowej.
	 */
	public String getOutCert(X509Certificate certClient)
	{
		try
		{
			if (certClient == null)
			{
				throw new htCAException("Nie stworzono podpisanego certyfikatu!");
			}
			StringBuilder sb = new StringBuilder(2048);
			byte[] cert = certClient.getEncoded();
			// Each byte becomes two hex digits, high nibble first. For example, byte -61 is 0xC3
			// and gives "c3", so the output is twice the DER length.
			for (byte b : cert)
			{
				// przerabiamy -128:127 na 0:255
				int v = b & 255;
				// zmapuj 'v' na dwa szesnastkowe znaki zwracaj wyniki do Strin-a
				// Litery w tabeli digits to ASCII utf-8
				sb.append(digits.charAt(v >> 4));
				sb.append(digits.charAt(v & 0xF));
			}
			return sb.toString();
		}
		catch (Throwable e)
		{
			// Every failure, including a null certificate, is logged and rethrown unchecked, so
			// callers only ever see RuntimeException.
			log.log(Level.SEVERE, e.getMessage(), e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Konwersja certyfikatu do wydruku BASE64.
	 */
	public String getOutCertBase64(X509Certificate certClient, int fileOutput)
	{
		try
		{
			if (certClient == null)
			{
				throw new htCAException("Nie stworzono podpisanego certyfikatu!");
			}
			String certB64 = Base64.encodeBytes(certClient.getEncoded(), false);
			StringBuilder sb = new StringBuilder(certB64.length() + 512);
			// The default separator is the two characters backslash and n, not a newline; only
			// fileOutput 1 gives a real line break.
			String breakLine = "\\n";
			if (fileOutput == 1)
			{
				breakLine = "\n";
			}
			sb.append("-----BEGIN CERTIFICATE-----");
			sb.append(breakLine);
			int start = 0;
			int stop = 0;
			// podzielenie certyfikatu na kawalki o długości 64
			final int PART_LEN = 64;
			// Example: a 1400-character Base64 string yields 21 lines of 64 characters and a last
			// line of 56, each followed by the separator.
			while (start < certB64.length())
			{
				stop = start + PART_LEN;
				// przekroczenie wielkości bufora
				if (stop > certB64.length())
				{
					stop = certB64.length();
				}
				String part = certB64.substring(start, stop);
				sb.append(part);
				start += PART_LEN;
				sb.append(breakLine);
			}
			// No separator follows this END line, unlike the PKCS#7 writer.
			sb.append("-----END CERTIFICATE-----");
			log.info(sb.toString());
			return sb.toString();
		}
		catch (Throwable e)
		{
			log.log(Level.SEVERE, e.getMessage(), e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Konwersja certyfikatu PKCS#7 do wydruku BASE64.
	 */
	public String getOutCertPKCS7(CMSSignedData signedData, int fileOutput)
	{
		try
		{

			String certB64 = Base64.encodeBytes(signedData.getEncoded(), false);
			StringBuilder sb = new StringBuilder(certB64.length() + 512);
			String breakLine = "\\n";
			if (fileOutput == 1)
			{
				breakLine = "\n";
			}
			sb.append("-----BEGIN PKCS7-----");
			sb.append(breakLine);
			int start = 0;
			int stop = 0;
			// podzielenie certyfikatu na kawalki o długości 64
			final int PART_LEN = 64;
			while (start < certB64.length())
			{
				stop = start + PART_LEN;
				// przekroczenie wielkości bufora
				if (stop > certB64.length())
				{
					stop = certB64.length();
				}
				String part = certB64.substring(start, stop);
				sb.append(part);
				start += PART_LEN;
				sb.append(breakLine);
			}
			sb.append("-----END PKCS7-----");
			// Only this writer appends a separator after its END line.
			sb.append(breakLine);
			String pkcs7_out = sb.toString();
			log.info(pkcs7_out);
			return pkcs7_out;
		}
		catch (Throwable e)
		{
			log.log(Level.SEVERE, e.getMessage(), e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Konwersja żądania certyfikacji PKCS#10 do wydruku BASE64.
	 */
	public static String getOutPKCS10Base64(PKCS10CertificationRequest request, int fileOutput)
	{
		// Static, unlike the certificate writers, so it is called without creating a CAUtilities.
		try
		{
			if (request == null)
			{
				throw new htCAException("Nie przekazano \u017c\u0105dania certyfikacji!");
			}
			String certB64 = Base64.encodeBytes(request.getEncoded(), false);
			StringBuilder sb = new StringBuilder(certB64.length() + 512);
			String breakLine = "\\n";
			if (fileOutput == 1)
			{
				breakLine = "\n";
			}
			sb.append("-----BEGIN CERTIFICATE REQUEST-----");
			sb.append(breakLine);
			int start = 0;
			int stop = 0;
			// podzielenie certyfikatu na kawalki o długości 64
			final int PART_LEN = 64;
			while (start < certB64.length())
			{
				stop = start + PART_LEN;
				// przekroczenie wielkości bufora
				if (stop > certB64.length())
				{
					stop = certB64.length();
				}
				String part = certB64.substring(start, stop);
				sb.append(part);
				start += PART_LEN;
				sb.append(breakLine);
			}
			sb.append("-----END CERTIFICATE REQUEST-----");
			log.info(sb.toString());
			return sb.toString();
		}
		catch (Throwable e)
		{
			log.log(Level.SEVERE, e.getMessage(), e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Envelopes raw Base64 encoded PKCS#10 Certification request with end-user
	 * separators.
	 */
	public static String reformatRawPemPKCS10(String src)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("-----BEGIN CERTIFICATE REQUEST-----");
		// A separator is added only after the BEGIN line, so src must end in a line break for the
		// END tag to start its own line.
		sb.append(System.getProperty("line.separator"));
		sb.append(src);
		sb.append("-----END CERTIFICATE REQUEST-----");
		return sb.toString();
	}
	
	public static void createTxtFile(String sContent, String sFileName, String encoding)
	{
		synchronized (sFileName)
		{
			// Try-with-resources closes and flushes the writer; any failure, including an unknown
			// encoding name, is logged and rethrown as RuntimeException.
			try (BufferedWriter fout = new BufferedWriter(
					new OutputStreamWriter(new FileOutputStream(sFileName), encoding)))
			{
				fout.write(sContent);				
			}
			catch (Exception e)
			{			
				log.log(Level.SEVERE, e.getMessage(), e);
				throw new RuntimeException(e);
			}
		}
	}
	
	/**
	 * Builds X.509 SSL certificate from byte array.
	 * @throws CertificateException 
	 */
	public static X509Certificate buildCertFromBytes(byte[] bytes) throws CertificateException
	{
			CertificateFactory cf;
			// The platform X.509 factory accepts DER as well as Base64 text between BEGIN and END
			// lines.
			cf = CertificateFactory.getInstance("X.509");
			ByteArrayInputStream inStream = new ByteArrayInputStream(bytes);
		return (java.security.cert.X509Certificate) cf
					.generateCertificate(inStream);
	}
	
	/**
	 * Envelopes PKCS#10 Certification Request object with end-user separators.
	 *
	 * @throws IOException
	 */
	public static String envelopePKCS10Request(PKCS10CertificationRequest certificationRequest)
			throws IOException
	{
		// Passes true to encodeBytes, unlike the other writers, and always uses a newline
		// separator whatever the platform.
		final String encodedCSR = Base64.encodeBytes(certificationRequest.getEncoded(), true);
		return "-----BEGIN CERTIFICATE REQUEST-----\n" + encodedCSR
				+ "\n-----END CERTIFICATE REQUEST-----";
	}
	
}
