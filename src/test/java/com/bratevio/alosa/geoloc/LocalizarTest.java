/*
 * Tests how Localizar chooses a start point. It is reached from the stop sheet's "how to get
 * there", which gives a walking route to the stop, and from OtrosServicios, which gives a transit
 * route to a typed address. The chooser's item 0 uses the current fix, item 1 geocodes a typed
 * address through GeocoderStub, and item 2 reuses the position kept in the "posicionVieja"
 * preferences, where fixes and found addresses are stored. Fixes are fed through the shadow
 * LocationManager, and each outcome is read from the maps intent's URI.
 */
package com.bratevio.alosa.geoloc;

import static com.bratevio.alosa.Esperas.app;
import static com.bratevio.alosa.Esperas.hasta;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;

import com.bratevio.alosa.Esperas;
import com.bratevio.alosa.Principal;
import com.bratevio.alosa.R;
import com.bratevio.alosa.clases.Parada;
import com.bratevio.alosa.tiemposllegada.FichaParada;
import com.bratevio.alosa.utils.OtrosServicios;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import stubs.GeocoderStub;
import stubs.Servicios;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderStub.class)
public class LocalizarTest {
    /**
     * Destination and walking flags that every stop-sheet URI ends with. The coordinates are stop
     * 75006's latitude and longitude, in that order.
     */
    private static final String A_LA_PARADA = "&daddr=42.1302,-0.4056&dirflg=w&view=map&t=m";
    private LocationManager lm;

    @Before
    public void preparar() throws Exception {
        Servicios.iniciar();
        // Location permissions are granted up front, so no test here depends on a permission
        // prompt.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        lm = app().getSystemService(LocationManager.class);
        // The geocoder's answer list is static, so it is emptied before each test. An empty list
        // is what makes an address unknown.
        GeocoderStub.direcciones.clear();
    }

    /** The chooser that the stop sheet's "how to get there" opens, for stop 6 (Avenida Monreal). */
    private FichaParada elegirDesdeFicha(int opcion) {
        // Parada takes longitude before latitude here (-0.4056, then 42.1302), which is why
        // A_LA_PARADA reads 42.1302,-0.4056.
        app().setParadaSeleccionada(new Parada(75006, "Avenida Monreal", -0.4056, 42.1302, 0, null, null));
        FichaParada f = Robolectric.buildActivity(FichaParada.class).setup().get();
        Esperas.pulsar(f, R.string.como_llegar);
        elegir(opcion);
        return f;
    }

    private static void elegir(int opcion) {
        AlertDialog selector = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.localizacion), shadowOf(selector).getTitle().toString());
        shadowOf(selector).clickOnItem(opcion);
        // Idling the main looper lets the chooser's click be handled before the test goes on.
        Esperas.dormir(0);
    }

    private static Location fijo(String proveedor) {
        Location l = new Location(proveedor);
        l.setLatitude(42.14);
        l.setLongitude(-0.41);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    private static String mapas(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("com.google.android.maps.MapsActivity", i.getComponent().getClassName());
        return i.getDataString();
    }

    private static float guardada(String eje) {
        // Mode 0 is MODE_PRIVATE. A missing key reads as 0.
        return app().getSharedPreferences("posicionVieja", 0).getFloat(eje, 0);
    }

    private static void escribirDireccion(String texto) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(texto);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Esperas.dormir(0);
    }

    @Test
    public void posicionActualDaElCaminoAPieHastaLaParada() {
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        FichaParada f = elegirDesdeFicha(0);
        shadowOf(lm).simulateLocation(fijo(LocationManager.GPS_PROVIDER));
        Esperas.dormir(0);
        // The fix 42.14,-0.41 becomes saddr, and the same values are then read back from
        // preferences as floats.
        assertEquals("http://maps.google.com/maps?saddr=42.14,-0.41" + A_LA_PARADA, mapas(f));
        assertEquals(42.14f, guardada("latitud"), 0);
        assertEquals(-0.41f, guardada("longitud"), 0);
    }

    @Test
    public void conElGpsApagadoElNoLocalizaIgualmente() {
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        FichaParada f = elegirDesdeFicha(0);
        // With GPS off, Localizar shows the gps_desactivado dialog. Declining it with the negative
        // button still lets the network provider's fix be used.
        AlertDialog gps = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(f.getString(R.string.gps_desactivado), shadowOf(gps).getTitle().toString());
        gps.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Esperas.dormir(0);
        shadowOf(lm).simulateLocation(fijo(LocationManager.NETWORK_PROVIDER));
        Esperas.dormir(0);
        assertEquals("http://maps.google.com/maps?saddr=42.14,-0.41" + A_LA_PARADA, mapas(f));
    }

    @Test
    public void direccionEscritaSeGeocodificaYSeGuarda() {
        Address calle = new Address(Locale.getDefault());
        calle.setAddressLine(0, "Calle Zaragoza");
        calle.setLatitude(42.125);
        calle.setLongitude(-0.40625);
        GeocoderStub.direcciones.add(calle);
        FichaParada f = elegirDesdeFicha(1);
        escribirDireccion("calle zaragoza");
        // 42.125 and -0.40625 are exact in binary, so the URI shows them unrounded and the float
        // check can use a delta of 0.
        assertEquals("http://maps.google.com/maps?saddr=42.125,-0.40625" + A_LA_PARADA, mapas(f));
        assertEquals(42.125f, guardada("latitud"), 0);
    }

    @Test
    public void direccionVaciaODesconocida() {
        FichaParada f = elegirDesdeFicha(1);
        escribirDireccion("");
        // An empty address is answered with the dirvacia dialog.
        assertEquals(f.getString(R.string.dirvacia), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        f = elegirDesdeFicha(1);
        escribirDireccion("Calle Falsa");
        // An address the geocoder does not find gives the no_direccion toast. Choosing item 1
        // again and leaving it unanswered starts no maps activity.
        assertEquals(f.getString(R.string.no_direccion), ShadowToast.getTextOfLatestToast());
        elegir(1);
        assertNull(shadowOf(f).getNextStartedActivity());
    }

    @Test
    public void ultimaPosicionGuardadaONinguna() {
        FichaParada f = elegirDesdeFicha(2);
        // With nothing stored, item 2 gives the no_anteriores toast and no intent. Once a position
        // is written by hand, choosing item 2 again puts it in saddr.
        assertEquals(f.getString(R.string.no_anteriores), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(f).getNextStartedActivity());
        app().getSharedPreferences("posicionVieja", 0).edit().putFloat("latitud", 42.125f).putFloat("longitud", -0.40625f).commit();
        elegir(2);
        assertEquals("http://maps.google.com/maps?saddr=42.125,-0.40625" + A_LA_PARADA, mapas(f));
    }

    @Test
    public void otrosServiciosDaElCaminoEnBusHastaElDestino() {
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Principal p = Esperas.arrancar();
        Esperas.pulsar(p, R.string.otros_servicios);
        OtrosServicios o = Esperas.abrir(p, OtrosServicios.class);
        ((EditText) o.findViewById(R.id.direccion)).setText("Plaza de Navarra");
        Esperas.pulsar(o, R.string.como_llegar);
        elegir(0);
        shadowOf(lm).simulateLocation(fijo(LocationManager.GPS_PROVIDER));
        // peekNextStartedActivity leaves the intent queued, so mapas can still take it below.
        hasta(() -> shadowOf(o).peekNextStartedActivity() != null);
        // The destination goes into daddr as typed, spaces included, and the flags ask for transit
        // instead of the stop sheet's walking route.
        assertEquals("http://maps.google.com/maps?saddr=42.14,-0.41&daddr=Plaza de Navarra&dirflg=r&view=map&t=m&lci=transit&ttype=dep", mapas(o));
    }
}
