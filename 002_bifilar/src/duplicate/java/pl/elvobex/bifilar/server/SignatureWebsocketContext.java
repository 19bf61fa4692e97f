/*
 * Lets a signing thread ask the client on a WebSocket connection for a password or a certificate
 * choice, and block until another thread delivers the answer through notifyPass or notifyIndex.
 * Each request clears the answered flag, sends a JSON message whose action field names the
 * request, and then waits on this object's monitor.
 */
package pl.elvobex.bifilar.server;

import org.java_websocket.WebSocket;
import org.json.JSONArray;
import org.json.JSONObject;

public class SignatureWebsocketContext {
    private final WebSocket conn;
    private final String key;
    private String pass = "";
    private int index = 0;
    private boolean answered = false;

    public SignatureWebsocketContext(WebSocket conn, String key) {
        this.conn = conn;
        this.key = key;
    }

    public String getPass() {
        JSONObject json = new JSONObject();
        json.put("action", "getPass");
        // The flag is cleared before sending, so an answer that arrives before the wait starts is
        // kept.
        synchronized (this) { answered = false; }
        conn.send(json.toString());
        waitForNotify();
        return pass;
    }

    public int getCertificateIndex(JSONArray jsonArray) {
        JSONObject json = new JSONObject();
        json.put("action", "getCertificateIndex");
        json.put("entries", jsonArray);
        synchronized (this) { answered = false; }
        conn.send(json.toString());
        waitForNotify();
        return index;
    }

    public synchronized void notifyPass(String pass) {
        this.pass = pass;
        answered = true;
        this.notify();
    }

    public synchronized void notifyIndex(int index) {
        this.index = index;
        answered = true;
        this.notify();
    }

    private synchronized void waitForNotify() {
        try {
            // The loop re-checks the flag after every wakeup, which guards against spurious
            // wakeups. If the thread is interrupted, the wait ends and the caller receives the
            // previously stored value.
            while (!answered) {
                this.wait();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public String getKey() {
        return key;
    }
}
