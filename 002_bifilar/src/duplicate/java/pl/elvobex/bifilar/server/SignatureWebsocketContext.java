package pl.elvobex.bifilar.server;

import org.java_websocket.WebSocket;
import org.json.JSONArray;
import org.json.JSONObject;

public class SignatureWebsocketContext {
    private final WebSocket conn;
    private final String key;
    private String pass = "";
    private int index = 0;

    public SignatureWebsocketContext(WebSocket conn, String key) {
        this.conn = conn;
        this.key = key;
    }

    public String getPass() {
        JSONObject json = new JSONObject();
        json.put("action", "getPass");
        conn.send(json.toString());
        waitForNotify();
        return pass;
    }

    public int getCertificateIndex(JSONArray jsonArray) {
        JSONObject json = new JSONObject();
        json.put("action", "getCertificateIndex");
        json.put("entries", jsonArray);
        conn.send(json.toString());
        waitForNotify();
        return index;
    }

    public synchronized void notifyPass(String pass) {
        this.pass = pass;
        this.notify();
    }

    public synchronized void notifyIndex(int index) {
        this.index = index;
        this.notify();
    }

    private synchronized void waitForNotify() {
        try {
            this.wait();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public String getKey() {
        return key;
    }
}
