package pl.elvobex.bifilar.callbacks;

import eu.europa.esig.dss.token.DSSPrivateKeyEntry;

import java.security.cert.X509Certificate;
import java.util.List;

import org.json.JSONArray;

import pl.elvobex.bifilar.server.SignatureWebsocketContext;

/**
 * Pytania podpisu (hasło, wybór certyfikatu lub klucza) zadawane klientowi websocket
 * zamiast okien dialogowych; wpisy listy mają teksty wierszy okna wyboru.
 */
public class SignatureWebsocketCallbacks implements SignatureCallbacks {
    private final SignatureWebsocketContext context;
    private List<X509Certificate> certificates;
    private List<DSSPrivateKeyEntry> dssPrivateKeyEntries;

    public SignatureWebsocketCallbacks(SignatureWebsocketContext context) {
        this.context = context;
    }

    @Override
    public String GetPasswordFromCallback() {
        return context.getPass();
    }

    @Override
    public X509Certificate GetCertificateListCallback() {
        JSONArray entries = new JSONArray();
        for (X509Certificate cert : certificates) {
            entries.put(SignatureGuiCallbacks.certificateRow(cert));
        }
        return certificates.get(context.getCertificateIndex(entries));
    }

    @Override
    public DSSPrivateKeyEntry GetDssPrivateKeyListCallback() {
        JSONArray entries = new JSONArray();
        for (DSSPrivateKeyEntry key : dssPrivateKeyEntries) {
            entries.put(SignatureGuiCallbacks.dssPrivateKeyRow(key));
        }
        return dssPrivateKeyEntries.get(context.getCertificateIndex(entries));
    }

    @Override
    public void setCertificates(List<X509Certificate> certificates) {
        this.certificates = certificates;
    }

    @Override
    public void setDssPrivateKeyEntries(List<DSSPrivateKeyEntry> dssPrivateKeyEntries) {
        this.dssPrivateKeyEntries = dssPrivateKeyEntries;
    }
}
