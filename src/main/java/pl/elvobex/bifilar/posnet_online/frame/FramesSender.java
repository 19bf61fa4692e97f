/*
 * Sends a list of prepared frames to a printer over either a TCP socket or a jssc serial port, and
 * hands each reply to an IResponse. Each constructor stores its channel and starts sending at
 * once. Frames go out one at a time, and the reply to a frame is read before the next frame is
 * written. A 400 ms pause comes before every fifth frame, starting with the first. Both paths feed
 * the reply through the shared DataInputStream field in, which read_response splits on tabs and
 * turns into either an Error or a parse call on the response.
 */
package pl.elvobex.bifilar.posnet_online.frame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortTimeoutException;

import pl.elvobex.bifilar.app.AppProperties;
import pl.elvobex.bifilar.posnet_online.errors.Error;
import pl.elvobex.bifilar.posnet_online.errors.Errors;
import pl.elvobex.bifilar.posnet_online.errors.Errors30;
import pl.elvobex.bifilar.posnet_online.response.IResponse;
import pl.elvobex.bifilar.posnet_online.utils.ZS;
import pl.elvobex.bifilar.sdf.BufferLogger;

public class FramesSender {

    private static final Logger log = Logger.getLogger(FramesSender.class.getName());

    private Socket socket;

    private SerialPort sl;

    private List<Frame> frames;

    private OutputStream outToPrinter;
    private DataOutputStream out;

    private InputStream inFromServer;
    /**
     * Source of replies for read_response: the socket stream on TCP, or, on the serial path, a new
     * stream per frame over the bytes collected up to ETX.
     */
    private DataInputStream in;

    private Error error;

    /**
     * Opens both socket streams and sends every frame before returning; an IOException while
     * getting the streams is logged and nothing is sent.
     */
    public FramesSender(Socket socket, List<Frame> frames, IResponse response) {

        this.socket = socket;
        this.frames = frames;

        try {
            outToPrinter = socket.getOutputStream();
            out = new DataOutputStream(outToPrinter);

            inFromServer = socket.getInputStream();
            in = new DataInputStream(inFromServer);

            send(response);

        } catch (IOException ex) {
            log.log(Level.SEVERE, ex.getMessage(), ex);
        }
    }

    /**
     * No streams are opened here, since send_sl writes through the SerialPort directly and builds
     * the input stream for each reply.
     */
    public FramesSender(SerialPort sl, List<Frame> frames, IResponse response) {
        
        this.frames = frames;

        this.sl = sl;

        send_sl(response);
    }
    
    private void sendframes(Frame frame, IResponse response) {

        System.out.println("-->" + frame.getCommand().getCommand() + " / " + frame.getFrame().size());

        for (int i = 0; i < frame.getFrame().size(); i++) {
            System.out.print(frame.getFrame().get(i));
        }
        System.out.println("");

        // Each frame byte is written separately; an IOException on one byte is logged and the
        // remaining bytes are still written.
        frame.getFrame().stream().forEach((t) -> {
            try {
                out.write((byte) t);
            } catch (IOException ex) {
                log.log(Level.SEVERE, ex.getMessage(), ex);
            }
        });

        try {
            out.flush();
        } catch (IOException ex) {
                log.log(Level.SEVERE, ex.getMessage(), ex);
        }

        // Reading the reply here keeps sending in lockstep: the next frame is not written until
        // this reply has been read up to ETX or end of stream.
        read_response(response);
    }

    public void send(IResponse response) {
        try {
            for (int i = 0; i < frames.size(); i++) {

                // Pauses 400 ms before frames 0, 5, 10 and so on; for 12 frames that is three
                // pauses, before frames 0, 5 and 10.
                if (i % 5 == 0) {
                    try {
                        Thread.sleep(400);
                    } catch (InterruptedException ex) {
                        log.log(Level.SEVERE, ex.getMessage(), ex);
                    }

                }

                sendframes(frames.get(i), response);

            }

            // Closing the data streams closes the socket streams they wrap, and with them the
            // socket, so one socket carries one frame list.
            out.close();
            in.close();

        } catch (IOException ex) {
            log.log(Level.SEVERE, ex.getMessage(), ex);
        }
    }

    /**
     * Same pacing as send, but nothing is closed afterwards; the serial port is left open.
     */
    public void send_sl(IResponse response) {

        for (int i = 0; i < frames.size(); i++) {

            if (i % 5 == 0) {
                try {
                    Thread.sleep(400);
                } catch (InterruptedException ex) {
                    log.log(Level.SEVERE, ex.getMessage(), ex);
                }

            }

            sendframes_sl(frames.get(i), response);

        }
    }
    
    private void sendframes_sl(Frame frame, IResponse response) {

        BufferLogger.log("-->" + frame.getCommand().getCommand());

        // If the port is not open the frame is skipped with only a log line, and the response is
        // left unchanged.
        if (sl.isOpened()) {
            // Unboxes the List<Byte> frame into a byte array because SerialPort.writeBytes takes
            // byte[].
            byte[] bb = new byte[frame.getFrame().size()];
            int i = 0;
            for (Byte f : frame.getFrame()) {
                bb[i++] = f.byteValue();
            }

            BufferLogger.log("Dane : " + bb);

            try {
                sl.writeBytes(bb);
            } catch (SerialPortException e) {
                 BufferLogger.log("Wyjątek: SerialPortException");
                 BufferLogger.log("komunikat: " + e.getMessage());
                 log.log(Level.SEVERE, e.getMessage(), e);
            }
            BufferLogger.log("");

            byte[] odpowiedz;

            String val = "";

          // Read timeout in ms comes from the readFromPortTimeout property, falling back to 100
          // when the property is an empty string.
          String sT = AppProperties.get("readFromPortTimeout");
          int T = 100;
          if (!sT.equals("")) T = Integer.parseInt(sT);
          
          String config_values = "T: " + T;
          BufferLogger.log(config_values);
          // Replies are read one byte per readBytes call.
          int BYTES_COUNT = 1;

            odpowiedz = null;
            try {
                try {
                    // On timeout jssc throws SerialPortTimeoutException, which is logged here, so
                    // odpowiedz stays null and the retry branch below runs.
                    odpowiedz = sl.readBytes(BYTES_COUNT, T); // czeka T ms

                } catch (SerialPortTimeoutException e) {
                    BufferLogger.log("Wyjątek: SerialPortTimeoutException");
                    log.log(Level.SEVERE, e.getMessage(), e);
                }

                if (odpowiedz != null) {

                    StringBuilder result = new StringBuilder();
                    for (int yy = 0; yy < odpowiedz.length - 1; yy++) {
                        result.append(odpowiedz[yy]);
                        result.append(",");
                    }

                    // Only the first received byte is logged, as two hex digits.
                    val = String.format("%02x", odpowiedz[0]);
                    BufferLogger.log("odebrane: "  + val);

                } else {

                    BufferLogger.log("Timeout x10. Ponowna próba odczytu.");

                    // The second attempt waits ten times as long, e.g. 100 ms then 1000 ms, and
                    // the raised T also applies to the remaining bytes of this frame's reply.
                    T *= 10;
                    config_values = "T: " + T;
                    BufferLogger.log(config_values);
                    
                    odpowiedz = null;
                    try {
                        odpowiedz = sl.readBytes(BYTES_COUNT, T); // czeka T * 10 ms

                    } catch (SerialPortTimeoutException e) {
                        BufferLogger.log("Wyjątek (timeout): SerialPortTimeoutException");
                        log.log(Level.SEVERE, e.getMessage(), e);
                    }

                    if (odpowiedz != null) {

                        StringBuilder result = new StringBuilder();
                        for (int yy = 0; yy < odpowiedz.length - 1; yy++) {
                            result.append(odpowiedz[yy]);
                            result.append(",");
                        }

                        val = String.format("%02x", odpowiedz[0]);
                        BufferLogger.log("odebrane: " + val);

                    } else {
                        BufferLogger.log("Nie nic ma do odczytania");
                    }
                }

                // Collects the reply byte by byte, starting with the byte already read, until ETX
                // arrives; each further byte waits up to T ms, and a timeout there goes to the
                // outer SerialPortTimeoutException handler without parsing.
                if (odpowiedz != null) { // reszta ramki odpowiedzi, do ETX
                    ByteArrayOutputStream ramka = new ByteArrayOutputStream();
                    ramka.write(odpowiedz[0]);
                    while (odpowiedz[0] != ZS.ETX) {
                        odpowiedz = sl.readBytes(BYTES_COUNT, T);
                        ramka.write(odpowiedz[0]);
                    }
                    in = new DataInputStream(new ByteArrayInputStream(ramka.toByteArray()));
                    read_response(response);
                }
            } catch (SerialPortException e) {
                BufferLogger.log("Wyjątek: SerialPortException");
                log.log(Level.SEVERE, e.getMessage(), e);
            } catch (SerialPortTimeoutException e) {
                BufferLogger.log("Wyjątek (timeout): SerialPortTimeoutException");
                log.log(Level.SEVERE, e.getMessage(), e);
            }

        } else {
            BufferLogger.log("port nie jest otwarty lub w użyciu");
        } // jeżeli jest otwarty
    }

    /**
     * Reads up to and including ETX or end of stream, splits the text on tabs, and either records
     * a printer error or lets the response parse the fields.
     */
    private void read_response(IResponse response) {

        int cnt = 0;

        // Starts at 100 chars and doubles when full, e.g. the 101st char grows it to 200; unused
        // slots stay '\0' and are removed by trim.
        char resp_buf[] = new char[100];

        try {

            int data = in.read();
            while (data != -1) {

                if (cnt == resp_buf.length) {
                    resp_buf = Arrays.copyOf(resp_buf, resp_buf.length * 2);
                }
                resp_buf[cnt] = (char) data;
                // The ETX char is stored before breaking, so it is part of the text that gets
                // split.
                if (data == ZS.ETX) {
                    break;
                }

                data = in.read();
                cnt++;
            }

            String resp = new String(resp_buf).trim();

            String[] arr = resp.split("\t");

            // Replies with fewer than two tab-separated fields are ignored: no error is set and
            // parse is not called.
            if (arr.length >= 2) {

                // informacja o bledzie
                int indx = arr[1].indexOf("?");
                // A '?' in the second field marks an error reply, and its digits give the code,
                // e.g. a second field of ?1 yields code 1.
                if (indx > -1) {

                    int code = Integer.parseInt(arr[1].replace("?", ""));

                    Error error = null;
                    
                    // Codes 1 to 29 are looked up in Errors and 30 or more in Errors30; zero or a
                    // negative code finds nothing and becomes an unknown error below.
                    if (code > 0 && code < 30) {
                        error = Errors.getInstance().find(code);
                    } else if (code >= 30) {
                        error = Errors30.getInstance().find(code);
                    }


                    // A missing entry, or one whose code is 0, is replaced by an Error carrying
                    // the raw code and a generic description, so the response still gets the
                    // printer's number.
                    if (error == null || error.getCode() == 0) {
                        System.err.println("Nieznany błąd");
                        error = new Error(code, "", "Nieznany błąd " + code);
                    } else {
                        System.err.println(error.getCode() + " -> " + error.getDesc());
                    }
                    
                    response.setError(error);
                    
                    // Returns before parse, so the fields of an error reply are never handed to
                    // the response.
                    return;
                } else if (response.getError() == null) { // błąd wcześniejszej ramki zostaje
                    
                    response.setError(new Error(0, "", ""));
                }
                response.parse(arr);
            }

        } catch (IOException ex) {
            log.log(Level.SEVERE, ex.getMessage(), ex);
        }
    }

    public Error getError() {
        return error;
    }

}
