package pl.elvobex.bifilar.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** wss: klient dostaje klucz init, a hasło i indeks certyfikatu wracają do kontekstu podpisu. */
class SignatureWebsocketServerTest {

    @Test
    void clientGetsKeyAndAnswersPassAndIndex() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        SignatureWebsocketServer server = new SignatureWebsocketServer(18089) {
            @Override
            public void onStart() {
                super.onStart();
                started.countDown();
            }
        };
        server.start();
        started.await(10, TimeUnit.SECONDS);

        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(getClass().getResourceAsStream("/localhost.keystore"), "KEYSTORE_PASSWORD".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(ks);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        LinkedBlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
        WebSocketClient client = new WebSocketClient(new URI("wss://localhost:18089")) {
            public void onOpen(ServerHandshake h) { }
            public void onMessage(String m) { received.add(new JSONObject(m)); }
            public void onClose(int code, String reason, boolean remote) { }
            public void onError(Exception e) { }
        };
        client.setSocketFactory(ssl.getSocketFactory());
        client.connectBlocking(10, TimeUnit.SECONDS);
        try {
            JSONObject init = received.poll(10, TimeUnit.SECONDS);
            assertEquals("init", init.getString("action"));
            String key = init.getString("key");
            SignatureWebsocketContext ctx = SignatureWebsocketServer.getContext(key);

            CompletableFuture<String> pass = CompletableFuture.supplyAsync(ctx::getPass);
            assertEquals("getPass", received.poll(10, TimeUnit.SECONDS).getString("action"));
            Thread.sleep(300); // kontekst wysyła pytanie przed wait()
            client.send(new JSONObject().put("action", "notifyPass").put("key", key).put("pass", "1234").toString());
            assertEquals("1234", pass.get(10, TimeUnit.SECONDS));

            CompletableFuture<Integer> index = CompletableFuture.supplyAsync(() -> ctx.getCertificateIndex(new JSONArray(List.of("a", "b"))));
            assertEquals(2, received.poll(10, TimeUnit.SECONDS).getJSONArray("entries").length());
            Thread.sleep(300);
            client.send(new JSONObject().put("action", "notifyIndex").put("key", key).put("index", 1).toString());
            assertEquals(1, index.get(10, TimeUnit.SECONDS));
        } finally {
            client.closeBlocking();
            server.stop();
        }
    }
}
