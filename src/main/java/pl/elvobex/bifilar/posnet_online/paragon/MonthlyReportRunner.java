/*
 * Requests a monthly report by wrapping the caller's data string in a MonthlyReport command and
 * sending it as one frame over a socket from the SocketManager. The string is stored at
 * construction and reused unchanged on every run. The reply goes into a new CommonResponse for
 * each run, which getResponse returns and which is null before the first run.
 */
package pl.elvobex.bifilar.posnet_online.paragon;

import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;

import pl.elvobex.bifilar.posnet_online.commands.MonthlyReport;
import pl.elvobex.bifilar.posnet_online.frame.Frame;
import pl.elvobex.bifilar.posnet_online.frame.FramesSender;
import pl.elvobex.bifilar.posnet_online.frame.IResponsable;
import pl.elvobex.bifilar.posnet_online.response.CommonResponse;
import pl.elvobex.bifilar.posnet_online.response.IResponse;
import pl.elvobex.bifilar.posnet_online.utils.SocketManager;

public class MonthlyReportRunner implements IResponsable{

    private SocketManager sm;
    private IResponse response;
    private String data;

    /**
     * The data string is kept as given; no check or conversion happens here, so its format is
     * whatever MonthlyReport accepts.
     */
    public MonthlyReportRunner(SocketManager sm, String data) {
        this.sm = sm;
        this.data = data;
    }

    public void run_command() {
        Socket sc = null;
        response = new CommonResponse();
        try {
            sc = sm.getSocket();
            // The only frame carries the stored data; the socket is closed once the FramesSender
            // constructor returns.
            FramesSender szablon = new FramesSender(sc,
                    Arrays.asList(new Frame[]{new Frame(new MonthlyReport(data))}),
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
     * Manual entry point that passes an empty data string as is and prints nothing about the
     * result.
     */
    public static void main(String[] args) throws IOException {
        System.out.println("MonthlyReportRunner");
        SocketManager sm = new SocketManager("203.0.113.155", 6666);
        String data = "";
        MonthlyReportRunner dr = new MonthlyReportRunner(sm,data);
        dr.run_command();
    }

}
