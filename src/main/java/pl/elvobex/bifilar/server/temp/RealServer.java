/*
 * Implements the HTTP endpoints declared by AbstractSdfServer: every handler reads NanoHTTPD
 * session parameters, calls a device driver or library and wraps the outcome in a
 * NanoHTTPD_SSL.Response, usually a JSON string. The first group drives a serial or parallel port
 * and shares the fields sl, serial_port and openedPort, so a client is expected to call open, then
 * send or recv, and then close. Other groups sign documents, inspect PKCS#11/PKCS#12 stores, build
 * CA certificates, CSRs and CRLs, and print over USB. The remaining handlers print to Cydavan STX,
 * Novitus and Posnet fiscal printers over TCP or serial links, and keep an eService payment
 * terminal connection in the terminal field between the open, transaction and close calls.
 */
package pl.elvobex.bifilar.server.temp;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import fi.iki.elonen.NanoHTTPD_SSL;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Logger;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortTimeoutException;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.json.JSONArray;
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
import pl.elvobex.bifilar.app.ConfigData;
import pl.elvobex.bifilar.app.VersionInfo;
import pl.elvobex.bifilar.ca.CAUtilities;
import pl.elvobex.bifilar.ca.CertificateAuthority;
import pl.elvobex.bifilar.ca.ClientCertReq;
import pl.elvobex.bifilar.ca.caGen.CRLGenerator;
import pl.elvobex.bifilar.ca.caGen.CaGenerator;
import pl.elvobex.bifilar.ca.caGen.model.CRLEntry;
import pl.elvobex.bifilar.ca.caGen.model.GenCRLData;
import pl.elvobex.bifilar.ca.caGen.model.GenCaData;
import pl.elvobex.bifilar.ca.caGen.model.GenRootCaData;
import pl.elvobex.bifilar.ca.caGen.model.PkcsMethod;
import pl.elvobex.bifilar.ca.caGen.model.SignCSRData;
import pl.elvobex.bifilar.common.PkcsXXToken;
import pl.elvobex.bifilar.eService.Procedure;
import pl.elvobex.bifilar.eService.eServiceTerminal;
import pl.elvobex.bifilar.misc.Library;
import pl.elvobex.bifilar.misc.Tuple;
import pl.elvobex.bifilar.misc.Utils;
import pl.elvobex.bifilar.novitus_xml.Novitus;
import pl.elvobex.bifilar.pkcs11.Pkcs11Token;
import pl.elvobex.bifilar.pkcs11.Pkcs11TokenInfo;
import pl.elvobex.bifilar.pkcs11.Pkcs11Utils;
import pl.elvobex.bifilar.pkcs12.Pkcs12KeystoreInfo;
import pl.elvobex.bifilar.pkcs12.Pkcs12Token;
import pl.elvobex.bifilar.pkcs12.Pkcs12Utils;
import pl.elvobex.bifilar.posnet_online.commands.Beep;
import pl.elvobex.bifilar.posnet_online.commands.Printer;
import pl.elvobex.bifilar.posnet_online.commands.TRAN_CANCEL;
import pl.elvobex.bifilar.posnet_online.elements.BillLine;
import pl.elvobex.bifilar.posnet_online.frame.Frame;
import pl.elvobex.bifilar.posnet_online.frame.FramesSender;
import pl.elvobex.bifilar.posnet_online.paragon.BeepRunner;
import pl.elvobex.bifilar.posnet_online.paragon.Paragon;
import pl.elvobex.bifilar.posnet_online.paragon.ParagonDane;
import pl.elvobex.bifilar.posnet_online.response.IResponse;
import pl.elvobex.bifilar.posnet_online.response.PrinterResponse;
import pl.elvobex.bifilar.posnet_online.utils.Grosze;
import pl.elvobex.bifilar.posnet_online.utils.SocketManager;
import pl.elvobex.bifilar.sdf.BufferLogger;
import pl.elvobex.bifilar.sdf.SerialLink;
import pl.elvobex.bifilar.sdf.drukarka.DefinicjaPortu;
import pl.elvobex.bifilar.sdf.cydavan.Cydavan;
import pl.elvobex.bifilar.sdf.cydavan.PortCydavan;
import pl.elvobex.bifilar.sdf.posnet.PortPosnet;
import pl.elvobex.bifilar.sdf.usb_printing.UsbPrintingService;
import pl.elvobex.bifilar.signature.SignatureService;
import pl.elvobex.bifilar.signature.model.PadesSigningRequest;
import pl.elvobex.bifilar.signature.model.PadesVisibleSignatureConfig;
import pl.elvobex.bifilar.signature.model.SigningRequest;
import pl.elvobex.bifilar.signature.model.XadesSignatureType;
import pl.elvobex.bifilar.signature.model.XadesSigningRequest;
import pl.elvobex.bifilar.signature.temp.SignatureResponse;
import pl.elvobex.bifilar.tpm.TpmJniException;
import pl.elvobex.bifilar.tpm.TpmJniInterface;

/**
 * The instance fields outlive a single HTTP request, so a port or terminal opened by one request
 * is the one used by later requests until a close handler releases it.
 */
public class RealServer extends AbstractSdfServer {
    private static final Logger log = Logger.getLogger (RealServer.class.getName());

    /**
     * SerialLink handle. It is created lazily by handleEnum and handle_dajTypDrukarkiCydavan, and
     * again by handleOpen for names that look like a parallel port. handleClose calls ClosePort on
     * it but leaves the reference set.
     */
    private SerialLink sl;
    /**
     * jssc port opened by handleOpen for printer types 5 and 6. handleSend tries it before sl, and
     * handleRecv reads from it alone.
     */
    private SerialPort serial_port;
    /**
     * Name of the port currently held, or null when none is held. While it is set, handleOpen and
     * handle_dajTypDrukarkiCydavan refuse any other port name with code -2. handleClose is the
     * handler that clears it.
     */
    private String openedPort;
    /**
     * Payment terminal session that persists between eService calls. Null means not connected: the
     * open handler creates it, and the close handler or a failed connect sets it back to null.
     */
    private eServiceTerminal terminal;

    @Override
    NanoHTTPD_SSL.Response handleIndex() {
        // A plain HTML status page built from VersionInfo, with the program name used as both
        // title and heading, followed by the labelled version number and build date.
        String indexHtml = "<html><head><title>" + VersionInfo.getProgramName() + "</title></head><body>"
        + "<h1>" + VersionInfo.getProgramName() + "</h1>"
        + "<b>" + "wersja" + "</b> = " + VersionInfo.getVersionNo()
        + "</p><b>" + "data" + "</b> = " + VersionInfo.getDate() + "</p>"
        + "</body></html>";
        return new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.OK, "text/html", indexHtml);
    }

    /**
     * Simulation endpoint that blocks the handling thread for the number of milliseconds given in
     * s. For example, s=1500 delays the reply by about 1.5 s. A missing s gives code -1, and a
     * non-numeric s or an interrupted sleep is printed, after which the endpoint still answers OK.
     */
    @Override
    NanoHTTPD_SSL.Response handleSleep(NanoHTTPD_SSL.HTTPSession session) {
        /** Symulacja - oczekiwanie określonej liczby milisekund. */
        if (!session.getParms().containsKey("s")) {
            return responseBadRequest(paramError("s"));
        }
        String msS = (String) session.getParms().get("s");
        try {
            // Integer.parseInt runs inside the try, so a value such as "abc" only skips the sleep.
            // It does not turn into an error reply.
            Thread.sleep(Integer.parseInt(msS));
        } catch (NumberFormatException | InterruptedException e1) {
            e1.printStackTrace();
        }
        return new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.OK, "text/plain", responseOK("OK", null));
    }

    /**
     * Returns version, date and revision as a JSON object. The extra "Status" header repeats the
     * HTTP status text, a convention many handlers in this class follow.
     */
    @Override
    NanoHTTPD_SSL.Response handleVersion() {
        /** Wysyłanie informacji o wersji programu. */
        Map<String, String> map = new HashMap<String, String>();
        map.put("version", VersionInfo.getVersionNo());
        map.put("date", VersionInfo.getDate());
        map.put("revision", VersionInfo.getRevision());
        String json = JSONResponse.getJSON(map);
        NanoHTTPD_SSL.Response response = new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.OK, "application/json",json);
        response.addHeader("Status", NanoHTTPD_SSL.Response.Status.OK.toString());
        return response;
    }

    @Override
    NanoHTTPD_SSL.Response handleEnum() {
        // The rxtx native libraries are loaded and SerialLink is initialised on the first call
        // only. Later enumerations reuse the same sl instance.
        if (sl == null) {
            Library.loadLibrary("rxtxSerial");
            Library.loadLibrary("rxtxParallel");
            sl = new SerialLink();
            sl.init();
        }
        // EnumPorts2 returns port names joined by colons. The split turns, for example,
        // "COM1:COM3" into the two-element ports array ["COM1", "COM3"] carried by the code-1
        // reply.
        String sPorts = sl.EnumPorts2();
        BufferLogger.log("enum: " + sPorts);

        return new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.OK, "text/plain", responseOK("porty odczytane prawidłowo", sPorts.split(":")));
    }

    @Override
    NanoHTTPD_SSL.Response handleOpen(NanoHTTPD_SSL.HTTPSession session) {
        // Requires p, the port name, and d, the printer type number. The checks run in that order,
        // so a request missing both reports p first.
        Map<String, String> params = session.getParms();
        if (!params.containsKey("p")) {
            return responseBadRequest(paramError("p"));
        }
        String port = params.get("p");
        if (!params.containsKey("d")) {
            return responseBadRequest(paramError("d"));
        }
        int drukarka = 0;
        final String typ = params.get("d");
        // An empty d or the literal "undefined" leaves the type at 0, which then falls into the
        // "no port definition" reply for serial names. For example, d="6" selects Cydavan and
        // d="5" selects Posnet. A non-numeric value throws NumberFormatException, and no catch in
        // this method handles it.
        if ((!typ.equals("")) && (!typ.equals("undefined"))) {
            drukarka = Integer.parseInt(typ);
        }

        // Opening the port that is already open does nothing and answers OK. Asking for a
        // different port returns -2, and the reply lists the name of the port that is currently
        // held.
        if (openedPort != null) {
            if (!openedPort.equals(port)) {
                return responseBadRequest(JSONResponse.getJSON(-2, "aktualnie inny port jest otwarty", new String[] {openedPort}, ""));
            }
        } else {
            // A case-insensitive substring test. "LPT1" and any name containing "lp" take this
            // branch, and SerialLink opens them with a null port definition.
            if (((port.toLowerCase().contains("lpt")) || (port.toLowerCase().contains("lp")))) {
                Library.loadLibrary("rxtxParallel");
                sl = new SerialLink();
                sl.init();
                sl.OpenName(port, null);
                openedPort = port;
            } else {
                // The definition object selects which printer types may open a serial port. It is
                // not passed to jssc; only its non-null value lets the code continue. Types other
                // than 5 and 6 return -5.
                DefinicjaPortu port_def = null;
                if (drukarka == 6) {
                    port_def = new PortCydavan();
                } else if (drukarka == 5) {
                    port_def = new PortPosnet();
                } else
                    return responseBadRequest(JSONResponse.getJSON(-5, "brak definicji portu szeregowego (Posnet lub Cydavan)", new String[] {openedPort}, ""));
                if (port_def != null) {
                    // openedPort is recorded before the open attempt. The catch block resets it to
                    // null, so a failed open does not block the next open request.
                    openedPort = port;
                    try {
                        serial_port = new SerialPort(port);
                        serial_port.openPort();
                        // Both printer types use 9600 baud, 8 data bits, 1 stop bit and no parity.
                        serial_port.setParams(SerialPort.BAUDRATE_9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
                        // setFlowControlMode replaces the mode that was set before, so Cydavan
                        // (type 6) ends up with RTS/CTS input flow control and Posnet keeps
                        // XON/XOFF input.
                        serial_port.setFlowControlMode(SerialPort.FLOWCONTROL_XONXOFF_IN);
                        if (drukarka == 6) {
                            serial_port.setFlowControlMode(SerialPort.FLOWCONTROL_RTSCTS_IN);
                        }
                        BufferLogger.log("port otwarty: " + serial_port.getPortName());
                    } catch (SerialPortException e) {
                        e.printStackTrace();
                        try {
                            if (serial_port.isOpened()) {
                                serial_port.closePort();
                            }
                        } catch (SerialPortException e1) {
                            e1.printStackTrace();
                        }
                        serial_port = null;
                        openedPort = null;
                        return responseBadRequest(JSONResponse.getJSON(-5, "błąd otwarcia portu: " + e.getMessage(), new String[] {port}, ""));
                    }
                }
            }
        }

        return new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.OK, "text/plain", responseOK("porty prawidłowo otwarte", new String[] {port}));
    }

    @Override
    NanoHTTPD_SSL.Response handleSend(NanoHTTPD_SSL.HTTPSession session) {
        NanoHTTPD_SSL.Response response = null;
        // The guard rejects the request with code 2 only when all three port fields are null.
        // Otherwise one of the branches below decides where the bytes go.
        if (!((this.openedPort != null) || (this.serial_port != null) || (this.sl != null))) {
            return responseBadRequest(JSONResponse.getJSON(2, "nie ma otwartego portu", null, ""));
        }
        Map<String, String> params = session.getParms();
        if (!params.containsKey("b")) {
            return responseBadRequest(paramError("b"));
        }
        // b carries the payload as hex, two characters per byte. For example, "1B40" becomes the
        // bytes 0x1B and 0x40, and the reply reports 2 bytes sent.
        String b = params.get("b");
        // The length must be even before the loop runs, because the loop takes substring(i, i+2)
        // and would run past the end on an odd tail such as "1B4".
        if (b.length() % 2 > 0) {
            return responseBadRequest(paramSyntaxError("zła dlugosc b, przyjmuje parzyste"));
        }
        int bufor[] = new int[b.length()/2];
        try {
            for (int i = 0; i < b.length(); i += 2) {
                // Parses each character pair with radix 16. The cast to byte at write time keeps
                // the low 8 bits, so "FF" is parsed as 255 and written as 0xFF.
                bufor[i/2] = Integer.parseInt(b.substring(i, i+2), 16);
            }
        } catch (Exception e) {
            return responseBadRequest(paramSyntaxError("zawartosc b to nie liczba Hex"));
        }

        if (serial_port != null) {
            // Locking on the port object stops two concurrent send requests from interleaving
            // their bytes on the wire.
            synchronized (serial_port) {
                try {
                    for (int i = 0; i < bufor.length; ++i) {
                        // Bytes are written one at a time. If a write fails partway, the earlier
                        // bytes have already gone out and the reply is code 2 with the jssc
                        // message.
                        serial_port.writeByte((byte) bufor[i]);
                    }
                    BufferLogger.log("wysłane: " + Arrays.toString(bufor));
                } catch (SerialPortException e) {
                    e.printStackTrace();
                    return responseBadRequest(JSONResponse.getJSON(2, "błąd zapisu do portu: " + e.getMessage(), null, ""));
                }
                response = new NanoHTTPD_SSL.Response(responseOK("wysłano " + bufor.length + " bajtów", null));
            }
        } else if (sl != null) {
            // SerialLink path, used for ports opened through sl (for example parallel ports).
            // WriteByte is called without a surrounding catch here.
            synchronized (sl) {
                for (int i = 0; i < bufor.length; ++i) {
                    sl.WriteByte((byte) bufor[i]);
                }
                response = new NanoHTTPD_SSL.Response(responseOK("wysłano " + bufor.length + " bajtów", null));
            }
        } else {
            // Reached when openedPort is set but neither handle exists. The reply still uses code
            // 1, with a text saying that no COM or LPT port was opened.
            response = new NanoHTTPD_SSL.Response(responseOK("Port COM lub LPT nie został otwarty", null));
        }
        return response;
    }

    @Override
    NanoHTTPD_SSL.Response handleReadProps(NanoHTTPD_SSL.HTTPSession session) {
        // Echoes the configured readFromPortTimeout as "T=<n>" under code 4. A missing or
        // non-numeric property makes parseInt throw.
        final String sT = AppProperties.get("readFromPortTimeout");
        final int T = Integer.parseInt(sT);
        return new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.OK, "text/plain", JSONResponse.getJSON(4, "otrzymano odpowiedź", null, "T=" + T));
    }

    @Override
    NanoHTTPD_SSL.Response handleRecv(NanoHTTPD_SSL.HTTPSession session) {
        Map<String, String> params = session.getParms();

        // Reads the optional r parameter and defaults it to 1. A non-numeric r is rejected with -4
        // before any port access.
        int retries = 1;
        String r = params.get("r");
        if (r != null && r.length() > 0) {
            try {
                retries = Integer.parseInt(r);
            } catch (Exception e) {
                return responseBadRequest(paramSyntaxError("zawartość r to nie liczba"));
            }
        }

        // Requires the jssc port as well as openedPort, so a session opened through SerialLink
        // alone (a parallel port) receives code 2 here.
        if ((this.openedPort != null) && (this.serial_port != null)) {
            // retries do uwzględnienia!
            String val = "";

            final String sT = AppProperties.get("readFromPortTimeout");
            // The timeout in milliseconds defaults to 100 when the property is empty. The second
            // read below uses ten times the timeout actually in effect; for example, 100 ms
            // becomes 1000 ms.
            int T = 100;
            if (!sT.equals("")) {
                T = Integer.parseInt(sT);
            }
            String config_values = "T: " + T;
            BufferLogger.log(config_values);
            // One byte is read per request. The client polls this endpoint repeatedly to collect a
            // longer reply.
            int BYTES_COUNT = 1;
            byte[] odpowiedz = null;
            try {
                try {
                    // jssc's timed readBytes throws SerialPortTimeoutException instead of
                    // returning null. The catch therefore leaves odpowiedz as null, and that null
                    // is what selects the longer retry branch below.
                    odpowiedz = serial_port.readBytes(BYTES_COUNT, T);
                } catch (SerialPortTimeoutException ex) {
                    BufferLogger.log("Wyjątek: SerialPortTimeoutException");
                    ex.printStackTrace();
                }
                if (odpowiedz != null) {
                    StringBuilder result = new StringBuilder(); // partia kodu służąca do podglądu
                    for(int yy=0; yy<odpowiedz.length-1; yy++) // w kolejnych próbach lista bajtów
                    {
                        result.append(odpowiedz[yy]); // odebranych z portu dopisywana jest
                        result.append( "," );
                    }
                    // %02x on a byte prints two lowercase hex digits and treats negative bytes as
                    // unsigned. For example, 0x06 becomes "06" and the byte -1 becomes "ff".
                    val = String.format("%02x", odpowiedz[0]);
                    BufferLogger.log("odebrane: " + val);
                } else {
                    BufferLogger.log("Timeout x10. Ponowna próba odczytu.");
                    // wydłużenie czasowi oczekiwania i ponowne odebranie danych
                    T *= 10;
                    config_values = "T: " + T;
                    BufferLogger.log(config_values);
                    odpowiedz = null;
                    try {
                        odpowiedz = serial_port.readBytes(BYTES_COUNT, T);
                    } catch (SerialPortTimeoutException ex) {
                        BufferLogger.log("Wyjątek (timeout): SerialPortTimeoutException");
                        ex.printStackTrace();
                    }
                    if (odpowiedz != null) {
                        StringBuilder result = new StringBuilder(); // partia kodu służąca do podglądu
                        for(int yy=0; yy<odpowiedz.length-1; yy++) // w kolejnych próbach lista bajtów
                        {
                            result.append(odpowiedz[yy]); // odebranych z portu dopisywana jest
                            result.append( "," );
                        }
                        val = String.format("%02x", odpowiedz[0]);
                        BufferLogger.log("odebrane: " + val);
                    } else {
                        BufferLogger.log("Nie nic ma do odczytania");
                    }
                }
            } catch (SerialPortException ex) {
                BufferLogger.log("Wyjątek: SerialPortException");
                ex.printStackTrace();
            }

            // "-" is the marker for "no byte received". A successful read always yields two hex
            // digits, so the two cases cannot be confused.
            if (val.isEmpty()) {
                val = "-";
            }
            final NanoHTTPD_SSL.Response response = new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.OK, "text/plain",
                    JSONResponse.getJSON(4, "otrzymano odpowiedź (" + config_values + ")", null, val));
            return response;
        } else {
            return responseBadRequest(JSONResponse.getJSON(2, "nie ma otwartego portu", null, ""));
        }
    }

    @Override
    NanoHTTPD_SSL.Response handleClose() {
        // Closes whichever handles exist and clears openedPort, the one field reset here. When
        // nothing is open, the reply is HTTP ACCEPTED with code 2 instead of an error status.
        if (openedPort != null) {
            if (sl != null) {
                sl.ClosePort();
            }
            if (serial_port != null) {
                try {
                    serial_port.closePort();
                    // The log line queries isOpened right after closing, which records whether
                    // jssc actually released the port.
                    BufferLogger.log("zamknięcie portu. czy port zamknięty? " + (serial_port.isOpened() ? "tak" : "nie"));
                } catch (SerialPortException e) {
                    e.printStackTrace();
                }
            }
            openedPort = null;
            return new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.OK, "text/plain", JSONResponse.getJSON(3, "port prawidłowo zamknięty", null, ""));
        } else {
            return new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.ACCEPTED, "text/plain", JSONResponse.getJSON(2, "nie ma otwartego portu", null, ""));
        }
    }

    /**
     * Reply codes used by the port handlers: 1 ok, 2 no port or write error, 3 closed, 4 received
     * data, -1 missing parameter, -2 another port open, -4 bad syntax, -5 open failure. This
     * helper builds the -1 reply, for example "brak parametru p".
     */
    private String paramError(String param_name) {
        return JSONResponse.getJSON(-1, "brak parametru " + param_name, null, "");
    }

    /**
     * Wraps a syntax message under code -4, without a ports array or payload.
     */
    private String paramSyntaxError(String msg) {
        return JSONResponse.getJSON(-4, msg, null, "");
    }

    /**
     * Tylko sygnalizuje poprawne przetworzenie dostarczonego zapytania
     */
    private String responseOK(String msg, String[] ports) {
        // Code 1 marks success. ports may be null, and the final field stays empty.
        return JSONResponse.getJSON(1, msg, ports, "");
    }

    /**
     * Funkcja do testów - zapis odebranego zapytania na dysku.
     */
    @Override
    NanoHTTPD_SSL.Response handleWriteToFile(NanoHTTPD_SSL.HTTPSession session) {
        // A relative path, so the file lands in the process working directory and is replaced on
        // each call that carries data.
        File file = new File("output.dat");
        NanoHTTPD_SSL.Response response = null;

        Map<String, String> params = session.getParms();
        if (!params.containsKey("b")) {
            return responseBadRequest(paramError("b"));
        }
        // The value is trimmed first. A blank b returns code 1 with a "no data" message and leaves
        // any existing output.dat untouched.
        String b = params.get("b").trim();
        if (b.isEmpty()) {
            response = new NanoHTTPD_SSL.Response(responseOK("brak danych do wysłania", null));
            return response;
        } else {
            // The old file is deleted and recreated, so the new bytes replace earlier content
            // instead of being appended.
            if (file.exists()) {
                file.delete();
            }
            try {
                file.createNewFile();

                OutputStream output = new FileOutputStream(file);
                // The length and hex checks run after the stream is opened. The stream is closed
                // before the error reply, which leaves an empty output.dat behind.
                if (b.length() % 2 > 0) {
                    output.close();
                    return responseBadRequest(paramSyntaxError("zła dlugosc b, przyjmuje parzyste"));
                }
                int bufor[] = new int[b.length()/2];
                try {
                    for (int i = 0; i < b.length(); i += 2) {
                        bufor[i/2] = Integer.parseInt(b.substring(i, i+2), 16);
                    }
                } catch (Exception e) {
                    output.close();
                    return responseBadRequest(paramSyntaxError("zawartosc b to nie liczba Hex"));
                }
                // Uses the same two-characters-per-byte decoding as handleSend, so a payload that
                // would be written to the port can be captured here byte for byte.
                BufferLogger.log(Arrays.toString(bufor));
                for (int i = 0; i < bufor.length; ++i) {
                    output.write((byte) bufor[i]);
                }
                output.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            response = new NanoHTTPD_SSL.Response(responseOK("wysłano bajty", null));
            return response;
        }
    }

    @Override
    NanoHTTPD_SSL.Response handle_dajTypDrukarkiCydavan(NanoHTTPD_SSL.HTTPSession session) {
        // Opens the named port through SerialLink with the Cydavan definition if no port is held,
        // then asks the printer for its type. The port stays open and recorded in openedPort, so
        // handleClose is needed to release it.
        Map<String, String> params = session.getParms();
        if (!params.containsKey("p")) {
            return responseBadRequest(paramError("p"));
        }
        String port = params.get("p");
        if (sl == null) {
            Library.loadLibrary("rxtxSerial");
            Library.loadLibrary("rxtxParallel");
            sl = new SerialLink();
            sl.init();
        }
        // A request for the port that is already held reuses it without reopening. Any other name
        // returns -2, as in handleOpen.
        if (openedPort != null) {
            if (!openedPort.equals(port)) {
                return responseBadRequest(JSONResponse.getJSON(-2, "aktualnie inny port jest otwarty", new String[] {openedPort}, ""));
            }
        } else {
            sl.OpenName(port, new PortCydavan());
            openedPort = port;
        }
        // The printer type string is returned as the payload of a code-1 reply.
        String typ_drukarki = (new Cydavan()).dajTypDrukarki(sl);
        return new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.OK, "text/plain", JSONResponse.getJSON(1, "Typ drukarki", new String[] {""}, typ_drukarki));
    }

    @Override
    NanoHTTPD_SSL.Response handle_podpiszDokument(NanoHTTPD_SSL.HTTPSession session) {
        try {

            // Any non-POST request becomes an exception, which the catch at the end turns into the
            // error reply.
            if (!NanoHTTPD_SSL.Method.POST.equals(session.getMethod())) {
                throw new Exception("You have to use POST http method");
            }

            Map<String, String> params = new HashMap<>();
            // For a form-encoded POST, NanoHTTPD's parseBody puts the fields into the session
            // parameters, not into the map passed in. This is why params is reassigned from
            // getParms right after.
            session.parseBody(params);
            params = session.getParms();

            // cert is the path to the PKCS token, library or keystore file and must exist on disk.
            // pkcs names the signing method, and pass is handed to the PAdES request.
            // addWatermark, useWebsockets and websocketKey are only logged in this method.
            final String cert = params.get("cert");
            final String file = params.get("file");
            final String pkcs = params.get("pkcs");
            final String pass = params.get("pass");
            final String fileName = params.get("fileName");
            final String fileFormat = params.get("fileFormat");
            final String addWatermark = params.get("addWatermark");
            final String useWebsockets = params.get("useWebsockets");
            final String websocketKey = params.get("websocketKey");
            final String visibleSig = params.get("visibleSig");
            final String reason = params.get("reason");

            // pass is left out of the log. The document is logged by length only, and visibleSig
            // is cut to 250 characters plus "..." so large signature configurations do not flood
            // the log.
            log.info(
                    "cert: " + cert +
                            "\npkcs: " + pkcs +
                            "\nfileName: " + fileName +
                            "\nfileFormat: " + fileFormat +
                            "\nfile length: " + (file != null ? file.length() : "null") +
                            "\naddWatermark: " + addWatermark +
                            "\nuseWebsockets: " + useWebsockets +
                            "\nwebsocketKey: " + websocketKey +
                            "\nvisibleSig: " + (visibleSig != null && visibleSig.length() > 250 ?
                                visibleSig.substring(0, 250) + "..." : visibleSig) +
                            "\nreason: " + reason
            );

            // cert, file, pkcs and fileFormat must be present and non-blank. fileName, pass,
            // reason and visibleSig are optional.
            if (checkParam(cert) || checkParam(file) || checkParam(pkcs) || checkParam(fileFormat)) {
                throw new Exception("Niepoprwane parametry wejściowe; wymagane: " +
                        "cert, file, pkcs, fileFormat");
            }

            if (Files.notExists(Paths.get(cert))) {
                throw new Exception(String.format("Plik: %s nie istnieje", cert));
            }
            // The MD5 digest of the token file is logged so the exact file used for signing can be
            // identified later.
            log.info(Utils.fileDigestMD5(cert));

            SigningRequest request;
            // "pdf" is matched case-insensitively and selects PAdES. A non-blank visibleSig is
            // parsed as a JSON visible-signature configuration, and reason is copied into both
            // that configuration and the request.
            if (fileFormat.equalsIgnoreCase("pdf")) {
                PadesSigningRequest padesSigningRequest = new PadesSigningRequest();
                PadesVisibleSignatureConfig visibleConfig = null;
                if (!checkParam(visibleSig)) {
                    visibleConfig = PadesVisibleSignatureConfig.createConfigfromJsonString(visibleSig);
                    visibleConfig.setReason(reason);
                }
                request = padesSigningRequest
                        .pass(pass)
                        .reason(reason)
                        .padesVisibleSignatureConfig(visibleConfig);
            } else {
                XadesSignatureType xadesSignatureType;
                XadesSigningRequest xadesSigningRequest = new XadesSigningRequest();
                // The switch is case-sensitive, so "XML" or "XADES1" reach the default branch and
                // fail, while "PDF" is accepted above. xml and xades1 both mean an enveloped
                // signature.
                switch (fileFormat) {
                    case "xml":
                    case "xades1":
                        xadesSignatureType = XadesSignatureType.ENVELOPED; break;
                    case "xades2":
                        xadesSignatureType = XadesSignatureType.ENVELOPING; break;
                    case "xades3":
                        xadesSignatureType = XadesSignatureType.DETACHED; break;
                    case "xades4":
                        xadesSignatureType = XadesSignatureType.PARALLEL; break;
                    default: throw new Exception("niepoprawny parametr fileFormat: " + fileFormat);
                }
                request = xadesSigningRequest.xadesSignatureType(xadesSignatureType);
            }

            // The builder methods return the request, so these common settings apply to both the
            // PAdES and the XAdES request after the format-specific fields are set.
            request
                    .signingMethod(pkcs)
                    .pkcsPath(cert)
                    .fileContent(file)
                    .fileFormat(fileFormat)
                    .fileName(fileName);

            SignatureService service = new SignatureService();

            byte[] result = service.sign(request);

            final NanoHTTPD_SSL.Response response;
            // PDF output is binary and is Base64-encoded before wrapping. XAdES output is turned
            // into a String with the platform default charset.
            if (fileFormat.equalsIgnoreCase("pdf")) {
                String resultB64 = new String(Base64.encodeBase64(result));
                response = new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.OK, "text/plain",
                        new SignatureResponse(resultB64, 200, "OK").toString());
            } else {
                response = new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.OK, "text/plain",
                        new SignatureResponse(new String(result), 200, "OK").toString());
            }
            response.addHeader("Status", NanoHTTPD_SSL.Response.Status.OK.toString());
            return response;
        } catch (Exception e) {
            // Every failure, including validation, becomes a reply whose body is the exception
            // message. The Status header carries the INTERNAL_ERROR text so clients can tell this
            // reply from the OK one.
            final NanoHTTPD_SSL.Response response = new NanoHTTPD_SSL.Response(e.getMessage());
            response.addHeader("Status", NanoHTTPD_SSL.Response.Status.INTERNAL_ERROR.toString());
            return response;
        }
    }

    @Override
    NanoHTTPD_SSL.Response handle_isWebsocketServerEnabled(NanoHTTPD_SSL.HTTPSession session) {
        // Returns the configured flag as plain text, for example "1" or "0".
        final int enabled = ConfigData.getWebsocketServerEnabled();
        return new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.OK, "text/plain", String.valueOf(enabled));
    }

    @Override
    NanoHTTPD_SSL.Response handle_isWindowsKeystoreSupported(NanoHTTPD_SSL.HTTPSession session) {
        final boolean isSupported = Utils.isWindowsKeystoreSupported();
        // The boolean is sent as "1" or "0", matching the plain-number format of the websocket
        // flag endpoint.
        return new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.OK, "text/plain", String.valueOf(isSupported ? 1 : 0));
    }

    @Override
    NanoHTTPD_SSL.Response handle_getPkcs11Infos(NanoHTTPD_SSL.HTTPSession session) {
        try {
            Map<String, String> params = new HashMap<>();
            session.parseBody(params);
            params = session.getParms();

            String libraryPath = params.get("libraryPath");
            // libraryPath, the PKCS#11 driver path, is required and must exist. Its MD5 digest is
            // logged to identify the driver file.
            if (checkParam(libraryPath)) {
                throw new RuntimeException("Brak ścieżki do sterownika PKCS11!");
            }

            BufferLogger.log("libraryPath: " + libraryPath);

            if (!Utils.checkIfFileExist(libraryPath)) {
                throw new RuntimeException(String.format("Plik %s nie istnieje", libraryPath));
            }
            BufferLogger.log(Utils.fileDigestMD5(libraryPath));

            boolean getCerts = false;
            String getCertsPar = params.get("getCerts");
            // Certificate listing is enabled only by the exact value "1". Any other value, or a
            // missing parameter, returns token information without certificates.
            if (getCertsPar != null && getCertsPar.equals("1")) {
                getCerts = true;
            }
            BufferLogger.log("getCerts: " + getCertsPar);

            // The resulting bean is serialised with Jackson, so the JSON field names follow the
            // getters of Pkcs11TokenInfo.
            final Pkcs11TokenInfo pkcs11Infos = Pkcs11Utils.getPkcs11Infos(libraryPath, getCerts);
            final String json = objectToJsonString(pkcs11Infos);
            BufferLogger.log(json);
            return new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.OK, "application/json", json);

        } catch (Exception e) {
            // Errors are reported as {"error": message} with HTTP 200. Clients have to check for
            // the error key rather than the status code.
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("error", e.getMessage());
            final String json = jsonObject.toString();
            BufferLogger.log(json);
            return new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.OK, "application/json", json);
        }
    }

    @Override
    NanoHTTPD_SSL.Response handle_getPkcs12Infos(NanoHTTPD_SSL.HTTPSession session) {
        try {
            Map<String, String> params = new HashMap<>();
            session.parseBody(params);
            params = session.getParms();

            // Uses the same flow as the PKCS#11 query but takes a keystore file path, and does not
            // log a digest of the file.
            String keystorePath = params.get("keystorePath");
            if (checkParam(keystorePath)) {
                throw new RuntimeException("Brak ścieżki do pliku PKCS12!");
            }

            BufferLogger.log("keystorePath: " + keystorePath);

            if (!Utils.checkIfFileExist(keystorePath)) {
                throw new RuntimeException(String.format("Plik %s nie istnieje", keystorePath));
            }

            boolean getCerts = false;
            String getCertsPar = params.get("getCerts");
            if (getCertsPar != null && getCertsPar.equals("1")) {
                getCerts = true;
            }
            BufferLogger.log("getCerts: " + getCertsPar);

            // Certificates are included only when getCerts equals "1", and the result is
            // serialised by Jackson.
            final Pkcs12KeystoreInfo pkcs12Infos = Pkcs12Utils.getPkcs12Infos(keystorePath, getCerts);
            final String json = objectToJsonString(pkcs12Infos);
            BufferLogger.log(json);
            return new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.OK, "application/json", json);

        } catch (Exception e) {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("error", e.getMessage());
            final String json = jsonObject.toString();
            BufferLogger.log(json);
            return new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.OK, "application/json", json);
        }
    }

    private static boolean checkParam(String param) {
        // Treats a missing parameter and a whitespace-only one the same way. For example, null, ""
        // and "  " all count as absent.
        return param == null || param.isBlank();
    }

    private static String objectToJsonString(Object o) throws JsonProcessingException {
        // A new mapper is created per call. writeValueAsString serialises through the object's
        // getters and throws JsonProcessingException on failure, which the calling handlers catch.
        ObjectMapper mapper = new ObjectMapper();
        return mapper.writeValueAsString(o);
    }

    /*******************************************************************************************
     * METODY DOTYCZĄCE GENEROWANIA CERTYFIKATÓW
     ******************************************************************************************/
    private NanoHTTPD_SSL.Response errorResponseCA(String message) {
        // An empty message is replaced by a generic internal-error text. The reply is HTTP 500,
        // with the same status repeated in the Status header.
        String msg="";
        if(message.isEmpty()) {
            msg = "Wystąpił nieokreślony błąd wewnętrzny!";
        } else {
            msg = message;
        }
        final NanoHTTPD_SSL.Response response = new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.INTERNAL_ERROR, "text/plain", msg );
        response.addHeader("Status", NanoHTTPD_SSL.Response.Status.INTERNAL_ERROR.toString());
        return response;
    }

    @Override
    NanoHTTPD_SSL.Response handle_CaGenClientCert(NanoHTTPD_SSL.HTTPSession session) {
        CertificateAuthority ca = null;
        try
        {
            // Issues a client certificate from a CSR using a CA key held in a PKCS#11 token or a
            // PKCS#12 file. The issued data comes back as a JSON map from CertificateAuthority.
            if (!NanoHTTPD_SSL.Method.POST.equals(session.getMethod())) {
                throw new RuntimeException("Błędna metoda wywoałania funkcji!");
            }
            Map<String, String> params = new HashMap<>();
            session.parseBody(params);
            params = session.getParms();

            String keyStoreAlias = params.get("KSAlias");
            String requestMethod = params.get("requestMethod");
            String pkcsPath = params.get("pkcsPath");
            String request = params.get("request");
            String reqSn = params.get("sn");
            String crlURL = params.get("crl_url");
            String reqStartDate = params.get("startDate");
            String reqValidDays = params.get("validDays");
            String reqKeyUsage = params.get("keyUsage");
            String reqExtKeyUsage = params.get("extKeyUsage");
            String altNameIP = params.get("IPAddr");
            String altNameDNS = params.get("DNSName");
            String reqSubCA = params.get("isSubCA");

            // keyUsage and extKeyUsage are only checked for null. They may be sent empty, whereas
            // the other listed parameters must be non-blank. crl_url, DNSName and IPAddr are
            // optional and may reach the constructor as null.
            if (checkParam(request) || checkParam(keyStoreAlias) || checkParam(requestMethod) || checkParam(pkcsPath)
                    || checkParam(reqSn) || checkParam(reqStartDate) || checkParam(reqValidDays) || checkParam(reqSubCA)
                    || reqKeyUsage == null || reqExtKeyUsage == null) {
                throw new RuntimeException("Błędne parametry wywołania funkcji!");
            }
            // requestMethod is compared case-sensitively. Only the exact strings "pkcs11" and
            // "pkcs12" pass.
            if (!requestMethod.equals("pkcs11") && !requestMethod.equals("pkcs12")) {
                throw new RuntimeException("Niepoprawna wartość parametru requestMethod!");
            }
            if (!Utils.checkIfFileExist(pkcsPath)) {
                throw new RuntimeException(String.format("Plik %s nie istnieje", pkcsPath));
            }
            BufferLogger.log("requestMethod: " + requestMethod);
            BufferLogger.log("pkcsPath: " + pkcsPath);
            BufferLogger.log("KSAlias: " + keyStoreAlias);
            BufferLogger.log("sn: " + reqSn);
            BufferLogger.log("DNSName: " + altNameDNS);
            BufferLogger.log("IPAddr: " + altNameIP);
            BufferLogger.log("crlAddress: " + crlURL);

            ca = new CertificateAuthority(requestMethod, pkcsPath, keyStoreAlias, request, reqSn, reqStartDate, reqValidDays,
                    reqKeyUsage, reqExtKeyUsage, altNameDNS, altNameIP, reqSubCA,
                    crlURL, null);
            // The returned map is serialised directly into the JSON reply with HTTP 200.
            HashMap<String, String> result = ca.generateClientCertificate1();

            final NanoHTTPD_SSL.Response response = new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.OK, "text/plain", JSONResponse.getJSON(result));
            response.addHeader("Status", NanoHTTPD_SSL.Response.Status.OK.toString());
            return response;

        } catch (Exception e) {
            JSONObject jo = new JSONObject();
            String msg = e.getMessage();
            // A null exception message is replaced by a generic text so the error JSON always
            // carries a string.
            if (msg == null) {
                msg = "Nastąpił nieoczekiawny błąd.";
            }
            jo.put("error", msg);
            String json = jo.toString();
            BufferLogger.log(json);
            return new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.INTERNAL_ERROR, "application/json", json);

        } finally {
            // The finally block runs on success and on failure. It logs out of the PKCS#11
            // provider whenever the CertificateAuthority was built and holds a token.
            Pkcs11Token pkcs11 = ca != null ? ca.getPkcs11Token() : null;
            if (pkcs11 != null) {
                try {
                    ca.getPkcs11Token().logoutProvider();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    NanoHTTPD_SSL.Response handle_CaGenNewKeyCSR(NanoHTTPD_SSL.HTTPSession session) {
        try
        {
            if (!NanoHTTPD_SSL.Method.POST.equals(session.getMethod()))
                throw new RuntimeException("Błędna metoda wywołania funkcji!");

            Map<String, String> params = new HashMap<>();
            session.parseBody(params);
            params = session.getParms();

            String requestDN = params.get("requestDN");
            String requestMethod = params.get("requestMethod");
            String requestPIN = params.get("requestPIN");
            String libraryPath = params.get("libraryPath");
            String userName = params.get("userName");

            BufferLogger.log("requestDN: " + requestDN);
            BufferLogger.log("requestMethod: " + requestMethod);
            BufferLogger.log("libraryPath: " + libraryPath);
            BufferLogger.log("requestPIN: " + (requestPIN == null ? null : "****"));

            // requestDN, requestPIN and requestMethod are required. libraryPath is checked further
            // down, and only for the pkcs11 method.
            if (checkParam(requestDN) || checkParam(requestPIN) || checkParam(requestMethod)) {
                throw new RuntimeException("Błędne parametry wywołania funkcji!");
            }

            // TPM key generation is allowed on Windows only. Matching the method name ignores
            // case, so "TPM-WIN" is accepted too.
            if (requestMethod.equalsIgnoreCase("tpm-win")) {
                if (!Utils.IS_WINDOWS_OS) {
                    throw new RuntimeException("Metoda certyfikacji TPM (Windows) jest dostępna tylko dla systemu Microsoft Windows!");
                }
                // The DN attribute name emailAddress= is rewritten to E= before it is passed to
                // TpmJniInterface.genKeyCsr.
                requestDN = requestDN.replace("emailAddress=", "E=");
                // The TPM key name combines the user name and the PIN. For example, userName
                // "user1" and PIN "1234" give "user1 (HT_1234)", and handle_CaImportCert builds
                // the same name to attach the certificate to this key.
                String keyName = userName + " (HT_" + requestPIN + ")";
                String csrPem = TpmJniInterface.genKeyCsr(keyName, requestDN);
                // The raw PEM returned over JNI is reformatted before it is returned under the
                // PKCS10 key.
                csrPem = CAUtilities.reformatRawPemPKCS10(csrPem);
                BufferLogger.log(csrPem);
                JSONObject json = new JSONObject();
                json.put("PKCS10", csrPem);
                return new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.OK, "application/json", json.toString());
            }

            if (requestMethod.equalsIgnoreCase("pkcs11")) {
                if (checkParam(libraryPath)) {
                    throw new RuntimeException("Brak ścieżki do sterownika PKCS11!");
                }
                // For pkcs11 the driver path must be given and must exist on the local file system
                // before a token is opened.
                if (Files.notExists(Paths.get(libraryPath))) {
                    throw new RuntimeException("Podana ścieżka do sterownika PKCS11 nie istnieje w lokalnym systemie plików.");
                }
            }

            // The third argument is the client certificate, which is empty here because only keys
            // and a certification request are generated at this stage.
            CertificateAuthority enroll = new CertificateAuthority(requestDN, requestPIN, "", requestMethod, libraryPath);
            HashMap<String, String> result = enroll.generateClientKeysAndCertificationRequest();

            final NanoHTTPD_SSL.Response response = new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.OK, "application/json", JSONResponse.getJSON(result));
            return response;

        } catch (Throwable e) {
            if (e instanceof TpmJniException) {
                BufferLogger.log(e.getMessage());
            }
            JSONObject json = new JSONObject();
            json.put("error", e.getMessage());
            return new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.INTERNAL_ERROR, "application/json", json.toString());
        }
    }

    @Override
    NanoHTTPD_SSL.Response handle_CaImportCert(NanoHTTPD_SSL.HTTPSession session) {
        try {
            if (!NanoHTTPD_SSL.Method.POST.equals(session.getMethod())) {
                throw new RuntimeException("Błędna metoda wywołania funkcji!");
            }
            Map<String, String> params = new HashMap<>();
            session.parseBody(params);
            params = session.getParms();

            String requestDN = params.get("requestDN");
            String requestMethod = params.get("requestMethod");
            String clientCert = params.get("clientCert");
            String requestPIN = params.get("requestPIN");
            String userName = params.get("userName");
            String chromeOrMSIE11 = params.get("chromeOrMSIE11");
            String libraryPath = params.get("libraryPath");

            BufferLogger.log("requestDN: " + requestDN);
            BufferLogger.log("userName: " + userName);
            BufferLogger.log("requestMethod: " + requestMethod);
            BufferLogger.log("chromeOrMSIE11: " + chromeOrMSIE11);
            BufferLogger.log("libraryPath: " + libraryPath);
            BufferLogger.log("requestPIN: " + (requestPIN == null ? null : "****"));

            // clientCert is required here in addition to the DN, PIN and method.
            if (checkParam(requestDN) || checkParam(requestPIN) || checkParam(requestMethod) || checkParam(clientCert)) {
                throw new RuntimeException("Błędne parametry wywołania funkcji!");
            }

            if (requestMethod.equalsIgnoreCase("pkcs11")) {
                if (checkParam(libraryPath)) {
                    throw new RuntimeException("Brak ścieżki do sterownika PKCS11!");
                }
                if (Files.notExists(Paths.get(libraryPath))) {
                    throw new RuntimeException("Podana ścieżka do sterownika PKCS11 nie istnieje w lokalnym systemie plików.");
                }

                // The client certificate arrives as text and is parsed from its bytes into an
                // X509Certificate.
                X509Certificate cert = CAUtilities.buildCertFromBytes(clientCert.getBytes());
                Pkcs11Token pkcs11Token = new Pkcs11Token(libraryPath);

                // The token alias is the CN of the request DN plus "_" and the PIN. For example,
                // CN "abc" with PIN "1234" gives "abc_1234".
                String alias = ClientCertReq.getCnFromDn(requestDN);
                String newAlias = alias + "_" + requestPIN;

                // The certificate is stored under that alias before the provider logout. The
                // public-key update from the stored certificate runs after the logout, and the
                // call order is kept as shown.
                pkcs11Token.updateCertificate(newAlias, new X509Certificate[] {cert});
                pkcs11Token.logoutProvider();

                pkcs11Token.updatePublicKeyFromCertificate(newAlias);
                JSONObject json = new JSONObject();
                json.put("importedToPKCS11", "1");
                return new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.OK, "application/json", json.toString());
            }


            if (requestMethod.equalsIgnoreCase("tpm-win")) {
                if (!Utils.IS_WINDOWS_OS) {
                    throw new RuntimeException("Metoda certyfikacji TPM (Windows) jest dostępna tylko dla systemu Microsoft Windows!");
                }
                // Rebuilds the key name used during CSR generation, so the certificate is imported
                // into the TPM key that handle_CaGenNewKeyCSR created. The log line masks the PIN.
                String keyName = userName + " (HT_" + requestPIN + ")";
                BufferLogger.log(userName + " (HT_****)");
                TpmJniInterface.importCert(keyName, clientCert);
                JSONObject json = new JSONObject();
                json.put("wynik", "");
                return new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.OK, "application/json", json.toString());
            }

            // Only "1" sets the flag. Any other value, or a missing parameter, gives false.
            // Methods other than pkcs11 and tpm-win are handed to
            // CertificateAuthority.importClientCertificate.
            boolean browserCompatibleWithMSKS = (chromeOrMSIE11 != null && chromeOrMSIE11.equalsIgnoreCase("1")) ?
                    true : false;

            CertificateAuthority enroll = new CertificateAuthority(requestDN, requestPIN, clientCert, requestMethod, libraryPath);
            HashMap<String, String> result = enroll.importClientCertificate(browserCompatibleWithMSKS);

            return new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.OK, "application/json", JSONResponse.getJSON(result));

        } catch (Throwable e) {
            if (e instanceof TpmJniException) {
                BufferLogger.log(e.getMessage());
            }
            JSONObject json = new JSONObject();
            json.put("error", e.getMessage());
            return new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.INTERNAL_ERROR, "application/json", json.toString());
        }
    }

    @Override
    NanoHTTPD_SSL.Response handle_GenRootCaCrypto(NanoHTTPD_SSL.HTTPSession session) {
        try
        {
            // Creates a self-signed root CA key and certificate in the chosen token and returns
            // the certificate under "cert". Errors return {"error": message} with HTTP 200.
            if (!NanoHTTPD_SSL.Method.POST.equals(session.getMethod())) {
                throw new RuntimeException("Błędna metoda wywołania funkcji!");
            }
            Map<String, String> params = new HashMap<>();
            session.parseBody(params);
            params = session.getParms();

            String ca_symbol = params.get("ca_symbol");
            String dn_cn = params.get("dn_cn");
            String dn_c = params.get("dn_c");
            String dn_o = params.get("dn_o");
            String dn_ou = params.get("dn_ou");
            String dn_l = params.get("dn_l");
            String email = params.get("email");
            String req_sn = params.get("req_sn");
            String req_start = params.get("req_start");
            String req_end = params.get("req_end");
            String pkcs_method = params.get("pkcs_method");
            String pkcs_path = params.get("pkcs_path");

            // The serial, the validity dates and the token settings are required. dn_cn and
            // ca_symbol are checked separately so their error messages can name them. The other DN
            // parts and email are optional.
            if (checkParam(req_sn) || checkParam(req_start) || checkParam(req_end) || checkParam(pkcs_method) || checkParam(pkcs_path)) {
                throw new RuntimeException("Błędne parametry wywołania funkcji!");
            }
            if (checkParam(dn_cn)) {
                throw new RuntimeException("Niepoprawny parametr dn_cn");
            }
            if (checkParam(ca_symbol)) {
                throw new RuntimeException("Niepoprawny parametr ca_symbol");
            }
            // The file-existence check runs only when the method is exactly "pkcs11". For other
            // methods the path goes straight to the token constructor.
            if (pkcs_method.equals("pkcs11") && !Utils.checkIfFileExist(pkcs_path)) {
                throw new RuntimeException(String.format("Plik %s nie istnieje", pkcs_path));
            }

            // The dates must use yyyy-MM-dd, must differ, and the end must come after the start,
            // as enforced by parseDates.
            Tuple<Date, Date> dates = parseDates(req_start, req_end);

            PkcsXXToken pkcsXXToken;
            // PkcsMethod.valueOf on the upper-cased name accepts, for example, "pkcs11" or
            // "PKCS11". An unknown name throws IllegalArgumentException, which ends up in the
            // error JSON.
            if (PkcsMethod.valueOf(pkcs_method.toUpperCase()).equals(PkcsMethod.PKCS11)) {
                pkcsXXToken = new Pkcs11Token(pkcs_path);
            } else {
                pkcsXXToken = new Pkcs12Token(pkcs_path, false);
            }
            CaGenerator caGenerator = new CaGenerator(ca_symbol, pkcsXXToken);
            GenRootCaData data = new GenRootCaData();

            data.setDn_cn(dn_cn);
            data.setDn_o(dn_o);
            data.setDn_ou(dn_ou);
            data.setDn_c(dn_c);
            data.setDn_l(dn_l);
            data.setEmail(email);
            // The serial is parsed as a decimal BigInteger. For example, "1000" gives 1000, and a
            // hex string such as "1A" throws NumberFormatException.
            data.setSerial(new BigInteger(req_sn));
            data.setNotBefore(dates.x);
            data.setNotAfter(dates.y);

            X509Certificate cert = caGenerator.generateRootCA(data);

            JSONObject jsonResponse = new JSONObject();
            // The certificate is returned in its enveloped text form produced by
            // Utils.getEnvelopedCertificate.
            jsonResponse.put("cert", Utils.getEnvelopedCertificate(cert));

            return new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.OK, "application/json", jsonResponse.toString());

        } catch (Throwable e) {
            JSONObject json = new JSONObject();
            json.put("error", e.getMessage());
            return new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.OK, "application/json", json.toString());
        }
    }

    @Override
    NanoHTTPD_SSL.Response handle_genIntermediateCaCryptoAndCsr(NanoHTTPD_SSL.HTTPSession session) {
        try
        {
            // Creates a key pair for an intermediate CA in the token and returns a PKCS#10 request
            // under "csr". Unlike the root handler, it takes no serial or validity dates.
            if (!NanoHTTPD_SSL.Method.POST.equals(session.getMethod())) {
                throw new RuntimeException("Błędna metoda wywołania funkcji!");
            }
            Map<String, String> params = new HashMap<>();
            session.parseBody(params);
            params = session.getParms();

            String ca_symbol = params.get("ca_symbol");
            String dn_cn = params.get("dn_cn");
            String dn_c = params.get("dn_c");
            String dn_o = params.get("dn_o");
            String dn_ou = params.get("dn_ou");
            String dn_l = params.get("dn_l");
            String email = params.get("email");
            String pkcs_method = params.get("pkcs_method");
            String pkcs_path = params.get("pkcs_path");

            if (checkParam(pkcs_method) || checkParam(pkcs_path)) {
                throw new RuntimeException("Błędne parametry wywołania funkcji!");
            }
            if (checkParam(dn_cn)) {
                throw new RuntimeException("Niepoprawny parametr dn_cn");
            }
            if (checkParam(ca_symbol)) {
                throw new RuntimeException("Niepoprawny parametr ca_symbol");
            }
            if (pkcs_method.equals("pkcs11") && !Utils.checkIfFileExist(pkcs_path)) {
                throw new RuntimeException(String.format("Plik %s nie istnieje", pkcs_path));
            }

            PkcsXXToken pkcsXXToken;
            if (PkcsMethod.valueOf(pkcs_method.toUpperCase()).equals(PkcsMethod.PKCS11)) {
                pkcsXXToken = new Pkcs11Token(pkcs_path);
            } else {
                pkcsXXToken = new Pkcs12Token(pkcs_path, false);
            }
            CaGenerator caGenerator = new CaGenerator(ca_symbol, pkcsXXToken);
            GenCaData data = new GenCaData();

            data.setDn_cn(dn_cn);
            data.setDn_o(dn_o);
            data.setDn_ou(dn_ou);
            data.setDn_c(dn_c);
            data.setDn_l(dn_l);
            data.setEmail(email);

            // The request is built from the DN fields alone. Its enveloped text form is what
            // handle_signIntermediateCaCsr reads from its csr parameter.
            PKCS10CertificationRequest csr = caGenerator.generateCSR(data);

            JSONObject jsonResponse = new JSONObject();
            jsonResponse.put("csr", CAUtilities.envelopePKCS10Request(csr));

            return new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.OK, "application/json", jsonResponse.toString());

        } catch (Throwable e) {
            JSONObject json = new JSONObject();
            json.put("error", e.getMessage());
            return new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.OK, "application/json", json.toString());
        }
    }

    @Override
    NanoHTTPD_SSL.Response handle_signIntermediateCaCsr(NanoHTTPD_SSL.HTTPSession session) {
        try
        {
            // Signs an intermediate CA's CSR with the key of the CA named by signing_ca_symbol and
            // returns the certificate under "signedCert".
            if (!NanoHTTPD_SSL.Method.POST.equals(session.getMethod())) {
                throw new RuntimeException("Błędna metoda wywołania funkcji!");
            }
            Map<String, String> params = new HashMap<>();
            session.parseBody(params);
            params = session.getParms();

            // The request parameter is named signing_ca_symbol and is stored in the local variable
            // singing_ca_symbol.
            String singing_ca_symbol = params.get("signing_ca_symbol");
            String csr = params.get("csr");
            String req_sn = params.get("req_sn");
            String req_start = params.get("req_start");
            String req_end = params.get("req_end");
            String crl_url = params.get("crl_url");
            String pkcs_method = params.get("pkcs_method");
            String pkcs_path = params.get("pkcs_path");

            if (checkParam(csr)) {
                throw new RuntimeException("Brak/pusty CSR!");
            }
            if (checkParam(singing_ca_symbol)) {
                throw new RuntimeException("Brak/pusty singing_ca_symbol!");
            }
            if (checkParam(req_sn) || checkParam(req_start) || checkParam(req_end) || checkParam(pkcs_method) || checkParam(pkcs_path)) {
                throw new RuntimeException("Błędne parametry wywołania funkcji!");
            }
            // Here the token file must exist for both methods, whereas the root and CSR handlers
            // check existence for pkcs11 only.
            if (!Utils.checkIfFileExist(pkcs_path)) {
                throw new RuntimeException(String.format("Plik %s nie istnieje", pkcs_path));
            }

            Tuple<Date, Date> dates = parseDates(req_start, req_end);

            PkcsXXToken pkcsXXToken;
            if (PkcsMethod.valueOf(pkcs_method.toUpperCase()).equals(PkcsMethod.PKCS11)) {
                pkcsXXToken = new Pkcs11Token(pkcs_path);
            } else {
                // Signing, certificate import and CRL generation open the PKCS#12 token with true,
                // while root and intermediate key generation use false.
                pkcsXXToken = new Pkcs12Token(pkcs_path, true);
            }
            CaGenerator caGenerator = new CaGenerator(singing_ca_symbol, pkcsXXToken);
            SignCSRData data = new SignCSRData();

            data.setEnvelopedCsr(csr);
            data.setSerial(new BigInteger(req_sn));
            data.setNotBefore(dates.x);
            data.setNotAfter(dates.y);
            // crl_url is optional and may be null. It is passed with the serial and the validity
            // window, which comes from parseDates.
            data.setCrlURL(crl_url);

            X509Certificate cert = caGenerator.signCSR(data);

            JSONObject jsonResponse = new JSONObject();
            jsonResponse.put("signedCert", Utils.getEnvelopedCertificate(cert));

            return new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.OK, "application/json", jsonResponse.toString());

        } catch (Throwable e) {
            JSONObject json = new JSONObject();
            json.put("error", e.getMessage());
            return new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.OK, "application/json", json.toString());
        }
    }

    @Override
    NanoHTTPD_SSL.Response handle_importCaCert(NanoHTTPD_SSL.HTTPSession session) {
        try
        {
            // Stores a signed CA certificate in the token under ca_symbol. Success returns an
            // empty JSON object "{}".
            if (!NanoHTTPD_SSL.Method.POST.equals(session.getMethod())) {
                throw new RuntimeException("Błędna metoda wywołania funkcji!");
            }
            Map<String, String> params = new HashMap<>();
            session.parseBody(params);
            params = session.getParms();

            String cert = params.get("cert");
            String ca_symbol = params.get("ca_symbol");
            String pkcs_method = params.get("pkcs_method");
            String pkcs_path = params.get("pkcs_path");

            if (checkParam(cert)) {
                throw new RuntimeException("Brak/pusty certyfikat!");
            }
            if (checkParam(ca_symbol)) {
                throw new RuntimeException("Brak/pusty ca_symbol!");
            }
            if (!Utils.checkIfFileExist(pkcs_path)) {
                throw new RuntimeException(String.format("Plik %s nie istnieje", pkcs_path));
            }

            X509Certificate signedCaCertificate;
            // Parse failures are wrapped so the error text starts with a readable "could not read
            // certificate" prefix followed by the parser's message.
            try {
               signedCaCertificate = CAUtilities.buildCertFromBytes(cert.getBytes());
            } catch (Exception e) {
                throw new RuntimeException("Nie udało się odczytać certyfikatu;" + e.getMessage());
            }


            PkcsXXToken pkcsXXToken;
            if (PkcsMethod.valueOf(pkcs_method.toUpperCase()).equals(PkcsMethod.PKCS11)) {
                pkcsXXToken = new Pkcs11Token(pkcs_path);
            } else {
                pkcsXXToken = new Pkcs12Token(pkcs_path, true);
            }
            CaGenerator caGenerator = new CaGenerator(ca_symbol, pkcsXXToken);
            // The CaGenerator built for ca_symbol writes the signed certificate back into the
            // token. This is where the certificate returned by the signing step can be stored for
            // the intermediate CA.
            caGenerator.updateSignedCertificate(signedCaCertificate);

            JSONObject jsonResponse = new JSONObject();
            return new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.OK, "application/json", jsonResponse.toString());

        } catch (Throwable e) {
            JSONObject json = new JSONObject();
            json.put("error", e.getMessage());
            return new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.OK, "application/json", json.toString());
        }
    }

    @Override
    NanoHTTPD_SSL.Response handle_genCRL(NanoHTTPD_SSL.HTTPSession session) {
        try
        {
            // Builds a CRL signed by the CA named in ca_symbol from a JSON list of revoked
            // certificates. The DER encoding is returned Base64-encoded under "crl".
            if (!NanoHTTPD_SSL.Method.POST.equals(session.getMethod())) {
                throw new RuntimeException("Błędna metoda wywołania funkcji!");
            }
            Map<String, String> params = new HashMap<>();
            session.parseBody(params);
            params = session.getParms();

            String ca_symbol = params.get("ca_symbol");
            String revoked_certs = params.get("revoked_certs");
            String next_update_date = params.get("next_update_date");
            String generation_date = params.get("generation_date");
            String pkcs_method = params.get("pkcs_method");
            String pkcs_path = params.get("pkcs_path");

            // ca_symbol, revoked_certs, next_update_date and generation_date must be non-blank,
            // and the token file must exist.
            if (checkParam(ca_symbol)) {
                throw new RuntimeException("Brak/pusty ca_symbol!");
            }
            if (checkParam(revoked_certs)) {
                throw new RuntimeException("Brak/pusty revoked_certs!");
            }
            if (checkParam(next_update_date)) {
                throw new RuntimeException("Brak/pusty next_update!");
            }
            if (checkParam(generation_date)) {
                throw new RuntimeException("Brak/pusty generation_date!");
            }
            if (!Utils.checkIfFileExist(pkcs_path)) {
                throw new RuntimeException(String.format("Plik %s nie istnieje", pkcs_path));
            }

            // Both CRL dates use "yyyy-MM-dd HH:mm:ss". A ParseException from either date is
            // reported through the catch below.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            final Date nextUpdate = sdf.parse(next_update_date);
            final Date generationDate = sdf.parse(generation_date);
            List<CRLEntry> crlEntries = parseCrlEntries(revoked_certs);

            GenCRLData crlData = new GenCRLData(crlEntries, generationDate, nextUpdate);

            PkcsXXToken pkcsXXToken;
            if (PkcsMethod.valueOf(pkcs_method.toUpperCase()).equals(PkcsMethod.PKCS11)) {
                pkcsXXToken = new Pkcs11Token(pkcs_path);
            } else {
                pkcsXXToken = new Pkcs12Token(pkcs_path, true);
            }
            CRLGenerator crlGenerator = new CRLGenerator(ca_symbol, pkcsXXToken);
            X509CRLHolder crlHolder = crlGenerator.generateCRL(crlData);

            // The CRL's DER bytes are encoded with the standard Base64 alphabet without line
            // breaks.
            byte[] encoded = crlHolder.getEncoded();
            String base64encodedCRL = java.util.Base64.getEncoder().encodeToString(encoded);
            JSONObject jsonResponse = new JSONObject();
            jsonResponse.put("crl", base64encodedCRL);
            return new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.OK, "application/json", jsonResponse.toString());

        } catch (Throwable e) {
            JSONObject json = new JSONObject();
            json.put("error", e.getMessage());
            return new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.OK, "application/json", json.toString());
        }
    }

    private List<CRLEntry> parseCrlEntries(String crlEntries) throws ParseException {
        // Expects a JSON array of objects, each with serial_hex, date and reason. For example,
        // serial_hex "1A" becomes serial 26. The array "[]" yields an empty list, because
        // checkParam only rejects a blank string.
        List<CRLEntry> parsedEntries = new ArrayList<>();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        final JSONArray array = new JSONArray(crlEntries);
        for (Object o : array) {
            // An element that is not a JSON object fails the cast, and a missing key makes the
            // getter throw. Either failure ends up in the handler's error JSON.
            JSONObject json = (JSONObject) o;
            BigInteger serial = new BigInteger(json.getString("serial_hex"), 16);
            // The revocation date uses the same "yyyy-MM-dd HH:mm:ss" pattern as the CRL dates,
            // and reason is read as an integer.
            Date revocationDate = sdf.parse(json.getString("date"));
            int reason = json.getInt("reason");
            parsedEntries.add(new CRLEntry(serial, revocationDate, reason));
        }
        return parsedEntries;
    }

    private Tuple<Date, Date> parseDates(String notBeforeStr, String notAfterStr) {
        // SimpleDateFormat is lenient by default, so out-of-range fields roll over instead of
        // failing, and text after a valid date is ignored by parse.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date notBefore;
        Date notAfter;

        try {
            // Each date is parsed separately so the error message says whether the start or the
            // end was wrong, together with the expected format.
            notBefore = sdf.parse(notBeforeStr);
        } catch (Throwable e) {
            throw new RuntimeException("Niepoprawna data początku ważności certyfikatu. Oczekiwany format: YYYY-MM-DD; " + e.getMessage());
        }

        try {
            notAfter = sdf.parse(notAfterStr);
        } catch (Throwable e) {
            throw new RuntimeException("Niepoprawna data końca ważności certyfikatu. Oczekiwany format: YYYY-MM-DD; " + e.getMessage());
        }

        // Both dates resolve to midnight local time, so two identical strings compare equal and
        // are rejected. An end date earlier than the start date is rejected next.
        if (notBefore.compareTo(notAfter) == 0) {
            throw new RuntimeException("Daty początku i końca ważności certyfikatu muszą się różnić!");
        }
        if (notAfter.before(notBefore)) {
            throw new RuntimeException("Koniec ważności certyfikatu musi wskazywać na datę późniejszą niż początek!");
        }

        return new Tuple<>(notBefore, notAfter);
    }

    @Override
    NanoHTTPD_SSL.Response handle_CaCheck(NanoHTTPD_SSL.HTTPSession session) {
        // For a POST request the reply is the CertificateAuthority version as plain text. Other
        // methods get the HTTP 500 error from errorResponseCA. The getParms result is not used.
        if (NanoHTTPD_SSL.Method.POST.equals(session.getMethod())) {
            session.getParms();

            CertificateAuthority ca = new CertificateAuthority();
            final NanoHTTPD_SSL.Response response = new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.OK, "text/plain", ca.getVersion() );
            response.addHeader("Status", NanoHTTPD_SSL.Response.Status.OK.toString());
            return response;
        }
        return errorResponseCA("Błędna metoda wywołania funkcji!");
    }

    @Override
    NanoHTTPD_SSL.Response handleUsbPrintingGetServices(NanoHTTPD_SSL.HTTPSession session) {
        // POST only. Returns the available printing service names with status 1, or status 0 with
        // the error message.
        if (!NanoHTTPD_SSL.Method.POST.equals(session.getMethod())) {
            return errorResponseCA("Błędna metoda wywołania funkcji!");
        }

        try {
            final List<String> servicesNames = UsbPrintingService.getServicesNames();
            final JSONObject json = new JSONObject();
            json.put("status", 1);
            json.put("services", servicesNames);
            return new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.OK, "application/json", json.toString());
        } catch (Exception e) {
            final JSONObject json = new JSONObject();
            json.put("status", 0);
            json.put("error", e.getMessage());
            System.err.println(e.getMessage());
            return new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.OK, "application/json", json.toString());
        }
    }

    @Override
    NanoHTTPD_SSL.Response handleUsbPrintingPrintDoc(NanoHTTPD_SSL.HTTPSession session) {
        // POST only. service_name selects the printing service and document_content is the data
        // handed to it. Both must be non-blank.
        if (!NanoHTTPD_SSL.Method.POST.equals(session.getMethod())) {
            return errorResponseCA("Błędna metoda wywołania funkcji!");
        }

        try {
            Map<String, String> params = new HashMap<>();
            session.parseBody(params);
            params = session.getParms();

            String serviceName = params.get("service_name");
            String documentContent = params.get("document_content");

            if (checkParam(serviceName)) {
                throw new RuntimeException("Brak/pusty parametr service_name!");
            }
            if (checkParam(documentContent)) {
                throw new RuntimeException("Brak/pusty parametr document_content!");
            }
            // Success is reported as {"status":1}. Failures return status 0 with the message,
            // still with HTTP 200.
            UsbPrintingService.printDocument(serviceName, documentContent);

            final JSONObject json = new JSONObject();
            json.put("status", 1);
            return new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.OK, "application/json", json.toString());
        } catch (Exception e) {
            final JSONObject json = new JSONObject();
            json.put("status", 0);
            json.put("error", e.getMessage());
            System.err.println(e.getMessage());
            return new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.OK, "application/json", json.toString());
        }
    }

    /***************************************************************************************************************************
     * OBSŁUGA DRUKAREK CYDAVAN (STX)
     * ************************************************************************************************************************/
    @Override
    NanoHTTPD_SSL.Response handle_stx(NanoHTTPD_SSL.HTTPSession session) {
        // Prints a Cydavan receipt over TCP. The dane JSON is parsed, the "host:port" in PortName
        // is connected to, and the receipt is opened. Items, buyer NIP, a footer line with the
        // document number and card, cash and transfer payments follow, then the receipt is closed.
        // The socket is closed in finally.
        Socket client = null;
        NanoHTTPD_SSL.Response response;
        try {
            String dane = session.getParms().get("dane");
            ObjectMapper mapper = new ObjectMapper();
            JsonFactory factory = mapper.getFactory();
            JsonParser parser = factory.createParser(dane);
            JsonNode actualObj = null;
            // readTree turns the dane string into a JsonNode tree. The get calls below return null
            // for keys that are missing.
            actualObj = mapper.readTree(parser);


            JsonNode nip = null;
            JsonNode sp = null;
            JsonNode gotowka = null;
            JsonNode karta = null;
            JsonNode przelew = null;
            JsonNode numer = null;
            JsonNode zaliczka = null;

            BufferLogger.log("Przetwarzanie danych paragonu (STX)");

            // A missing key leaves a null node, and its first use throws NullPointerException. The
            // generic catch reports this as a communication error.
            JsonNode pozycje = actualObj.get("Pozycje");
            numer = actualObj.get("do_symbol");
            nip = actualObj.get("NIPNabywcy");
            sp = actualObj.get("SPlatnosci");
            gotowka = actualObj.get("gotowka");
            karta = actualObj.get("karta");
            przelew = actualObj.get("przelew");
            zaliczka = actualObj.get("zaliczka");

            JsonNode adres_i_port = actualObj.get("PortName");
            String ip = "";
            int port = 0;
            // PortName is split at ":". For example, "host:6001" gives ip "host" and port 6001. A
            // value without a colon has no second element, and the resulting exception reaches the
            // generic catch.
            if (adres_i_port.asText().length() > 0) {
                final String[] addr = adres_i_port.asText().split(":");
                ip = addr[0].trim();
                if (addr[1].length() > 0) {
                    port = Integer.parseInt(addr[1].trim());
                } else {
                    throw new Exception("Brak zdefiniowanego portu w adresie drukarki fiskalnej");
                }
            } else {
                throw new Exception("Brak zdefiniowanego adresu drukarki fiskalnej");
            }

            VAT vat = new VAT();
            client = new Socket();
            InetSocketAddress isa = new InetSocketAddress(ip,port);
            // connect throws SocketTimeoutException if the printer does not answer within the
            // limit. That exception has its own catch with a message asking to check the printer.
            client.connect(isa, ((int) 5 * 1000)); // timeout 5s.
            if (client.isConnected()) {
                BufferLogger.log("Połączono z drukarką");
            } else {
                BufferLogger.log("Nie połączono z drukarką");
            }

            // The driver writes to and reads from the socket streams, so the connection has to
            // stay open until closeReceipt has finished.
            CydavanDr cydavanDr = new CydavanDr(client.getOutputStream(), client.getInputStream());
            cydavanDr.openReceipt();
            BufferLogger.log("Otwarcie paragonu");
            if (pozycje.isArray()) {
                for (JsonNode pozycja : pozycje) {
                    final String cena_str = pozycja.get("Cena").asText();
                    // The price is converted to grosze. BigDecimal.valueOf goes through
                    // Double.toString, so "12.34" becomes exactly 1234. intValue drops any
                    // fraction, so "1.005" gives 100.
                    BigDecimal wartosc = BigDecimal.valueOf(Double.parseDouble(cena_str)).multiply(BigDecimal.valueOf(100L));
                    final Integer cena = wartosc.intValue();
                    BufferLogger.log("Cena :" + cena_str);

                    final String cena_org = pozycja.get("CenaOrg").asText();
                    // The original price, the original value and both discount fields are parsed
                    // even though they are not set on the item. Each key must therefore be present
                    // and numeric, or the request fails.
                    BigDecimal l_cena_org = BigDecimal.valueOf(Double.parseDouble(cena_org));

                    final String wartosc_str = pozycja.get("Wartosc").asText();
                    BigDecimal wartosc_calk = BigDecimal.valueOf(Double.parseDouble(wartosc_str)).multiply(BigDecimal.valueOf(100L));
                    final Integer wartosc_brutto = wartosc_calk.intValue();
                    BufferLogger.log("Wartość :" + wartosc_str);

                    final String wartosc_org = pozycja.get("WartoscOrg").asText();
                    BigDecimal l_wartosc_org = BigDecimal.valueOf(Double.parseDouble(wartosc_org));

                    final String rabat_proc = pozycja.get("RabatProc").asText();
                    BigDecimal l_rabat_proc = BigDecimal.valueOf(Double.parseDouble(rabat_proc));

                    final String rabat_wart = pozycja.get("RabatWart").asText();
                    BigDecimal l_rabat_wart = BigDecimal.valueOf(Double.parseDouble(rabat_wart));

                    // PTU holds a tax letter, not a percentage. VAT.dajSymbol maps it, and unknown
                    // letters fall back to A.
                    final String stawka_vat = pozycja.get("PTU").asText(); // dla BIFilar to jest symbol podatku!
                    BufferLogger.log("Stawka VAT :" + stawka_vat);

                    ReceiptItem itemToSell = new ReceiptItem();
                    itemToSell.setName(pozycja.get("Towar").asText());
                    itemToSell.setTaxRate(vat.dajSymbol(stawka_vat));
                    itemToSell.setPrice(cena);
                    BufferLogger.log("Towar :" + pozycja.get("Towar").asText());
                    final String ilosc_str = pozycja.get("Ilosc").asText();
                    // The quantity is sent with two implied decimal places. For example, "2"
                    // becomes 200 and "1.5" becomes 150, computed in float arithmetic and
                    // truncated by intValue.
                    Float ilosc_calk = Float.parseFloat(ilosc_str);
                    ilosc_calk = ilosc_calk * 100;
                    final Integer ilosc = ilosc_calk.intValue();
                    BufferLogger.log("Towar :" + pozycja.get("Towar").asText());
                    itemToSell.setQuantity(ilosc);
                    itemToSell.setQuantityDecimalPoint(2);
                    // The line's gross value is in grosze, converted the same way as the price.
                    itemToSell.setValue(wartosc_brutto);
                    itemToSell.setUnit(pozycja.get("Jm").asText());
                    BufferLogger.log("Towar :" + pozycja.get("Towar").asText());
                    BufferLogger.log(itemToSell.getName() + "|" + itemToSell.getQuantity() + "|"
                            + itemToSell.getUnit() + "|" + itemToSell.getQuantity() + "|"
                            + itemToSell.getPrice() + "|" + itemToSell.getValue() + "|" );
                    BufferLogger.log("-----------------------------------------------------------------------------------");
                    cydavanDr.addReceiptItem(itemToSell, null);
                }

                if(nip.asText().trim().length() > 0) {
                    cydavanDr.addNip(nip.asText());
                    BufferLogger.log("NIP :" + nip.asText() + "|");
                }

                if( numer.asText().trim().length() > 0) {
                    cydavanDr.writeFooterLine(1, new PrinterLine(numer.asText(), CalligraphyStyle.Normal, TextJustification.Left));
                    BufferLogger.log("Numer : " + numer.asText() + "|");
                }

                BigDecimal l_suma=new BigDecimal(gotowka.asText());
                BigDecimal l_karta=new BigDecimal(karta.asText()).multiply(BigDecimal.valueOf(100L));
                final String karta_str = karta.asText();
                Float karta_val = Float.parseFloat(karta_str);
                // The payment amount is converted to grosze through BigDecimal. For example,
                // "50.00" becomes 5000. The Float.parseFloat call before it rejects a non-numeric
                // string early.
                karta_val = new BigDecimal(karta_str).multiply(BigDecimal.valueOf(100L)).floatValue();

                final String gotowka_str = gotowka.asText();
                Float gotowka_val = Float.parseFloat(gotowka_str);
                gotowka_val = new BigDecimal(gotowka_str).multiply(BigDecimal.valueOf(100L)).floatValue();

                final String przelew_str = przelew.asText();
                Float przelew_val = Float.parseFloat(przelew_str);
                przelew_val = new BigDecimal(przelew_str).multiply(BigDecimal.valueOf(100L)).floatValue();
                BigDecimal l_przelew=new BigDecimal(przelew.asText());

                PaymentData paymentData;

                // Payments are added in the order card (id 2), cash (id 1), transfer (id 3). An
                // amount of zero or less is skipped.
                if (karta_val > 0) {
                    BufferLogger.log("Płatność kartą :" + karta.asText() );
                    paymentData = new PaymentData(2, "KARTA", karta_val.intValue(), PaymentOrChange.Payment, PaymentSetOrAddOrSubtract.Add, PaymentKind.Card);
                    cydavanDr.addPayment(paymentData);
                }
                if (gotowka_val > 0) {
                    BufferLogger.log("Płatność gotówką :" + gotowka.asText());
                    paymentData = new PaymentData(1, "GOTÓWKA", gotowka_val.intValue(), PaymentOrChange.Payment, PaymentSetOrAddOrSubtract.Add, PaymentKind.Cash);
                    cydavanDr.addPayment(paymentData);
                }
                if (przelew_val > 0) {
                    BufferLogger.log("Płatność przelewem :" + przelew.asText());
                    paymentData = new PaymentData(3, "PRZELEW", przelew_val.intValue(), PaymentOrChange.Payment, PaymentSetOrAddOrSubtract.Add, PaymentKind.Transfer);
                    cydavanDr.addPayment(paymentData);
                }
                // The receipt is closed with a 0 percent discount, meaning no discount or
                // surcharge at receipt level.
                cydavanDr.closeReceipt(0, AmountOrPercent.Percent, DiscountOrSurcharge.Discount);
                response = new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.OK, "text/json", "{\"error\" : \"0\",\"msg\" : \"Poprawnie wydrukowy paragon\"}");
                response.addHeader("Status", NanoHTTPD_SSL.Response.Status.OK.toString());
            } else {
                HashMap<String, String> resp = new HashMap<>();
                resp.put("error", "1");
                resp.put("msg", "Brak pozycji na paragonie.");
                response = new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.OK, "text/json", JSONResponse.getJSON(resp));
                response.addHeader("Status", NanoHTTPD_SSL.Response.Status.OK.toString());
            }

        } catch (PrinterException e) {
            HashMap<String, String> resp = new HashMap<>();
            resp.put("error", "1");
            resp.put("msg", "Błąd podczas drukowania." + e.getMessage());
            response = new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.OK, "text/json", JSONResponse.getJSON(resp));
        } catch (SocketTimeoutException e) {
            HashMap<String, String> resp = new HashMap<>();
            resp.put("error", "1");
            resp.put("msg", "Błąd połączenia z drukarką fiskalną." +
                    "Sprawdź czy drukarka jest włączona oraz czy jest poprawnie skonfigurowana.");
            response = new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.OK, "text/json", JSONResponse.getJSON(resp));
        } catch (Exception e) {
            HashMap<String, String> resp = new HashMap<>();
            resp.put("error", "1");
            resp.put("msg", "Błąd komunikacji z BIFilarem." + e.getMessage());
            response = new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.OK, "text/json", JSONResponse.getJSON(resp));
            response.addHeader("Status", NanoHTTPD_SSL.Response.Status.OK.toString());
        } finally {
            // zamknięcie połączenia
            if (client != null) {
                // If closing the socket fails, the reply built earlier is replaced by a
                // closing-error reply, even after a successful print.
                try {
                    client.close();
                } catch (IOException e) {
                    HashMap<String, String> resp = new HashMap<>();
                    resp.put("error", "1");
                    resp.put("msg", "Błąd podczas zamykania");
                    response = new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.OK, "text/json",
                            JSONResponse.getJSON(resp));
                    response.addHeader("Status", NanoHTTPD_SSL.Response.Status.OK.toString());
                }
            }
        }
        return response;
    }

    @Override
    NanoHTTPD_SSL.Response handle_stx_status(NanoHTTPD_SSL.HTTPSession session) {
        Socket client = null;
        NanoHTTPD_SSL.Response response;
        try {
            String dane = session.getParms().get("dane");
            ObjectMapper mapper = new ObjectMapper();
            JsonFactory factory = mapper.getFactory();
            JsonParser parser = factory.createParser(dane);
            JsonNode actualObj = null;
            actualObj = mapper.readTree(parser);

            // Parses PortName exactly as the receipt handler does, then has the printer print its
            // status report. No status data is returned to the client.
            JsonNode adres_i_port = actualObj.get("PortName");
            String ip = "";
            int port = 0;
            if (adres_i_port.asText().length() > 0) {
                final String[] addr = adres_i_port.asText().split(":");
                ip = addr[0].trim();
                if (addr[1].length() > 0) {
                    port = Integer.parseInt(addr[1].trim());
                } else {
                    throw new Exception("Brak zdefiniowanego portu w adresie drukarki fiskalnej");
                }
            } else {
                throw new Exception("Brak zdefiniowanego adresu drukarki fiskalnej");
            }

            client = new Socket();
            InetSocketAddress isa = new InetSocketAddress(ip,port);
            client.connect(isa, ((int) 5 * 1000)); // timeout 5s.

            CydavanDr cydavanDr = new CydavanDr(client.getOutputStream(), client.getInputStream());
            // The reply contains only the fixed success JSON. Driver or connection failures go
            // through the same catch blocks as the receipt handler.
            cydavanDr.printStatusReport();
            response = new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.OK, "text/json", "{\"error\" : \"0\",\"msg\" : \"Poprawnie wydrukowy status.\"}");
            response.addHeader("Status", NanoHTTPD_SSL.Response.Status.OK.toString());
        } catch (PrinterException e) {
            HashMap<String, String> resp = new HashMap<>();
            resp.put("error", "1");
            resp.put("msg", "Błąd podczas drukowania." + e.getMessage());
            response = new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.OK, "text/json", JSONResponse.getJSON(resp));
        } catch (SocketTimeoutException e) {
            HashMap<String, String> resp = new HashMap<>();
            resp.put("error", "1");
            resp.put("msg", "Błąd połączenia z drukarką fiskalną." +
                    "Sprawdź czy drukarka jest włączona oraz czy jest poprawnie skonfigurowana.");
            response = new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.OK, "text/json", JSONResponse.getJSON(resp));
        } catch (Exception e) {
            HashMap<String, String> resp = new HashMap<>();
            resp.put("error", "1");
            resp.put("msg", "Błąd komunikacji z BIFilarem." + e.getMessage());
            response = new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.OK, "text/json", JSONResponse.getJSON(resp));
            response.addHeader("Status", NanoHTTPD_SSL.Response.Status.OK.toString());
        } finally {
            // zamknięcie połączenia
            if (client != null) {
                try {
                    client.close();
                } catch (IOException e) {
                    HashMap<String, String> resp = new HashMap<>();
                    resp.put("error", "1");
                    resp.put("msg", "Błąd podczas zamykania");
                    response = new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.OK, "text/json",
                            JSONResponse.getJSON(resp));
                    response.addHeader("Status", NanoHTTPD_SSL.Response.Status.OK.toString());
                }
            }
        }
        return response;
    }

    @Override
    NanoHTTPD_SSL.Response handle_stx_dump(NanoHTTPD_SSL.HTTPSession session) {
        NanoHTTPD_SSL.Response response;
        try {
            // A dry run: it parses PortName and the items like the receipt handler but opens no
            // socket. It prints the resulting item strings to standard output.
            String dane = session.getParms().get("dane");
            ObjectMapper mapper = new ObjectMapper();
            JsonFactory factory = mapper.getFactory();
            JsonParser parser = factory.createParser(dane);
            JsonNode actualObj = null;
            actualObj = mapper.readTree(parser);

            JsonNode adres_i_port = actualObj.get("PortName");
            String ip = "";
            int port = 0;
            if (adres_i_port.asText().length() > 0) {
                final String[] addr = adres_i_port.asText().split(":");
                ip = addr[0].trim();
                if (addr[1].length() > 0) {
                    port = Integer.parseInt(addr[1].trim());
                } else {
                    throw new Exception("Brak zdefiniowanego portu w adresie drukarki fiskalnej");
                }
            } else {
                throw new Exception("Brak zdefiniowanego adresu drukarki fiskalnej");
            }

            JsonNode pozycje = actualObj.get("Pozycje");
            VAT vat = new VAT();
            if (pozycje.isArray()) {
                for (JsonNode pozycja : pozycje) {
                    final String cena_str = pozycja.get("Cena").asText();
                    // Here price, value and quantity use float arithmetic times 100 with
                    // truncation, unlike the BigDecimal price path in handle_stx.
                    Float wartosc = Float.parseFloat(cena_str);
                    wartosc = wartosc * 100;
                    final Integer cena = wartosc.intValue();

                    final String wartosc_str = pozycja.get("Wartosc").asText();
                    Float wartosc_calk = Float.parseFloat(wartosc_str);
                    wartosc_calk = wartosc_calk * 100;
                    final Integer wartosc_brutto = wartosc_calk.intValue();

                    final String stawka_vat = pozycja.get("PTU").asText(); // dla BIFilar to jest symbol podatku!

                    ReceiptItem itemToSell = new ReceiptItem();
                    itemToSell.setName(pozycja.get("Towar").asText());
                    itemToSell.setTaxRate(vat.dajSymbol(stawka_vat));
                    itemToSell.setPrice(cena);
                    final String ilosc_str = pozycja.get("Ilosc").asText();
                    Float ilosc_calk = Float.parseFloat(ilosc_str);
                    ilosc_calk = ilosc_calk * 100;
                    final Integer ilosc = ilosc_calk.intValue();
                    itemToSell.setQuantity(ilosc);
                    itemToSell.setQuantityDecimalPoint(2);
                    itemToSell.setValue(wartosc_brutto);
                    itemToSell.setUnit(pozycja.get("Jm").asText());
                    String item;
                    item = itemToSell.getName() + itemToSell.getPrice() +
                            itemToSell.getQuantity() + itemToSell.getUnit()
                            + itemToSell.getValue() + itemToSell.getTaxRate();
                    System.out.println(item);
                    System.out.println(item.length());
                    // The item name is shortened so the concatenated item text fits 41 characters.
                    // For example, a 50-character text removes 9 characters from the end of the
                    // name. If the name is shorter than the excess, substring throws and the
                    // generic error is returned.
                    int len = item.length() - 41;
                    if(len > 0) {
                        itemToSell.setName(itemToSell.getName().substring(0, itemToSell.getName().length() - len));
                    }
                    item = itemToSell.getName() + itemToSell.getPrice() +
                            itemToSell.getQuantity() + itemToSell.getUnit()
                            + itemToSell.getValue() + itemToSell.getTaxRate();
                    System.out.println(item);
                    System.out.println(item.length());
                }
                response = new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.OK, "text/json", "{\"error\" : \"0\",\"msg\" : \"Poprawnie wydrukowy paragon\"}");
                response.addHeader("Status", NanoHTTPD_SSL.Response.Status.OK.toString());
            } else {
                HashMap<String, String> resp = new HashMap<>();
                resp.put("error", "1");
                resp.put("msg", "Brak pozycji na paragonie.");
                response = new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.OK, "text/json", JSONResponse.getJSON(resp));
                response.addHeader("Status", NanoHTTPD_SSL.Response.Status.OK.toString());
            }
        } catch (Exception e) {
            HashMap<String, String> resp = new HashMap<>();
            resp.put("error", "1");
            resp.put("msg", "Błąd komunikacji z BIFilarem." + e.getMessage());
            response = new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.OK, "text/json", JSONResponse.getJSON(resp));
            response.addHeader("Status", NanoHTTPD_SSL.Response.Status.OK.toString());
        }
        return response;
    }

    /***************************************************************************************************************************
     * NOVITUS
     * ************************************************************************************************************************/
    @Override
    NanoHTTPD_SSL.Response handle_novitus(NanoHTTPD_SSL.HTTPSession session) {
        NanoHTTPD_SSL.Response response;
        try {
            // The dane JSON is handed unchanged to Novitus, which builds the HTTP response itself.
            String dane = session.getParms().get("dane");
            ObjectMapper mapper = new ObjectMapper();
            JsonFactory factory = mapper.getFactory();
            JsonParser parser = null;
            parser = factory.createParser(dane);
            JsonNode sparsowane_dane = null;
  			sparsowane_dane = mapper.readTree(parser);
			Novitus novitus = new Novitus(sparsowane_dane);
			response = novitus.getResponse();
        } catch (IOException e) {
            e.printStackTrace();
            HashMap<String, String> resp = new HashMap<>();
            resp.put("error", "1");
            resp.put("msg", "Brak pozycji na paragonie.");
            response = new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.INTERNAL_ERROR, "text/json", JSONResponse.getJSON(resp));
            response.addHeader("Status", NanoHTTPD_SSL.Response.Status.OK.toString());
        }
        return response;
    }

    /***************************************************************************************************************************
     * OBSŁUGA POSNET ONLINE
     * ************************************************************************************************************************/
    @Override
    NanoHTTPD_SSL.Response handle_posnet_online(NanoHTTPD_SSL.HTTPSession session) {
        Socket client = null;
        String nazwa_portu = null;
        // The local serial_port is assigned once, so the lambdas below may use it. port_szeregowy
        // starts as null so the catch blocks can close a port that was opened before the failure.
        SerialPort serial_port;
        SerialPort port_szeregowy = null;

        NanoHTTPD_SSL.Response response;
        try {

            final Map<String, String> files = new HashMap<>();
            // parseBody is called so that POST form fields, including dane, appear in getParms.
            session.parseBody(files);

            BufferLogger.log("odczyt danych wejściowych....");
            String dane = session.getParms().get("dane");
            BufferLogger.log(dane);
            ObjectMapper mapper = new ObjectMapper();
            JsonFactory factory = mapper.getFactory();
            JsonParser parser = factory.createParser(dane);
            JsonNode actualObj = null;
            actualObj = mapper.readTree(parser);

            JsonNode nip = null;
            JsonNode sp = null;
            JsonNode gotowka = null;
            JsonNode karta = null;
            JsonNode przelew = null;
            JsonNode numer = null;
            JsonNode zaliczka = null;
            List<BillLine> pp = null;

            // odczytanie typu komendy
            JsonNode cmd = actualObj.get("cmd");
            // cmd selects the action: BEEP, DRUKARKA and DRUKUJ over TCP, plus STATUS and ANULUJ
            // over a serial line.
            BufferLogger.log("komenda : *"  + cmd.asText() + "*");

            // For DRUKUJ the receipt lines are parsed before any connection is made, so malformed
            // items fail before the printer is contacted.
            if(cmd.asText().equals("DRUKUJ")) {
                BufferLogger.log("Przetwarzanie danych paragonu");
                JsonNode pozycje = actualObj.get("Pozycje");
                numer = actualObj.get("do_symbol");
                nip = actualObj.get("NIPNabywcy");
                sp = actualObj.get("SPlatnosci");
                gotowka = actualObj.get("gotowka");
                karta = actualObj.get("karta");
                przelew = actualObj.get("przelew");
                zaliczka = actualObj.get("zaliczka");

                VAT vat = new VAT();
                BigDecimal suma = BigDecimal.ZERO;

                if (pozycje.isArray()) {
                    BufferLogger.log("Pozycje - start ====================================");
                    pp = new ArrayList<>();
                    for (JsonNode pozycja : pozycje) {
                        final String lp = pozycja.get("Lp").asText();
                        final String nazwa = pozycja.get("Towar").asText();
                        BufferLogger.log("Pozycja " + lp + ". " + nazwa);
                        final String stawka_vat = pozycja.get("PTU").asText(); // dla BIFilar to jest symbol podatku!
                        final String cena = pozycja.get("Cena").asText();
                        // Each amount is parsed through a double into BigDecimal, then converted
                        // to the printer's text form by Grosze.przelicz.
                        BigDecimal l_cena = BigDecimal.valueOf(Double.parseDouble(cena));
                        final String s_cena = Grosze.przelicz(l_cena);

                        final String cena_org = pozycja.get("CenaOrg").asText();
                        BigDecimal l_cena_org = BigDecimal.valueOf(Double.parseDouble(cena_org));
                        final String s_cena_org = Grosze.przelicz(l_cena_org);

                        // The decimal point in the quantity becomes a comma. For example, "1.5"
                        // becomes "1,5".
                        final String ilosc = pozycja.get("Ilosc").asText().replace(".",",");

                        final String wartosc = pozycja.get("Wartosc").asText();
                        BigDecimal l_wartosc = BigDecimal.valueOf(Double.parseDouble(wartosc));
                        final String s_wartosc = Grosze.przelicz(l_wartosc);

                        final String wartosc_org = pozycja.get("WartoscOrg").asText();
                        BigDecimal l_wartosc_org = BigDecimal.valueOf(Double.parseDouble(wartosc_org));
                        final String s_wartosc_org = Grosze.przelicz(l_wartosc_org);

                        final String rabat_proc = pozycja.get("RabatProc").asText();
                        BigDecimal l_rabat_proc = BigDecimal.valueOf(Double.parseDouble(rabat_proc));
                        final String s_rabat_proc = Grosze.przelicz(l_rabat_proc);

                        final String rabat_wart = pozycja.get("RabatWart").asText();
                        BigDecimal l_rabat_wart = BigDecimal.valueOf(Double.parseDouble(rabat_wart));
                        final String s_rabat_wart = Grosze.przelicz(l_rabat_wart);

                        final String jm = pozycja.get("Jm").asText();

                        BufferLogger.log("Dodanie pozycji do listy");
                        // The discount percentage is passed twice: as the Grosze-converted string
                        // and as the raw input text.
                        pp.add(new BillLine(nazwa, stawka_vat, s_cena, s_cena_org, ilosc, jm, s_wartosc, s_wartosc_org, s_rabat_proc, s_rabat_wart, rabat_proc));
                    }
                    BufferLogger.log("Pozycje - koniec ==================================");
                } else {
                    HashMap<String, String> resp = new HashMap<>();
                    resp.put("error", "1");
                    resp.put("msg", "Brak pozycji na paragonie.");
                    response = new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.INTERNAL_ERROR, "text/json", JSONResponse.getJSON(resp));
                    response.addHeader("Status", NanoHTTPD_SSL.Response.Status.OK.toString());
                }
            }

            JsonNode adres_i_port = actualObj.get("PortName");
            String ip = "";
            int port = 0;
            // A colon in PortName selects TCP ("host:port"). Without a colon the value is taken as
            // a COM port number.
            if (adres_i_port.asText().indexOf(":") > -1) {
                if (adres_i_port.asText().length() > 0) {
                    final String[] addr = adres_i_port.asText().split(":");
                    ip = addr[0].trim();
                    if (addr[1].length() > 0) {
                        port = Integer.parseInt(addr[1].trim());
                    } else {
                        throw new Exception("Brak zdefiniowanego portu w adresie drukarki fiskalnej");
                    }
                } else {
                    throw new Exception("Brak zdefiniowanego adresu drukarki fiskalnej");
                }

                client = new Socket();
                InetSocketAddress isa = new InetSocketAddress(ip, port);
                // SocketManager wraps the connected socket, and the BEEP and DRUKUJ helpers use it
                // for their exchange with the printer.
                client.connect(isa, ((int) 5 * 1000)); // timeout 5s.
                SocketManager sm = new SocketManager(client);

                if (cmd.asText().equals("BEEP")) {
                    BeepRunner br = new BeepRunner(sm);
                    br.run_command();
                    final IResponse resp = br.getResponse();
                    response = posnet_response(resp);
                } else if (cmd.asText().equals("DRUKARKA")) {
                    IResponse posnet_response = new PrinterResponse();
                    // The PrinterResponse object goes to FramesSender together with a single
                    // Printer frame, and its parsed map is read right after the sender is
                    // constructed.
                    FramesSender fs = new FramesSender(sm.getSocket(), Arrays.asList((new Frame(new Printer()))), posnet_response);
                    Map<String, String> map = posnet_response.getParsedResponse();
                    response = new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.OK, "text/json", JSONResponse.getJSON(map));
                    response.addHeader("Status", NanoHTTPD_SSL.Response.Status.OK.toString());
                } else if (cmd.asText().equals("DRUKUJ")) {
                    Optional<String> o_gotowka = Optional.ofNullable(gotowka.asText());
                    Optional<String> o_karta = Optional.ofNullable(karta.asText());
                    Optional<String> o_numer = Optional.ofNullable(numer.asText());
                    Optional<String> o_przelew = Optional.ofNullable(przelew.asText());
                    // zaliczka is true only when the field is present and equals "1". A missing
                    // field gives false.
                    Optional<Boolean> o_zaliczka = Optional.ofNullable(zaliczka != null && zaliczka.asText().equals("1"));

                    ParagonDane pd = new ParagonDane();
                    pd.setNip(nip.asText());
                    pd.setSp(sp.asText());
                    pd.setGotowka(o_gotowka.orElse("0"));
                    pd.setKarta(o_karta.orElse("0"));
                    pd.setPrzelew(o_przelew.orElse("0"));
                    pd.setNumer(o_numer.orElse(""));
                    pd.setZaliczka(o_zaliczka.orElse(false));

                    Paragon paragon = new Paragon(sm, pp, pd);
                    paragon.print();
                    final IResponse resp = paragon.getResponse();
                    response = posnet_response(resp);
                    // An error code of zero or below replaces the translated response with the
                    // plain success JSON.
                    if (resp.getError().getCode() <= 0) {
                        response = new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.OK, "text/json", "{\"error\" : \"0\",\"msg\" : \"OK.\"}");
                        response.addHeader("Status", NanoHTTPD_SSL.Response.Status.OK.toString());
                    }
                } else {
                    response = new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.INTERNAL_ERROR, "text/json", "{\"error\" : \"0\",\"msg\" : \"Błędna komenda.\"}");
                    response.addHeader("Status", NanoHTTPD_SSL.Response.Status.INTERNAL_ERROR.toString());
                }
            } else {
                // Połączenie szeregowe z drukarkami POSNET
                nazwa_portu = "COM" + adres_i_port.asText();
                serial_port = new SerialPort(nazwa_portu);
                port_szeregowy = serial_port;
                try {
                    serial_port.openPort();
                    serial_port.setParams(SerialPort.BAUDRATE_9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
                    BufferLogger.log("9600:8:1:0");
                    serial_port.setFlowControlMode(SerialPort.FLOWCONTROL_RTSCTS_IN);
                    BufferLogger.log("sterowanie przepływem : 'FLOWCONTROL_RTSCTS_IN'");
                } catch(SerialPortException error) {
                    HashMap<String, String> resp = new HashMap<>();
                    resp.put("error", "1");
                    resp.put("msg", "Błąd otwierania portu." + error.getMessage());
                    BufferLogger.log("Błąd otwierania portu." + error.getMessage());
                    if (serial_port.isOpened()) {
                        serial_port.closePort();
                    }
                    response = new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.INTERNAL_ERROR, "text/json", JSONResponse.getJSON(resp));
                }

                if (cmd.asText().equals("BEEP")) {
                    final IResponse posnet_response = new PrinterResponse();
                    final Frame frame = new Frame(new Beep());
                    // The frame's bytes are written one by one. A write failure is logged and the
                    // loop carries on with the next byte.
                    frame.getFrame().stream().forEach( t -> {
                        try {
                            serial_port.writeByte(t);
                        } catch (SerialPortException e1) {
                            BufferLogger.log("Błąd <<BEEP>>. Pisanie do portu.");
                        }
                    });
                    // The reply bytes are read and the port is closed. The BEEP result tells the
                    // user to listen for the sound, because the reply bytes are not inspected.
                    byte res[] = serial_port.readBytes();
                    serial_port.closePort();
                    response = new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.OK, "text/json", "{\"error\" : \"1\",\"msg\" : \"Jeśli słychać dźwięk to połączenie z drukarką działa.\"}");
                    response.addHeader("Status", NanoHTTPD_SSL.Response.Status.OK.toString());
                } else if (cmd.asText().equals("STATUS")) {
                    final pl.elvobex.bifilar.posnet_online.commands.Status sts = new pl.elvobex.bifilar.posnet_online.commands.Status();
                    final Frame frame = new Frame(sts);
                    frame.getFrame().stream().forEach( t -> {
                        try {
                            serial_port.writeByte( (byte) t);
                        } catch (SerialPortException e1) {
                            try {
                                serial_port.closePort();
                            } catch (SerialPortException e) {
                                BufferLogger.log("Błąd <<STATUS>>. Błąd zamykania portu. " + e1.getMessage());
                                e.printStackTrace();
                            }
                            BufferLogger.log("Błąd <<STATUS>>. Pisanie do portu. " + e1.getMessage());
                        }
                    });

                    byte res[] = serial_port.readBytes();

                    boolean flag = false;
                    StringBuilder buffer = new StringBuilder();
                    Map<String, String> map = new HashMap<String, String>();
                    String name = "";
                    String value = "";
                    // STATUS replies are tab-separated (byte 9). Text after the first tab is
                    // collected, and at each later tab the field is stored under the next name
                    // with that name removed. For example, "\tfsX\ttzY\t" gives fs="X" and tz="Y".
                    String[] flags = {"fs", "tz", "ts", "hr", "nu"};
                    int cnt = 0;
                    String msg = "";

                    if (res != null) {
                        BufferLogger.log("Wynik : " + new String(res));
                        BufferLogger.log("Znak : " + new String(res).indexOf(sts.getCommand()));
                    }

                    // The reply counts as valid only when it contains the command's own text.
                    // Otherwise error "1" is returned with an "empty result" message.
                    if (res != null && new String(res).indexOf(sts.getCommand()) > -1) {
                        for (int i=0; i < res.length; i++) {
                            if (res[i] == 9) {
                                flag = true;
                                if (cnt > 0) {
                                    name = flags[cnt - 1];
                                    value = buffer.toString().replace(name, "");
                                    map.put(name, value);
                                    buffer = new StringBuilder();
                                }
                                cnt++;
                            } else if (flag) {
                                buffer.append( (char)  res[i] );
                            }
                            if (cnt > 13) {
                                break;
                            }
                        }
                        // The raw reply is also returned as msg next to the parsed fields.
                        msg = new String(res);
                        map.put("error", "0");
                        map.put("msg", msg);
                    } else {
                        msg = new String("Błąd odczytu statusu drukarki. Pusty wynik.");
                        map.put("error", "1");
                        map.put("msg", msg);
                    }

                    BufferLogger.log("Wynik : " + msg);

                    response = new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.OK, "text/json", JSONResponse.getJSON(map));
                    response.addHeader("Status", NanoHTTPD_SSL.Response.Status.OK.toString());

                    serial_port.closePort();
                } else if(cmd.asText().equals("ANULUJ")) {
                    final Frame frame = new Frame(new TRAN_CANCEL());
                    frame.getFrame().stream().forEach( t -> {
                        try {
                            serial_port.writeByte(t);
                        } catch (SerialPortException e1) {
                            try {
                                serial_port.closePort();
                            } catch (SerialPortException e) {
                                BufferLogger.log("Błąd <<Anulowanie>>. Błąd zamykania portu. " + e1.getMessage());
                                e.printStackTrace();
                            }
                            BufferLogger.log("Błąd <<Anulowanie>>. Pisanie do portu. " + e1.getMessage());
                        }
                    });

                    byte res[] = serial_port.readBytes();
                    serial_port.closePort();
                    if (res != null) {
                        BufferLogger.log("Wynik : " + new String(res));
                    } else {
                        BufferLogger.log("Wynik : odczyt pusty.");
                    }
                    response = new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.OK, "text/json", "{\"error\" : \"0\",\"msg\" : \"Paragon anulowany\"}");
                    response.addHeader("Status", NanoHTTPD_SSL.Response.Status.OK.toString());

                } else if (cmd.asText().equals("DRUKARKA")) {
                    final IResponse posnet_response = new PrinterResponse();
                    final Frame frame = new Frame(new Printer());
                    frame.getFrame().stream().forEach( t -> {
                        try {
                            serial_port.writeByte(t);
                        } catch (SerialPortException e1) {
                            try {
                                serial_port.closePort();
                            } catch (SerialPortException e) {
                                BufferLogger.log("Błąd <<Drukarka>>. Pisanie zamknięcia portu. " + e1.getMessage());
                            }
                            BufferLogger.log("Błąd <<Drukarka>>. Pisanie do portu.");
                        }
                    });
                    // pauza przed odczytem odpowiedzi drukarki
                    final String sT = AppProperties.get("readFromPortTimeout");
                    // Waits before reading the reply: 250 ms by default, or the
                    // readFromPortTimeout property when it is set and non-empty.
                    int T = 250; // domyślne 250
                    if (sT != null) {
                        if (!sT.equals("")) {
                            T = Integer.parseInt(sT);
                        }
                    }
                    Thread.sleep(T);
                    byte res[] = serial_port.readBytes();

                    boolean flag = false;
                    StringBuilder buffer = new StringBuilder();
                    Map<String, String> map = new HashMap<String, String>();
                    String name = "";
                    String value = "";
                    int cnt = 0;

                    // DRUKARKA replies carry tab-separated fields prefixed nm, vr and nu, which
                    // map to nazwa, wersja_oprog and nr_ser. Parsing stops once three fields are
                    // read. For example, "\tnmA\tvrB\tnuC\t" gives nazwa "A".
                    for (int i=0; i < res.length; i++) {
                        if (res[i] == 9) {
                            flag = true;
                            if (cnt > 0) {
                                if (cnt==1) {
                                    name = "nazwa";
                                    value = buffer.toString().replace("nm", "");
                                }
                                if (cnt==2) {
                                    name = "wersja_oprog";
                                    value = buffer.toString().replace("vr", "");
                                }
                                if (cnt==3) {
                                    name = "nr_ser";
                                    value = buffer.toString().replace("nu", "");
                                }
                                map.put(name, value);
                                buffer = new StringBuilder();
                            }
                            cnt++;
                        } else if (flag) {
                            buffer.append( (char) res[i] );
                        }
                        if (cnt > 3) {
                            break;
                        }
                    }
                    map.put("error", "0");
                    // The summary message combines the printer name and serial number. A field
                    // missing from the reply appears as "null".
                    map.put("msg", "Nazwa : " + map.get("nazwa") + ", Nr seryjny : " + (String) map.get("nr_ser"));

                    BufferLogger.log("Wynik : " + new String(res));

                    serial_port.closePort();
                    response = new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.OK, "text/json", JSONResponse.getJSON(map));
                    response.addHeader("Status", NanoHTTPD_SSL.Response.Status.OK.toString());
                } else if (cmd.asText().equals("DRUKUJ")) {
                    BufferLogger.log("Drukowanie paragonu : Start");
                    BufferLogger.log("protokół POSNET");
                    Optional<String> o_gotowka = Optional.ofNullable(gotowka.asText());
                    Optional<String> o_karta = Optional.ofNullable(karta.asText());
                    Optional<String> o_numer = Optional.ofNullable(numer.asText());
                    Optional<String> o_przelew = Optional.ofNullable(przelew.asText());
                    Optional<Boolean> o_zaliczka = Optional.ofNullable(zaliczka != null && zaliczka.asText().equals("1"));

                    ParagonDane pd = new ParagonDane();
                    pd.setNip(nip.asText());
                    pd.setSp(sp.asText());
                    pd.setGotowka(o_gotowka.orElse("0"));
                    pd.setKarta(o_karta.orElse("0"));
                    pd.setPrzelew(o_przelew.orElse("0"));
                    pd.setNumer(o_numer.orElse(""));
                    pd.setZaliczka(o_zaliczka.orElse(false));

                    // Serial printing passes the open port to Paragon together with the lines
                    // parsed at the start of the request.
                    Paragon paragon = new Paragon(serial_port, pp, pd);
                    paragon.print();

                    response = posnet_response(paragon.getResponse());
                } else {
                    response = new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.INTERNAL_ERROR, "text/json", "{\"error\" : \"0\",\"msg\" : \"Błędna komenda.\"}");
                    response.addHeader("Status", NanoHTTPD_SSL.Response.Status.INTERNAL_ERROR.toString());
                }
            }

        } catch (PrinterException e) {
            // Printer and generic failures close a serial port that is still open before the error
            // JSON is built, so the next request can open it again.
            if (port_szeregowy != null && port_szeregowy.isOpened()) {
                try {
                    port_szeregowy.closePort();
                } catch (SerialPortException e1) {
                    e1.printStackTrace();
                }
            }
            HashMap<String, String> resp = new HashMap<>();
            resp.put("error", "1");
            resp.put("msg", "Błąd podczas drukowania." + e.getMessage());
            response = new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.INTERNAL_ERROR, "text/json", JSONResponse.getJSON(resp));
        } catch (SocketTimeoutException e) {
            HashMap<String, String> resp = new HashMap<>();
            resp.put("error", "1");
            resp.put("msg", "Błąd połączenia z drukarką fiskalną." +
                    "Sprawdź czy drukarka jest włączona oraz czy jest poprawnie skonfigurowana.");
            response = new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.INTERNAL_ERROR, "text/json", JSONResponse.getJSON(resp));
        } catch (Exception e) {
            if (port_szeregowy != null && port_szeregowy.isOpened()) {
                try {
                    port_szeregowy.closePort();
                } catch (SerialPortException e1) {
                    e1.printStackTrace();
                }
            }
            HashMap<String, String> resp = new HashMap<>();
            resp.put("error", "1");
            resp.put("msg", "Błąd komunikacji z BIFilarem." + e.getMessage());
            response = new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.INTERNAL_ERROR, "text/json", JSONResponse.getJSON(resp));
            response.addHeader("Status", NanoHTTPD_SSL.Response.Status.OK.toString());
        } finally {
            // The TCP socket, when one was created, is closed after every outcome. A failure to
            // close is only printed.
            if (client != null) {
                try {
                    client.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return response;
    }

    @Override
    NanoHTTPD_SSL.Response handle_posnet_online_dump(NanoHTTPD_SSL.HTTPSession session) {
        // Test variant over TCP only. BEEP rings the printer, and DRUKUJ sends the items through
        // Paragon.dump_print with empty receipt data.
        Socket client = null;
        NanoHTTPD_SSL.Response response;
        try {
            String dane = session.getParms().get("dane");
            ObjectMapper mapper = new ObjectMapper();
            JsonFactory factory = mapper.getFactory();
            JsonParser parser = factory.createParser(dane);
            JsonNode actualObj = null;
            actualObj = mapper.readTree(parser);

            JsonNode adres_i_port = actualObj.get("PortName");
            String ip = "";
            int port = 0;
            if (adres_i_port.asText().length() > 0) {
                final String[] addr = adres_i_port.asText().split(":");
                ip = addr[0].trim();
                if (addr[1].length() > 0) {
                    port = Integer.parseInt(addr[1].trim());
                } else {
                    throw new Exception("Brak zdefiniowanego portu w adresie drukarki fiskalnej");
                }
            } else {
                throw new Exception("Brak zdefiniowanego adresu drukarki fiskalnej");
            }

            client = new Socket();
            InetSocketAddress isa = new InetSocketAddress(ip,port);
            client.connect(isa, ((int) 5 * 1000)); // timeout 5s.

            SocketManager sm = new SocketManager(client);

            // odczytanie typu komendy
            JsonNode cmd = actualObj.get("cmd");
            if (cmd.asText().equals("BEEP")) {
                BeepRunner br = new BeepRunner(sm);
                br.run_command();
                final IResponse resp = br.getResponse();
                response = posnet_response(resp);
            } else if (cmd.asText().equals("DRUKUJ")) {
                JsonNode pozycje = actualObj.get("Pozycje");

                VAT vat = new VAT();
                BigDecimal suma = BigDecimal.ZERO;

                if (pozycje.isArray()) {
                    List<BillLine> pp = new ArrayList<>();
                    for (JsonNode pozycja : pozycje) {
                        final String nazwa = pozycja.get("Towar").asText();
                        final String stawka_vat = pozycja.get("PTU").asText(); // dla BIFilar to jest symbol podatku!
                        final String cena = pozycja.get("Cena").asText();
                        BigDecimal l_cena = BigDecimal.valueOf(Double.parseDouble(cena));
                        // The price is multiplied by 100.0 and cut at the decimal point. For
                        // example, "12.34" gives 1234.000, which becomes "1234".
                        l_cena = l_cena.multiply(BigDecimal.valueOf(100.0));
                        final String s_cena = l_cena.toString().substring(0, l_cena.toString().indexOf("."));
                        final String ilosc = pozycja.get("Ilosc").asText().replace(".",",");
                        final String wartosc = pozycja.get("Wartosc").asText();
                        Float wartosc_calk = Float.parseFloat(wartosc);
                        wartosc_calk = wartosc_calk * 100;
                        // The line value sent to the printer comes from the float path, times 100
                        // and truncated.
                        final String wartosc_brutto = String.valueOf(wartosc_calk.intValue());
                        BigDecimal l_wartosc = BigDecimal.valueOf(Double.parseDouble(wartosc));
                        l_wartosc = l_wartosc.multiply(BigDecimal.valueOf(100.0));
                        final String s_wartosc = l_wartosc.toString().substring(0, l_wartosc.toString().indexOf("."));
                        final String jm = pozycja.get("Jm").asText();
                        pp.add(new BillLine(nazwa, stawka_vat, s_cena, "", ilosc, jm, wartosc_brutto, "", "", "", ""));
                    }

                    Paragon paragon = new Paragon(sm, pp, new ParagonDane());
                    paragon.dump_print();

                    final IResponse resp = paragon.getResponse();
                    response = posnet_response(resp);
                    // The reply is the fixed OK JSON. The posnet_response result computed on the
                    // line above is replaced.
                    response = new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.OK, "text/json", "{\"error\" : \"0\",\"msg\" : \"OK.\"}");
                    response.addHeader("Status", NanoHTTPD_SSL.Response.Status.OK.toString());

                } else {
                    HashMap<String, String> resp = new HashMap<>();
                    resp.put("error", "1");
                    resp.put("msg", "Brak pozycji na paragonie.");
                    response = new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.INTERNAL_ERROR, "text/json", JSONResponse.getJSON(resp));
                    response.addHeader("Status", NanoHTTPD_SSL.Response.Status.OK.toString());
                }
            } else {
                response = new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.INTERNAL_ERROR, "text/json", "{\"error\" : \"0\",\"msg\" : \"Błędna komenda.\"}");
                response.addHeader("Status", NanoHTTPD_SSL.Response.Status.INTERNAL_ERROR.toString());
            }
        } catch (PrinterException e) {
            HashMap<String, String> resp = new HashMap<>();
            resp.put("error", "1");
            resp.put("msg", "Błąd podczas drukowania." + e.getMessage());
            response = new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.INTERNAL_ERROR, "text/json", JSONResponse.getJSON(resp));
        } catch (SocketTimeoutException e) {
            HashMap<String, String> resp = new HashMap<>();
            resp.put("error", "1");
            resp.put("msg", "Błąd połączenia z drukarką fiskalną." +
                    "Sprawdź czy drukarka jest włączona oraz czy jest poprawnie skonfigurowana.");
            response = new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.INTERNAL_ERROR, "text/json", JSONResponse.getJSON(resp));
        } catch (Exception e) {
            HashMap<String, String> resp = new HashMap<>();
            resp.put("error", "1");
            resp.put("msg", "Błąd komunikacji z BIFilarem." + e.getMessage());
            response = new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.INTERNAL_ERROR, "text/json", JSONResponse.getJSON(resp));
            response.addHeader("Status", NanoHTTPD_SSL.Response.Status.OK.toString());
        } finally {
            // zamknięcie połączenia
            if (client != null) {
                try {
                    client.close();
                } catch (IOException e) {
                    HashMap<String, String> resp = new HashMap<>();
                    resp.put("error", "1");
                    resp.put("msg", "Błąd podczas zamykania");
                    response = new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.OK, "text/json",
                            JSONResponse.getJSON(resp));
                    response.addHeader("Status", NanoHTTPD_SSL.Response.Status.OK.toString());
                }
            }
        }
        return response;
    }

    /***************************************************************************************************************************
     * OBSŁUGA ZMIENNYCH W STRUKTURZE PARAGONU
     * ************************************************************************************************************************/
    private class VAT {
        /**
         * Maps the single uppercase tax letters A to G onto TaxRateSymbol. Anything else, such as
         * lowercase "a" or an empty string, falls back to A.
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
    /***************************************************************************************************************************
     * METODY WSPOMAGAJĄCE OBSŁUGĘ POSNET ONLINE
     * ************************************************************************************************************************/
    private NanoHTTPD_SSL.Response posnet_response(IResponse resp)
    {
        // A positive error code becomes error "1", with the description escaped by
        // JSONObject.quote. The HTTP status stays 200 while the Status header says INTERNAL_ERROR.
        // Zero or negative codes count as success.
        NanoHTTPD_SSL.Response response;
        final pl.elvobex.bifilar.posnet_online.errors.Error error =  resp.getError();
        if (error.getCode() > 0) {
            response = new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.OK, "text/json", "{\"error\" : \"1\",\"msg\" : " + JSONObject.quote(error.getDesc()) + "}");
            response.addHeader("Status", NanoHTTPD_SSL.Response.Status.INTERNAL_ERROR.toString());
        } else {
            response = new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.OK, "text/json", "{\"error\" : \"0\",\"msg\" : \"OK.\"}");
            response.addHeader("Status", NanoHTTPD_SSL.Response.Status.OK.toString());
        }
        return response;
    }
    /***************************************************************************************************************************
     * OPEN, TRANSACTION, CLOSE - SERWIS ELEKTRONICZNY
     * ************************************************************************************************************************/
    @Override
    NanoHTTPD_SSL.Response eServiceOpenResponse(NanoHTTPD_SSL.HTTPSession session) {
        // POST only. A new terminal is connected only when none is held. If one is already
        // connected, the default CONNECTED message is returned without contacting the terminal.
        NanoHTTPD_SSL.Response response = null;
        String message = "{\"transactionResult\":\"CONNECTED\",\"status\":\"connected\"}";
        if (NanoHTTPD_SSL.Method.POST.equals(session.getMethod())) {
            try {
                final Map<String, String> files = new HashMap<String, String>();
                session.parseBody(files);
                Map<String,String> map = session.getParms();

                if (terminal == null) {
                    terminal = new eServiceTerminal();
                    message = terminal.connectToTerminal(map );
                    // A connect reply without "CONNECTED" drops the terminal object, so the next
                    // open call tries again.
                    if (!message.contains("CONNECTED")) {
                        terminal = null;
                    }
                }
                response = new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.OK, "application/json", message);
                return response;
            } catch (Exception e) {
                BufferLogger.log("Błąd przy łączeniu. " + e);
            }
        }
        // Non-POST requests and exceptions during connecting return HTTP 404 with
        // transactionResult ERROR.
        message = "{\"transactionResult\":\"ERROR\"}";
        return new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.NOT_FOUND, "text/plain", message );
    }

    @Override
    NanoHTTPD_SSL.Response eServiceTransactionResponse(NanoHTTPD_SSL.HTTPSession session) {
        String json = "{\"transactionResult\":\"ERROR_TERMINAL_CONNECTION\"}";
        if (NanoHTTPD_SSL.Method.POST.equals(session.getMethod())) {
            try {
                // A transaction requires an open terminal. Without one the reply is 404 with
                // ERROR_TERMINAL_CONNECTION.
                if (terminal == null) {
                    return new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.NOT_FOUND, "application/json", json );
                }
                final Map<String, String> files = new HashMap<String, String>();
                session.parseBody(files);
                Map<String,String> map = session.getParms();
                // amount and service are passed to Procedure in that order, together with the
                // underlying terminal object. The procedure's message is returned unchanged as
                // JSON.
                String[] args = {map.get("amount"), map.get("service") };
                Procedure procedure = new Procedure();
                String message = procedure.startProcedure(args, terminal.getTerminal());
                NanoHTTPD_SSL.Response response = new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.OK, "application/json", message);
                return response;
            } catch (Exception e) {
                BufferLogger.log("Błąd przy transakcji. " + e);
            }
        }
        return new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.NOT_FOUND, "application/json", json );
    }

    @Override
    NanoHTTPD_SSL.Response eServiceCloseResponse(NanoHTTPD_SSL.HTTPSession session) {
        String json = "{\"transactionResult\":\"ERROR_TERMINAL_CONNECTION\"}";
        if (NanoHTTPD_SSL.Method.POST.equals(session.getMethod())) {
            try {
                if (terminal == null) {
                    return new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.NOT_FOUND, "application/json", json );
                }
                // After disconnecting, the terminal field is cleared so a later open call creates
                // a fresh connection. If disconnect throws, the field stays set and the reply is
                // 404.
                String message = terminal.disconnectFromTerminal();
                terminal = null;
                NanoHTTPD_SSL.Response response = new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.OK, "application/json", message);
                return response;
            } catch (Exception e) {
                BufferLogger.log("Błąd przy rozłączaniu. " + e);
            }
        }
        return new NanoHTTPD_SSL.Response(NanoHTTPD_SSL.Response.Status.NOT_FOUND, "application/json", json );
    }

}
