/*
 * Checks whether a transaction is open by sending one StatusTransakcji frame and gathering the
 * reply into a TranStatusResponse. getResponse returns it as an IResponse. run_command must run
 * first, because the field is null until then and is replaced on each run. The main method shows
 * how the parsed reply is read.
 */
package pl.elvobex.bifilar.posnet_online.paragon;

import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;

import pl.elvobex.bifilar.posnet_online.commands.StatusTransakcji;
import pl.elvobex.bifilar.posnet_online.frame.Frame;
import pl.elvobex.bifilar.posnet_online.frame.FramesSender;
import pl.elvobex.bifilar.posnet_online.frame.IResponsable;
import pl.elvobex.bifilar.posnet_online.response.IResponse;
import pl.elvobex.bifilar.posnet_online.response.TranStatusResponse;
import pl.elvobex.bifilar.posnet_online.utils.SocketManager;

public class TranStatusRunner implements IResponsable {

    private SocketManager sm;
    private TranStatusResponse response;

    public TranStatusRunner(SocketManager sm) {
        this.sm = sm;
    }

    public void run_command() {
        Socket sc = null;
        // The specific TranStatusResponse is created before connecting, so the parsed map that
        // main reads comes from this type even when the exchange fails and the error is only
        // printed.
        response = new TranStatusResponse();
        try {
            sc = sm.getSocket();
            // The sender object is not used after its constructor; the socket is closed once the
            // constructor returns.
            FramesSender szablon = new FramesSender(sc,
                    Arrays.asList(new Frame[]{new Frame(new StatusTransakcji())}),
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

    public static void main(String[] args) throws IOException {
        System.out.println("TranStatusRunner");
        SocketManager sm = new SocketManager("203.0.113.155", 6666);
        TranStatusRunner tsr = new TranStatusRunner(sm);
        tsr.run_command();
        boolean flaga;
        // The "to" entry of the parsed response decides the message. A value equal to "0" prints
        // the no-transaction text, and any other value prints the open-transaction text. If the
        // key is absent, get returns null and the equals call throws a NullPointerException.
        flaga = tsr.getResponse().getParsedResponse().get("to").equals("0");
        if(flaga)
            System.out.println("Brak transakcji");
        else
            System.out.println("Transakcji otwarta");
    }
}
