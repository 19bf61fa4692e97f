/*
 * Queries the device's transaction status by sending a TRAN_STS frame and collecting the reply
 * into a TranDevStatusResponse, which getResponse returns as an IResponse. The field holds the
 * specific response type that is created and passed to the sender. It is null until run_command
 * runs and replaced on every run.
 */
package pl.elvobex.bifilar.posnet_online.paragon;

import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;

import pl.elvobex.bifilar.posnet_online.commands.TRAN_STS;
import pl.elvobex.bifilar.posnet_online.frame.Frame;
import pl.elvobex.bifilar.posnet_online.frame.FramesSender;
import pl.elvobex.bifilar.posnet_online.frame.IResponsable;
import pl.elvobex.bifilar.posnet_online.response.IResponse;
import pl.elvobex.bifilar.posnet_online.response.TranDevStatusResponse;
import pl.elvobex.bifilar.posnet_online.utils.SocketManager;

public class TranDevStatusRunner implements IResponsable{

    private SocketManager sm;
    private TranDevStatusResponse response;

    public TranDevStatusRunner(SocketManager sm) {
        this.sm = sm;
    }

    public void run_command() {
        Socket sc = null;
        // Creating the specific TranDevStatusResponse lets the reply be parsed into that type,
        // while callers still see it as an IResponse.
        response = new TranDevStatusResponse();
        try {
            sc = sm.getSocket();
            // Only the FramesSender constructor touches the socket, which is then closed;
            // IOExceptions are printed, leaving the empty response in place.
            FramesSender szablon = new FramesSender(sc,
                    Arrays.asList(new Frame[]{new Frame(new TRAN_STS())}),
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
     * Manual entry point that runs the query against a fixed host and port and prints whatever
     * getParsedResponse returns.
     */
    public static void main(String[] args) throws IOException {
        System.out.println("TranStatusRunner");
        SocketManager sm = new SocketManager("203.0.113.96", 6666);
        TranDevStatusRunner tsr = new TranDevStatusRunner(sm);
        tsr.run_command();
        System.out.println(tsr.getResponse().getParsedResponse());
    }
}
