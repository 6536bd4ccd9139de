// Routing of the app's fixed addresses to the stand-ins (SiriStub, AvisosStub) on 127.0.0.1: one
// URLStreamHandlerFactory, installed once a JVM, sends https requests for a host that has a route
// (system property "stubs.ruta.<host>") to that local address, so the app's own HttpTransportSE,
// the kSOAP2 stand-in and ws.LlamadaGet run unchanged. A host without a route is unreachable.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ConnectException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Path;

public final class Servicios {
    public static final String SIRI = "transport.example";
    public static final String SIRI_APP = "soap-service.example";
    public static final String AVISOS = "api-server.example";

    private Servicios() {
    }

    /**
     * Starts both stand-ins the first time in this JVM, installs the routing and points the three
     * hosts at them (again, after a test cut one).
     */
    public static synchronized void iniciar() throws IOException {
        if (System.getProperty("stubs.siri") == null) {
            Path datos = Path.of("stubs", "data");
            System.setProperty("stubs.siri", servir(new SiriStub(datos.resolve("lineas.txt"))::atender));
            System.setProperty("stubs.avisos", servir(new AvisosStub(datos.resolve("avisos.jsonl"))::atender));
            URL.setURLStreamHandlerFactory(protocolo -> protocolo.equals("https") ? new Ruta() : null);
        }
        rutar(SIRI, System.getProperty("stubs.siri"));
        rutar(SIRI_APP, System.getProperty("stubs.siri"));
        rutar(AVISOS, System.getProperty("stubs.avisos"));
    }

    /** Serves the handler on a free port of 127.0.0.1 and returns its base address. */
    public static String servir(HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static void enviar(HttpExchange ex, int estado, String tipo, byte[] cuerpo) throws IOException {
        ex.getResponseHeaders().set("Content-Type", tipo);
        ex.sendResponseHeaders(estado, cuerpo.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(cuerpo);
        }
    }

    /** Points host at a base address such as http://127.0.0.1:8080; null makes it unreachable. */
    public static void rutar(String host, String base) {
        if (base == null) System.clearProperty("stubs.ruta." + host);
        else System.setProperty("stubs.ruta." + host, base);
    }

    private static class Ruta extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            String base = System.getProperty("stubs.ruta." + u.getHost());
            if (base == null) throw new ConnectException(u.getHost() + " is not reachable from here");
            return new URL(base + u.getFile()).openConnection();
        }
    }
}
