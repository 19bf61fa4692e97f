/*
 * Prints a test receipt by sending four frames in order over one socket: a transaction start, one
 * sale line, a cash payment and the closing summary. All four share one CommonResponse that
 * getResponse exposes. The amounts are fixed strings: the line, payment and summary all carry
 * "15". Call run_command before getResponse, because the response is null until a run has
 * happened.
 */
package pl.elvobex.bifilar.posnet_online.paragon;

import java.net.Socket;
import java.util.Arrays;
import java.util.List;

import pl.elvobex.bifilar.posnet_online.commands.TRAN_END;
import pl.elvobex.bifilar.posnet_online.commands.TRAN_INIT;
import pl.elvobex.bifilar.posnet_online.commands.TRAN_LINE;
import pl.elvobex.bifilar.posnet_online.commands.TRAN_PAY;
import pl.elvobex.bifilar.posnet_online.elements.BillLine;
import pl.elvobex.bifilar.posnet_online.elements.Payment;
import pl.elvobex.bifilar.posnet_online.elements.Summary;
import pl.elvobex.bifilar.posnet_online.frame.Frame;
import pl.elvobex.bifilar.posnet_online.frame.FramesSender;
import pl.elvobex.bifilar.posnet_online.frame.IResponsable;
import pl.elvobex.bifilar.posnet_online.response.CommonResponse;
import pl.elvobex.bifilar.posnet_online.response.IResponse;
import pl.elvobex.bifilar.posnet_online.utils.SocketManager;

public class PrintTestParagon implements IResponsable{

    private Error error;
    private FramesSender sender;
    private IResponse response;
    private SocketManager sm;

    public PrintTestParagon(SocketManager sm) {
        this.sm = sm;
    }

    public void run_command() {
        // The socket is fetched before the try blocks, so neither catch below covers getSocket.
        Socket socket = sm.getSocket();
        response = new CommonResponse();
        try {
            // The frames go to the sender in this list order, opening with TRAN_INIT and closing
            // with TRAN_END; Arrays.asList gives a fixed-size list.
            List<Frame> jeden_grosz = Arrays.asList(new Frame[]{
                    // inicjalizacja
                    new Frame(new TRAN_INIT()),
                    // towar 1
                    new Frame(new TRAN_LINE(new BillLine("Towar8", "0","10","1,5","szt.","15","","","","",""),
                            false)),

                    // zaplata
                    new Frame(new TRAN_PAY(new Payment("0","15","15","Gotówka"))),

                    new Frame(new TRAN_END(new Summary("15","15")))
            });

            try {
                // Unlike the single-frame runners, the connection is released through
                // SocketManager.close, and the inner catch closes it as well, so the manager is
                // closed whether or not sending succeeds. The outer catch only prints what
                // escapes, such as an exception thrown by close.
                FramesSender szablon = new FramesSender(socket,
                        jeden_grosz,
                        response);
                sm.close();
            } catch (Exception e) {
                e.printStackTrace();
                sm.close();
            }
        } catch (Exception ioe) {
            ioe.printStackTrace();
        }
    }

    @Override
    public IResponse getResponse() {
        return response;
    }

    /**
     * Runs the test receipt against a fixed host and port, then prints the description of the
     * error object held by the response.
     */
    public static void main(String args[]){
        PrintTestParagon paragon = new PrintTestParagon(new SocketManager("203.0.113.96", 6666));
        paragon.run_command();
        IResponse resp = paragon.getResponse();
        System.out.println(resp.getError().getDesc());
    }
}
