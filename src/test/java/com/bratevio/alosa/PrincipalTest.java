/*
 * Robolectric tests of the home screen's notice panel. Each test starts the local services, may
 * reroute the notices API to nothing or to a custom answer, launches Principal as the launcher
 * would, and waits on the main looper for the loading panel to hide. Answers that are not 200, not
 * JSON, or an empty list all fall back to one "Sin incidencias" notice. The default data gives
 * three notices, whose rotation the tests drive by hand: the timer task is cancelled after its
 * first tick and then run one step at a time.
 */
package com.bratevio.alosa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.Servicios;

@RunWith(RobolectricTestRunner.class)
public class PrincipalTest {

    @Before
    public void servicios() throws Exception {
        // Runs before each test, so any rutar call in a test body comes after it and takes effect
        // for that test.
        Servicios.iniciar();
    }

    private static String texto(Principal p, int id) {
        return ((TextView) p.findViewById(id)).getText().toString();
    }

    /**
     * Shared check for every fallback answer: once loading ends, the panel shows a single notice,
     * numbered "1/1".
     */
    private static void sinIncidencias(Principal p) {
        Esperas.hasta(() -> p.findViewById(R.id.loadingPanel).getVisibility() == View.GONE);
        assertEquals("Sin incidencias", texto(p, R.id.titulo_incidencia));
        assertEquals("1/1", texto(p, R.id.orden));
    }

    /**
     * Principal after the first tick of the rotation, which makes the notice tappable; the timer's
     * later ticks are then left to the test (task.run()), so that they come one at a time.
     */
    private static Principal conAvisos() {
        Principal p = Esperas.arrancar();
        // The first tick is what gives the title a click listener, so this wait is a wait for that
        // tick. Cancelling right after it keeps the timer from racing the test's own task.run()
        // calls.
        Esperas.hasta(() -> p.findViewById(R.id.titulo_incidencia).hasOnClickListeners());
        p.task.cancel();
        return p;
    }

    @Test
    public void sinApiDeAvisosMuestraSinIncidencias() {
        Servicios.rutar(Servicios.AVISOS, null);
        sinIncidencias(Esperas.arrancar());
    }

    @Test
    public void respuestaNo200JsonMaloOListaVaciaMuestraSinIncidencias() throws Exception {
        String[][] respuestas = {{"500", "<html>no</html>"}, {"200", "<html>no</html>"}, {"200", "{\"data\":[]}"}};
        for (String[] r : respuestas) {
            // Each bad answer is served in turn, and a new Principal is started for each, because
            // the notices are read when Principal starts.
            Servicios.rutar(Servicios.AVISOS, Servicios.servir(ex -> Servicios.enviar(ex, Integer.parseInt(r[0]), "text/html", r[1].getBytes())));
            sinIncidencias(Esperas.arrancar());
        }
    }

    @Test
    public void muestraLosAvisosVigentesYRotan() {
        Principal p = conAvisos();
        assertTrue(Arrays.asList(shadowOf(p).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        assertEquals(View.GONE, p.findViewById(R.id.loadingPanel).getVisibility());
        assertEquals("Obras en el Coso Alto", texto(p, R.id.titulo_incidencia));
        assertTrue(texto(p, R.id.texto_incidencia).startsWith("Las líneas C1 y C2"));
        assertEquals("1/3", texto(p, R.id.orden));
        Esperas.hasta(() -> ((ImageView) p.findViewById(R.id.img_incidencia)).getDrawable() != null);
        // The rotation's next ticks: a notice without an image shows too, with no image, and the last wraps to the first.
        String[] titulos = {"Horario de Navidad", "Nueva parada en Avenida Monreal", "Obras en el Coso Alto"};
        for (int i = 0; i < 3; i++) {
            p.task.run();
            // Trace of the expected numbers: i = 0 moves to "2/3", i = 1 to "3/3", and i = 2
            // wraps, since (2 + 1) % 3 + 1 = 1, giving "1/3".
            String orden = (i + 1) % 3 + 1 + "/3";
            Esperas.hasta(() -> texto(p, R.id.orden).equals(orden));
            assertEquals(titulos[i], texto(p, R.id.titulo_incidencia));
            boolean sinImagen = i == 0;
            // Only the second notice has no image, so at i = 0 the drawable must clear, and at the
            // other steps an image must load again.
            Esperas.hasta(() -> sinImagen == (((ImageView) p.findViewById(R.id.img_incidencia)).getDrawable() == null));
        }
    }

    /** Principal showing the one notice the API answers, whose image is at this address. */
    private static Principal avisoConImagen(String imagen) throws Exception {
        // The JSON carries one entry, so the panel numbers it "1/1" whatever happens to its image.
        String json = "{\"data\":[{\"title\":\"Obras\",\"text\":\"Desvío\",\"url\":\"https://bus-info.example\",\"imagen\":\"" + imagen + "\"}]}";
        Servicios.rutar(Servicios.AVISOS, Servicios.servir(ex -> Servicios.enviar(ex, 200, "application/json", json.getBytes())));
        Principal p = Esperas.arrancar();
        Esperas.hasta(() -> p.findViewById(R.id.loadingPanel).getVisibility() == View.GONE);
        assertEquals("Obras", texto(p, R.id.titulo_incidencia));
        assertEquals("1/1", texto(p, R.id.orden));
        return p;
    }

    @Test
    public void unaImagenLentaOMalaNoDetieneElAviso() throws Exception {
        // A malformed address: the notice still shows.
        avisoConImagen("obras.png");
        // A slow image (it answers once the test lets it, or after 5 s): the notice shows first, the image after.
        CountDownLatch soltar = new CountDownLatch(1);
        String lenta = Servicios.servir(ex -> {
            try {
                soltar.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // The image bytes are read from a path relative to the working directory, so the test
            // must run where the stubs folder sits.
            Servicios.enviar(ex, 200, "image/png", Files.readAllBytes(Path.of("stubs", "data", "img", "obras.png")));
        });
        ImageView imagen = avisoConImagen(lenta + "/obras.png").findViewById(R.id.img_incidencia);
        // The latch still holds the server back, so the notice text already shows while the image
        // has not arrived.
        assertNull(imagen.getDrawable());
        soltar.countDown();
        Esperas.hasta(() -> imagen.getDrawable() != null);
    }

    @Test
    public void tocarUnAvisoAbreSuUrl() {
        Principal p = conAvisos();
        // One tick moves to the second notice. Tapping its text must open that notice's own url,
        // not the first notice's.
        p.task.run();
        Esperas.hasta(() -> texto(p, R.id.orden).equals("2/3"));
        p.findViewById(R.id.texto_incidencia).performClick();
        Intent i = shadowOf(p).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://bus-info.example/avisos/navidad", i.getDataString());
    }
}
