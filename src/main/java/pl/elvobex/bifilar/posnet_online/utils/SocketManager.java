/*
 * Wraps one TCP socket to the printer, either handed in or opened here, and closes it on request;
 * failures to connect or to close are logged, not thrown.
 */
package pl.elvobex.bifilar.posnet_online.utils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Połączenie TCP z drukarką POSNET online.
 */
public class SocketManager {

    private static final Logger log = Logger.getLogger(SocketManager.class.getName());

    private final Socket socket;

    public SocketManager(Socket socket) {
        this.socket = socket;
    }

    public SocketManager(String ip, int port) {
        this.socket = new Socket();
        try {
            // Waits at most 5000 ms; on failure the socket stays unconnected but is still kept and
            // returned by getSocket, so callers can check isConnected.
            socket.connect(new InetSocketAddress(ip, port), 5000);
        } catch (IOException ex) {
            log.log(Level.SEVERE, "Brak połączenia z drukarką " + ip + ":" + port, ex);
        }
    }

    public Socket getSocket() {
        return socket;
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException ex) {
            log.log(Level.WARNING, ex.getMessage(), ex);
        }
    }
}
