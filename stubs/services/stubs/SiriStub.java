// Stand-in for the city's SIRI SOAP web service, which can't be had here: a small server on
// 127.0.0.1 that answers LinesDiscovery and GetStopMonitoring from stubs/data/lineas.txt and the
// time of the request, in the shape the app's ws.LineasSOAP and ws.EstimacionesSOAP read.
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds arrivals from a fixed headway timetable counted from midnight in the request's zone,
 * recomputed on every request, whereas a live SIRI stop-monitoring feed reports tracked vehicles.
 * Unknown stops and methods get a SOAP Fault with status 500.
 */
public class SiriStub {
    static final int MINUTOS_POR_PARADA = 2;
    static final int METROS_POR_MINUTO = 250;
    static final int LLEGADAS_POR_SENTIDO = 3;

    record Parada(String ref, String nombre, String lat, String lon) {}
    record Sentido(String ref, String nombre, List<Parada> paradas) {}
    record Linea(String ref, String nombre, int frecuencia, List<Sentido> sentidos) {}

    private final Map<String, Parada> paradas = new LinkedHashMap<>();
    private final List<Linea> lineas = new ArrayList<>();

    SiriStub(Path datos) throws IOException {
        for (String fila : Files.readAllLines(datos, StandardCharsets.UTF_8)) {
            String[] c = fila.split(";");
            switch (c[0]) {
                case "P" -> paradas.put(c[1], new Parada(c[1], c[2], c[3], c[4]));
                case "L" -> lineas.add(new Linea(c[1], c[2], Integer.parseInt(c[3]), new ArrayList<>()));
                case "D" -> {
                    List<Parada> orden = new ArrayList<>();
                    for (String ref : c[3].split(",")) orden.add(paradas.get(ref));
                    lineas.get(lineas.size() - 1).sentidos().add(new Sentido(c[1], c[2], orden));
                }
                default -> { }
            }
        }
    }

    void atender(HttpExchange ex) throws IOException {
        String peticion = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String accion = String.valueOf(ex.getRequestHeaders().getFirst("SOAPAction")).replace("\"", "");
        String metodo = accion.substring(accion.lastIndexOf('/') + 1);
        String cuerpo;
        int estado = 200;
        if (metodo.equals("LinesDiscovery")) {
            cuerpo = respuesta(metodo, lineasDiscovery());
        } else if (metodo.equals("GetStopMonitoring")) {
            Matcher m = Pattern.compile("<MonitoringRef[^>]*>([^<]*)</MonitoringRef>").matcher(peticion);
            String ref = m.find() ? m.group(1).trim() : "";
            if (paradas.containsKey(ref)) {
                cuerpo = respuesta(metodo, stopMonitoring(paradas.get(ref), ZonedDateTime.now()));
            } else {
                estado = 500;
                cuerpo = fallo("Unknown stop: " + ref);
            }
        } else {
            estado = 500;
            cuerpo = fallo("Unknown method: " + metodo);
        }
        Servicios.enviar(ex, estado, "text/xml; charset=utf-8", cuerpo.getBytes(StandardCharsets.UTF_8));
    }

    private static String sobre(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body>" + body + "</soap:Body></soap:Envelope>";
    }

    private static String respuesta(String metodo, String answer) {
        return sobre("<" + metodo + "Response xmlns=\"http://tempuri.org/\"><" + metodo + "Result><Answer>"
                + "<ResponseTimestamp>" + marca(ZonedDateTime.now()) + "</ResponseTimestamp>" + answer
                + "</Answer></" + metodo + "Result></" + metodo + "Response>");
    }

    private static String fallo(String texto) {
        return sobre("<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + texto + "</faultstring></soap:Fault>");
    }

    private static String marca(ZonedDateTime t) {
        return t.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSSxxx"));
    }

    private String lineasDiscovery() {
        StringBuilder sb = new StringBuilder();
        for (Linea l : lineas) {
            sb.append("<AnnotatedLineRef><LineRef>").append(l.ref()).append("</LineRef><LineName>").append(l.nombre())
                    .append("</LineName><Directions>");
            for (Sentido s : l.sentidos()) {
                sb.append("<Direction><DirectionRef>").append(s.ref()).append("</DirectionRef><DirectionName>")
                        .append(s.nombre()).append("</DirectionName><Stops>");
                for (Parada p : s.paradas()) {
                    sb.append("<StopPointInPattern><StopPointRef>").append(p.ref()).append("</StopPointRef><StopName>")
                            .append(p.nombre()).append("</StopName><Location><Longitude>").append(p.lon())
                            .append("</Longitude><Latitude>").append(p.lat()).append("</Latitude></Location></StopPointInPattern>");
                }
                sb.append("</Stops></Direction>");
            }
            sb.append("</Directions></AnnotatedLineRef>");
        }
        return sb.toString();
    }

    /**
     * The next arrivals at the stop of every line direction that serves it, soonest first: buses
     * leave the first stop every headway from midnight and reach the stop at position k after
     * k * 2 minutes; a direction's last stop, where its buses end their trip, has none.
     */
    String stopMonitoring(Parada parada, ZonedDateTime ahora) {
        StringBuilder sb = new StringBuilder("<StopMonitoringDelivery><ResponseTimestamp>" + marca(ahora)
                + "</ResponseTimestamp><ValidUntil>" + marca(ahora.plusMinutes(1)) + "</ValidUntil><Status>true</Status>"
                + "<MonitoringRef>" + parada.ref() + "</MonitoringRef>");
        ZonedDateTime medianoche = ahora.truncatedTo(ChronoUnit.DAYS);
        double minutoActual = ChronoUnit.SECONDS.between(medianoche, ahora) / 60.0;
        TreeMap<String, String> visitas = new TreeMap<>();
        for (Linea l : lineas) {
            for (Sentido s : l.sentidos()) {
                int k = s.paradas().indexOf(parada);
                if (k < 0 || k == s.paradas().size() - 1) continue;
                Parada destino = s.paradas().get(s.paradas().size() - 1);
                int trayecto = k * MINUTOS_POR_PARADA;
                long salida = (long) Math.ceil((minutoActual - trayecto) / l.frecuencia()) * l.frecuencia();
                for (int i = 0; i < LLEGADAS_POR_SENTIDO; i++) {
                    ZonedDateTime llegada = medianoche.plusMinutes(salida + trayecto + (long) i * l.frecuencia());
                    // DistanceFromStop is the whole minutes left times 250 metres, not a distance
                    // measured along the route. For a bus 150 seconds away, this gives 2 × 250 =
                    // 500.
                    long faltan = ChronoUnit.SECONDS.between(ahora, llegada) / 60;
                    visitas.put(llegada.toEpochSecond() + l.ref() + s.ref(), "<MonitoredStopVisit><MonitoredVehicleJourney><LineRef>"
                            + l.ref() + "</LineRef><DirectionRef>" + s.ref() + "</DirectionRef><DestinationName>" + destino.nombre()
                            + "</DestinationName><MonitoredCall><StopPointRef>" + parada.ref() + "</StopPointRef><DistanceFromStop>"
                            + faltan * METROS_POR_MINUTO + "</DistanceFromStop><ExpectedArrivalTime>"
                            + llegada.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxx"))
                            + "</ExpectedArrivalTime></MonitoredCall></MonitoredVehicleJourney></MonitoredStopVisit>");
                }
            }
        }
        visitas.values().forEach(sb::append);
        return sb.append("</StopMonitoringDelivery>").toString();
    }
}
