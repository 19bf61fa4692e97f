/*
 * Exposes printer operations as Undertow HTTP handlers that reply with JSON strings. The port
 * handlers (enum, open, send, recv, close and the CydavanDr type query) share one port through the
 * static fields sl, serial_port and openedPort, so a caller opens a port, exchanges hex-encoded
 * bytes through it and closes it, with only one port name held at a time. The Stx, PosnetOnline
 * and Novitus handlers instead read a JSON command or receipt from the dane parameter, talk to a
 * printer over a TCP socket or a COM port opened for that request, and release it before replying.
 * The rest list print services, print a document, sleep or report the read timeout setting.
 */
package pl.elvobex.bifilar.server.handlers;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;
import io.undertow.util.Headers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortTimeoutException;

import org.json.JSONObject;

import pl.com.cydavan.CydavanDr;
import pl.com.cydavan.stx.enums.AmountOrPercent;
import pl.com.cydavan.stx.enums.CalligraphyStyle;
import pl.com.cydavan.stx.enums.DiscountOrSurcharge;
import pl.com.cydavan.stx.enums.PaymentData;
import pl.com.cydavan.stx.enums.PaymentKind;
import pl.com.cydavan.stx.enums.PaymentOrChange;
import pl.com.cydavan.stx.enums.PaymentSetOrAddOrSubtract;
import pl.com.cydavan.stx.enums.PrinterLine;
import pl.com.cydavan.stx.enums.ReceiptItem;
import pl.com.cydavan.stx.enums.TaxRateSymbol;
import pl.com.cydavan.stx.enums.TextJustification;
import pl.com.cydavan.stx.exceptions.PrinterException;
import pl.elvobex.bifilar.app.AppProperties;
import pl.elvobex.bifilar.misc.Library;
import pl.elvobex.bifilar.novitus_xml.Novitus;
import pl.elvobex.bifilar.posnet_online.commands.Beep;
import pl.elvobex.bifilar.posnet_online.commands.DrawerStatus;
import pl.elvobex.bifilar.posnet_online.commands.MonthlyReport;
import pl.elvobex.bifilar.posnet_online.commands.OpenDrawer;
import pl.elvobex.bifilar.posnet_online.commands.Printer;
import pl.elvobex.bifilar.posnet_online.commands.Status;
import pl.elvobex.bifilar.posnet_online.commands.StatusTransakcji;
import pl.elvobex.bifilar.posnet_online.commands.TRAN_CANCEL;
import pl.elvobex.bifilar.posnet_online.elements.BillLine;
import pl.elvobex.bifilar.posnet_online.frame.Frame;
import pl.elvobex.bifilar.posnet_online.frame.FramesSender;
import pl.elvobex.bifilar.posnet_online.paragon.BeepRunner;
import pl.elvobex.bifilar.posnet_online.paragon.MonthlyReportRunner;
import pl.elvobex.bifilar.posnet_online.paragon.OpenDrawerRunner;
import pl.elvobex.bifilar.posnet_online.paragon.Paragon;
import pl.elvobex.bifilar.posnet_online.paragon.ParagonDane;
import pl.elvobex.bifilar.posnet_online.paragon.TranStatusRunner;
import pl.elvobex.bifilar.posnet_online.response.IResponse;
import pl.elvobex.bifilar.posnet_online.response.PrinterResponse;
import pl.elvobex.bifilar.posnet_online.utils.Grosze;
import pl.elvobex.bifilar.posnet_online.utils.SocketManager;
import pl.elvobex.bifilar.posnet_online.utils.ZS;
import pl.elvobex.bifilar.sdf.BufferLogger;
import pl.elvobex.bifilar.sdf.SerialLink;
import pl.elvobex.bifilar.sdf.consts.Codes;
import pl.elvobex.bifilar.sdf.drukarka.DefinicjaPortu;
import pl.elvobex.bifilar.sdf.drukarka.TypyDrukarek;
import pl.elvobex.bifilar.sdf.cydavan.Cydavan;
import pl.elvobex.bifilar.sdf.cydavan.PortCydavan;
import pl.elvobex.bifilar.sdf.posnet.PortPosnet;
import pl.elvobex.bifilar.sdf.usb_printing.UsbPrintingService;
import pl.elvobex.bifilar.server.temp.JSONResponse;

/**
 * Has only static members. Every handler is a static nested class, so it can be built and
 * registered without a PrintingHandlers instance, and all handlers read and write the same three
 * port fields declared below.
 */
public class PrintingHandlers
{
    private static final Logger log = Logger.getLogger(PrintingHandlers.class.getName());

    /**
     * Holds the SerialLink used by EnumHandler, DajTypDrukarkiCydavanHandler, SendHandler and
     * CloseHandler. Whichever of the first two runs while it is null loads the native libraries
     * and creates and initialises it. OpenHandler replaces it with a fresh one each time it opens
     * a name containing lp. SendHandler also locks on it for writes when serial_port is null.
     */
    private static SerialLink sl = null;
    /**
     * Holds the jSSC port that OpenHandler opens for names without lp. SendHandler prefers it over
     * sl, and RecvHandler reads only from it. CloseHandler closes it but keeps the reference, and
     * OpenHandler replaces it on the next serial open, so a non-null value alone does not show
     * that the port is open.
     */
    private static SerialPort serial_port = null;
    /**
     * Name of the port currently held, or null when none is. While it is set, OpenHandler and
     * DajTypDrukarkiCydavanHandler reject any different name with ERROR_OPENED_PORT and skip
     * reopening the same name. CloseHandler clears it, and so does a failed serial open in
     * OpenHandler, which lets the next open try again.
     */
    private static String openedPort = null;

    /**
     * Builds a success reply with Codes.RESPONSE_OK, the message and an optional list of port
     * names. The last getJSON argument is always empty here, unlike handlers that call getJSON
     * directly to return a value such as the printer type or a received byte.
     */
    private static String responseOK(String msg, String[] ports)
    {
        return JSONResponse.getJSON(Codes.RESPONSE_OK, msg, ports, "");
    }

    /**
     * Turns a posnet_online response into the reply body. Only an error code above zero counts as
     * failure: it sets HTTP 500 on the exchange as a side effect and returns error "1" with the
     * error description. Zero or any negative code yields the fixed OK body and leaves the status
     * alone. Callers must pass the live exchange because of that status change.
     */
    private static String posnet_response(IResponse resp, HttpServerExchange exchange)
    {
        pl.elvobex.bifilar.posnet_online.errors.Error error = resp.getError();
        String response;
        if (error.getCode() > 0)
        {
            exchange.setStatusCode(500);
            // JSONObject.quote wraps the description in double quotes and escapes quotes,
            // backslashes and control characters, so a description such as a"b stays valid JSON
            // inside this hand-built string.
            response = "{\"error\" : \"1\",\"msg\" : " + JSONObject.quote(error.getDesc()) + "}";
        }
        else
        {
            response = "{\"error\" : \"0\",\"msg\" : \"OK.\"}";
        }
        return response;
    }

    /**
     * Reply for a missing query parameter, using Codes.ERROR_PARAM and a message that names the
     * parameter. Callers set status 400 themselves before sending.
     */
    private static String paramError(String param_name)
    {
        return JSONResponse.getJSON(Codes.ERROR_PARAM, "brak parametru "+param_name, null, "");
    }
    /**
     * Reply for a parameter that is present but malformed (odd hex length, non-hex digits,
     * non-numeric retry count), using Codes.ERROR_SYNTAX_PARAM. As with paramError, the caller
     * sets the 400 status.
     */
    private static String paramSyntaxError(String msg)
    {
        return JSONResponse.getJSON(Codes.ERROR_SYNTAX_PARAM, msg, null, "");
    }

    /**
     * Maps the PTU text of a receipt line to the printer library's TaxRateSymbol. The StxHandler,
     * StxDumpHandler and PosnetOnline DRUKUJ paths each create one per request.
     */
    private static class VAT {

        /**
         * Matches only the exact upper-case letters A to G. Anything else falls to the default and
         * returns TaxRateSymbol.A: lower-case "b", an empty string or a rate written as a number
         * like "23". So an unexpected symbol is printed under rate A rather than rejected. A null
         * argument makes the string switch throw NullPointerException.
         */
        public TaxRateSymbol dajSymbol(String stawka) {
            TaxRateSymbol v = TaxRateSymbol.A;
            switch (stawka)
            {
                case "A":
                    v = TaxRateSymbol.A;
                    break;
                case "B":
                    v = TaxRateSymbol.B;
                    break;
                case "C":
                    v = TaxRateSymbol.C;
                    break;
                case "D":
                    v = TaxRateSymbol.D;
                    break;
                case "E":
                    v = TaxRateSymbol.E;
                    break;
                case "F":
                    v = TaxRateSymbol.F;
                    break;
                case "G":
                    v = TaxRateSymbol.G;
                    break;
                default:
                    break;
            }
            return v;
        }
    }

    /**
     * Lists the available ports. It needs no open port and never changes openedPort or
     * serial_port; it only creates sl if it does not exist yet.
     */
    public static class EnumHandler implements HttpHandler
    {
        @Override
        public void handleRequest(HttpServerExchange exchange)
        {
            // HandlerUtils.AC_HEADER is set to * before any check, so early error replies carry it
            // too. Every handler in this class does this first.
            exchange.getResponseHeaders().put(HandlerUtils.AC_HEADER, "*");
            exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "text/plain");
            // The native libraries are loaded and sl is created once for the process.
            // DajTypDrukarkiCydavanHandler repeats the same lazy setup, so either handler may be
            // the first to run.
            if (sl==null)
            {
                Library.loadLibrary("rxtxSerial");
                Library.loadLibrary("rxtxParallel");

                sl = new SerialLink();
                sl.init();
            }
            // The string from EnumPorts2 is split on colons into the ports array of the reply. For
            // example, "COM1:COM3" becomes ["COM1","COM3"], and an empty string becomes a
            // one-element array holding "".
            String sPorts = sl.EnumPorts2();
            BufferLogger.log("enum: "+sPorts);
            exchange.getResponseSender().send(PrintingHandlers.responseOK("porty odczytane prawidłowo", sPorts.split(":")));
        }
    }

    /**
     * Asks the device on port p for its type through CydavanDr and sl, and returns the type as the
     * reply's value field. If no port is held yet, it opens the port through sl with a PortCydavan
     * definition and leaves it open afterwards, so CloseHandler is needed to release it.
     */
    public static class DajTypDrukarkiCydavanHandler implements HttpHandler
    {
        @Override
        public void handleRequest(HttpServerExchange exchange)
        {
            exchange.getResponseHeaders().put(HandlerUtils.AC_HEADER, "*");
            Map<String, Deque<String>> params = exchange.getQueryParameters();

            if (!params.containsKey("p"))
            {
                exchange.setStatusCode(400);
                exchange.getResponseSender().send(PrintingHandlers.paramError("p"));
                return;
            }
            String port = params.get("p").getFirst();

            if (sl==null)
            {
                Library.loadLibrary("rxtxSerial");
                Library.loadLibrary("rxtxParallel");

                sl = new SerialLink();
                sl.init();
            }

            // Port gate shared with OpenHandler. A different name is refused with 400 and the held
            // name in the ports list. The same name skips opening and reuses whatever is already
            // open.
            if (openedPort!=null)
            {
                if (!openedPort.equals(port))
                {
                    exchange.setStatusCode(400);
                    exchange.getResponseSender().send(JSONResponse.getJSON(Codes.ERROR_OPENED_PORT, "aktualnie inny port jest otwarty", new String[] {openedPort}, ""));
                    return;
                }
            }
            else
            {
                // openedPort is set only after OpenName returns. From this point the name counts
                // as held, even though serial_port stays null on this path.
                sl.OpenName(port, new PortCydavan() );
                openedPort = port;
            }

            // The type string goes into the last getJSON argument, which most other replies leave
            // empty, and the ports list holds a single empty string.
            String typ_drukarki = new Cydavan().dajTypDrukarki(sl);
            exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "text/plain");
            exchange.getResponseSender().send(JSONResponse.getJSON(Codes.RESPONSE_OK,"Typ drukarki" , new String[] {""}, typ_drukarki));
        }
    }

    /**
     * Opens port p for later SendHandler and RecvHandler calls. For serial names, parameter d
     * picks the line setup by comparison with TypyDrukarek.CYDAVAN and TypyDrukarek.POSNET. Names
     * containing lp in any case go instead through a new SerialLink with no port definition.
     * Repeating the open for the held name succeeds without touching the port, and a different
     * name is refused until CloseHandler runs.
     */
    public static class OpenHandler implements HttpHandler
    {


        @Override
        public void handleRequest(HttpServerExchange exchange)
        {
            exchange.getResponseHeaders().put(HandlerUtils.AC_HEADER, "*");
            Map<String, Deque<String>> params = exchange.getQueryParameters();

            if (!params.containsKey("p"))
            {
                exchange.setStatusCode(400);
                exchange.getResponseSender().send(PrintingHandlers.paramError("p"));
                return;
            }
            String port = params.get("p").getFirst();

            if (!params.containsKey("d"))
            {
                exchange.setStatusCode(400);
                exchange.getResponseSender().send(PrintingHandlers.paramError("d"));
                return;
            }
            int drukarka = 0;
            // d is required but may be empty or the literal text "undefined"; both leave drukarka
            // at 0. Any other value goes through Integer.parseInt. On the serial path, a value
            // that matches neither printer constant is refused with ERROR_NO_PORT_DEF. The lp path
            // ignores d entirely.
            String typ = params.get("d").getFirst();
            if (!typ.equals("") && !typ.equals("undefined"))
            {
                drukarka = Integer.parseInt(typ);
            }

            if (openedPort!=null)
            {
                if (!openedPort.equals(port))
                {
                    exchange.setStatusCode(400);
                    exchange.getResponseSender().send(JSONResponse.getJSON(Codes.ERROR_OPENED_PORT, "aktualnie inny port jest otwarty", new String[] {openedPort}, ""));
                    return;
                }
            }
            else
            {
                // The test works on the lower-cased name. For example, "LPT1" and "/dev/lp0" take
                // the SerialLink branch below, while "COM3" and "/dev/ttyUSB0" take the jSSC
                // branch.
                if (!port.toLowerCase().contains("lpt") && !port.toLowerCase().contains("lp"))
                {
                    DefinicjaPortu port_def = null;
                    if (drukarka==TypyDrukarek.CYDAVAN)
                    {
                        port_def = new PortCydavan();
                    }
                    else if (drukarka==TypyDrukarek.POSNET)
                    {
                        port_def = new PortPosnet();
                    }
                    else
                    {
                        exchange.setStatusCode(400);
                        exchange.getResponseSender().send(JSONResponse.getJSON(Codes.ERROR_NO_PORT_DEF, "brak definicji portu szeregowego (Posnet lub Cydavan)", new String[] {openedPort}, ""));
                        return;
                    }
                    if (port_def!=null)
                    {
                        // openedPort is recorded before the port is opened. The catch below resets
                        // it to null, so a failed open never leaves the name held.
                        openedPort = port;

                        try {
                            serial_port = new SerialPort(port);
                            serial_port.openPort();//Open port
                            serial_port.setParams(SerialPort.BAUDRATE_9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
                            // setFlowControlMode replaces the previous mask rather than adding to
                            // it. A POSNET definition therefore ends with XON/XOFF on input, and a
                            // CYDAVAN definition ends with RTS/CTS on input only. Both share 9600
                            // baud, 8 data bits, 1 stop bit and no parity.
                            serial_port.setFlowControlMode(SerialPort.FLOWCONTROL_XONXOFF_IN);
                            if (drukarka==TypyDrukarek.CYDAVAN)
                            {
                                serial_port.setFlowControlMode(SerialPort.FLOWCONTROL_RTSCTS_IN);
                            }

                            BufferLogger.log("port otwarty: "+serial_port.getPortName());
                        }
                        catch (SerialPortException e)
                        {
                            // Cleanup order matters. The port is closed if the failure came after
                            // openPort succeeded, for example in setParams. Then both shared
                            // fields are cleared so later requests see no open port. The reply
                            // uses code 2 with the library message and the requested name.
                            log.log(Level.SEVERE,e.getMessage(),e);
                            try
                            {
                                if (serial_port.isOpened())
                                {
                                    serial_port.closePort();
                                }
                            }
                            catch (SerialPortException se)
                            {
                                log.log(Level.SEVERE,se.getMessage(),se);
                            }
                            serial_port = null;
                            openedPort = null;
                            exchange.setStatusCode(500);
                            exchange.getResponseSender().send(JSONResponse.getJSON(2, "Błąd otwierania portu." + e.getMessage(), new String[] {port}, ""));
                            return;
                        }
                    }
                }
                else
                {
                    // This branch builds a new SerialLink each time, replacing any existing sl. It
                    // loads only the parallel library and opens the name with a null definition.
                    // serial_port is not touched here, and SendHandler falls back to sl only while
                    // serial_port is null.
                    Library.loadLibrary("rxtxParallel");

                    sl = new SerialLink();
                    sl.init();
                    sl.OpenName(port, null);
                    openedPort = port;
                }
            }

            exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "text/plain");
            exchange.getResponseSender().send(responseOK("porty prawidłowo otwarte", new String[] {port}));
        }
    }

    /**
     * Writes the bytes given as hex text in b to the held port and replies with the count. Checks
     * run in order: some port state must exist, then b must be present, have even length and
     * contain only hex pairs. Nothing is written until all of these pass.
     */
    public static class SendHandler implements HttpHandler
    {
        @Override
        public void handleRequest(HttpServerExchange exchange)
        {
            exchange.getResponseHeaders().put(HandlerUtils.AC_HEADER, "*");

            String response = null;
            // The request is refused only when all three port fields are empty. Any one of them
            // being set lets it through to the branches below.
            if (openedPort==null && serial_port == null && sl==null)
            {
                exchange.setStatusCode(400);
                exchange.getResponseSender().send(JSONResponse.getJSON(Codes.NO_OPENED_PORT, "nie ma otwartego portu", null, ""));
                return;
            }

            Map<String, Deque<String>> params = exchange.getQueryParameters();

            if (!params.containsKey("b"))
            {
                exchange.setStatusCode(400);
                exchange.getResponseSender().send(PrintingHandlers.paramError("b"));
                return;
            }
            String b = params.get("b").getFirst();

            // Each byte takes exactly two hex digits. An odd length such as "1B4" cannot be split
            // into pairs, so it is refused before parsing.
            if (b.length() %2 > 0)
            {
                exchange.setStatusCode(400);
                exchange.getResponseSender().send(PrintingHandlers.paramSyntaxError("zła dlugosc b, przyjmuje parzyste"));
                return;
            }
            int[] bufor = new int[b.length()/2];
            try
            {
                // Consumes two characters per byte, so "1B40FF" gives {27, 64, 255}. The (byte)
                // cast at write time turns 255 into -1, which is the same bit pattern 0xFF on the
                // wire. A pair such as "G1" makes parseInt throw, and the whole request is refused
                // before anything is sent.
                for (int i = 0; i < b.length(); i += 2) {
                    bufor[i/2] = Integer.parseInt(b.substring(i, i + 2), 16);
                }
            }
            catch (Exception e)
            {
                exchange.setStatusCode(400);
                exchange.getResponseSender().send(PrintingHandlers.paramSyntaxError("zawartosc b to nie liczba Hex"));
                return;
            }

            // serial_port takes precedence over sl when both are set.
            if (serial_port != null)
            {
                // Locking on the shared port object keeps the bytes of two concurrent SendHandler
                // requests from interleaving on the line.
                synchronized (serial_port)
                {
                    try
                    {
                        for (int i = 0; i< bufor.length; i++)
                        {
                            serial_port.writeByte((byte) bufor[i]);
                        }
                        BufferLogger.log("wysłane: " + Arrays.toString(bufor));
                        response = PrintingHandlers.responseOK("wysłano "+ bufor.length+" bajtów", null);
                    }
                    catch (SerialPortException e)
                    {
                        log.log(Level.SEVERE,e.getMessage(),e);
                        exchange.setStatusCode(500);
                        response = JSONResponse.getJSON(2, "Błąd zapisu do portu." + e.getMessage(), null, "");
                    }
                }
            }
            else if (sl!=null)
            {
                // The same per-request locking applies on the SerialLink path. WriteByte is called
                // once per byte, and no sent-bytes log entry is written here.
                synchronized (sl)
                {
                    for (int i = 0; i< bufor.length; i++)
                    {
                        sl.WriteByte((byte) bufor[i]);
                    }
                    response = PrintingHandlers.responseOK("wysłano "+ bufor.length+" bajtów", null);
                }
            }
            else
            {
                // Reached only when openedPort is set but both port objects are null. The reply
                // still uses RESPONSE_OK, with a message that no COM or LPT port was opened.
                response = PrintingHandlers.responseOK("Port COM lub LPT nie został otwarty", null);
            }

            exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "text/plain");
            exchange.getResponseSender().send(response);
        }
    }

    /**
     * Decodes the hex text in b the same way SendHandler does and writes the bytes to output.dat
     * in the process's working directory, replacing any earlier file. It neither uses nor needs an
     * open port.
     */
    public static class Write2fileHandler implements HttpHandler
    {
        @Override
        public void handleRequest(HttpServerExchange exchange)
        {
            exchange.getResponseHeaders().put(HandlerUtils.AC_HEADER, "*");
            File file = new File("output.dat");

            String response = null;
            Map<String, Deque<String>> params = exchange.getQueryParameters();

            if (!params.containsKey("b"))
            {
                exchange.setStatusCode(400);
                exchange.getResponseSender().send(PrintingHandlers.paramError("b"));
                return;
            }
            // b is trimmed first, so surrounding spaces do not count toward the length. Blank
            // input skips file handling entirely and replies OK with a nothing-to-send message,
            // leaving any previous output.dat as it was.
            String b = params.get("b").getFirst().trim();

            if (!b.isEmpty())
            {
                // The file is deleted and recreated empty before b is validated. A request with
                // odd length or bad hex therefore replies 400 but still leaves an empty output.dat
                // behind.
                if (file.exists())
                {
                    file.delete();
                }
                try {
                    file.createNewFile();
                    OutputStream output = new FileOutputStream(file);
                    // The stream is closed on each early return so the file handle is released
                    // before the 400 reply.
                    if (b.length() % 2 > 0)
                    {
                        output.close();
                        exchange.setStatusCode(400);
                        exchange.getResponseSender().send(PrintingHandlers.paramSyntaxError("zła dlugosc b, przyjmuje parzyste"));
                        return;
                    }
                    int[] bufor = new int[b.length()/2];
                    try
                    {
                        for (int i = 0; i < b.length(); i += 2) {
                            bufor[i/2] = Integer.parseInt(b.substring(i, i + 2), 16);
                        }
                    }
                    catch (Exception e)
                    {
                        output.close();
                        exchange.setStatusCode(400);
                        exchange.getResponseSender().send(PrintingHandlers.paramSyntaxError("zawartosc b to nie liczba Hex"));
                        return;
                    }
                    BufferLogger.log(Arrays.toString(bufor));
                    for (int i = 0; i< bufor.length; i++)
                    {
                        output.write((byte) bufor[i]);
                    }
                    output.close();
                } catch (IOException e)
                {
                    log.log(Level.SEVERE,e.getMessage(),e);
                }
                response = PrintingHandlers.responseOK("wysłano bajty", null);
            }
            else
            {
                response = PrintingHandlers.responseOK("brak danych do wysłania", null);
            }


            exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "text/plain");
            exchange.getResponseSender().send(response);
        }
    }

    /**
     * Reads at most one byte from serial_port and returns it as two lowercase hex digits, or "-"
     * when nothing arrives. It waits the configured timeout, then once more with ten times that
     * timeout. Only the jSSC port counts, so a port held through sl alone gets the no-open-port
     * reply.
     */
    public static class RecvHandler implements HttpHandler
    {
        @Override
        public void handleRequest(HttpServerExchange exchange)
        {
            exchange.getResponseHeaders().put(HandlerUtils.AC_HEADER, "*");
            Map<String, Deque<String>> params = exchange.getQueryParameters();

            int retries = 1;
            String r = params.containsKey("r") ? params.get("r").getFirst() : null;
            // r is optional. When given, it must parse as an integer, or the request is refused
            // with 400 before any port access. An absent or empty r leaves retries at 1.
            if (r != null && r.length()>0)
            {
                try
                {
                    retries = Integer.parseInt(r);
                }
                catch (Exception e)
                {
                        exchange.setStatusCode(400);
                        exchange.getResponseSender().send(PrintingHandlers.paramSyntaxError("zawartość r to nie liczba"));
                        return;
                }
            }

            if (openedPort!=null && serial_port!=null)
            {
                String val = "";
                // readFromPortTimeout is read on each request. An empty value keeps the 100 ms
                // default, and a non-numeric one makes parseInt throw.
                String sT = AppProperties.get("readFromPortTimeout");
                int T = 100;

                if (!sT.equals("")) {
                    T = Integer.parseInt(sT);
                }

                String config_values = "T: "+T;
                BufferLogger.log( config_values );

                int BYTES_COUNT = 1;
                byte[] odpowiedz = null;
                try {
                    try
                    {
                        // readBytes(count, timeout) blocks up to T ms and throws
                        // SerialPortTimeoutException if the byte has not arrived. The catch only
                        // logs, leaving odpowiedz null, which selects the retry branch below.
                        odpowiedz = serial_port.readBytes(BYTES_COUNT,T);
                    }
                    catch (SerialPortTimeoutException e)
                    {
                        BufferLogger.log("Wyjątek: SerialPortTimeoutException");
                        log.log(Level.SEVERE,e.getMessage(),e);
                    }
                    if (odpowiedz != null)
                    {
                        StringBuilder result = new StringBuilder();
                        for (int i = 0; i< odpowiedz.length-1; i++)
                        {
                                result.append(odpowiedz[i]);
                                result.append(",");
                        }
                        // %02X - Z jednobajtowej liczby int bez znaku - 2 znaki 0-FF, %04X - z dwubajtowej, %08X - z czterobajtowej liczby int bez znaku
                        String format = "%02x";
                        // %02x on a Byte prints its unsigned value in two lowercase digits, so 6
                        // gives "06" and -6 (0xFA on the wire) gives "fa". Only odpowiedz[0] is
                        // used, since one byte was requested.
                        val = String.format(format, odpowiedz[0]);
                        BufferLogger.log("odebrane: " + val);
                    }
                    else
                    {
                        BufferLogger.log("Timeout x10. Ponowna próba odczytu.");
                        // The second attempt waits ten times longer, so 100 ms becomes 1000 ms.
                        // config_values is rewritten so the reply message shows the timeout of the
                        // last attempt made.
                        T = T * 10;
                        config_values = "T: "+T;
                        BufferLogger.log( config_values );
                        odpowiedz = null;
                        try
                        {
                            odpowiedz = serial_port.readBytes(BYTES_COUNT,T);
                        }
                        catch (SerialPortTimeoutException e)
                        {
                            BufferLogger.log("Wyjątek (timeout): SerialPortTimeoutException");
                            log.log(Level.SEVERE,e.getMessage(),e);
                        }
                        if (odpowiedz != null)
                        {
                            StringBuilder result = new StringBuilder();
                            for (int i = 0; i< odpowiedz.length-1; i++) {
                                result.append(odpowiedz[i]);
                                result.append(",");
                            }
                            String format = "%02x";
                            val = String.format(format, odpowiedz[0]);
                            BufferLogger.log("odebrane: "+val);
                        }
                        else
                        {
                            BufferLogger.log("Nie nic ma do odczytania");
                        }
                    }
                }
                catch (SerialPortException e)
                {
                    // A SerialPortException from either read is logged, and the handler still
                    // replies with RECEIVED_VALUE carrying whatever val holds at that point.
                    BufferLogger.log("Wyjątek: SerialPortException");
                    log.log(Level.SEVERE,e.getMessage(),e);
                }

                // An empty val means no byte was read on either attempt, or the port failed. "-"
                // makes that explicit in the value field, which otherwise holds two hex digits.
                if (val.isEmpty())
                {
                    val = "-";
                }

                exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "text/plain");
                exchange.getResponseSender().send(JSONResponse.getJSON(Codes.RECEIVED_VALUE, "otrzymano odpowiedź ("+config_values+")",null , val));
            }
            else
            {
                exchange.setStatusCode(400);
                exchange.getResponseSender().send(JSONResponse.getJSON(Codes.NO_OPENED_PORT, "nie ma otwartego portu", null, ""));
                return;
            }
        }
    }

    /**
     * Reports the readFromPortTimeout property as "T=<ms>" in the value field. There is no default
     * here, unlike RecvHandler, so an empty or non-numeric property makes parseInt throw instead
     * of replying.
     */
    public static class TimepropHandler implements HttpHandler
    {
        @Override
        public void handleRequest(HttpServerExchange exchange)
        {
            exchange.getResponseHeaders().put(HandlerUtils.AC_HEADER, "*");
            exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "text/plain");

            String sT = AppProperties.get("readFromPortTimeout");
            int T = Integer.parseInt(sT);
            exchange.getResponseSender().send(JSONResponse.getJSON(Codes.RECEIVED_VALUE, "otrzymano odpowiedź",null , "T="+T));
        }
    }

    /**
     * Releases whatever the port handlers hold: the port behind sl and the jSSC port. It then
     * clears openedPort so a different name can be opened.
     */
    public static class CloseHandler implements HttpHandler
    {
        @Override
        public void handleRequest(HttpServerExchange exchange)
        {
            exchange.getResponseHeaders().put(HandlerUtils.AC_HEADER, "*");
            exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "text/plain");

            // Status 202 tells the caller there was nothing to close. This also covers openedPort
            // being set while neither port object exists.
            if (openedPort==null || (sl==null && serial_port==null))
            {
                exchange.setStatusCode(202); //ACCEPTED - brak potrzeby zamknięcia
                exchange.getResponseSender().send(JSONResponse.getJSON(Codes.NO_OPENED_PORT, "nie ma otwartego portu", null, ""));
                return;
            }

            // Both objects are closed when both exist, since OpenHandler's serial path and the
            // SerialLink paths can each leave one behind. The references themselves are kept; only
            // openedPort is reset.
            if (sl != null)
            {
                sl.ClosePort();
            }
            if (serial_port != null)
            {
                try
                {
                    serial_port.closePort();
                    BufferLogger.log("zamknięcie portu. czy port zamknięty? " + (serial_port.isOpened() ? "tak" : "nie") );
                }
                catch (SerialPortException e)
                {
                    log.log(Level.SEVERE,e.getMessage(),e);
                }
            }
            // openedPort is cleared even when closing serial_port threw, so the gate in
            // OpenHandler opens again whatever the close outcome.
            openedPort = null;

            exchange.getResponseSender().send(JSONResponse.getJSON(Codes.PORT_CLOSED, "port prawidłowo zamknięty", null, ""));
        }
    }

    /**
     * Blocks the handling thread for s milliseconds and then replies OK. A non-numeric s is logged
     * and the reply is still OK, with no pause. An interrupt ends the sleep early and is logged
     * the same way.
     */
    public static class SleepHandler implements HttpHandler
    {
        @Override
        public void handleRequest(HttpServerExchange exchange)
        {
            exchange.getResponseHeaders().put(HandlerUtils.AC_HEADER, "*");
            exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "text/plain");
            String response = "";
            Map<String, Deque<String>> params = exchange.getQueryParameters();

            if (!params.containsKey("s"))
            {
                exchange.setStatusCode(400);
                response = PrintingHandlers.paramError("s");
                exchange.getResponseSender().send(response);
                return;
            }

            String msS = params.get("s").getFirst();

            try
            {
                Thread.sleep(Integer.parseInt(msS));
            }
            catch (NumberFormatException | InterruptedException e) {
                log.log(Level.SEVERE,e.getMessage(),e);
            }

            response = PrintingHandlers.responseOK("OK", null);
            exchange.getResponseSender().send(response);
        }
    }

    /**
     * Prints a sales receipt through CydavanDr over TCP. The JSON in the form field dane supplies
     * PortName as host:port, the Pozycje array, NIPNabywcy, do_symbol and the gotowka, karta and
     * przelew amounts. The calls run in this order: open receipt, items, NIP, footer line,
     * payments, close receipt. The socket is closed in finally, and every outcome is a JSON body
     * with error "0" or "1".
     */
    public static class StxHandler implements HttpHandler
    {
        @Override
        public void handleRequest(HttpServerExchange exchange)
        {
            exchange.getResponseHeaders().put(HandlerUtils.AC_HEADER, "*");

            String response = "";
            exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "application/json");

            // Declared outside the try so that finally can close it whatever step failed.
            Socket client = null;

            try{
                // The whole body is read and parsed as form data, so dane must come in the request
                // body, not the query string.
                byte[] requestBytes = HandlerUtils.readDataFromInputStream(exchange.getInputStream());
                Map<String, String> params = HandlerUtils.parseRequestData(requestBytes);
                String dane = params.get("dane");
                JsonNode actualObj = parseJsonStringToObject(dane);
                JsonNode nip = null;
                JsonNode sp = null;
                JsonNode gotowka = null;
                JsonNode karta = null;
                JsonNode przelew = null;
                JsonNode numer = null;
                JsonNode zaliczka = null;

                BufferLogger.log("Przetwarzanie danych paragonu (STX)");
                JsonNode pozycje = actualObj.get("Pozycje");
                numer = actualObj.get("do_symbol");
                nip = actualObj.get("NIPNabywcy");
                sp = actualObj.get("SPlatnosci");
                gotowka = actualObj.get("gotowka");
                karta = actualObj.get("karta");
                przelew = actualObj.get("przelew");
                zaliczka = actualObj.get("zaliczka");

                // PortName must look like "host:9100": the text before the first colon is the host
                // and the text after it is the port. A value with no port, such as "host" or
                // "host:", leaves split with one element, so addr[1] throws and the generic catch
                // replies with the exception text. The explicit no-port message appears only when
                // the second element is empty, as in "host::9100".
                JsonNode adres_i_port = actualObj.get("PortName");
                String ip = "";
                int port = 0;
                if (adres_i_port.asText().length() > 0)
                {
                    String[] addr = adres_i_port.asText().split(":");
                    ip = addr[0].trim();
                    if (addr[1].length() > 0) {
                        port = Integer.parseInt(addr[1].trim());
                    }
                    else
                    {
                        throw new Exception("Brak zdefiniowanego portu w adresie drukarki fiskalnej");
                    }
                }
                else
                {
                    throw new Exception("Brak zdefiniowanego adresu drukarki fiskalnej");
                }

                VAT vat = new VAT();
                client = new Socket();
                InetSocketAddress isa = new InetSocketAddress(ip, port);
                // connect waits at most 5000 ms. A timeout surfaces as SocketTimeoutException and
                // gets the dedicated reply asking to check that the printer is on and configured.
                // A refused connection is a different IOException and falls to the generic catch.
                client.connect(isa, 5000);

                if( client.isConnected() ){
                    BufferLogger.log("Połączono z drukarką");
                }
                else{
                    BufferLogger.log("Nie połączono z drukarką");
                }
                // CydavanDr works on the socket's own streams, so it is usable only until finally
                // closes client.
                CydavanDr cydavanDr = new CydavanDr(client.getOutputStream(), client.getInputStream());
                cydavanDr.openReceipt();
                BufferLogger.log("Otwarcie paragonu");
                // If Pozycje exists but is not an array, the reply is the no-items error. If
                // Pozycje is missing, get returns null and isArray throws, which the generic catch
                // reports.
                if (pozycje.isArray())
                {
                    for (JsonNode pozycja : pozycje) {
                        String cena_str = pozycja.get("Cena").asText();
                        // Grosze.przelicz turns the decimal text into a String that must parse as
                        // an Integer, so ReceiptItem receives integer amounts. Cena, Wartosc and
                        // Ilosc all go through it. Text with a decimal comma such as "12,50" is
                        // rejected by new BigDecimal and ends the request in the generic catch.
                        Integer cena = Integer.parseInt(Grosze.przelicz(new BigDecimal(cena_str)));
                        BufferLogger.log("Cena :" + cena);
                        String cena_org = pozycja.get("CenaOrg").asText();
                        BigDecimal cena_org_locale = BigDecimal.valueOf(Double.parseDouble(cena_org));

                        String wartosc_str = pozycja.get("Wartosc").asText();
                        Integer wartosc_brutto= Integer.parseInt(Grosze.przelicz(new BigDecimal(wartosc_str)));
                        BufferLogger.log("Wartość :" + wartosc_str);
                        String wartosc_org = pozycja.get("WartoscOrg").asText();
                        BigDecimal wartosc_org_locale = BigDecimal.valueOf(Double.parseDouble(wartosc_org));
                        String rabat_proc = pozycja.get("RabatProc").asText();
                        BigDecimal RabatProcLocale = BigDecimal.valueOf(Double.parseDouble(rabat_proc));
                        String rabat_wart = pozycja.get("RabatWart").asText();
                        BigDecimal RabatWartLocale = BigDecimal.valueOf(Double.parseDouble(rabat_wart));

                        String stawka_vat = pozycja.get("PTU").asText();
                        BufferLogger.log("Stawka VAT :" + stawka_vat);


                        ReceiptItem itemToSell = new ReceiptItem();
                        itemToSell.setName(pozycja.get("Towar").asText());
                        itemToSell.setTaxRate(vat.dajSymbol(stawka_vat));
                        itemToSell.setPrice(cena);
                        BufferLogger.log("Towar :" + pozycja.get("Towar").asText());
                        String ilosc_str = pozycja.get("Ilosc").asText();
                        Integer  ilosc = Integer.parseInt(Grosze.przelicz(new BigDecimal(ilosc_str)));
                        BufferLogger.log("Towar :" + pozycja.get("Towar").asText());
                        itemToSell.setQuantity(ilosc);
                        // The quantity integer comes from the same Grosze.przelicz call as the
                        // amounts and is sent with a decimal point setting of 2.
                        itemToSell.setQuantityDecimalPoint(2);
                        itemToSell.setValue(wartosc_brutto);
                        itemToSell.setUnit(pozycja.get("Jm").asText());
                        BufferLogger.log("Towar :" + pozycja.get("Towar").asText());
                        BufferLogger.log(itemToSell.getName() + "|"  + itemToSell.getQuantity() + "|" + itemToSell.getUnit() +  "|" + itemToSell.getQuantity() +   "|" + itemToSell.getPrice() +   "|" + itemToSell.getValue() + "|");
                        BufferLogger.log("-----------------------------------------------------------------------------------");
                        // Each item is sent as soon as it is built, so a failure on a later item
                        // comes after the earlier ones have already been sent within the open
                        // receipt. The second argument is passed as null.
                        cydavanDr.addReceiptItem(itemToSell,null);
                    }

                    // NIP and the do_symbol footer line are optional in content but required as
                    // fields. Blank or whitespace-only text skips them, while a missing field
                    // leaves the node null and asText throws into the generic catch.
                    if (nip.asText().trim().length() > 0) {
                        cydavanDr.addNip(nip.asText());
                        BufferLogger.log("NIP :" + nip.asText()+"|");;
                    }
                    if (numer.asText().trim().length() > 0) {
                        cydavanDr.writeFooterLine(1,new PrinterLine(numer.asText(), CalligraphyStyle.Normal, TextJustification.Left));
                        BufferLogger.log("Numer : "+ numer.asText()+"|");
                    }

                    BigDecimal gotowka_num = new BigDecimal(gotowka.asText());

                    BigDecimal karta_num = new BigDecimal(karta.asText()).multiply(BigDecimal.valueOf(100));

                    String karta_str = karta.asText();
                    // Card, cash and transfer amounts are scaled with double arithmetic and
                    // rounded where used. For example, "0.29" becomes 28.999999999999996, which
                    // Math.round turns into 29, where an int cast would give 28. A non-numeric
                    // amount makes parseDouble throw into the generic catch.
                    Double karta_val = Double.parseDouble(karta_str);
                    karta_val = karta_val * 100;

                    String gotowka_str = gotowka.asText();
                    Double gotowka_val = Double.parseDouble(gotowka_str);
                    gotowka_val = gotowka_val * 100;

                    String przelew_str = przelew.asText();
                    Double przelew_val = Double.parseDouble(przelew_str);
                    przelew_val = przelew_val * 100;

                    BigDecimal przelew_num = new BigDecimal(przelew.asText());

                    // Payments are added card first, then cash, then transfer, each only when its
                    // scaled amount is above zero, with fixed ids 2, 1 and 3. If all three are
                    // zero, the receipt is closed with no payment lines.
                    if (karta_val> 0 ) {
                        BufferLogger.log( "Płatność kartą :" + karta.asText());
                        PaymentData paymentData = new PaymentData(2, "KARTA", (int) Math.round(karta_val), PaymentOrChange.Payment,PaymentSetOrAddOrSubtract.Add,PaymentKind.Card);
                        cydavanDr.addPayment(paymentData);

                    }
                    if (gotowka_val>0) {
                        BufferLogger.log("Płatność gotówką :" + gotowka.asText());
                        PaymentData paymentData = new PaymentData(1, "GOTÓWKA", (int) Math.round(gotowka_val), PaymentOrChange.Payment,PaymentSetOrAddOrSubtract.Add,PaymentKind.Cash);
                        cydavanDr.addPayment(paymentData);

                    }
                    if (przelew_val>0) {
                        BufferLogger.log("Płatność przelewem :" + przelew.asText());
                        PaymentData paymentData = new PaymentData(3, "PRZELEW", (int) Math.round(przelew_val), PaymentOrChange.Payment,PaymentSetOrAddOrSubtract.Add,PaymentKind.Transfer);
                        cydavanDr.addPayment(paymentData);
                    }
                    // Closes the receipt with a zero percent discount.
                    cydavanDr.closeReceipt(0, AmountOrPercent.Percent, DiscountOrSurcharge.Discount);

                    response = "{\"error\" : \"0\",\"msg\" : \"Poprawnie wydrukowy paragon\"}";
                }
                else
                {
                    HashMap<String, String> resp = new HashMap<String, String>();
                    resp.put("error","1");
                    resp.put("msg","Brak pozycji na paragonie.");
                    response = JSONResponse.getJSON(resp);
                }
            }
            catch (PrinterException e)
            {
                HashMap<String, String> resp = new HashMap<String, String>();
                resp.put("error","1");
                resp.put("msg","Błąd podczas drukowania." + e.getMessage());
                response = JSONResponse.getJSON(resp);
            }
            catch (SocketTimeoutException e)
            {
                HashMap<String, String> resp = new HashMap<String, String>();
                resp.put("error","1");
                resp.put("msg","Błąd połączenia z drukarką fiskalną.Sprawdź czy drukarka jest włączona oraz czy jest poprawnie skonfigurowana.");
                response = JSONResponse.getJSON(resp);
            }
            catch (Exception e)
            {
                HashMap<String, String> resp = new HashMap<String, String>();
                resp.put("error","1");
                resp.put("msg","Błąd komunikacji z BIFilarem." + e.getMessage());
                response = JSONResponse.getJSON(resp);
            }
            finally {
                // Runs after every outcome, including success. A failure to close replaces
                // whatever reply was prepared, even a success, with an error "1" body.
                if( client != null ) {
                    try {
                        client.close();
                    } catch (IOException e) {
                        HashMap<String,String> resp = new HashMap<String,String>();
                        resp.put("error","1");
                        resp.put("msg","Błąd podczas zamykania");
                        response = JSONResponse.getJSON(resp);
                    }
                }
            }

            // The last Content-Type put wins, so this reply goes out as text/plain even though
            // application/json was set at the start.
            exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "text/plain");
            exchange.getResponseSender().send(response);
        }
    }

    /**
     * Prints the status report through CydavanDr at PortName. It uses the same host:port parsing,
     * 5-second connect and error replies as StxHandler, and closes the socket in finally. Only
     * PortName is read from dane.
     */
    public static class StxStatusHandler implements HttpHandler
    {
        @Override
        public void handleRequest(HttpServerExchange exchange)
        {
            exchange.getResponseHeaders().put(HandlerUtils.AC_HEADER, "*");
            String response = "";
            Socket client = null;

            try
            {
                byte[] requestBytes = HandlerUtils.readDataFromInputStream(exchange.getInputStream());
                Map<String, String> params = HandlerUtils.parseRequestData(requestBytes);

                String dane = params.get("dane");
                JsonNode actualObj = parseJsonStringToObject(dane);

                JsonNode adres_i_port = actualObj.get("PortName");
                String ip = "";
                int port = 0;
                if (adres_i_port.asText().length() > 0)
                {
                    String[] addr = adres_i_port.asText().split(":");
                    ip = addr[0].trim();
                    if (addr[1].length() > 0) {
                        port = Integer.parseInt(addr[1].trim());
                    }
                    else
                    {
                        throw new Exception("Brak zdefiniowanego portu w adresie drukarki fiskalnej");
                    }
                }
                else
                {
                    throw new Exception("Brak zdefiniowanego adresu drukarki fiskalnej");
                }

                client = new Socket();
                InetSocketAddress isa = new InetSocketAddress(ip, port);
                client.connect(isa, 5000);

                CydavanDr cydavanDr = new CydavanDr(client.getOutputStream(), client.getInputStream());
                cydavanDr.printStatusReport();
                response = "{\"error\" : \"0\",\"msg\" : \"Poprawnie wydrukowy status.\"}";
            }
            catch (PrinterException e)
            {
                HashMap<String, String> resp = new HashMap<String, String>();
                resp.put("error","1");
                resp.put("msg","Błąd podczas drukowania." + e.getMessage());
                response = JSONResponse.getJSON(resp);
            }
            catch (SocketTimeoutException e)
            {
                HashMap<String, String> resp = new HashMap<String, String>();
                resp.put("error","1");
                resp.put("msg","Błąd połączenia z drukarką fiskalną.Sprawdź czy drukarka jest włączona oraz czy jest poprawnie skonfigurowana.");
                response = JSONResponse.getJSON(resp);
            }
            catch (Exception e)
            {
                HashMap<String, String> resp = new HashMap<String, String>();
                resp.put("error","1");
                resp.put("msg","Błąd komunikacji z BIFilarem." + e.getMessage());
                response = JSONResponse.getJSON(resp);
            }
            finally {
                if( client != null ) {
                    try {
                        client.close();
                    } catch (IOException e) {
                        HashMap<String,String> resp = new HashMap<String,String>();
                        resp.put("error","1");
                        resp.put("msg","Błąd podczas zamykania");
                        response = JSONResponse.getJSON(resp);
                    }
                }
            }

            exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "application/json");
            exchange.getResponseSender().send(response);
        }
    }

    /**
     * Runs the Pozycje conversion of StxHandler without contacting a printer. It validates
     * PortName, builds each ReceiptItem and shortens its name so the concatenated item text fits.
     * It writes that text and its length to standard output before and after trimming. No socket
     * is opened, so the reply has error "0" whenever Pozycje is an array.
     */
    public static class StxDumpHandler implements HttpHandler
    {
        @Override
        public void handleRequest(HttpServerExchange exchange)
        {
            exchange.getResponseHeaders().put(HandlerUtils.AC_HEADER, "*");
            String response = "";

            try{
                byte[] requestBytes = HandlerUtils.readDataFromInputStream(exchange.getInputStream());
                Map<String, String> params = HandlerUtils.parseRequestData(requestBytes);

                String dane = params.get("dane");

                JsonNode actualObj = parseJsonStringToObject(dane);

                JsonNode adres_i_port = actualObj.get("PortName");
                String ip = "";
                int port = 0;
                if (adres_i_port.asText().length() > 0)
                {
                    String[] addr = adres_i_port.asText().split(":");
                    ip = addr[0].trim();
                    if (addr[1].length() > 0) {
                        port = Integer.parseInt(addr[1].trim());
                    }
                    else
                    {
                        throw new Exception("Brak zdefiniowanego portu w adresie drukarki fiskalnej");
                    }
                }
                else
                {
                    throw new Exception("Brak zdefiniowanego adresu drukarki fiskalnej");
                }
                JsonNode pozycje = actualObj.get("Pozycje");
                VAT vat = new VAT();
                if (pozycje.isArray())
                {
                    for (JsonNode pozycja : pozycje)
                    {
                        String cena_str = pozycja.get("Cena").asText();
                        // Amounts here use float arithmetic, and Math.round(Float) returns an int.
                        // A product like 114.99999 rounds to 115. Quantities use the same scheme.
                        Float cena_val = Float.parseFloat(cena_str);
                        cena_val = cena_val * 100;
                        Integer cena=  Math.round(cena_val);

                        String wartosc_str = pozycja.get("Wartosc").asText();
                        Float wartosc_calk = Float.parseFloat(wartosc_str);
                        wartosc_calk = wartosc_calk * 100;

                        Integer wartosc_brutto=  Math.round(wartosc_calk);

                        String stawka_vat = pozycja.get("PTU").asText();

                        ReceiptItem itemToSell = new ReceiptItem();
                        itemToSell.setName(pozycja.get("Towar").asText());
                        itemToSell.setTaxRate(vat.dajSymbol(stawka_vat));
                        itemToSell.setPrice(cena);
                        String ilosc_str = pozycja.get("Ilosc").asText();
                        Float ilosc_calk = Float.parseFloat(ilosc_str);
                        ilosc_calk = ilosc_calk * 100;
                        Integer ilosc= Math.round(ilosc_calk);

                        itemToSell.setQuantity(ilosc);
                        itemToSell.setQuantityDecimalPoint(2);
                        itemToSell.setValue(wartosc_brutto);
                        itemToSell.setUnit(pozycja.get("Jm").asText());
                        String item = itemToSell.getName()+itemToSell.getPrice()+itemToSell.getQuantity()+itemToSell.getUnit()+itemToSell.getValue()+itemToSell.getTaxRate();
                        System.out.println(item);
                        System.out.println(item.length());

                        // skrócenie nazwy, aby cały opis pozycji zmieścił się w 41 znakach
                        int len = item.length() -41;
                        // If name, price, quantity, unit, value and tax symbol concatenate to 50
                        // characters, len is 9 and the last 9 characters of the name are dropped,
                        // giving exactly 41. When the name is shorter than len, the substring end
                        // goes negative and throws, which ends the request in the catch below.
                        if (len > 0)
                        {
                            itemToSell.setName ( itemToSell.getName().substring(0,itemToSell.getName().length()-len));
                        }
                        item = itemToSell.getName()+itemToSell.getPrice()+itemToSell.getQuantity()+itemToSell.getUnit()+itemToSell.getValue()+itemToSell.getTaxRate();
                        System.out.println(item);
                        System.out.println(item.length());
                    }

                    response = "{\"error\" : \"0\",\"msg\" : \"Poprawnie wydrukowy paragon\"}";
                }
                else
                {
                    HashMap<String, String> resp = new HashMap<String, String>();
                    resp.put("error","1");
                    resp.put("msg","Brak pozycji na paragonie.");
                    response = JSONResponse.getJSON(resp);
                }
            }
            catch (Exception e)
            {
                HashMap<String, String> resp = new HashMap<String, String>();
                resp.put("error","1");
                resp.put("msg","Błąd komunikacji z BIFilarem." + e.getMessage());
                response = JSONResponse.getJSON(resp);
            }

            exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "application/json");
            exchange.getResponseSender().send(response);
        }
    }

    /**
     * Handles commands named by cmd in the dane form field, framed by the posnet_online classes.
     * DRUKUJ first turns Pozycje into BillLine objects. PortName then chooses the link. Text with
     * a colon is host:port, and commands go through SocketManager and the runner classes.
     * Otherwise it is a COM number, and frames are written and read directly on a jSSC port opened
     * for this request. The socket is closed in finally, and the COM port by each command or by
     * the catch blocks.
     */
    public static class PosnetOnlineHandler implements HttpHandler
    {
        @Override
        public void handleRequest(HttpServerExchange exchange)
        {
            exchange.getResponseHeaders().put(HandlerUtils.AC_HEADER, "*");
            Socket client = null;
            // Declared outside the try so the catch blocks can close a COM port opened inside it.
            // It stays null on the network path, and this local port never touches the shared
            // serial_port or openedPort.
            SerialPort com_port = null;

            String response = "";

            try{
                byte[] requestBytes = HandlerUtils.readDataFromInputStream(exchange.getInputStream());
                Map<String, String> params = HandlerUtils.parseRequestData(requestBytes);

                BufferLogger.log("odczyt danych wejściowych....");

                String dane = params.get("dane");
                BufferLogger.log(dane);

                JsonNode actualObj = parseJsonStringToObject(dane);
                JsonNode pozycje = null;
                JsonNode nip = null;
                JsonNode sp = null;
                JsonNode gotowka = null;
                JsonNode karta = null;
                JsonNode przelew = null;
                JsonNode numer = null;
                JsonNode zaliczka = null;

                List<BillLine> pp = null;

                // cmd must be present: a missing field leaves the node null, and the asText call
                // throws into the generic catch. Matching below is exact and case-sensitive, so
                // "beep" counts as an unknown command.
                JsonNode cmd = actualObj.get("cmd");
                BufferLogger.log("komenda : *"+cmd.asText()+"*");

                // Receipt data is read before the link is chosen so both link types print from the
                // same pp list and fields. For other commands these variables stay null and the
                // later branches do not read them.
                if (cmd.asText().equals("DRUKUJ"))
                {
                    BufferLogger.log("Przetwarzanie danych paragonu");
                    pozycje = actualObj.get("Pozycje");
                    numer = actualObj.get("do_symbol");
                    nip = actualObj.get("NIPNabywcy");
                    sp = actualObj.get("SPlatnosci");
                    gotowka = actualObj.get("gotowka");
                    karta = actualObj.get("karta");
                    przelew = actualObj.get("przelew");
                    zaliczka = actualObj.get("zaliczka");
                    VAT vat = new VAT();

                    BigDecimal suma = BigDecimal.ZERO;

                    if (pozycje.isArray())
                    {
                        BufferLogger.log("Pozycje - start ====================================");
                        pp = new ArrayList<BillLine>();
                        for (JsonNode pozycja : pozycje)
                        {
                            String lp = pozycja.get("Lp").asText();
                            String nazwa = pozycja.get("Towar").asText();
                            BufferLogger.log("Pozycja "+lp+". " + nazwa);

                            String stawka_vat = pozycja.get("PTU").asText();

                            String cena = pozycja.get("Cena").asText();
                            // Each amount goes from text to double to BigDecimal and then to
                            // Grosze.przelicz, whose String result is passed to BillLine. A value
                            // with a decimal comma such as "1,5" makes parseDouble throw.
                            BigDecimal l_cena = BigDecimal.valueOf(Double.parseDouble(cena));
                            String s_cena= Grosze.przelicz(l_cena);

                            String cena_org = pozycja.get("CenaOrg").asText();
                            BigDecimal l_cena_org = BigDecimal.valueOf(Double.parseDouble(cena_org));
                            String s_cena_org= Grosze.przelicz(l_cena_org);

                            // Quantity is not converted; its decimal point is only swapped for a
                            // comma. So "1.5" is passed as "1,5" and "2" stays "2".
                            String ilosc = pozycja.get("Ilosc").asText().replace(".", ",");

                            String wartosc = pozycja.get("Wartosc").asText();
                            BigDecimal l_wartosc = BigDecimal.valueOf(Double.parseDouble(wartosc));
                            String s_wartosc= Grosze.przelicz(l_wartosc);

                            String wartosc_org = pozycja.get("WartoscOrg").asText();
                            BigDecimal l_wartosc_org = BigDecimal.valueOf(Double.parseDouble(wartosc_org));
                            String s_wartosc_org= Grosze.przelicz(l_wartosc_org);

                            String rabat_proc = pozycja.get("RabatProc").asText();
                            BigDecimal l_rabat_proc = BigDecimal.valueOf(Double.parseDouble(rabat_proc));
                            String s_rabat_proc= Grosze.przelicz(l_rabat_proc);

                            String rabat_wart = pozycja.get("RabatWart").asText();
                            BigDecimal l_rabat_wart = BigDecimal.valueOf(Double.parseDouble(rabat_wart));
                            String s_rabat_wart= Grosze.przelicz(l_rabat_wart);

                            String jm = pozycja.get("Jm").asText();;

                            BufferLogger.log("Dodanie pozycji do listy");
                            // BillLine takes its arguments by position. The order is nazwa,
                            // stawka_vat, s_cena, s_cena_org, ilosc, jm, s_wartosc, s_wartosc_org,
                            // s_rabat_proc, s_rabat_wart and finally the unconverted rabat_proc,
                            // and it must stay aligned with the constructor.
                            pp.add(new BillLine(nazwa, stawka_vat, s_cena, s_cena_org, ilosc, jm, s_wartosc, s_wartosc_org, s_rabat_proc, s_rabat_wart, rabat_proc) );
                        }
                        BufferLogger.log("Pozycje - koniec ==================================");
                    }
                    else
                    {
                        HashMap<String, String> resp = new HashMap<String, String>();
                        resp.put("error","1");
                        resp.put("msg","Brak pozycji na paragonie.");
                        exchange.setStatusCode(500);
                        response = JSONResponse.getJSON(resp);
                    }
                }

                JsonNode adres_i_port = actualObj.get("PortName");
                String ip = "";
                int port = 0;
                // "ip:port" - drukarka sieciowa, w przeciwnym razie numer portu COM
                if (adres_i_port.asText().indexOf(":") > -1)
                {
                    // Host and port are split as in StxHandler. A value such as "host:" loses its
                    // empty trailing part in split, so addr[1] throws and the generic catch
                    // replies.
                    if (adres_i_port.asText().length() > 0)
                    {
                        String[] addr = adres_i_port.asText().split(":");
                        ip = addr[0].trim();
                        if (addr[1].length() > 0) {
                            port = Integer.parseInt(addr[1].trim());
                        }
                        else
                        {
                            throw new Exception("Brak zdefiniowanego portu w adresie drukarki fiskalnej");
                        }
                    }
                    else
                    {
                        throw new Exception("Brak zdefiniowanego adresu drukarki fiskalnej");
                    }

                    // The socket is connected before the command is matched, so even an unknown
                    // command needs a reachable printer. finally closes it.
                    client = new Socket();
                    InetSocketAddress isa = new InetSocketAddress(ip, port);
                    client.connect(isa, 5000);
                    SocketManager sm = new SocketManager(client);

                    if (cmd.asText().equals("BEEP"))
                    {
                        // BEEP, OPENDRW and RAPORTMNT on the network path share one pattern:
                        // run_command performs the exchange over the SocketManager, and
                        // getResponse feeds posnet_response, which sets status 500 for a positive
                        // error code.
                        BeepRunner br = new BeepRunner(sm);
                        br.run_command();
                        response = posnet_response(br.getResponse(),exchange);
                    }
                    else if (cmd.asText().equals("OPENDRW"))
                    {
                        OpenDrawerRunner odr = new OpenDrawerRunner(sm);
                        odr.run_command();
                        response = posnet_response(odr.getResponse(),exchange);
                    }
                    else if (cmd.asText().equals("STATUS_DRW"))
                    {
                        DrawerStatus ds = new DrawerStatus();
                        OutputStream os_drukarki = sm.getSocket().getOutputStream();
                        // getFrame() yields the encoded frame as values whose byteValue is written
                        // one at a time to the socket's output stream.
                        new Frame(ds).getFrame().stream().forEach(t -> {
                            try
                            {
                                os_drukarki.write(t.byteValue());
                            }
                            catch (IOException e1)
                            {
                                sm.close();
                                BufferLogger.log("Błąd <<OPENDRW>>. Pisanie do portu. " + e1.getMessage());
                            }
                        });

                        // odpowiedź drukarki do ETX
                        java.io.InputStream is_drukarki = sm.getSocket().getInputStream();
                        java.io.ByteArrayOutputStream odczyt = new java.io.ByteArrayOutputStream();
                        // Reads byte by byte until ETX or end of stream. ETX itself is not stored,
                        // and an immediate ETX or end of stream gives the empty-reply message.
                        for (int b = is_drukarki.read(); b != -1 && b != ZS.ETX; b = is_drukarki.read())
                        {
                            odczyt.write(b);
                        }
                        byte[] res = odczyt.size() > 0 ? odczyt.toByteArray() : null;
                        if (res != null)
                        {
                            // new String(res) decodes with the platform default charset, and msg
                            // carries everything received before ETX.
                            String res_str = new String(res);

                            BufferLogger.log(res_str);
                            /*
                            ds0 = zamknięta, ds1 = otwarta
                            ks0 = otwarty, ks1 = zamknięty
                            */
                            response = "{\"error\" : \"0\",\"msg\" : \"" + res_str + "\"}";
                        }
                        else
                        {
                            response = "{\"error\" : \"0\",\"msg\" : \"Pusta odpowiedź\"}";
                        }
                    }
                    else if (cmd.asText().equals("RAPORTMNT"))
                    {
                        JsonNode data_json = actualObj.get("data");
                        // The data text goes to MonthlyReportRunner as it stands. A present but
                        // empty data field passes "", the same value orElse would supply.
                        Optional<String> data = Optional.ofNullable(data_json.asText());
                        MonthlyReportRunner mrr = new MonthlyReportRunner(sm, data.orElse(""));
                        mrr.run_command();
                        response = posnet_response(mrr.getResponse(),exchange);
                    }
                    else if (cmd.asText().equals("DRUKARKA"))
                    {
                        IResponse posnet_response = new PrinterResponse();
                        // The parsed response map is read right after FramesSender is constructed
                        // with posnet_response, and no method is called on frm. Whatever the
                        // constructor leaves in posnet_response is therefore what gets returned.
                        FramesSender frm = new FramesSender( sm.getSocket(),Arrays.asList( new Frame( new Printer() ) ), posnet_response);
                        Map<String, String> map1 = posnet_response.getParsedResponse();
                        response = JSONResponse.getJSON(map1);
                    }
                    else if (cmd.asText().equals("STATUS_TRN"))
                    {
                        TranStatusRunner tsr = new TranStatusRunner(sm);
                        tsr.run_command();
                        // The runner's parsed map is returned as JSON without passing through
                        // posnet_response, so this branch never sets status 500 from the printer's
                        // error code.
                        response = JSONResponse.getJSON(tsr.getResponse().getParsedResponse());
                    }
                    else if (cmd.asText().equals("DRUKUJ"))
                    {
                        Optional<String> o_gotowka = Optional.ofNullable(gotowka.asText());
                        Optional<String> o_karta = Optional.ofNullable(karta.asText());
                        Optional<String> o_numer = Optional.ofNullable(numer.asText());
                        Optional<String> o_przelew = Optional.ofNullable(przelew.asText());
                        // Only the text "1" in zaliczka turns it on; an absent field, "0" or
                        // "true" all mean false. gotowka, karta, przelew, do_symbol, NIPNabywcy
                        // and SPlatnosci must all be present, since asText is called on each node
                        // before any default applies.
                        Optional<Boolean> o_zaliczka = Optional.ofNullable(zaliczka != null && zaliczka.asText().equals("1"));

                        ParagonDane pd = new ParagonDane();
                        pd.setNip( nip.asText() );
                        pd.setSp( sp.asText() );
                        pd.setGotowka( (o_gotowka.orElse("0")) );
                        pd.setKarta( (o_karta.orElse("0")) );
                        pd.setPrzelew( (o_przelew.orElse("0")) );
                        pd.setNumer( (o_numer.orElse("")) );
                        pd.setZaliczka( (o_zaliczka.orElse(false)) );

                        // Paragon takes the SocketManager here and the jSSC port in the COM
                        // branch. Both print the same pp list and ParagonDane, and both report
                        // through posnet_response.
                        Paragon paragon = new Paragon(sm, pp, pd);
                        paragon.print();

                        response = posnet_response(paragon.getResponse(),exchange);
                    }
                    else
                    {
                        exchange.setStatusCode(500);
                        // An unknown command replies with status 500 and a message that the
                        // command is invalid.
                        response = "{\"error\" : \"0\",\"msg\" : \"Błędna komenda.\"}";
                    }
                }
                else
                {
                    // On this path PortName holds only the number, so "3" becomes the name "COM3".
                    String nazwa_portu = "COM"+adres_i_port.asText();
                    SerialPort serial_port = new SerialPort(nazwa_portu);
                    com_port = serial_port;

                    try {
                        serial_port.openPort();//Open port
                        serial_port.setParams(SerialPort.BAUDRATE_9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
                        BufferLogger.log("9600:8:1:0");
                        // Line settings are 9600 baud, 8 data bits, 1 stop bit, no parity and
                        // RTS/CTS on input, the same as OpenHandler uses for a CYDAVAN definition.
                        serial_port.setFlowControlMode( SerialPort.FLOWCONTROL_RTSCTS_IN);
                        BufferLogger.log("sterowanie przepływem : 'FLOWCONTROL_RTSCTS_IN'");
                    }
                    catch (SerialPortException e)
                    {
                        HashMap<String, String> resp = new HashMap<String, String>();
                        resp.put("error","1");
                        resp.put("msg","Błąd otwierania portu." + e.getMessage());
                        BufferLogger.log("Błąd otwierania portu." + e.getMessage());
                        if (serial_port.isOpened())
                        {
                            serial_port.closePort();
                        }
                        exchange.setStatusCode(500);
                        response = JSONResponse.getJSON(resp);
                    }


                    // Each COM command below follows one pattern: encode a Frame, write its bytes
                    // one at a time, read what the printer has returned, close the port and build
                    // the reply. jSSC readBytes() without arguments returns only bytes already
                    // buffered, and null when there are none, so an answer still in transit reads
                    // as empty.
                    if (cmd.asText().equals("BEEP"))
                    {
                        PrinterResponse posnet_response = new PrinterResponse();
                        Frame frame = new Frame( new Beep() );
                        frame.getFrame().stream().forEach(t -> {
                            try
                            {
                                serial_port.writeByte(t.byteValue());
                            }
                            catch (SerialPortException e1)
                            {
                                BufferLogger.log("Błąd <<BEEP>>. Pisanie do portu.");
                            }
                        });
                        byte[] res = serial_port.readBytes();
                        serial_port.closePort();
                        // This reply always has error "1" and does not depend on res. Its message
                        // asks the user to judge success by whether the beep was heard.
                        response = "{\"error\" : \"1\",\"msg\" : \"Jeśli słychać dźwięk to połączenie z drukarką działa.\"}";
                    }
                    else if (cmd.asText().equals("OPENDRW"))
                    {
                        OpenDrawer od = new OpenDrawer();
                        Frame frame = new Frame( od );
                        frame.getFrame().stream().forEach(t -> {
                            try
                            {
                                serial_port.writeByte(t.byteValue());
                            }
                            catch (SerialPortException e1)
                            {
                                try
                                {
                                    serial_port.closePort();
                                }
                                catch (SerialPortException serialPortException1)
                                {
                                    BufferLogger.log("Błąd <<OPENDRW>>. Błąd zamykania portu. " + e1.getMessage());
                                    log.log(Level.SEVERE,serialPortException1.getMessage(),serialPortException1);
                                }
                                BufferLogger.log("Błąd <<OPENDRW>>. Pisanie do portu. " + e1.getMessage());
                            }
                        });

                        byte[] res = serial_port.readBytes();
                        serial_port.closePort();
                        // res is logged and then echoed as text in the msg field.
                        if (res != null)
                        {
                            String res_str = new String(res);

                            BufferLogger.log(res_str);
                            response = "{\"error\" : \"0\",\"msg\" : \"" + res_str + "\"}";
                        }
                        else
                        {
                            response = "{\"error\" : \"0\",\"msg\" : \"Pusta odpowiedź\"}";
                        }
                    }
                    else if (cmd.asText().equals("STATUS_DRW"))
                    {
                        DrawerStatus ds = new DrawerStatus();
                        Frame frame = new Frame( ds );
                        frame.getFrame().stream().forEach(t -> {
                            try
                            {
                                serial_port.writeByte(t.byteValue());
                            }
                            catch (SerialPortException e1)
                            {
                                try
                                {
                                    serial_port.closePort();
                                }
                                catch (SerialPortException serialPortException1)
                                {
                                    BufferLogger.log("Błąd <<OPENDRW>>. Błąd zamykania portu. " + e1.getMessage());
                                    log.log(Level.SEVERE,serialPortException1.getMessage(),serialPortException1);
                                }
                                BufferLogger.log("Błąd <<OPENDRW>>. Pisanie do portu. " + e1.getMessage());
                            }
                        });

                        byte[] res = serial_port.readBytes();
                        serial_port.closePort();
                        if (res != null)
                        {
                            String res_str = new String(res);

                            // For a reply containing "ds1" and "ks0", drawer_sts is '1' and
                            // key_sts is '0'. The character right after each two-letter marker is
                            // taken.
                            int indx_ds = res_str.indexOf("ds");
                            int indx_ks = res_str.indexOf("ks");
                            char drawer_sts = res_str.charAt(indx_ds+2);
                            char key_sts = res_str.charAt(indx_ks+2);

                            /*
                            ds0 = zamknięta, ds1 = otwarta
                            ks0 = otwarty, ks1 = zamknięty
                            */

                            String msg = "stan szuflady = "+ drawer_sts +", stan kluczyka = "+ key_sts;
                            BufferLogger.log(msg);
                            response = "{\"error\" : \"0\",\"msg\" : \""+ msg +"\"}";
                        }
                        else
                        {
                            response = "{\"error\" : \"0\",\"msg\" : \"Pusta odpowiedź\"}";
                        }

                    }
                    else if (cmd.asText().equals("RAPORTMNT"))
                    {
                        JsonNode data_json = actualObj.get("data");
                        Optional<String> data = Optional.ofNullable(data_json.asText());
                        MonthlyReport mr =  new MonthlyReport(data.orElse(""));
                        Frame frame = new Frame(mr);
                        frame.getFrame().stream().forEach(t -> {
                            try
                            {
                                serial_port.writeByte(t.byteValue());
                            }
                            catch (SerialPortException e1)
                            {
                                try
                                {
                                    serial_port.closePort();
                                }
                                catch (SerialPortException serialPortException1)
                                {
                                    BufferLogger.log("Błąd <<RAPORTMNT>>. Błąd zamykania portu. " + e1.getMessage());
                                    log.log(Level.SEVERE,serialPortException1.getMessage(),serialPortException1);
                                }
                                BufferLogger.log("Błąd <<RAPORTMNT>>. Pisanie do portu. " + e1.getMessage());
                            }
                        });
                        // RAPORTMNT on COM writes the frame and closes the port without reading an
                        // answer, so the OK reply does not reflect anything the printer sent back.
                        serial_port.closePort();
                        response = "{\"error\" : \"0\",\"msg\" : \"OK.\"}";
                    }
                    else if (cmd.asText().equals("STATUS_TRN"))
                    {
                        StatusTransakcji strn = new StatusTransakcji();
                        Frame frame = new Frame( strn );
                        frame.getFrame().stream().forEach(t -> {
                            try
                            {
                                serial_port.writeByte(t.byteValue());
                            }
                            catch (SerialPortException e1)
                            {
                                try
                                {
                                    serial_port.closePort();
                                }
                                catch (SerialPortException serialPortException1)
                                {
                                    BufferLogger.log("Błąd <<STATUS_TRN>>. Błąd zamykania portu. " + e1.getMessage());
                                    log.log(Level.SEVERE,serialPortException1.getMessage(),serialPortException1);
                                }
                                BufferLogger.log("Błąd <<STATUS_TRN>>. Pisanie do portu. " + e1.getMessage());
                            }
                        });

                        byte[] res = serial_port.readBytes();
                        serial_port.closePort();
                        if (res != null)
                        {
                            StringBuffer res_str = new StringBuffer("");
                            // Skips the first and last byte and appends the rest as signed decimal
                            // numbers, not characters. For example, bytes {2, 65, 66, 3} give
                            // "6566". A reply of one or two bytes gives an empty msg.
                            for (int i=1; i<res.length-1; i++)
                            {
                                res_str.append(res[i]);
                            }
                            BufferLogger.log(res_str.toString());
                            response = "{\"error\" : \"0\",\"msg\" : \""+res_str.toString()+"\"}";
                        }
                        else
                        {
                            response = "{\"error\" : \"0\",\"msg\" : \"Pusta odpowiedź\"}";
                        }
                    }
                    else if (cmd.asText().equals("STATUS"))
                    {
                        Status sts = new Status();
                        Frame frame = new Frame( sts );
                        frame.getFrame().stream().forEach(t -> {
                            try
                            {
                                serial_port.writeByte(t.byteValue());
                            }
                            catch (SerialPortException e1)
                            {
                                try
                                {
                                    serial_port.closePort();
                                }
                                catch (SerialPortException serialPortException1)
                                {
                                    BufferLogger.log("Błąd <<STATUS>>. Błąd zamykania portu. " + e1.getMessage());
                                    log.log(Level.SEVERE,serialPortException1.getMessage(),serialPortException1);
                                }
                                BufferLogger.log("Błąd <<STATUS>>. Pisanie do portu. " + e1.getMessage());
                            }
                        });

                        byte[] res = serial_port.readBytes();
                        boolean flag = false;
                        StringBuilder buffer = new StringBuilder();
                        Map<String,String> map1 = new HashMap<String,String>();
                        String name = "";
                        String value = "";
                        // Names given, in order, to the tab-separated fields that follow the first
                        // tab.
                        String flags[] = {"fs","tz","ts","hr","nu"};
                        int cnt = 0;
                        String msg = "";

                        BufferLogger.log("Wynik : " + (res != null ? new String(res) : ""));
                        BufferLogger.log("Znak : " + (res != null ? new String(res).indexOf(sts.getCommand()) : -1));

                        // The reply is accepted only if it contains the command text of the Status
                        // object. Otherwise the map carries error "1" and a message that the
                        // status read was empty.
                        if (res != null && new String(res).indexOf(sts.getCommand()) > -1 )
                        {
                            // pola odpowiedzi rozdzielone znakiem tabulacji
                            for( int i = 0; i < res.length; i++ )
                            {
                                // Text before the first tab is ignored. Each later tab stores what
                                // was buffered since the previous tab under the next flag name,
                                // with that name removed. For example, "\tfs1\ttz0\t" gives fs="1"
                                // and tz="0". A field with no tab after it is never stored.
                                if ( res[i] == ZS.TAB )
                                {
                                    flag = true;
                                    if (cnt > 0 ) {
                                        name = flags[cnt-1];
                                        value = buffer.toString().replace(name,"");

                                        map1.put(name, value);
                                        buffer = new StringBuilder();
                                    }
                                    cnt += 1;
                                }
                                else if (flag)
                                {
                                    buffer.append ((char)res[i]);
                                }
                                if (cnt > 13) {
                                    break;
                                }
                            }

                            // msg holds the whole raw reply, tabs included, alongside the parsed
                            // fields, and JSONResponse.getJSON builds the body from the map.
                            msg = new String( res );

                            map1.put("error", "0");
                            map1.put("msg", msg);
                        } else {
                            msg = "Błąd odczytu statusu drukarki. Pusty wynik.";

                            map1.put("error","1");
                            map1.put("msg", msg);
                        }
                        BufferLogger.log("Wynik : " + msg);
                        serial_port.closePort();
                        response = JSONResponse.getJSON(map1);
                    }
                    else if (cmd.asText().equals("ANULUJ"))
                    {
                        // The reply always reports the receipt as cancelled with error "0". What
                        // the printer returned is only logged.
                        Frame frame = new Frame( new TRAN_CANCEL() );
                        frame.getFrame().stream().forEach(t -> {
                            try
                            {
                                serial_port.writeByte( t.byteValue() );
                            }
                            catch (SerialPortException e1)
                            {
                                try
                                {
                                    serial_port.closePort();
                                }
                                catch (SerialPortException serialPortException1)
                                {
                                    BufferLogger.log("Błąd <<Anulowanie>>. Błąd zamykania portu. " + e1.getMessage());
                                    log.log(Level.SEVERE,serialPortException1.getMessage(),serialPortException1);
                                }
                                BufferLogger.log("Błąd <<Anulowanie>>. Pisanie do portu. " + e1.getMessage());
                            }
                        });

                        byte[] res = serial_port.readBytes();
                        serial_port.closePort();
                        if (res != null)
                        {
                            BufferLogger.log("Wynik : " + new String(res));
                        }
                        else
                        {
                            BufferLogger.log("Wynik : odczyt pusty.");
                        }
                        response = "{\"error\" : \"0\",\"msg\" : \"Paragon anulowany\"}";
                    }
                    else if (cmd.asText().equals("DRUKARKA"))
                    {
                        PrinterResponse posnet_response = new PrinterResponse();
                        Frame frame = new Frame( new Printer() );

                        frame.getFrame().stream().forEach(t -> {
                            try
                            {
                                serial_port.writeByte( t.byteValue() );
                            }
                            catch (SerialPortException e1)
                            {
                                try {
                                    serial_port.closePort();
                                }
                                catch (SerialPortException se)
                                {
                                    BufferLogger.log("Błąd <<Drukarka>>. Pisanie zamknięcia portu. " + e1.getMessage());
                                }
                                BufferLogger.log("Błąd <<Drukarka>>. Pisanie do portu.");
                            }
                        });

                        String sT = AppProperties.get("readFromPortTimeout");
                        // Waits before reading because readBytes() returns only what is already
                        // buffered. The wait is 250 ms by default, or readFromPortTimeout when
                        // that is set. The other COM commands read immediately after writing.
                        int T = 250;
                        if (sT!=null && !sT.equals("")) {
                            T = Integer.parseInt(sT);
                        }
                        Thread.sleep(T);
                        byte[] res = serial_port.readBytes();
                        if (res == null)
                        {
                            res = new byte[0];
                        }

                        boolean flag = false;
                        StringBuilder buffer = new StringBuilder();
                        Map<String,String> map1 = new HashMap<String,String>();
                        String name = "";
                        String value = "";
                        int cnt = 0;

                        // pola odpowiedzi rozdzielone znakiem tabulacji: nm, vr, nu
                        for( int i = 0; i < res.length; i++ ) {
                            // Uses the same tab scheme as STATUS with fixed names: the first three
                            // fields lose their nm, vr and nu prefixes and become nazwa,
                            // wersja_oprog and nr_ser. For example, "\tnmP1\tvr2.0\tnu77\t" gives
                            // nazwa "P1", wersja_oprog "2.0" and nr_ser "77". The loop stops after
                            // the third field.
                            if ( res[i] == ZS.TAB ) {
                                flag = true;

                                if (cnt > 0 ) {
                                    if (cnt==1)
                                    {
                                        name = "nazwa";
                                        value = buffer.toString().replace("nm","");
                                    }
                                    if (cnt==2)
                                    {
                                        name = "wersja_oprog";
                                        value = buffer.toString().replace("vr","");
                                    }
                                    if (cnt==3)
                                    {
                                        name = "nr_ser";
                                        value = buffer.toString().replace("nu","");
                                    }

                                    map1.put(name, value);
                                    buffer = new StringBuilder();
                                }
                                cnt = cnt + 1;
                            }
                            else if (flag)
                            {
                                buffer.append ((char)res[i]);
                            }
                            if (cnt > 3)
                            {
                                break;
                            }
                        }

                        map1.put("error","0");
                        // A field that never arrived shows as the text null in msg, because
                        // map1.get returns null and string concatenation prints it that way.
                        map1.put("msg", "Nazwa : "+map1.get("nazwa") + ", Nr seryjny : "+map1.get("nr_ser") );

                        BufferLogger.log("Wynik : " + new String(res));
                        serial_port.closePort();

                        response = JSONResponse.getJSON(map1);
                    }
                    else if (cmd.asText().equals("DRUKUJ"))
                    {
                        BufferLogger.log("Drukowanie paragonu : Start");
                        BufferLogger.log("protokół POSNET");

                        Optional<String> o_gotowka = Optional.ofNullable(gotowka.asText());
                        Optional<String> o_karta = Optional.ofNullable(karta.asText());
                        Optional<String> o_numer = Optional.ofNullable(numer.asText());
                        Optional<String> o_przelew = Optional.ofNullable(przelew.asText());
                        Optional<Boolean> o_zaliczka = Optional.ofNullable((zaliczka != null && zaliczka.asText().equals("1")));

                        ParagonDane pd = new ParagonDane();
                        pd.setNip( nip.asText() );
                        pd.setSp( sp.asText() );
                        pd.setGotowka( (o_gotowka.orElse("0")) );
                        pd.setKarta( (o_karta.orElse("0")) );
                        pd.setPrzelew( (o_przelew.orElse("0")) );
                        pd.setNumer( (o_numer.orElse("")) );
                        pd.setZaliczka( (o_zaliczka.orElse(false)) );

                        Paragon paragon = new Paragon(serial_port, pp, pd);
                        paragon.print();

                        response = posnet_response(paragon.getResponse(),exchange);
                    }
                    else
                    {
                        exchange.setStatusCode(500);
                        response = "{\"error\" : \"0\",\"msg\" : \"Błędna komenda.\"}";
                    }
                }
            }
            catch (PrinterException e)
            {
                // Closes this request's COM port if one was created, since the command branches
                // close it only on their normal path. The TCP socket is left to finally.
                if  ( com_port!=null )
                {
                    try {
                        com_port.closePort();
                    }
                    catch (SerialPortException se)
                    {
                        log.log(Level.SEVERE,se.getMessage(),se);
                    }
                }

                HashMap<String, String> resp = new HashMap<String, String>();
                resp.put("error","1");
                resp.put("msg","Błąd podczas drukowania." + e.getMessage());
                exchange.setStatusCode(500);
                response = JSONResponse.getJSON(resp);
            }
            catch (SocketTimeoutException e)
            {
                HashMap<String, String> resp = new HashMap<String, String>();
                resp.put("error","1");
                resp.put("msg","Błąd połączenia z drukarką fiskalną.Sprawdź czy drukarka jest włączona oraz czy jest poprawnie skonfigurowana.");
                exchange.setStatusCode(500);
                response = JSONResponse.getJSON(resp);
            }
            catch (Exception e)
            {
                if  ( com_port!=null )
                {
                    try {
                        com_port.closePort();
                    }
                    catch (SerialPortException se)
                    {
                        log.log(Level.SEVERE,se.getMessage(),se);
                    }
                }

                HashMap<String, String> resp = new HashMap<String, String>();
                resp.put("error","1");
                resp.put("msg","Błąd komunikacji z BIFilarem." + e.getMessage());
                exchange.setStatusCode(500);
                response = JSONResponse.getJSON(resp);
            }
            finally
            {
                // Closes the socket after every outcome of the network branch. A close failure is
                // only logged and does not change the reply.
                if  ( client!=null )
                {
                    try {
                        client.close();
                    }
                    catch (IOException se)
                    {
                        log.log(Level.SEVERE,se.getMessage(),se);
                    }
                }
            }

            exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "application/json");
            exchange.getResponseSender().send(response);
        }
    }

    /**
     * Network-only variant of PosnetOnlineHandler for BEEP and DRUKUJ. It takes dane from the
     * query string rather than the body, and for DRUKUJ it builds the BillLine list and
     * ParagonDane itself and calls dump_print instead of print.
     */
    public static class PosnetOnlineDumpHandler implements HttpHandler
    {
        @Override
        public void handleRequest(HttpServerExchange exchange)
        {
            exchange.getResponseHeaders().put(HandlerUtils.AC_HEADER, "*");
            Socket client = null;

            String response = "";
            try{

                Map<String, Deque<String>> params = exchange.getQueryParameters();

                // If dane is absent from the query string, params.get returns null and getFirst
                // throws into the generic catch.
                String dane = params.get("dane").getFirst();
                JsonNode actualObj = parseJsonStringToObject(dane);
                JsonNode pozycje = null;

                JsonNode adres_i_port = actualObj.get("PortName");
                String ip = "";
                int port = 0;
                if (adres_i_port.asText().length() > 0)
                {
                    String[] addr = adres_i_port.asText().split(":");
                    ip = addr[0].trim();
                    if (addr[1].length() > 0) {
                        port = Integer.parseInt(addr[1].trim());
                    }
                    else
                    {
                        throw new Exception("Brak zdefiniowanego portu w adresie drukarki fiskalnej");
                    }
                }
                else
                {
                    throw new Exception("Brak zdefiniowanego adresu drukarki fiskalnej");
                }

                client = new Socket();
                InetSocketAddress isa = new InetSocketAddress(ip, port);
                client.connect(isa, 5000);

                SocketManager sm = new SocketManager(client);

                JsonNode cmd = actualObj.get("cmd");

                if (cmd.asText().equals("BEEP"))
                {
                    BeepRunner br = new BeepRunner(sm);
                    br.run_command();
                    response = posnet_response(br.getResponse(),exchange);
                }
                else if (cmd.asText().equals("DRUKUJ"))
                {
                    pozycje = actualObj.get("Pozycje");
                    VAT vat = new VAT();
                    BigDecimal suma = BigDecimal.ZERO;

                    if (pozycje.isArray())
                    {
                        List<BillLine> pp = new ArrayList<BillLine>();
                        for (JsonNode pozycja : pozycje)
                        {
                            String nazwa = pozycja.get("Towar").asText();
                            String stawka_vat = pozycja.get("PTU").asText();
                            String cena = pozycja.get("Cena").asText();
                            BigDecimal l_cena = BigDecimal.valueOf(Double.parseDouble(cena));
                            l_cena = l_cena.multiply(BigDecimal.valueOf(100.0));
                            // Price text is scaled with BigDecimal and cut at the decimal point.
                            // For example, "12.5" gives 12.5 × 100.0 = 1250.00, and the text
                            // before "." is "1250". Digits after the point are dropped, not
                            // rounded, so "12.345" gives "1234". Wartosc is handled the same way,
                            // while the original price and value fields go through
                            // Grosze.przelicz.
                            String s_cena = l_cena.toString().substring(0, l_cena.toString().indexOf("."));
                            String ilosc = pozycja.get("Ilosc").asText().replace(".", ",");

                            String wartosc = pozycja.get("Wartosc").asText();
                            Float wartosc_calk = Float.parseFloat(wartosc);
                            wartosc_calk = wartosc_calk * 100;
                            String wartosc_brutto=  String.valueOf(wartosc_calk.intValue());

                            BigDecimal l_wartosc = BigDecimal.valueOf(Double.parseDouble(wartosc));
                            l_wartosc = l_wartosc.multiply(BigDecimal.valueOf(100.0));
                            String s_wartosc = l_wartosc.toString().substring(0, l_wartosc.toString().indexOf("."));

                            String jm = pozycja.get("Jm").asText();
                            String rabat_proc = pozycja.get("RabatProc").asText();
                            pp.add(new BillLine(nazwa, stawka_vat, s_cena, Grosze.przelicz(new BigDecimal(pozycja.get("CenaOrg").asText())), ilosc, jm, s_wartosc,
                                    Grosze.przelicz(new BigDecimal(pozycja.get("WartoscOrg").asText())), Grosze.przelicz(new BigDecimal(rabat_proc)),
                                    Grosze.przelicz(new BigDecimal(pozycja.get("RabatWart").asText())), rabat_proc));
                        }

                        ParagonDane pd = new ParagonDane();
                        pd.setNip(actualObj.get("NIPNabywcy").asText());
                        pd.setGotowka(actualObj.get("gotowka").asText());
                        pd.setKarta(actualObj.get("karta").asText());
                        pd.setPrzelew(actualObj.get("przelew").asText());
                        pd.setNumer(actualObj.get("do_symbol").asText());
                        // has() guards zaliczka, so only that field may be absent. NIPNabywcy,
                        // gotowka, karta, przelew and do_symbol must exist, or get returns null
                        // and asText throws.
                        pd.setZaliczka(actualObj.has("zaliczka") && actualObj.get("zaliczka").asText().equals("1"));
                        Paragon paragon = new Paragon(sm, pp, pd);
                        paragon.dump_print();

                        IResponse resp = paragon.getResponse();
                        response = posnet_response(resp,exchange);

                        response = "{\"error\" : \"0\",\"msg\" : \"OK.\"}";
                    }
                    else
                    {
                        HashMap<String, String> resp = new HashMap<String, String>();
                        resp.put("error","1");
                        resp.put("msg","Brak pozycji na paragonie.");
                        response = JSONResponse.getJSON(resp);
                    }
                }
                else
                {
                    exchange.setStatusCode(500);
                    response = "{\"error\" : \"0\",\"msg\" : \"Błędna komenda.\"}";
                }
            }
            catch (PrinterException e)
            {
                HashMap<String, String> resp = new HashMap<String, String>();
                resp.put("error","1");
                resp.put("msg","Błąd podczas drukowania." + e.getMessage());
                exchange.setStatusCode(500);
                response = JSONResponse.getJSON(resp);
            }
            catch (SocketTimeoutException e)
            {
                HashMap<String, String> resp = new HashMap<String, String>();
                resp.put("error","1");
                resp.put("msg","Błąd połączenia z drukarką fiskalną.Sprawdź czy drukarka jest włączona oraz czy jest poprawnie skonfigurowana.");
                exchange.setStatusCode(500);
                response = JSONResponse.getJSON(resp);
            }
            catch (Exception e)
            {
                HashMap<String, String> resp = new HashMap<String, String>();
                resp.put("error","1");
                resp.put("msg","Błąd komunikacji z BIFilarem." + e.getMessage());
                response = JSONResponse.getJSON(resp);
                exchange.setStatusCode(500);
            }
            finally {
                if( client != null ) {
                    try {
                        client.close();
                    } catch (IOException e) {
                        HashMap<String,String> resp = new HashMap<String,String>();
                        resp.put("error","1");
                        resp.put("msg","Błąd podczas zamykania");
                        response = JSONResponse.getJSON(resp);
                    }
                }
            }

            exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "application/json");
            exchange.getResponseSender().send(response);
        }
    }

    /**
     * Parses the dane form field into a JsonNode, hands it to Novitus with false, and returns
     * whatever getResponseString builds from it and the exchange. An IOException such as malformed
     * JSON is logged and answered with the same error body as a receipt with no items.
     */
    public static class NovitusHandler implements HttpHandler
    {
        @Override
        public void handleRequest(HttpServerExchange exchange)
        {
            exchange.getResponseHeaders().put(HandlerUtils.AC_HEADER, "*");
            String response = "";
            try {
                byte[] requestBytes = HandlerUtils.readDataFromInputStream(exchange.getInputStream());
                Map<String, String> params = HandlerUtils.parseRequestData(requestBytes);

                String dane = params.get("dane");
                ObjectMapper mapper = new ObjectMapper();
                JsonFactory factory = mapper.getFactory();
                JsonParser parser = null;
                parser = factory.createParser(dane);

                JsonNode sparsowane_dane = mapper.readTree(parser);

                Novitus novitus = new Novitus(sparsowane_dane, false);
                response = novitus.getResponseString(exchange);

            } catch (IOException e) {
                log.log(Level.SEVERE, e.getMessage(),e);
                HashMap<String, String> resp = new HashMap<String, String>();
                resp.put("error","1");
                resp.put("msg","Brak pozycji na paragonie.");
                response = JSONResponse.getJSON(resp);
            }

            exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "application/json");
            exchange.getResponseSender().send(response);
        }
    }

    public static class NovitusDumpHandler implements HttpHandler
    {
        @Override
        public void handleRequest(HttpServerExchange exchange)
        {
            exchange.getResponseHeaders().put(HandlerUtils.AC_HEADER, "*");
            String response = "";
            try {
                byte[] requestBytes = HandlerUtils.readDataFromInputStream(exchange.getInputStream());
                Map<String, String> params = HandlerUtils.parseRequestData(requestBytes);

                String dane = params.get("dane");
                ObjectMapper mapper = new ObjectMapper();
                JsonFactory factory = mapper.getFactory();
                JsonParser parser = null;
                parser = factory.createParser(dane);

                JsonNode sparsowane_dane = mapper.readTree(parser);
                // Identical to NovitusHandler except that Novitus is constructed with true.
                Novitus novitus = new Novitus(sparsowane_dane, true);
                response = novitus.getResponseString(exchange);
            } catch (IOException e) {
                log.log(Level.SEVERE, e.getMessage(),e);
                HashMap<String, String> resp = new HashMap<String, String>();
                resp.put("error","1");
                resp.put("msg","Brak pozycji na paragonie.");
                response = JSONResponse.getJSON(resp);
            }
            exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "application/json");
            exchange.getResponseSender().send(response);
        }
    }



    /**
     * Lists the print service names from UsbPrintingService as {"status":1,"services":[...]}. Any
     * exception gives {"status":0,"error":message} with the HTTP status left at Undertow's default
     * 200, so callers must read the status field.
     */
    public static class UsbGPrintingGetServicesHandler implements HttpHandler
    {
        @Override
        public void handleRequest(HttpServerExchange exchange)
        {
            exchange.getResponseHeaders().put(HandlerUtils.AC_HEADER, "*");
            exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "application/json");
            try
            {
                List<String> servicesNames = UsbPrintingService.getServicesNames();
                JSONObject json = new JSONObject();
                json.put("status",1);
                json.put("services", servicesNames);
                exchange.getResponseSender().send(json.toString());

            }
            catch (Exception e)
            {
                JSONObject json = new JSONObject();
                json.put("status",0);
                json.put("error", e.getMessage());
                System.err.println(e.getMessage());
                exchange.getResponseSender().send(json.toString());
            }
        }
    }
    /**
     * Sends document_content to the print service named service_name, both read from the form
     * body. Success replies {"status":1}, and any failure replies {"status":0,"error":...} with
     * the exception message and HTTP 200.
     */
    public static class UsbPrintingPrintDocHandler implements HttpHandler
    {
        @Override
        public void handleRequest(HttpServerExchange exchange)
        {
            exchange.getResponseHeaders().put(HandlerUtils.AC_HEADER, "*");
            exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "application/json");
            try
            {
                byte[] requestBytes = HandlerUtils.readDataFromInputStream(exchange.getInputStream());
                Map<String, String> params = HandlerUtils.parseRequestData(requestBytes);
                String serviceName = params.get("service_name");
                String documentContent = params.get("document_content");

                // A true result from checkParam rejects the value. The RuntimeException is caught
                // below and turned into status 0 with its message. service_name is checked before
                // document_content, so only the first problem is reported.
                if (HandlerUtils.checkParam(serviceName))
                {
                    throw new RuntimeException("Brak/pusty parametr service_name!");
                }
                if (HandlerUtils.checkParam(documentContent))
                {
                    throw new RuntimeException("Brak/pusty parametr document_content!");
                }
                UsbPrintingService.printDocument(serviceName, documentContent);

                JSONObject json = new JSONObject();
                json.put("status",1);
                exchange.getResponseSender().send(json.toString());
            }
            catch (Exception e)
            {
                JSONObject json = new JSONObject();
                json.put("status",0);
                json.put("error", e.getMessage());
                System.err.println(e.getMessage());
                exchange.getResponseSender().send(json.toString());
            }
        }
    }

    /**
     * Builds a fresh ObjectMapper for each call and returns the root node of the text. Malformed
     * JSON throws a Jackson exception, which is an IOException, and the handlers catch it in their
     * generic Exception branch.
     */
    private static JsonNode parseJsonStringToObject(String string) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        JsonFactory factory = mapper.getFactory();
        JsonParser parser = factory.createParser(string);
        return mapper.readTree(parser);
    }
}
