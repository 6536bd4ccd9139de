/*
 * Downloads the whole line network from a SIRI lines-discovery SOAP service on a new thread and
 * builds Linea objects, each with one Trayecto per direction holding that direction's stops in
 * response order. It also builds a map of stops keyed by id: the first appearance of an id is
 * stored, and every later line that serves it is added to that entry's correspondence list.
 * onGetLineas fires after each line is parsed, passing the same growing list and map, so listeners
 * receive partial results repeatedly. onGetLineasError fires once for a null response and once for
 * each line that fails to parse, and the loop then moves on to the next line.
 */
package com.bratevio.alosa.ws;

import com.bratevio.alosa.AlosaAplicacion;
import com.bratevio.alosa.clases.Linea;
import com.bratevio.alosa.clases.Parada;
import com.bratevio.alosa.clases.Trayecto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import org.ksoap2.serialization.SoapObject;

public class LineasSOAP {

    /**
     * Both methods are invoked on the worker thread.
     */
    public interface OnLineasCallback {
        public void onGetLineas(ArrayList<Linea> lineas, HashMap<Integer,Parada> paradas);
        public void onGetLineasError();
    }

    public static void getLineas(final OnLineasCallback onLineasCallback) {
        final ArrayList<Linea> lineas = new ArrayList<>();
        final HashMap<Integer,Parada> todasparadas = new HashMap<>();
        String METHOD_NAME = "LinesDiscovery";
        String URL_METHOD = "http://tempuri.org/";

        // The request's only varying part.
        String timestamp = AlosaAplicacion.generateTimestamp();
        String xml = "<?xml version='1.0' encoding='utf-8'?>" +
                "<soap:Envelope xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema'>" +
                "<soap:Body>" +
                "<LinesDiscovery xmlns='http://tempuri.org/'>" +
                "<request>" +
                "<Request xmlns=''>" +
                "<RequestTimestamp xmlns='http://www.siri.org.uk/siri'>" + timestamp + "</RequestTimestamp>" +
                "<AccountId xmlns='http://www.siri.org.uk/siri'>YOUR_ACCOUNT_ID</AccountId>" +
                "<AccountKey xmlns='http://www.siri.org.uk/siri'>YOUR_ACCOUNT_KEY</AccountKey>" +
                "<LinesDetailLevel xmlns='http://www.siri.org.uk/siri'>normal</LinesDetailLevel>" +
                "</Request>" +
                "</request>" +
                "</LinesDiscovery>" +
                "</soap:Body>" +
                "</soap:Envelope>";
        Thread hilo = new Thread( () -> {
            // Allows 30000 ms, twice the estimates timeout, since the whole network comes back in
            // one answer.
            SoapObject response = SOAPClient.LLAMAR_WS(URL_METHOD + METHOD_NAME, xml, 30000);
            if(response == null) {
                onLineasCallback.onGetLineasError();
            } else {
                SoapObject response_cuerpo = (SoapObject) response.getProperty("Answer");
                // Property 0 of the answer is skipped and every later property is read as one
                // line.
                for (int i = 1; i < response_cuerpo.getPropertyCount(); i++) {
                    try {
                        SoapObject linea = (SoapObject) response_cuerpo.getProperty(i);
                        String LineRef = linea.getProperty("LineRef").toString();
                        SoapObject Directions = (SoapObject) linea.getProperty("Directions");
                        ArrayList<Trayecto> trayectos = new ArrayList<>();
                        for (int j = 0; j < Directions.getPropertyCount(); j++) {
                            SoapObject Direccion = (SoapObject) Directions.getProperty(j);
                            // A non-numeric DirectionRef throws and drops the whole line through
                            // the catch below.
                            int DirectionRef = Integer.parseInt(Direccion.getProperty("DirectionRef").toString());
                            String DirectionName = Direccion.getProperty("DirectionName").toString();
                            Trayecto trayecto_actual = new Trayecto(LineRef, DirectionRef, DirectionName, "", "", "");
                            SoapObject Paradas = (SoapObject) Direccion.getProperty("Stops");
                            ArrayList<Parada> paradas = new ArrayList<>();
                            for (int k = 0; k < Paradas.getPropertyCount(); k++) {
                                SoapObject parada = (SoapObject) Paradas.getProperty(k);
                                SoapObject coords = (SoapObject) parada.getProperty("Location");
                                int id = Integer.parseInt(parada.getProperty("StopPointRef").toString());
                                String nombre = parada.getProperty("StopName").toString();
                                double longitud = Double.parseDouble(coords.getProperty("Longitude").toString());
                                double latitud = Double.parseDouble(coords.getProperty("Latitude").toString());
                                // A new Parada is built for each appearance, so stops in a
                                // Trayecto are separate objects from the map's entries.
                                Parada p_actual = new Parada(id, nombre, longitud, latitud, 0, null, null);
                                paradas.add(p_actual);

                                // Example: stop 100 on C1, then on C2: the C1 copy goes into the
                                // map with [C1], and at C2 the existing entry becomes [C1, C2].
                                if(!todasparadas.containsKey(p_actual.getId())) {
                                    ArrayList<String> correspondencias = new ArrayList<>();
                                    correspondencias.add(LineRef);
                                    p_actual.setCorrespondencias(correspondencias);
                                    todasparadas.put(p_actual.getId(),p_actual);
                                } else {
                                    Parada aux = todasparadas.get(p_actual.getId());
                                    Objects.requireNonNull(aux);
                                    if(aux.getCorrespondencias() == null) {
                                        ArrayList<String> correspondencias = new ArrayList<>();
                                        correspondencias.add(LineRef);
                                        aux.setCorrespondencias(correspondencias);
                                    } else {
                                        // Skips a line already recorded, as when both directions
                                        // of a line pass the same stop.
                                        if(!aux.getCorrespondencias().contains(LineRef)) {
                                            aux.getCorrespondencias().add(LineRef);
                                        }
                                    }
                                }
                            }
                            trayecto_actual.setParadas(paradas);
                            trayectos.add(trayecto_actual);
                        }
                        // Reads the same LineRef property, so the first two Linea arguments are
                        // equal.
                        String id_linea = linea.getProperty("LineRef").toString();
                        String shortname = linea.getProperty("LineName").toString();
                        String color = getColor(LineRef);
                        Linea linea_actual = new Linea(LineRef, id_linea, shortname, color, trayectos);
                        lineas.add(linea_actual);
                        // Called inside the loop, once per parsed line, with the same shared list
                        // and map.
                        onLineasCallback.onGetLineas(lineas,todasparadas);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Reported for each failing line; the lines parsed so far stay in the
                        // list.
                        onLineasCallback.onGetLineasError();
                    }
                }
            }
        } );
        hilo.start();
    }

    /**
     * Maps line codes to fixed colour strings, with C3 and C4 sharing one; any other code gets the
     * default, and a null code makes the String switch throw, which the catch also turns into the
     * default.
     */
    public static String getColor(String id_linea) {
        try {
            String color;
            switch (id_linea) {
                case "C1":
                    color = "#0071C1";
                    break;
                case "C2":
                    color = "#953735";
                    break;
                case "C3":
                case "C4":
                    color = "#90D153";
                    break;
                default:
                    color = "#333333";
                    break;
            }
            return color;
        } catch (Exception e) {
            return "#333333";
        }
    }
}
