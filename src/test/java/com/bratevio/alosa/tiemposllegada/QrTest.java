/*
 * Tests the QR path of the line list. Before each test the services start and the line list
 * downloads every line. Its first menu item asks for the camera permission, or, once that is
 * granted, starts SimpleScannerActivity for a result. escanear plays the scanner's part and feeds
 * its result back. A known stop code then opens that stop's sheet, and any other text shows
 * qr_incorrecto.
 */
package com.bratevio.alosa.tiemposllegada;

import static com.bratevio.alosa.Esperas.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.bratevio.alosa.Esperas;
import com.bratevio.alosa.R;
import com.bratevio.alosa.utils.SimpleScannerActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Servicios;

@RunWith(RobolectricTestRunner.class)
public class QrTest {
    private TiemposLlegadaSeleccionLinea lineas;

    @Before
    public void lineasCargadas() throws Exception {
        Servicios.iniciar();
        lineas = Robolectric.buildActivity(TiemposLlegadaSeleccionLinea.class).setup().get();
        Esperas.lineasDescargadas();
    }

    /** The scanner that the menu's QR entry opens, once the camera is allowed. */
    private ShadowActivity.IntentForResult escaner() {
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(lineas).clickMenuItem(0);
        ShadowActivity.IntentForResult escaner = shadowOf(lineas).getNextStartedActivityForResult();
        assertEquals(SimpleScannerActivity.class.getName(), escaner.intent.getComponent().getClassName());
        // Clearing the queue leaves only the intents started after the scan, so
        // getNextStartedActivity later sees the sheet or nothing.
        shadowOf(lineas).clearNextStartedActivities();
        return escaner;
    }

    /** Scans the text and hands the scanner's result back to the line list. */
    private void escanear(String texto) {
        ShadowActivity.IntentForResult escaner = escaner();
        SimpleScannerActivity s = Robolectric.buildActivity(SimpleScannerActivity.class, escaner.intent).setup().get();
        // handleResult is called directly, with no camera frame, on a Result that carries only the
        // text and the QR_CODE format.
        s.handleResult(new Result(texto, null, null, BarcodeFormat.QR_CODE));
        assertTrue(s.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        assertEquals(texto, shadowOf(s).getResultIntent().getStringExtra("returnedData"));
        // The line list receives the same code and intent that the scanner set, as
        // onActivityResult would get them.
        shadowOf(lineas).receiveResult(escaner.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
    }

    @Test
    public void sinPermisoLoPideYConElLeeLaParada() {
        shadowOf(lineas).clickMenuItem(0);
        assertEquals(Manifest.permission.CAMERA, shadowOf(lineas).getLastRequestedPermission().requestedPermissions[0]);
        // Without the permission, what is recorded is an intent with no component, not the
        // scanner.
        assertNull(shadowOf(lineas).getNextStartedActivityForResult().intent.getComponent());
        escanear("https://bus-info.example/parada?p=6");
        Intent ficha = shadowOf(lineas).getNextStartedActivity();
        assertEquals(FichaParada.class.getName(), ficha.getComponent().getClassName());
        // The code's p=6 becomes stop 75006, the stop the other tests know as Avenida Monreal.
        assertEquals(75006, app().getParadaSeleccionada().getId());
        assertEquals("Avenida Monreal", app().getParadaSeleccionada().getNombre());
    }

    @Test
    public void paradaDesconocidaOTextoSinNumeroEsQrIncorrecto() {
        for (String texto : new String[]{"https://bus-info.example/parada?p=999", "hola"}) {
            // 999 is no known stop and "hola" has no number, yet both give the same dialog and
            // start nothing. Dismissing the dialog lets the next pass read a fresh one.
            escanear(texto);
            assertNull(shadowOf(lineas).getNextStartedActivity());
            assertEquals(lineas.getString(R.string.qr_incorrecto), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
    }
}
