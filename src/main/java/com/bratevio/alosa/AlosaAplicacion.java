/*
 * Keeps app-wide state that outlives any one screen and offers small helpers that activities reach
 * by casting getApplication(), as Principal does. It holds the loaded lists of lines, routes and
 * stops, the line, route and stop currently chosen, and the last position stored with setPosicion.
 * The UI helpers show alerts, toasts and a shared progress dialog, convert dp to pixels and build
 * coloured line badges. generateTimestamp and llamarWS prepare and send SOAP requests to the SIRI
 * service, whose address comes from BuildConfig.
 */
package com.bratevio.alosa;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.multidex.MultiDexApplication;

import com.bratevio.alosa.clases.HttpTransportSE;
import com.bratevio.alosa.clases.Linea;
import com.bratevio.alosa.clases.Parada;
import com.bratevio.alosa.clases.Trayecto;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;

public class AlosaAplicacion extends MultiDexApplication {

    /**
     * The lists start empty rather than null. The getters hand out these same list objects and the
     * setters store the caller's list itself, so every screen reads and changes one shared list.
     */
    private ArrayList<Linea> lineas = new ArrayList<Linea>();
    private ArrayList<Trayecto> trayectos = new ArrayList<Trayecto>();
    private ArrayList<Parada> paradas = new ArrayList<Parada>();
    /**
     * Only the dialog from the latest mostrarProgressDialog call is kept, so quitarProgressDialog
     * dismisses that one.
     */
    ProgressDialog progressDialog;
    private Parada paradaSeleccionada;
    private Trayecto trayectoSeleccionado;
    private Linea lineaSeleccionada;
    /**
     * Latitude and longitude stay 0.0 until setPosicion is first called.
     */
    private double latitud;
    private double longitud;




    /**
     * Muestra un dialogo de alerta con el mensaje que se le pase
     * @param titulo String titulo a mostrar en el dialogo
     * @param texto String texto a mostrar en el dialogo
     * @param contexto Contexto de la app
     */
    public void alert(String titulo, String texto,Context contexto)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(contexto);
        // The only button is OK, and it just cancels the dialog; no result is sent back to the
        // caller.
        builder.setTitle(titulo)
                .setMessage(texto)
                .setIcon(R.drawable.ic_launcher)
                .setNegativeButton("OK", (dialog, id) -> dialog.cancel());

        AlertDialog alert = builder.create();
        alert.show();
    }

    public void toast(String mensaje)
    {
        // Uses the application context, so a caller can show a toast without passing its own.
        Toast toast = Toast.makeText(getApplicationContext(), mensaje, Toast.LENGTH_SHORT);
        toast.show();
    }

    public ArrayList<Linea> getLineas() {
        return lineas;
    }

    public void setLineas(ArrayList<Linea> lineas) {
        this.lineas = lineas;
    }

    public ArrayList<Trayecto> getTrayectos() {
        return trayectos;
    }

    public void setTrayectos(ArrayList<Trayecto> trayectos) {
        this.trayectos = trayectos;
    }

    public ArrayList<Parada> getParadas() {
        return paradas;
    }

    public void setParadas(ArrayList<Parada> paradas) { this.paradas = paradas; }


    public void mostrarProgressDialog(String texto, Context contexto){
        // The spinner is indeterminate and has an empty title; this overload of show makes the
        // dialog impossible for the user to cancel.
        progressDialog = ProgressDialog.show(contexto, "", texto, true);

    }
    /**
     * Needs an earlier mostrarProgressDialog call; otherwise progressDialog is null and dismiss
     * throws NullPointerException.
     */
    public void quitarProgressDialog(Context contexto){
        progressDialog.dismiss();
    }

    public Parada getParadaSeleccionada() {
        return paradaSeleccionada;
    }

    public void setParadaSeleccionada(Parada paradaSeleccionada) {
        this.paradaSeleccionada = paradaSeleccionada;
    }

    public Trayecto getTrayectoSeleccionado() { return trayectoSeleccionado; }

     public void setTrayectoSeleccionado(Trayecto trayectoSeleccionado) { this.trayectoSeleccionado = trayectoSeleccionado; }

    public Linea getLineaSeleccionada() { return lineaSeleccionada; }

    public void setLineaSeleccionada(Linea lineaSeleccionada) { this.lineaSeleccionada = lineaSeleccionada; }

    public void setPosicion(double latitud, double longitud) {
        this.latitud = latitud;
        this.longitud = longitud;
    }
    public double getLatitud() {
        return latitud;
    }

    public double getLongitud() {
        return longitud;
    }
    // Timestamp formateado para WS SIRI
    public static String generateTimestamp() {
        //hora local; la zona "+0100" pasa a "+01:00"
        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        String ts = s.format(new Date());
        // The format's "Z" gives an offset such as "+0100". Dropping the last two characters and
        // adding ":00" turns it into "+01:00", so the minutes of the offset are always written as
        // 00.
        return ts.substring(0, ts.length() - 2) + ":00";
    }

    /**
     * Llama al WS con la acción y el mensaje pasados
     *
     * @param envelope acción SOAP
     * @param sms
     * @param timeout
     * @return Respuesta del WS
     */
    public SoapObject llamarWS(final String envelope, String sms, final int timeout, Context contexto) {
        Log.d("llamarws","llamarws "+sms);
        SoapObject response = null;
        // Builds a SOAP 1.1 envelope and a transport to BuildConfig.SERVER_URL_SOAP with the
        // caller's timeout.
        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        HttpTransportSE transporte = new HttpTransportSE(BuildConfig.SERVER_URL_SOAP, timeout);
        transporte.debug = true;
        try {
            transporte.setXmlVersionTag("<?xml version=\"1.0\" encoding= \"UTF-8\"?>");

            transporte.call(envelope, soapEnvelope, sms);
            // The response is cast to SoapObject. Any failure, including a reply that is not a
            // SoapObject, is caught and turns into null, so callers must check for null.
            response = (SoapObject) soapEnvelope.getResponse();
        } catch (Exception e) {
            response = null;
            e.printStackTrace();
        }
        return response;
    }

    public String getColor(String idLinea){
        try {


            // Lines C3 and C4 share the same green, and any other id gets dark grey. A null
            // idLinea makes the string switch throw NullPointerException, which the catch also
            // turns into dark grey.
            switch (idLinea) {
                case "C1":
                    return "#0071C1";

                case "C2":
                    return "#953735";

                case "C3":
                    return "#90D153";

                case "C4":
                    return "#90D153";

                default:
                    return "#333333";
            }
        }
        catch (Exception e){
            return "#333333";
        }
    }

    public int resize(int dimensionDp)
    {
        // Converts dp to pixels with the screen density and truncates through the int cast. At
        // density 1.5, 10 dp gives 15 px and 3 dp gives 4.5, which becomes 4.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dimensionDp, getResources().getDisplayMetrics());

    }

    /**
     * tamanho is in pixels. The badge is a square of side tamanho - 2 with a 2 px margin on each
     * side, so it takes tamanho + 2 px of width. The text size is tamanho / 2 in integer division,
     * so 41 gives 20 px.
     */
    public TextView generarIconoLinea(String linea, String colorTexto, String colorFondo, int tamanho) {
        //Pasar texto y color del fondo como parámetros.

        TextView textView = new TextView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(tamanho - 2, tamanho - 2);
        params.setMargins(2, 0, 2, 0);
        textView.setLayoutParams(params);
        textView.setGravity(Gravity.CENTER);
        // Color.parseColor throws IllegalArgumentException for an unreadable colour string. The
        // "#RRGGBB" values from getColor parse correctly.
        textView.setTextColor(Color.parseColor(colorTexto));
        textView.setText(linea);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, tamanho / 2);
        ShapeDrawable rect = new ShapeDrawable(new RectShape());
        rect.getPaint().setColor(Color.parseColor(colorFondo));

        textView.setBackground(rect);
        return textView;
    }
}
