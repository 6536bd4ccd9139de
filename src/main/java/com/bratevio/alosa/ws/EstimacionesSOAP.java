/*
 * Fetches live arrival estimates for one stop from a SIRI stop-monitoring SOAP service on a new
 * thread and reports them through OnEstimacionesCallback from that thread. Each monitored visit
 * becomes a row holding the minutes until arrival, measured against the server's response
 * timestamp rather than the device clock. The lines seen in the response become the stop's
 * correspondence list when it has none, and each known line with no upcoming visit gets a "no
 * estimates" row. A null response or an unreadable response header goes to onGetEstimacionesError,
 * while a bad individual visit is only skipped.
 */
package com.bratevio.alosa.ws;

import android.content.Context;

import com.bratevio.alosa.R;
import com.bratevio.alosa.clases.Estimacionesrow;
import com.bratevio.alosa.clases.Parada;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Objects;

import org.ksoap2.serialization.SoapObject;

public class EstimacionesSOAP {

    /**
     * Both methods run on the worker thread, so implementers must move any UI work to the main
     * thread.
     */
    public interface OnEstimacionesCallback {
        public void onGetEstimaciones(ArrayList<Estimacionesrow> estimaciones, Parada parada);
        public void onGetEstimacionesError(Exception e);
    }

    /**
     * Returns at once; the rows are filled later on the worker thread, which may also set the
     * stop's correspondences.
     */
    public static void getEstimaciones(final Context context, final Parada parada, final OnEstimacionesCallback onEstimacionesCallback) {
        final ArrayList<Estimacionesrow> filas = new ArrayList<>();
        String METHOD_NAME = "GetStopMonitoring";
        String URL_METHOD = "http://tempuri.org/";

        // Only the stop id varies between requests; both timestamps are fixed literals.
        String xml = "<?xml version='1.0' encoding='utf-8'?>" +
                "<soap:Envelope xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema'>" +
                "<soap:Body>" +
                "<GetStopMonitoring xmlns='http://tempuri.org/'>" +
                "<request>" +
                "<ServiceRequestInfo xmlns=''>" +
                "<RequestTimestamp xmlns='http://www.siri.org.uk/siri'>0001-01-01T00:00:00</RequestTimestamp>" +
                "<AccountId xmlns='http://www.siri.org.uk/siri'>YOUR_ACCOUNT_ID</AccountId>" +
                "<AccountKey xmlns='http://www.siri.org.uk/siri'>YOUR_ACCOUNT_KEY</AccountKey>" +
                "</ServiceRequestInfo>" +
                "<Request xmlns=''>" +
                "<RequestTimestamp xmlns='http://www.siri.org.uk/siri'>0001-01-01T00:00:00</RequestTimestamp>" +
                "<MonitoringRef xmlns='http://www.siri.org.uk/siri'>" + parada.getId() + "</MonitoringRef>" +
                "</Request>" +
                "</request>" +
                "</GetStopMonitoring>" +
                "</soap:Body>" +
                "</soap:Envelope>";
        Thread hilo = new Thread(() -> {
            try {
                // LLAMAR_WS returns null on any failure; requireNonNull turns that into an
                // exception that reaches the error callback.
                SoapObject response = SOAPClient.LLAMAR_WS(URL_METHOD + METHOD_NAME, xml, 15000);
                Objects.requireNonNull(response);
                SoapObject response_cuerpo = (SoapObject) response.getProperty("Answer");
                SoapObject response_stopMonitoringDelivery = (SoapObject) response_cuerpo.getProperty("StopMonitoringDelivery");
                // Cuts the text at the first '.', so "abc.def" becomes "abc"; this drops
                // fractional seconds that the pattern below cannot parse.
                String ResponseTimestamp_texto = firstWord(response_stopMonitoringDelivery.getProperty("ResponseTimestamp").toString(), '.');
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                // sdf2 expects a zone offset after the seconds, while sdf has none and reads the
                // response time in the device's default zone.
                SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                Date ResponseTimestamp = sdf.parse(ResponseTimestamp_texto);
                ArrayList<String> correspondencias = new ArrayList<>();

                //for each MonitoredStopVisit
                for(int i = 4; i < response_stopMonitoringDelivery.getPropertyCount(); i++) {
                    try {
                        SoapObject MonitoredStopVisit = (SoapObject) response_stopMonitoringDelivery.getProperty(i);
                        SoapObject MonitoredVehicleJourney = (SoapObject) MonitoredStopVisit.getProperty("MonitoredVehicleJourney");
                        String LineRef = MonitoredVehicleJourney.getProperty("LineRef").toString();
                        String DestinationName = MonitoredVehicleJourney.getProperty("DestinationName").toString();
                        // Collects each line once, in order of first appearance.
                        if(!correspondencias.contains(LineRef)) {
                            correspondencias.add(LineRef);
                        }
                        SoapObject MonitoredCall = (SoapObject) MonitoredVehicleJourney.getProperty("MonitoredCall");
                        String DistanceFromStop = MonitoredCall.getProperty("DistanceFromStop").toString();
                        String ExpectedArrivalTime_texto = firstWord(MonitoredCall.getProperty("ExpectedArrivalTime").toString(), '.');
                        Date ExpectedArrivalTime = sdf2.parse(ExpectedArrivalTime_texto);
                        // Milliseconds to minutes: arrival 330000 ms after the response time gives
                        // 5.5.
                        float dif = (Objects.requireNonNull(ExpectedArrivalTime).getTime() - Objects.requireNonNull(ResponseTimestamp).getTime()) / 1000F / 60F;
                        dif = (float) (dif - 0.01);
                        // Subtracting 0.01 first makes exact halves round down, so 5.5 becomes
                        // 5.49 and rounds to 5; a bus 20 s past gives -0.34 and rounds to 0, which
                        // is kept, while one 40 s past gives -1 and is dropped.
                        int intdif = Math.round(dif);
                        //no añadir si es un autobus que ya ha pasado
                        if(intdif >= 0) {
                            Estimacionesrow fila = new Estimacionesrow(LineRef, intdif + " min", DistanceFromStop, DestinationName);
                            filas.add(fila);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // String order, so "C10" sorts before "C2".
                Collections.sort(correspondencias);
                if(parada.getCorrespondencias() == null) {
                    parada.setCorrespondencias(correspondencias);
                }
                // Lines from the stored list that have no upcoming visit are appended after the
                // real rows, with the sin_estimaciones text and blank distance and destination.
                for(int i = 0; i < parada.getCorrespondencias().size(); i++) {
                    if(!correspondencias.contains(parada.getCorrespondencias().get(i))) {
                        Estimacionesrow fila = new Estimacionesrow(parada.getCorrespondencias().get(i), context.getResources().getString(R.string.sin_estimaciones),"","");
                        filas.add(fila);
                    }
                }
                // Runs on the worker thread, after all rows have been built.
                onEstimacionesCallback.onGetEstimaciones(filas, parada);
            } catch (Exception e) {
                e.printStackTrace();
                onEstimacionesCallback.onGetEstimacionesError(e);
            }
        });
        hilo.start();
    }

    /**
     * When the character is absent, indexOf returns -1, substring throws, and the whole text is
     * returned unchanged.
     */
    private static String firstWord(String text, char caracter) {
        try{
            return text.substring(0, text.indexOf(caracter));
        }catch (Exception e){
            return text;
        }
    }
}
