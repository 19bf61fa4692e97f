/*
 * Wraps one EcrPaymentTerminal and drives its connect and disconnect sequences, returning each
 * outcome as a Message rendered by TerminalUtils.createJSON. connectToTerminal builds a fresh
 * terminal from a string parameter map (timeout, type, value, datamode, baud, cashid, cashier). It
 * then sets the protocol, link, cash register ID, request handling mode and cashier tag in that
 * order, stopping at the first status other than ECR_OK. disconnectFromTerminal acts on whatever
 * terminal the latest connect created, and getTerminal exposes that same shared field to other
 * code.
 */
package pl.elvobex.bifilar.eService;

import ecrlib.api.EcrCallbacks;
import ecrlib.api.EcrCallbacksManager;
import ecrlib.api.EcrPaymentTerminal;
import ecrlib.api.enums.CommSerialBaudrate;
import ecrlib.api.enums.CommSerialDataMode;
import ecrlib.api.enums.EcrCommProtocol;
import ecrlib.api.enums.EcrHandlingTerminalRequestsMode;
import ecrlib.api.enums.EcrStatus;
import ecrlib.api.enums.TlvTag;
import ecrlib.api.tlv.Tag;

import java.util.HashMap;
import java.util.Map;

import pl.elvobex.bifilar.app.logs.TerminalLogger;
import pl.elvobex.bifilar.eService.Response.Message;

public class eServiceTerminal {

    /**
     * Replaced on each connectToTerminal call; before any connect, it is the instance made in the
     * constructor.
     */
    private EcrPaymentTerminal terminal;
    private EcrCallbacks handler;
    private EcrCallbacksManager manager;

    /**
     * Translate the baud and datamode parameter strings into library enums; a string not listed
     * here looks up null.
     */
    private Map<String, CommSerialBaudrate> baudRate;
    private Map<String, CommSerialDataMode> dataMode;

    public eServiceTerminal() {
        this.handler = new EcrCallbacksHandler();
        this.manager = new EcrCallbacksManager(this.handler);
        this.terminal = new EcrPaymentTerminal();
        this.baudRate = new HashMap<String, CommSerialBaudrate>() {{
            // Keys are bare numeric rates, e.g. baud "57600" maps to SERIAL_COM_BR_57600.
            put("115200", CommSerialBaudrate.SERIAL_COM_BR_115200);
            put("19200", CommSerialBaudrate.SERIAL_COM_BR_19200);
            put("38400", CommSerialBaudrate.SERIAL_COM_BR_38400);
            put("56000", CommSerialBaudrate.SERIAL_COM_BR_56000);
            put("57600", CommSerialBaudrate.SERIAL_COM_BR_57600);
            put("9600", CommSerialBaudrate.SERIAL_COM_BR_9600);
        }};
        this.dataMode = new HashMap<String, CommSerialDataMode>() {{
            put("8N1", CommSerialDataMode.SERIAL_COM_8N1);
            put("7E1", CommSerialDataMode.SERIAL_COM_7E1);
            put("7O1", CommSerialDataMode.SERIAL_COM_7O1);
            put("7N1", CommSerialDataMode.SERIAL_COM_7N1);
        }};
    }

    public String connectToTerminal(Map<String, String> params) {

        TerminalLogger.log("==================================================");
        TerminalLogger.log("Procedura łączenia się z terminalem.");

        // Parsed first, so a missing or non-numeric timeout throws NumberFormatException out of
        // the method instead of returning a JSON error.
        int timeout = Integer.parseInt(params.get("timeout"));
        EcrStatus status;
        String ip;
        int port;

        // Each connect uses a new terminal object, with the eService protocol set before any link
        // is configured.
        this.terminal = new EcrPaymentTerminal();
        this.terminal.setProtocol(EcrCommProtocol.PROTOCOL_ESERVICE);

        TerminalLogger.log("Ustawianie protokołu: PROTOCOL_ESERVICE");

        // Read here only for logging; for the ip and serial types the link result overwrites it.
        status = this.terminal.getTerminalStatus();

        TerminalLogger.log("Status terminala - " + status);

        if (params.get("type").equals("ip")) {

            // Expects host:port: "host:8000" gives ip "host" and port 8000, while "host" or
            // "host:abc" makes the port parse throw, which returns ERROR_WRONG_ADDRESS.
            String[] address = params.get("value").split(":");

            try {
                port = Integer.parseInt(address[1]);
            } catch (Exception e) {
                TerminalLogger.log("Wystąpił błąd - niepoprawny adres IP - (ERROR_WRONG_ADDRESS)");
                return TerminalUtils.createJSON(new Message("ERROR_WRONG_ADDRESS"));
            }

            ip = address[0];

            TerminalLogger.log("Łączenie po przez ip - " + ip + ":" + port + ", timeout: " + timeout);

            status = this.terminal.setTcpIpLink(ip, port, timeout);

        } else if (params.get("type").equals("serial")) {

            TerminalLogger.log("Łączenie po przez port szeregowy - " + params.get("value") + ", tryb: " + this.dataMode.get(params.get("datamode")) + ", timeout: " + timeout + ", baudrate: " + this.baudRate.get(params.get("baud")));

            status = this.terminal.setSerialLink(
                    params.get("value"),
                    this.dataMode.get(params.get("datamode")),
                    this.baudRate.get(params.get("baud")),
                    timeout
            );
        }

        // Each setup step from here is checked the same way, ending the sequence with
        // ERROR_TERMINAL_CONNECTION on any status other than ECR_OK.
        if (EcrStatus.ECR_OK != status) {
            TerminalLogger.log("Wystąpił błąd - brak połączenia z terminalem - (ERROR_TERMINAL_CONNECTION)");
            return TerminalUtils.createJSON(new Message("ERROR_TERMINAL_CONNECTION"));
        }

        TerminalLogger.log("Status terminala - " + status);
        TerminalLogger.log("Ustawianie ID kasy - " + params.get("cashid"));

        status = this.terminal.setCashRegisterId(params.get("cashid"));

        if (EcrStatus.ECR_OK != status) {
            TerminalLogger.log("Wystąpił błąd - brak połączenia z terminalem - (ERROR_TERMINAL_CONNECTION)");
            return TerminalUtils.createJSON(new Message("ERROR_TERMINAL_CONNECTION"));
        }

        TerminalLogger.log("Status terminala - " + status);
        TerminalLogger.log("Ustawianie trybu żądań - REQUESTS_HANDLE_NONE");

        status = this.terminal.setHandleTerminalRequests(EcrHandlingTerminalRequestsMode.REQUESTS_HANDLE_NONE);

        if (EcrStatus.ECR_OK != status) {
            TerminalLogger.log("Wystąpił błąd - brak połączenia z terminalem - (ERROR_TERMINAL_CONNECTION)");
            return TerminalUtils.createJSON(new Message("ERROR_TERMINAL_CONNECTION"));
        }

        TerminalLogger.log("Status terminala - " + status);
        TerminalLogger.log("Ustawianie TAG_CASHIER_IDENTIFIER - " + params.get("cashier"));

        try {

            // The cashier identifier is sent as a TLV tag; an exception while building or setting
            // it returns the generic ERROR result.
            Tag cashierIDTag = new Tag(TlvTag.TAG_CASHIER_IDENTIFIER.getId(), params.get("cashier"));
            status = this.terminal.setTag(cashierIDTag);

            if (EcrStatus.ECR_OK != status) {
                TerminalLogger.log("Wystąpił błąd - brak połączenia z terminalem - (ERROR_TERMINAL_CONNECTION)");
                return TerminalUtils.createJSON(new Message("ERROR_TERMINAL_CONNECTION"));
            }

        } catch (Exception exception) {
            TerminalLogger.log("Wystąpił błąd - przypisanie ID kasjera - " + exception);
            return TerminalUtils.createJSON(new Message("ERROR"));
        }

        String connectionStatus = "";

        // Every earlier non-OK status already returned, so here status is ECR_OK and
        // connectionStatus becomes "ECR_OK".
        try {
            connectionStatus = status.name();
        } catch (Exception e) {
            TerminalLogger.log("Wystąpił wyjątek - brak statusu połączenia");
            connectionStatus = "";
        }

        status = this.terminal.getTerminalStatus();

        TerminalLogger.log("Połączono z terminalem.");
        TerminalLogger.log("Status połączenia - " + connectionStatus);
        TerminalLogger.log("Status terminala - " + status);
        TerminalLogger.log("==================================================");

        // The connection status goes into the Message status field, and terminalStatus stays
        // empty.
        return TerminalUtils.createJSON(new Message("CONNECTED", "", connectionStatus));
    }

    public String disconnectFromTerminal() {

        TerminalLogger.log("==================================================");
        TerminalLogger.log("Procedura rozłączenia się z terminalem.");
        TerminalLogger.log("Czyszczenie danych połączenia.");

        // Cleanup runs before the connection is closed; the status read after each step is used
        // only for the log.
        this.terminal.cleanup(); // clear data
        EcrStatus status = this.terminal.getTerminalStatus();

        TerminalLogger.log("Status terminala - " + status);
        TerminalLogger.log("Zamykanie połączenia.");

        this.terminal.closeConnection(); // close connection
        status = this.terminal.getTerminalStatus();

        TerminalLogger.log("Status terminala - " + status);
        TerminalLogger.log("==================================================");

        // DISCONNECTED is returned whatever statuses those calls produced.
        return TerminalUtils.createJSON(new Message("DISCONNECTED"));
    }

    /**
     * Returns the instance current at call time; a later connectToTerminal swaps in a new object,
     * so a held reference keeps pointing at the old one.
     */
    public EcrPaymentTerminal getTerminal() {
        return terminal;
    }
}
