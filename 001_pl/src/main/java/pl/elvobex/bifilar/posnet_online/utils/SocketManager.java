package pl.elvobex.bifilar.posnet_online.utils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Połączenie TCP z drukarką POSNET online. Po zamknięciu gniazda getSocket() łączy się ponownie
 * z tym samym adresem (kolejna porcja ramek, np. otwarcie szuflady po paragonie).
 */
public class SocketManager {

    private static final Logger log = Logger.getLogger(SocketManager.class.getName());

    private Socket socket;
    private final String ip;
    private final int port;

    public SocketManager(Socket socket) {
        this.socket = socket;
        this.ip = socket.getInetAddress().getHostAddress();
        this.port = socket.getPort();
    }

    public SocketManager(String ip, int port) {
        this.ip = ip;
        this.port = port;
        this.socket = connect();
    }

    private Socket connect() {
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(ip, port), 5000);
        } catch (IOException ex) {
            log.log(Level.SEVERE, "Brak połączenia z drukarką " + ip + ":" + port, ex);
        }
        return s;
    }

    public Socket getSocket() {
        if (socket.isClosed()) {
            socket = connect();
        }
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
