/*
 * Finds a starting position for the user and then opens Google Maps directions involving a
 * destination. The constructor either shows a chooser (current position, typed address, last saved
 * position) or goes straight to the current position. The live path registers MyLocationListener
 * plus a 20-second watchdog thread. A fix reaches dejarEscuchar, which stops the watchdogs and
 * updates, saves the position and launches the map. A timeout goes through handlerVolver for one
 * coarse retry and then handlerAgotado, which gives up and reopens the chooser; the volatile
 * hayposicion flag lets a late timeout see that a fix already arrived.
 */
package com.bratevio.alosa.geoloc;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.bratevio.alosa.AlosaAplicacion;
import com.bratevio.alosa.R;

import java.util.List;
import java.util.Locale;

public class Localizar {
    private AlosaAplicacion aplicacion;
    private LocationManager lm;
    private MyLocationListener listener;
    /**
     * Last position taken from a fix, the geocoder or preferences; it is written to the
     * "posicionVieja" preferences that option 2 reads.
     */
    private double latitud;
    private double longitud;
    /**
     * Chooses the map request: "FichaParada" and "FichaIncidencias" get walking directions,
     * "ComoLlegar" gets transit directions, and any other value launches nothing.
     */
    private String clase;
    /**
     * Placed in the maps URL; a leading "**" makes the rest of it the origin and the user's
     * position the destination.
     */
    private String destino;
    /**
     * Volatile because it is set when a fix arrives and read from the watchdog threads; it is
     * cleared before each watchdog starts.
     */
    private volatile boolean hayposicion = false;

    private Resources r;

    /**
     * hiloEspera is the first 20-second watchdog; hiloReintento only exists after the coarse retry
     * has run.
     */
    private Thread hiloEspera;
    private Thread hiloReintento;

    private AppCompatActivity context;

    public Localizar(final Context context, final String clase, final String destino, boolean posicionActual){

        // The context must be an AppCompatActivity whose Application is an AlosaAplicacion; other
        // types fail these casts.
        this.context = (AppCompatActivity) context;
        aplicacion = (AlosaAplicacion) ((Activity)context).getApplication();
        this.clase = clase;
        this.destino = destino;
        r = context.getResources ();

        // With posicionActual set, the chooser is skipped and option 0 runs directly.
        if (!posicionActual){
            dialogPosicion(context, clase, destino);
        }else{
            procesarSeleccion(0, clase, destino);
        }
    }

    private void dialogPosicion(final Context context, final String clase, final String destino){

        // The item order here is the index contract with procesarSeleccion: 0 is the live
        // position, 1 a typed address and 2 the last saved position.
        CharSequence[] items = {r.getString(R.string.pos_actual), r.getString(R.string.pos_direccion), r.getString(R.string.pos_ultima)};
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(r.getString(R.string.localizacion));
        builder.setIcon (R.drawable.ic_launcher);
        // Cancelling the chooser only closes it; nothing else happens.
        builder.setCancelable(true);

        builder.setItems(items, (dialogInterface, item) -> procesarSeleccion(item, clase, destino));

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void procesarSeleccion(int item, final String clase, final String destino){
        if (item == 0){
            lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Si el GPS no esta habilitado
            if (!lm.isProviderEnabled("gps")) {
                // With GPS off, "yes" only opens the system location settings and does not start a
                // position request, while "no" goes on with whatever enabled provider is best.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(r.getString(R.string.gps_desactivado));
                builder.setIcon (R.drawable.ic_launcher);
                builder.setMessage(
                        r.getString(R.string.activar_gps))
                        .setCancelable(false)
                        .setPositiveButton(r.getString(R.string.si), (dialog, which) -> {
                            // Starts the system location settings from the activity with request
                            // code 0.
                            Intent ajustes = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                            ajustes.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                            context.startActivityForResult(ajustes, 0);
                        });
                builder.setNegativeButton(r.getString(R.string.no), (dialog, which) -> {
                    dialog.cancel();
                    cogerposicionActual();
                });
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                cogerposicionActual();
            }

        } else if (item == 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(r.getString(R.string.pos_direccion) + ':');
            builder.setIcon (R.drawable.ic_launcher);
            AutoCompleteTextView input = new AutoCompleteTextView (context);
            input.setSingleLine(true);
            // Suggestions come from the R.array.calles resource.
            input.setAdapter (ArrayAdapter.createFromResource(
                    context, R.array.calles, android.R.layout.simple_list_item_1));

            builder.setView(input);
            builder.setPositiveButton ("OK", (dialog, which) -> {
                String direccion = input.getText ().toString ();
                // An empty address shows an error alert but does not reopen the chooser.
                if (direccion.length () == 0) {
                    aplicacion.alert (r.getString (R.string.error), r.getString (R.string.dirvacia), context);
                } else {
                    Geocoder geocoder = new Geocoder (context, Locale.getDefault ());
                    try {
                        // The fixed town suffix narrows the search; up to five matches are
                        // requested, but only the first is used. No match makes get(0) throw.
                        // That, a geocoder failure or a failed map launch all end in the catch
                        // below, which shows a toast and reopens the chooser.
                        List<Address> address = geocoder.getFromLocationName (direccion + ", Huesca, Huesca", 5);

                        latitud = address.get (0).getLatitude ();
                        longitud = address.get (0).getLongitude ();
                        aplicacion.setPosicion (latitud, longitud);

                        // The coordinates are stored as floats, so the saved copy keeps only about
                        // seven significant digits of each.
                        SharedPreferences.Editor editor = context.getSharedPreferences("posicionVieja", Context.MODE_PRIVATE).edit();
                        editor.putFloat("latitud", Double.valueOf(latitud).floatValue());
                        editor.putFloat("longitud", Double.valueOf(longitud).floatValue());
                        editor.apply();

                        // Walking directions (dirflg=w) from the current position to destino.
                        if (clase.equals("FichaParada") || clase.equals("FichaIncidencias")) {
                            Intent mapa = new Intent (Intent.ACTION_VIEW,
                                    Uri.parse ("http://maps.google.com/maps?saddr="
                                            + aplicacion.getLatitud () + "," + aplicacion.getLongitud ()
                                            + "&daddr=" + destino + "&dirflg=w&view=map&t=m"));

                            // setClassName pins the request to the Google Maps activity instead of
                            // letting the system pick a handler.
                            mapa.setClassName ("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                            context.startActivity (mapa);
                        } else if (clase.equals("ComoLlegar")) {
                            Intent mapa;
                            // Transit directions. With "**Plaza" the URL holds
                            // saddr=Plaza&daddr=lat,lon, so the user's position becomes the
                            // destination.
                            if (destino.startsWith ("**")) {
                                mapa = new Intent (Intent.ACTION_VIEW,
                                        Uri.parse ("http://maps.google.com/maps?saddr="
                                                + destino.substring (2) + "&daddr="
                                                + aplicacion.getLatitud ()
                                                + "," + aplicacion.getLongitud ()
                                                + "&dirflg=r&view=map&t=m&lci=transit&ttype=dep"));
                            } else {
                                mapa = new Intent (Intent.ACTION_VIEW,
                                        Uri.parse ("http://maps.google.com/maps?saddr="
                                                + aplicacion.getLatitud ()
                                                + "," + aplicacion.getLongitud () + "&daddr="
                                                + destino
                                                + "&dirflg=r&view=map&t=m&lci=transit&ttype=dep"));
                            }
                            mapa.setClassName ("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                            context.startActivity (mapa);
                        }
                    } catch (Exception e) {
                        aplicacion.toast (r.getString (R.string.no_direccion));
                        dialogPosicion(context, clase, destino);
                    }
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        } else if (item == 2){
            SharedPreferences sp = context.getSharedPreferences("posicionVieja", Context.MODE_PRIVATE);
            latitud = sp.getFloat("latitud", 0);
            longitud = sp.getFloat("longitud", 0);
            // A zero default means nothing was saved. A stored coordinate of exactly 0 therefore
            // also counts as missing and sends the user back to the chooser.
            if(sp.getFloat("latitud", 0)!=0 && sp.getFloat("longitud", 0) != 0) {
                aplicacion.setPosicion(latitud,longitud);
                if (clase.equals("FichaParada") || clase.equals("FichaIncidencias")) {
                    Intent mapa = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://maps.google.com/maps?saddr=" + aplicacion.getLatitud() + "," + aplicacion.getLongitud() + "&daddr=" + destino + "&dirflg=w&view=map&t=m"));
                    mapa.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                    context.startActivity(mapa);
                } else if(clase.equals("ComoLlegar")) {
                    Intent mapa;
                    if (destino.startsWith("**")) {
                        mapa = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://maps.google.com/maps?saddr=" + destino.substring(2) + "&daddr=" + aplicacion.getLatitud() + "," + aplicacion.getLongitud() + "&dirflg=r&view=map&t=m&lci=transit&ttype=dep"));
                    } else {
                        mapa = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://maps.google.com/maps?saddr=" + aplicacion.getLatitud() + "," + aplicacion.getLongitud() + "&daddr=" + destino + "&dirflg=r&view=map&t=m&lci=transit&ttype=dep"));
                    }
                    mapa.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                    context.startActivity(mapa);
                }
            } else {
                aplicacion.toast(r.getString(R.string.no_anteriores));
                dialogPosicion(context, clase, destino);
            }
        }
    }

    /**
     * Picks the best enabled provider for fine, low-power accuracy. With no provider, or on any
     * exception, it shows a toast and reopens the chooser.
     */
    public void cogerposicionActual() {
        try {
            Criteria cr = new Criteria();
            cr.setAccuracy(Criteria.ACCURACY_FINE);
            cr.setPowerRequirement(Criteria.POWER_LOW);
            cr.setAltitudeRequired (false);
            cr.setBearingRequired (false);
            cr.setSpeedRequired (false);
            cr.setCostAllowed(true);
            lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            listener = new MyLocationListener();
            String provider = lm.getBestProvider(cr, true);
            if (provider != null) {
                // Without either location permission it only requests them and returns: no
                // updates, watchdog or progress dialog start, and this method does not resume
                // after the grant.
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(context, new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
                }else{
                    // Intervals of 1 ms and 1 m do not hold updates back, and the first fix
                    // already ends the wait through dejarEscuchar.
                    lm.requestLocationUpdates(provider, 1, 1, listener);
                    // Reset before the watchdog starts, so a true value left from an earlier fix
                    // cannot silence this timeout.
                    hayposicion = false;
                    hiloEspera = new Thread(() -> {
                        try {
                            // After 20 s without a fix, GPS falls back to a coarse provider
                            // through handlerVolver; any other provider gives up through
                            // handlerAgotado.
                            if(provider.equals("gps")){
                                Thread.sleep(20000);
                                if (!hayposicion)
                                    returnHandlerVolverCoger().sendEmptyMessage(0);

                            } else {
                                Thread.sleep(20000);
                                if (!hayposicion)
                                    returnHandler().sendEmptyMessage(0);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    });
                    hiloEspera.start();
                    // The progress dialog stays up until dejarEscuchar or handlerAgotado removes
                    // it.
                    aplicacion.mostrarProgressDialog(r.getString(R.string.mensajeposicion), context);
                }
            } else {
                aplicacion.toast(r.getString(R.string.imposible_localizar));
                dialogPosicion(context, clase, destino);
            }
        }catch (Exception e){
            aplicacion.toast(r.getString(R.string.imposible_localizar));
            dialogPosicion(context, clase, destino);
        }

    }

    /**
     * Created with the no-argument Handler constructor while Localizar is being built, so it is
     * bound to that thread's Looper. Watchdog messages therefore run there rather than on the
     * watchdog threads.
     */
    private Handler handlerAgotado = new Handler() {
        @Override
        public void handleMessage(Message m) {
            // Timeout: stop updates, hide the progress dialog, show the error and reopen the
            // chooser; a fix that arrived after the message was queued cancels it.
            if (hayposicion) return;
            lm.removeUpdates(listener);
            aplicacion.quitarProgressDialog(context);
            aplicacion.toast(r.getString(R.string.imposible_localizar));
            dialogPosicion(context, clase, destino);
        }
    };
    /**
     * Accessors used inside the watchdog lambdas to reach the handler fields.
     */
    private Handler returnHandler() {
        return handlerAgotado;
    }

    /**
     * Bound to the constructing thread's Looper like handlerAgotado; it is reached only from the
     * GPS watchdog after 20 s without a fix.
     */
    private Handler handlerVolver = new Handler() {
        @Override
        public void handleMessage(Message m) {
            // Retries with coarse accuracy; if the best provider is still "gps", the new watchdog
            // gives up at once instead of waiting another 20 s. A fix that arrived meanwhile
            // cancels it.
            if (hayposicion) return;
            Criteria cr = new Criteria();
            cr.setAccuracy(Criteria.ACCURACY_COARSE);
            cr.setPowerRequirement(Criteria.POWER_LOW);
            cr.setAltitudeRequired (false);
            cr.setBearingRequired (false);
            cr.setSpeedRequired (false);
            cr.setCostAllowed(true);
            String provider = lm.getBestProvider(cr, true);
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(context, new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
            }else{
                // The same listener object is removed from the first provider and registered on
                // the coarse one, so a single fix still ends the whole search.
                lm.removeUpdates(listener);
                lm.requestLocationUpdates(provider, 1, 1, listener);
                hiloReintento = new Thread(() -> {
                    try {
                        if(provider.equals("gps")){
                            returnHandler().sendEmptyMessage(0);
                        } else {
                            // A non-GPS retry waits another 20 s, so the user waits up to 40 s in
                            // total before the chooser returns.
                            Thread.sleep(20000);
                            if (!hayposicion)
                                returnHandler().sendEmptyMessage(0);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                });
                hiloReintento.start();
            }
        }
    };
    private Handler returnHandlerVolverCoger() {
        return handlerVolver;
    }

    /**
     * Interrupting a watchdog ends its sleep through InterruptedException, so it sends no timeout.
     * hiloReintento is null unless the coarse retry ran; the NullPointerException that causes is
     * caught here, after hiloEspera has already been interrupted.
     */
    private void dejarEscuchar() {
        try {
            hiloEspera.interrupt();
            hiloReintento.interrupt();
        }catch (Exception e){
            e.printStackTrace();
        }
        // Saves the fix so option 2 of the chooser can reuse it later.
        SharedPreferences.Editor editor = context.getSharedPreferences("posicionVieja", Context.MODE_PRIVATE).edit();
        editor.putFloat("latitud", Double.valueOf(latitud).floatValue());
        editor.putFloat("longitud", Double.valueOf(longitud).floatValue());
        editor.apply();
        // Set to true so that a timeout message already queued on a handler returns early instead
        // of reopening the chooser.
        hayposicion = true;
        lm.removeUpdates(listener);
        aplicacion.quitarProgressDialog(context);
        // The URLs read the position from aplicacion, which onLocationChanged set just before
        // calling here.
        if (clase.equals("FichaParada") || clase.equals("FichaIncidencias")) {
            Intent mapa = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://maps.google.com/maps?saddr=" + aplicacion.getLatitud() + "," + aplicacion.getLongitud() + "&daddr=" + destino + "&dirflg=w&view=map&t=m"));
            mapa.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
            context.startActivity(mapa);
        } else if(clase.equals("ComoLlegar")) {
            Intent mapa;
            if (destino.startsWith("**")) {
                mapa = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://maps.google.com/maps?saddr=" + destino.substring(2) + "&daddr=" + aplicacion.getLatitud() + "," + aplicacion.getLongitud() + "&dirflg=r&view=map&t=m&lci=transit&ttype=dep"));
            } else {
                mapa = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://maps.google.com/maps?saddr=" + aplicacion.getLatitud() + "," + aplicacion.getLongitud() + "&daddr=" + destino + "&dirflg=r&view=map&t=m&lci=transit&ttype=dep"));
            }
            mapa.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
            context.startActivity(mapa);
        }
    }

    /**
     * Only onLocationChanged acts. Provider enable, disable and status events are ignored, so a
     * provider switched off mid-wait ends the search only through the timeout.
     */
    class MyLocationListener implements LocationListener {
        /**
         * Each fix stores the coordinates on aplicacion and then runs dejarEscuchar, which
         * unregisters this listener.
         */
        public void onLocationChanged(Location l) {
            try {
                latitud = l.getLatitude ();
                longitud = l.getLongitude ();
                aplicacion.setPosicion (latitud, longitud);
                dejarEscuchar();
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        public void onProviderDisabled(String p) {

        }

        public void onProviderEnabled(String p) {

        }

        public void onStatusChanged(String p, int st, Bundle b) {

        }
    }
}
