package pl.elvobex.bifilar.server;

import io.undertow.Undertow;
import io.undertow.server.HttpHandler;
import io.undertow.server.RoutingHandler;
import io.undertow.server.handlers.BlockingHandler;

import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import pl.elvobex.bifilar.server.handlers.CakHandlers;
import pl.elvobex.bifilar.server.handlers.CorsOptionsHandler;
import pl.elvobex.bifilar.server.handlers.EserviceHandlers;
import pl.elvobex.bifilar.server.handlers.GetTpmDataHandler;
import pl.elvobex.bifilar.server.handlers.PrintingHandlers;
import pl.elvobex.bifilar.server.handlers.ServerInfoHandler;
import pl.elvobex.bifilar.server.handlers.SignatureHandler;
import pl.elvobex.bifilar.server.handlers.TestHandler;
import pl.elvobex.bifilar.server.handlers.VersionHandler;

public class BifilarHttpsServer {

    /**
     * Built once in the constructor from both route tables, and reused by start.
     */
    private final Undertow server;

    /**
     * Routes reachable only over TLS. Handlers wrapped in BlockingHandler are moved off the I/O
     * thread into blocking mode, which they need to read request bodies or call slow devices with
     * plain streams; unwrapped handlers run directly on the I/O thread. The OPTIONS rule on every
     * path answers CORS preflight requests before a browser sends the real GET or POST.
     */
    private final HttpHandler httpsRoutes = new RoutingHandler()
            .add("OPTIONS", "/*", new CorsOptionsHandler())
            .get("/version", new VersionHandler())
            .post("/version", new VersionHandler())
            .get("/serverInfo", new ServerInfoHandler())
            .post("/serverInfo", new ServerInfoHandler())
            .post("/signature", new SignatureHandler())
            .get("/gettpm", new BlockingHandler(new GetTpmDataHandler()))
            .get("/test", new BlockingHandler(new TestHandler()))
            .get("/isWebsocketServerEnabled", new CakHandlers.IsWebsocketServerEnabledHandler())
            .get("/isWindowsKeystoreSupported", new CakHandlers.IsWindowsKeystoreSupportedHandler())
            .post("/getPkcs11Infos", new BlockingHandler(new CakHandlers.GetPkcs11InfosHandler()))
            .post("/getPkcs12Infos", new BlockingHandler(new CakHandlers.GetPkcs12InfosHandler()))
            .post("/genclientcert", new BlockingHandler(new CakHandlers.CaGenClientCertHandler()))
            .post("/cacheck", new CakHandlers.CaCheckHandler())
            .post("/genCSR", new BlockingHandler(new CakHandlers.CaGenNewKeyCSRHandler()))
            .post("/importCER", new BlockingHandler(new CakHandlers.CaImportCertHandler()))
            .post("/genRootCaCrypto", new BlockingHandler(new CakHandlers.GenRootCaCryptoHandler()))
            .post("/genIntermediateCaCryptoAndCsr", new BlockingHandler(new CakHandlers.GenIntermediateCaCryptoAndCsrHandler()))
            .post("/signIntermediateCaCsr", new BlockingHandler(new CakHandlers.SignIntermediateCaCsrHandler()))
            .post("/importCaCert", new BlockingHandler(new CakHandlers.ImportCaCertHandler()))
            .post("/genCRL", new BlockingHandler(new CakHandlers.GenCRLHandler()))
            .get("/enum", new PrintingHandlers.EnumHandler())
            .get("/typel", new PrintingHandlers.DajTypDrukarkiCydavanHandler())
            .get("/open", new PrintingHandlers.OpenHandler())
            .get("/send", new PrintingHandlers.SendHandler())
            .get("/write2file", new PrintingHandlers.Write2fileHandler())
            .get("/recv", new PrintingHandlers.RecvHandler())
            .get("/timeprop", new PrintingHandlers.TimepropHandler())
            .get("/close", new PrintingHandlers.CloseHandler())
            .get("/sleep", new PrintingHandlers.SleepHandler())
            .post("/stx", new BlockingHandler(new PrintingHandlers.StxHandler()))
            .post("/stx_status", new BlockingHandler(new PrintingHandlers.StxStatusHandler()))
            .post("/stx_dump", new BlockingHandler(new PrintingHandlers.StxDumpHandler()))
            .post("/posnet_online", new BlockingHandler(new PrintingHandlers.PosnetOnlineHandler()))
            .post("/posnet_online_dump", new PrintingHandlers.PosnetOnlineDumpHandler())
            .post("/novitus", new BlockingHandler(new PrintingHandlers.NovitusHandler()))
            .post("/novitus_dump", new BlockingHandler(new PrintingHandlers.NovitusDumpHandler()))
            .post("/usbPrinting_getServices", new PrintingHandlers.UsbGPrintingGetServicesHandler())
            .post("/usbPrinting_printDoc", new BlockingHandler(new PrintingHandlers.UsbPrintingPrintDocHandler()))
            .post("/eserviceOpen", new BlockingHandler(new EserviceHandlers.EserviceOpenHandler()))
            .post("/eserviceTransaction", new BlockingHandler(new EserviceHandlers.EserviceTransactionHandler()))
            .post("/eserviceClose", new EserviceHandlers.EserviceCloseHandler());

    /**
     * The plain HTTP listener serves only these four status routes, so every other path there gets
     * the router's not-found response.
     */
    private final HttpHandler httpRoutes = new RoutingHandler()
            .get("/version", new VersionHandler())
            .post("/version", new VersionHandler())
            .get("/serverInfo", new ServerInfoHandler())
            .post("/serverInfo", new ServerInfoHandler());

    /**
     * Field initializers run before this body, so both route tables already exist when create
     * attaches them to the listeners.
     */
    public BifilarHttpsServer() throws Exception {
        this.server = create();
    }

    public void start() {
        server.start();
        // Stops the server when the JVM exits; calling start more than once registers one more
        // hook per call.
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
    }

    /**
     * The HTTPS listener binds by host name, the HTTP one by literal IPv4 loopback address; both
     * accept local connections only.
     */
    private Undertow create() throws Exception {
        return Undertow.builder()
                .addHttpsListener(8088, "localhost", getSSLContext(), httpsRoutes)
                .addHttpListener(12659, "127.0.0.1", httpRoutes)
                .build();
    }

    /**
     * Builds a TLS context whose key material and trusted certificates both come from the one
     * classpath keystore.
     */
    private SSLContext getSSLContext() throws Exception {
        char[] pass = "KEYSTORE_PASSWORD".toCharArray();

        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        // If the resource is absent the stream is null, and KeyStore.load with a null stream sets
        // up an empty store instead of throwing, so the failure shows up later in key manager
        // setup or the TLS handshake.
        InputStream is = BifilarHttpsServer.class.getResourceAsStream("/localhost.keystore");
        ks.load(is, pass);

        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        // The same password unlocks both the store and its private key entries.
        kmf.init(ks, pass);

        TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
        // Trust managers are built from the same store, so only certificates held in it are
        // accepted as trusted peers.
        tmf.init(ks);

        SSLContext sslCtx = SSLContext.getInstance("TLS");
        // A null SecureRandom makes the context use the platform's default randomness source.
        sslCtx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        return sslCtx;
    }

}
