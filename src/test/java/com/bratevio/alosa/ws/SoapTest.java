/*
 * Checks how EstimacionesSOAP and LineasSOAP read SIRI replies by feeding them hand-written SOAP
 * bodies. Each test calls responder, which serves its answer from a new local HTTP server that
 * Servicios routes the SIRI host to. The test then starts the reader and waits up to 15 seconds on
 * a CompletableFuture that the reader's callback completes, and compares what the callback
 * produced with an expected list.
 */
package com.bratevio.alosa.ws;

import static com.bratevio.alosa.Esperas.app;
import static org.junit.Assert.assertEquals;

import com.bratevio.alosa.clases.Estimacionesrow;
import com.bratevio.alosa.clases.Linea;
import com.bratevio.alosa.clases.Parada;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import stubs.Servicios;

/** The parsing rules of the SIRI answers, on answers written here rather than computed by the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SoapTest {
    /** Serves this SOAP body, inside a response element, on the SIRI service's address. */
    private void responder(String metodo, String answer) throws Exception {
        // Envelope and Body must be in the SOAP envelope namespace, because SoapEnvelope.parse
        // requires both by namespace; the Response, Result and Answer elements carry none.
        String xml = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><" + metodo
                + "Response><" + metodo + "Result><Answer>" + answer + "</Answer></" + metodo + "Result></" + metodo
                + "Response></soap:Body></soap:Envelope>";
        // iniciar goes first because its first call in the JVM installs the https routing, and
        // each call resets the routes of all three hosts; the rutar after it then replaces only
        // the SIRI host's route.
        Servicios.iniciar();
        Servicios.rutar(Servicios.SIRI, Servicios.servir(ex -> Servicios.enviar(ex, 200, "text/xml", xml.getBytes(StandardCharsets.UTF_8))));
    }

    @After
    public void restaurar() throws Exception {
        // Gives the SIRI host its default route back, so a later test in the same JVM does not get
        // this test's fixed reply.
        Servicios.iniciar();
    }

    private static String visita(String linea, String llegada, String metros) {
        return "<MonitoredStopVisit><MonitoredVehicleJourney><LineRef>" + linea + "</LineRef><DestinationName>Estación"
                + "</DestinationName><MonitoredCall><DistanceFromStop>" + metros + "</DistanceFromStop><ExpectedArrivalTime>"
                + llegada + "</ExpectedArrivalTime></MonitoredCall></MonitoredVehicleJourney></MonitoredStopVisit>";
    }

    @Test
    public void estimacionesRedondeanQuitanLasPasadasYLasMalFormadas() throws Exception {
        // Cut to whole seconds so that the second-precision times below lie exactly 150, -60 and
        // 600 seconds from ahora.
        long ahora = System.currentTimeMillis() / 1000 * 1000;
        SimpleDateFormat hora = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        // Seven fractional digits and a colon offset, the layout that SiriStub.marca uses.
        String marca = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(ahora)) + ".1234567+01:00";
        // The empty A, B and C elements put other children ahead of the visits; SoapEnvelope.read
        // turns each of them into an empty-string property.
        responder("GetStopMonitoring", "<StopMonitoringDelivery><ResponseTimestamp>" + marca + "</ResponseTimestamp><A/><B/><C/>"
                + visita("C1", hora.format(new Date(ahora + 150_000)), "300")
                + visita("C1", hora.format(new Date(ahora - 60_000)), "0")
                + "<MonitoredStopVisit><MonitoredVehicleJourney><LineRef>C3</LineRef></MonitoredVehicleJourney></MonitoredStopVisit>"
                + visita("C2", hora.format(new Date(ahora + 600_000)), "")
                + "</StopMonitoringDelivery>");
        // The stop lists C1, C2 and C4, so the reply's C3 visit names a line the stop lacks and C4
        // has no visit; the expected rows follow the stop's order.
        Parada parada = new Parada(75006, "Avenida Monreal", 0, 0, 0, new ArrayList<>(Arrays.asList("C1", "C2", "C4")), null);
        CompletableFuture<List<Estimacionesrow>> filas = new CompletableFuture<>();
        EstimacionesSOAP.getEstimaciones(app(), parada, new EstimacionesSOAP.OnEstimacionesCallback() {
            public void onGetEstimaciones(ArrayList<Estimacionesrow> estimaciones, Parada p) {
                filas.complete(estimaciones);
            }

            public void onGetEstimacionesError(Exception e) {
                filas.completeExceptionally(e);
            }
        });
        List<String> r = new ArrayList<>();
        // get throws TimeoutException if no callback runs within 15 seconds, and
        // ExecutionException if onGetEstimacionesError ran.
        for (Estimacionesrow f : filas.get(15, TimeUnit.SECONDS)) r.add(f.getIcono() + " " + f.getEstimacion() + " " + f.getMetros());
        // 2.5 minutes round down to 2; the bus that has passed and the visit with no call are left out.
        assertEquals(Arrays.asList("C1 2 min 300", "C2 10 min ", "C4 sin estimaciones "), r);
    }

    @Test
    public void unaLineaMalFormadaSeSaltaYAvisaDelError() throws Exception {
        String parada = "<Stops><StopPointInPattern><StopPointRef>75001</StopPointRef><StopName>Hospital</StopName>"
                + "<Location><Longitude>-0.42</Longitude><Latitude>42.14</Latitude></Location></StopPointInPattern></Stops>";
        // The second line's DirectionRef "uno" is not a number, which makes C2 the malformed line;
        // all three lines share stop 75001.
        String[] sentidos = {"1", "uno", "1"};
        StringBuilder answer = new StringBuilder("<ResponseTimestamp>x</ResponseTimestamp>");
        for (int i = 0; i < 3; i++) {
            answer.append("<AnnotatedLineRef><LineRef>C").append(i + 1).append("</LineRef><LineName>C").append(i + 1)
                    .append("</LineName><Directions><Direction><DirectionRef>").append(sentidos[i])
                    .append("</DirectionRef><DirectionName>Ida</DirectionName>").append(parada)
                    .append("</Direction></Directions></AnnotatedLineRef>");
        }
        responder("LinesDiscovery", answer.toString());
        List<String> sucesos = new ArrayList<>();
        CompletableFuture<Void> fin = new CompletableFuture<>();
        LineasSOAP.getLineas(new LineasSOAP.OnLineasCallback() {
            public void onGetLineas(ArrayList<Linea> lineas, HashMap<Integer, Parada> paradas) {
                // Records the newest line's id with stop 75001's correspondences, showing which
                // lines had reached that stop by then.
                sucesos.add(lineas.get(lineas.size() - 1).getIdLinea() + paradas.get(75001).getCorrespondencias());
                // Two lines means C1 and C3 were read and C2 was skipped; completing only then
                // makes fin.get wait past the error event.
                if (lineas.size() == 2) fin.complete(null);
            }

            public void onGetLineasError() {
                sucesos.add("error");
            }
        });
        fin.get(15, TimeUnit.SECONDS);
        // The error for C2 falls between the two line events, and C3's stop still holds C1 from
        // the earlier line.
        assertEquals(Arrays.asList("C1[C1]", "error", "C3[C1, C3]"), sucesos);
    }
}
