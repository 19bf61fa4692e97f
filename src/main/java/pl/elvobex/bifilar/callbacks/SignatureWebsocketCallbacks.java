/*
 * Answers signing prompts through a websocket session. The password comes from the context. A
 * certificate or key choice is sent as rows, and the reply is an index. Each list must be set
 * through its setter before the matching choice callback runs.
 */
package pl.elvobex.bifilar.callbacks;

import eu.europa.esig.dss.token.DSSPrivateKeyEntry;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Vector;
import java.util.function.Function;

import org.json.JSONArray;

import pl.elvobex.bifilar.server.SignatureWebsocketContext;

/**
 * Pytania podpisu (hasło, wybór certyfikatu lub klucza) zadawane klientowi websocket
 * zamiast okien dialogowych; wpisy listy mają teksty wierszy okna wyboru.
 */
public class SignatureWebsocketCallbacks implements SignatureCallbacks {
    private final SignatureWebsocketContext context;
    /**
     * Null until setCertificates runs; choose fails on a null list.
     */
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
        // Reuses the dialog row formatter, so the client gets the same row text as the dialog
        // version.
        return choose(certificates, SignatureGuiCallbacks::certificateRow);
    }

    @Override
    public DSSPrivateKeyEntry GetDssPrivateKeyListCallback() {
        return choose(dssPrivateKeyEntries, SignatureGuiCallbacks::dssPrivateKeyRow);
    }

    /** Wybór klienta spośród wpisów, po jednym wierszu listy okna dialogowego na wpis. */
    private <T> T choose(List<T> items, Function<T, Vector<String>> row) {
        JSONArray entries = new JSONArray();
        for (T item : items) {
            // Each row Vector becomes one inner JSON array.
            entries.put(row.apply(item));
        }
        // The index must lie within the list; get throws otherwise.
        return items.get(context.getCertificateIndex(entries));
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
