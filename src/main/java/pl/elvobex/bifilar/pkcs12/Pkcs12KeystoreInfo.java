/*
 * Collects the certificate summaries read from one keystore file, in the order they are added,
 * next to that file's path.
 */
package pl.elvobex.bifilar.pkcs12;

import java.util.ArrayList;
import java.util.List;

public class Pkcs12KeystoreInfo
{
    public final String filePath;
    public final List<Pkcs12CertInfo> certs;

    public Pkcs12KeystoreInfo(String filePath) {
        this.filePath = filePath;
        this.certs = new ArrayList<>();
    }

    public void addCertInfo(Pkcs12CertInfo certInfo) {
        this.certs.add(certInfo);
    }
}
