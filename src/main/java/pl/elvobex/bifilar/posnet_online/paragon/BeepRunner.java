/*
 * Sends one Beep command frame to the device over a socket from the SocketManager, and keeps the
 * response object that was handed to the sender so callers can read it afterwards. Call
 * run_command before getResponse, because the response field stays null until the first run; each
 * run replaces it with a new CommonResponse.
 */
package pl.elvobex.bifilar.posnet_online.paragon;

import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;

import pl.elvobex.bifilar.posnet_online.commands.Beep;
import pl.elvobex.bifilar.posnet_online.frame.Frame;
import pl.elvobex.bifilar.posnet_online.frame.FramesSender;
import pl.elvobex.bifilar.posnet_online.frame.IResponsable;
import pl.elvobex.bifilar.posnet_online.response.CommonResponse;
import pl.elvobex.bifilar.posnet_online.response.IResponse;
import pl.elvobex.bifilar.posnet_online.utils.SocketManager;

public class BeepRunner implements IResponsable{

    private SocketManager sm;
    private IResponse response;

    public BeepRunner(SocketManager sm) {
        this.sm = sm;
    }

    /**
     * The response is created before connecting, so a failed run still leaves a fresh, empty
     * CommonResponse rather than the result of an earlier call. An IOException from the sender or
     * from close is only printed, never rethrown.
     */
    public void run_command() {
        Socket sc = null;
        response = new CommonResponse();
        try {
            sc = sm.getSocket();
            // The FramesSender instance is not used after it is constructed: only its constructor
            // sees the socket, the one-frame list and the response before the socket is closed.
            FramesSender szablon = new FramesSender(sc,
                    Arrays.asList(new Frame[]{new Frame(new Beep())}),
                    response);
            sc.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public IResponse getResponse() {
        return response;
    }

    /**
     * Manual entry point that connects to a fixed host and port and runs one beep without printing
     * any result.
     */
    public static void main(String[] args) throws IOException {
        System.out.println("BeepRunner");
        SocketManager sm = new SocketManager("203.0.113.155", 6666);
        BeepRunner br = new BeepRunner(sm);
        br.run_command();
    }
}
