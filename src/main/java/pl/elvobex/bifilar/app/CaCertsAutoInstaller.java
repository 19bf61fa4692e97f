/*
 * Checks and updates the Windows trusted root store for the root CA certificate supplied by Utils,
 * using the "Windows-ROOT" KeyStore type. load(null, null) reads the operating system store, so no
 * file or password is involved.
 */
package pl.elvobex.bifilar.app;

import java.security.KeyStore;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.logging.Logger;

import pl.elvobex.bifilar.ca.ClientCertReq;
import pl.elvobex.bifilar.misc.Utils;

public class CaCertsAutoInstaller 
{
	private static final Logger log = Logger.getLogger(CaCertsAutoInstaller.class.getName());
	
	public static void installRootCaCertificate() throws Exception
	{
		KeyStore rootCaKeystore = KeyStore.getInstance("Windows-ROOT");
		rootCaKeystore.load(null, null);
		
		X509Certificate elvobexCaCert = Utils.getElvobexRootCaCertificate();
    	Principal subjectDN = elvobexCaCert.getSubjectDN();
    	// The subject's common name becomes the alias under which a new entry is stored.
    	String elvobexCaCn =  ClientCertReq.getCnFromDn(subjectDN.toString());
		
    	// The lookup is by certificate content, not by alias, so a copy already stored under
    	// another name is still found.
    	String elvobexCaAlias = rootCaKeystore.getCertificateAlias(elvobexCaCert);
		
		if(! rootCaKeystore.isCertificateEntry(elvobexCaAlias))
		{
			rootCaKeystore.setCertificateEntry(elvobexCaCn, elvobexCaCert);
			// store takes no stream because the entries belong to the operating system store.
			rootCaKeystore.store(null, null);
			log.info(String.format("Certyfikat %s został zainstalowany w Microsoft Keystore", elvobexCaCn));
		}
		else
		{
			log.info(String.format("Certyfikat %s jest już zainstalowany w Microsoft Keystore", elvobexCaCn));
		}
	}
	
	public static boolean isRootCaCertificateInWindowsKeystore() throws Exception
	{
		KeyStore winKeyStore = KeyStore.getInstance("Windows-ROOT");
        winKeyStore.load(null, null);
        X509Certificate elvobexCaCert = Utils.getElvobexRootCaCertificate();
        String elvobexCaAlias = winKeyStore.getCertificateAlias(elvobexCaCert);
        
        return winKeyStore.isCertificateEntry(elvobexCaAlias);
	}
	
}
