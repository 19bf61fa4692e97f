/*
 * Lets a server thread ask the websocket client for a password or a certificate choice and block
 * until another thread delivers the answer. getPass and getCertificateIndex send a JSON action
 * message and wait on this object's monitor. notifyPass, notifyIndex and notifyClosed store the
 * answer or the closed flag and wake the waiter.
 */
package pl.elvobex.bifilar.server;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.java_websocket.WebSocket;
import org.json.JSONArray;
import org.json.JSONObject;

public class SignatureWebsocketContext {
    private static final Logger log = Logger.getLogger(SignatureWebsocketContext.class.getName());
    private final WebSocket conn;
    private final String key;
    private String pass = "";
    private int index = 0;
    private boolean closed = false;

    public SignatureWebsocketContext(WebSocket conn, String key) {
        this.conn = conn;
        this.key = key;
    }

    public synchronized String getPass() {
        JSONObject json = new JSONObject();
        json.put("action", "getPass");
        conn.send(json.toString());

        waitForNotify();

        return pass;
    }

    public synchronized int getCertificateIndex(JSONArray jsonArray) {
        JSONObject json = new JSONObject();
        json.put("action", "getCertificateIndex");
        json.put("entries", jsonArray);
        conn.send(json.toString());

        waitForNotify();

        return index;
    }

    public synchronized void notifyPass(String pass) {
        this.pass = pass;
        notify();
    }

    public synchronized void notifyIndex(int index) {
        this.index = index;
        notify();
    }

    /** Połączenie zamknięte: wątek czekający na odpowiedź klienta kończy się błędem. */
    public synchronized void notifyClosed() {
        closed = true;
        notify();
    }

    /**
     * wait releases the monitor, so a notify method can enter while the request is blocked; an
     * interrupt is only logged, and the call then returns whatever value the field already holds.
     */
    private synchronized void waitForNotify() {
        try {
            wait();
        } catch (InterruptedException e) {
            log.log(Level.SEVERE, e.getMessage(), e);
        }
        // closed is never reset, so once the connection has closed every later wake-up throws.
        if (closed) {
            throw new IllegalStateException("Połączenie websocket zostało zamknięte przed odpowiedzią klienta");
        }
    }

    public String getKey() {
        return key;
    }
}
