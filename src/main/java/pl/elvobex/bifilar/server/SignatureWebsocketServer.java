/*
 * Runs a TLS WebSocket server that gives each connection a random numeric key and a
 * SignatureWebsocketContext, held in two static maps shared by all instances. When a connection
 * opens, a context is created and its key is sent to the client in an "init" JSON message.
 * Incoming notifyPass and notifyIndex messages are forwarded to that connection's context. A close
 * or error notifies the context and drops both map entries, and other code can look a context up
 * by connection or by key through getContext.
 */
package pl.elvobex.bifilar.server;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

public class SignatureWebsocketServer extends WebSocketServer {
    private static final Logger log = Logger.getLogger(SignatureWebsocketServer.class.getName());
    private final int port;
    /**
     * Works with keysToConn as a two-way index; createContext and removeContext update both maps
     * together under the class lock so they stay consistent.
     */
    private static final Map<WebSocket, SignatureWebsocketContext> contexts = new HashMap<>();
    private static final Map<String, WebSocket> keysToConn = new HashMap<>();

    public SignatureWebsocketServer(int port)
            throws NoSuchAlgorithmException, KeyStoreException, IOException, CertificateException, UnrecoverableKeyException, KeyManagementException {
        super(new InetSocketAddress(port));
        this.port = port;

        // The same password opens the keystore and recovers its private key, and the store
        // supplies both the server's key material and its trust material.
        char[] pass = "KEYSTORE_PASSWORD".toCharArray();
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        InputStream is = this.getClass().getResourceAsStream("/localhost.keystore");

        ks.load(is, pass);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, pass);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
        tmf.init(ks);
        SSLContext sslCtx = SSLContext.getInstance("TLS");
        // A null SecureRandom makes the context use the platform's default randomness source.
        sslCtx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // With this factory every accepted connection is served over TLS.
        setWebSocketFactory(new DefaultSSLWebSocketServerFactory(sslCtx));
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        // The context is registered before the init message is sent, so the key the client
        // receives can already be resolved through getContext(String).
        String key = createContext(conn);
        log.info(String.format("\nOpening websocket connection (%s) to %s ; key: %s", conn, conn.getRemoteSocketAddress(), key));
        JSONObject json = new JSONObject();
        json.put("action", "init");
        json.put("key", key);
        conn.send(json.toString());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        log.info(String.format("\nClosed %s with exit code %s ; additional info: %s", conn, code, reason));
        removeContext(conn);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        JSONObject json = new JSONObject(message);
        String action = json.getString("action");
        // The key is only logged; the context is found by the connection, not by this key.
        String key = json.getString("key");
        SignatureWebsocketContext context = contexts.get(conn);
        log.info(String.format("Received message from %s ; key: %s ; action: %s", conn.getRemoteSocketAddress(), key, action));
        // Actions are matched case-insensitively, and any other action is ignored.
        if (action.equalsIgnoreCase("notifyPass")) {
            String pass = json.getString("pass");
            context.notifyPass(pass);
        } else if (action.equalsIgnoreCase("notifyIndex")) {
            int index = json.getInt("index");
            context.notifyIndex(index);
        }
    }

    @Override
    public void onError(WebSocket conn, Exception e) {
        log.info(String.format("An error occurred on connection %s: %s",
                conn == null ? "null" : conn.getRemoteSocketAddress(), e));
        if (conn != null) {
            removeContext(conn);
        }
    }

    @Override
    public void onStart() {
        log.info(String.format("Websocket server started successfully on port: %s", port));
    }

    public static synchronized SignatureWebsocketContext getContext(WebSocket conn) {
        return contexts.get(conn);
    }

    public static synchronized SignatureWebsocketContext getContext(String key) {
        // For a key that was never issued, keysToConn yields null, and HashMap.get(null) then
        // returns null, so the caller gets null.
        return getContext(keysToConn.get(key));
    }

    private static synchronized String createContext(WebSocket conn) {
        String key = generateRandomKey();
        // Draws again until the key is unused, keeping keys unique among open connections.
        while (keysToConn.containsKey(key)) {
            key = generateRandomKey();
        }
        SignatureWebsocketContext ctx = new SignatureWebsocketContext(conn, key);
        contexts.put(conn, ctx);
        keysToConn.put(key, conn);
        return key;
    }

    private static synchronized void removeContext(WebSocket conn) {
        try {
            // The context is notified first, and its key is read before the entry is removed. If
            // the connection has no context, such as a second call after onError, the resulting
            // exception is swallowed and nothing changes.
            contexts.get(conn).notifyClosed();
            keysToConn.remove(contexts.get(conn).getKey());
            contexts.remove(conn);
        } catch (Exception ignored) {
        }
    }

    // Generates a random key for accessing the websocket of current context
    private static String generateRandomKey() {
        // Negative draws are negated before the number is turned into decimal text.
        long key = new SecureRandom().nextLong();
        if (key < 0) {
            key = key * -1;
        }
        return String.valueOf(key);
    }
}
