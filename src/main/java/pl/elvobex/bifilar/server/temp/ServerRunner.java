/*
 * Starts a NanoHTTPD_SSL server over TLS, using a keystore loaded from the classpath. The server
 * is held in a static field so that stop() and the shutdown hook can reach it. runSSL creates the
 * instance through the class's public no-argument constructor, while executeInstanceSSL secures,
 * starts and keeps it alive.
 */
package pl.elvobex.bifilar.server.temp;

import fi.iki.elonen.NanoHTTPD_SSL;

import java.io.IOException;
import java.io.InputStream;

import javax.net.ssl.SSLServerSocketFactory;

public class ServerRunner {

    private static NanoHTTPD_SSL server;


    public static void runSSL(Class<? extends NanoHTTPD_SSL> serverClass) throws Exception {
        executeInstanceSSL(serverClass.getConstructor().newInstance());
    }

    public static void executeInstanceSSL(NanoHTTPD_SSL server) throws IOException {
        ServerRunner.server = server;
        char[] pass = "KEYSTORE_PASSWORD".toCharArray();
        String keyStoreResourceName = "/localhost.keystore";
        InputStream keystoreStream = ServerRunner.class.getResourceAsStream(keyStoreResourceName);
        // A missing keystore resource fails here with a clear message before any socket is opened.
        if (keystoreStream == null) {
            throw new RuntimeException("cannot load keystore " + keyStoreResourceName);
        }

        SSLServerSocketFactory factory = NanoHTTPD_SSL.makeSSLSocketFactory(keystoreStream, pass);
        server.makeSecure(factory);
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(ServerRunner::stop));
        waitIndefinetely();
    }

    /**
     * Requires an earlier executeInstanceSSL call; before one, the static field is still null.
     */
    public static void stop() {
        server.stop();
    }

    /**
     * Starts a non-daemon thread that waits on a private lock no other code can reach, so it is
     * never notified. This keeps the JVM running after the caller returns, and only an interrupt
     * ends the thread.
     */
    private static void waitIndefinetely() {
        Thread t = new Thread(() -> {
            Object lock = new Object();
            synchronized (lock) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        t.start();
    }
}
