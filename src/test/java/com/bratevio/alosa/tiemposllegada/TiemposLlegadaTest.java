/*
 * Tests the arrival-times screens as a user walks them: home screen, favourites (TiemposLlegada),
 * line list, route and stop lists, and the stop sheet (FichaParada) with its list of arrivals. The
 * helpers chain those steps, each opening the next activity from the intent the previous one
 * started and waiting on worker threads with hasta. Rows are built straight from each list's
 * adapter, so the checks do not depend on what is scrolled into view. Services start again before
 * each test, and tests that remove the SIRI route set it back from the stubs.siri system property.
 */
package com.bratevio.alosa.tiemposllegada;

import static com.bratevio.alosa.Esperas.abrir;
import static com.bratevio.alosa.Esperas.app;
import static com.bratevio.alosa.Esperas.fila;
import static com.bratevio.alosa.Esperas.filas;
import static com.bratevio.alosa.Esperas.hasta;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bratevio.alosa.Esperas;
import com.bratevio.alosa.R;
import com.bratevio.alosa.clases.Parada;
import com.bratevio.alosa.utils.BDHelper;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import stubs.Servicios;

@RunWith(RobolectricTestRunner.class)
public class TiemposLlegadaTest {

    @Before
    public void servicios() throws Exception {
        // Runs before each test, so a route that a test removes with rutar is only gone for that
        // test's body.
        Servicios.iniciar();
    }

    private static String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The favourites screen, reached from the home screen's button. */
    private static TiemposLlegada favoritas() {
        com.bratevio.alosa.Principal p = Esperas.arrancar();
        Esperas.pulsar(p, R.string.tiempos_llegada);
        return abrir(p, TiemposLlegada.class);
    }

    /** The line list, reached through the favourites' "+", with every line downloaded. */
    private static TiemposLlegadaSeleccionLinea lineas(TiemposLlegada t) {
        // Menu item 0 of the favourites screen is the "+" that opens the line list.
        shadowOf(t).clickMenuItem(0);
        TiemposLlegadaSeleccionLinea l = abrir(t, TiemposLlegadaSeleccionLinea.class);
        Esperas.lineasDescargadas();
        return l;
    }

    private static TiemposLlegadaSeleccionLinea lineas() {
        // Reaches the line list the long way, through the home screen and favourites, as a user
        // would.
        return lineas(favoritas());
    }

    /** The stop sheet of stop 6 (Avenida Monreal), from line C1's longest route. */
    private static FichaParada fichaDesdeLineaC1() {
        return fichaDesdeLineaC1(lineas());
    }

    private static FichaParada fichaDesdeLineaC1(TiemposLlegadaSeleccionLinea l) {
        // Position 0 of the line list and position 1 of its stop list are what lead to that stop.
        fila(l.findViewById(R.id.listaLineas), 0).performClick();
        TiemposLlegadaSeleccionParada paradas = abrir(l, TiemposLlegadaSeleccionParada.class);
        fila(paradas.findViewById(R.id.listaparada), 1).performClick();
        return cargada(abrir(paradas, FichaParada.class));
    }

    private static FichaParada cargada(FichaParada f) {
        // The sheet fetches arrivals off the main thread, and a non-empty list means that answer
        // has been drawn.
        hasta(() -> filas(lista(f)) > 0);
        return f;
    }

    private static ListView lista(FichaParada f) {
        // The pull-to-refresh widget wraps a plain ListView, whose adapter holds the rows.
        return ((PullToRefreshListView) f.findViewById(R.id.estimacionesListview)).getRefreshableView();
    }

    /** The sheet's rows as "line: time" lines. */
    private static List<String> estimaciones(FichaParada f) {
        List<String> r = new ArrayList<>();
        for (int i = 0; i < filas(lista(f)); i++) {
            View v = fila(lista(f), i);
            // Joins each row's icon text and time text, for example "C1: 4 min (2)", the form
            // fichaConLlegadasDeLaLineaElegida matches.
            r.add(texto(v, R.id.icono) + ": " + texto(v, R.id.text));
        }
        return r;
    }

    private static long filasDe(FichaParada f, String linea) {
        // The colon keeps "C1" from matching a line whose name only begins with it.
        return estimaciones(f).stream().filter(e -> e.startsWith(linea + ":")).count();
    }

    @Test
    public void sinFavoritasMuestraElAvisoQueLlevaALasLineas() {
        TiemposLlegada t = favoritas();
        View aviso = t.findViewById(R.id.contenedortextonofavs);
        // No favourite is stored, so the empty notice shows, and tapping it starts the line list.
        assertEquals(View.VISIBLE, aviso.getVisibility());
        aviso.performClick();
        assertEquals(TiemposLlegadaSeleccionLinea.class.getName(), shadowOf(t).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void listaDeLineasSinCementerioYParadasGuardadas() {
        TiemposLlegadaSeleccionLinea l = lineas();
        ListView lv = l.findViewById(R.id.listaLineas);
        // Five lines are downloaded, yet the list shows four rows, so one line is kept out of it.
        assertEquals(4, filas(lv));
        View c1 = fila(lv, 0);
        assertEquals("C1 - HOSPITAL - ESTACIÓN", texto(c1, R.id.text));
        assertEquals("L-M-X-J-V laborables del 01/09 al 30/06", texto(c1, R.id.horario));
        assertEquals("C1", ((TextView) ((LinearLayout) c1.findViewById(R.id.icono)).getChildAt(0)).getText().toString());
        // Downloading the lines also stores their stops in BDHelper: 11 of them, with stop 75006
        // listing all four shown lines as its connections.
        assertEquals(11, new BDHelper(l).getParadas().size());
        assertEquals("[C1, C2, C3, C4]", new BDHelper(l).getParada(75006).getCorrespondencias().toString());
    }

    @Test
    public void sinServicioSiriMuestraErrorDeConexion() {
        Servicios.rutar(Servicios.SIRI, null);
        TiemposLlegadaSeleccionLinea l = Robolectric.buildActivity(TiemposLlegadaSeleccionLinea.class).setup().get();
        // The error dialog is an AppCompat one, so it is found through ShadowDialog and its
        // message view rather than through ShadowAlertDialog.
        hasta(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        TextView mensaje = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(l.getString(R.string.imposibleConectar), mensaje.getText().toString());
    }

    @Test
    public void buscarUnaParadaAbreSuFicha() {
        TiemposLlegadaSeleccionLinea l = lineas();
        AutoCompleteTextView busqueda = l.findViewById(R.id.campo1);
        busqueda.setText("Jorge");
        // Suggestions fill in off the main thread. "Jorge" matches two stops, and the second is
        // stop 9.
        hasta(() -> busqueda.getAdapter().getCount() == 2);
        assertEquals("9 - Polideportivo San Jorge", busqueda.getAdapter().getItem(1));
        busqueda.setText("9 - Polideportivo San Jorge");
        // The item listener is called by hand with position 1, as a tap on that suggestion would
        // be, after the field is set to the chosen text.
        busqueda.getOnItemClickListener().onItemClick(null, null, 1, 1);
        abrir(l, FichaParada.class);
        assertEquals(75009, app().getParadaSeleccionada().getId());
    }

    @Test
    public void paradasDelTrayectoMasLargoConSusIconos() {
        TiemposLlegadaSeleccionLinea l = lineas();
        fila(l.findViewById(R.id.listaLineas), 0).performClick();
        TiemposLlegadaSeleccionParada p = abrir(l, TiemposLlegadaSeleccionParada.class);
        ListView lv = p.findViewById(R.id.listaparada);
        // C1's longest route has six stops. The first stop, a middle one and the last each get
        // their own icon, all on the background 0xFF0071C1, the colour the sheet's C1 icon also
        // uses.
        assertEquals(6, filas(lv));
        // First, middle and last stop.
        int[][] iconos = {{0, R.drawable.busstop}, {2, R.drawable.busstop2}, {5, R.drawable.busstop3}};
        for (int[] icon : iconos) {
            ImageView icono = fila(lv, icon[0]).findViewById(R.id.icono);
            assertEquals(icon[1], shadowOf(icono.getDrawable()).getCreatedFromResId());
            assertEquals(0xFF0071C1, ((ColorDrawable) icono.getBackground()).getColor());
        }
        assertEquals("5 - Estación Intermodal", texto(fila(lv, 0), R.id.text));
        fila(lv, 5).performClick();
        abrir(p, FichaParada.class);
        // Row 0 is stop 5 and the last row, 5, is stop 75001.
        assertEquals(75001, app().getParadaSeleccionada().getId());
    }

    @Test
    public void trayectosDeUnaLineaYSusParadas() {
        lineas();
        app().setLineaSeleccionada(app().getLineas().get(3));
        TiemposLlegadaSeleccionTrayecto t = Robolectric.buildActivity(TiemposLlegadaSeleccionTrayecto.class, new Intent()).setup().get();
        ListView lv = t.findViewById(R.id.listatrayectos);
        assertEquals(2, filas(lv));
        assertEquals("Hospital - Monreal", ((TextView) fila(lv, 1)).getText().toString());
        fila(lv, 1).performClick();
        TiemposLlegadaSeleccionParada p = abrir(t, TiemposLlegadaSeleccionParada.class);
        // In that route, stop 6 is the fourth row (index 3).
        assertEquals("6 - Avenida Monreal", texto(fila(p.findViewById(R.id.listaparada), 3), R.id.text));
    }

    @Test
    public void fichaConLlegadasDeLaLineaElegida() {
        FichaParada f = fichaDesdeLineaC1();
        assertEquals("6", ((TextView) f.findViewById(R.id.codigoparada)).getText().toString());
        assertEquals("Avenida Monreal", ((TextView) f.findViewById(R.id.nombreparada)).getText().toString());
        ViewGroup iconos = f.findViewById(R.id.datosparadaCorrespondencias);
        assertEquals(4, iconos.getChildCount());
        // The sheet shows its four lines as icons. Only C1, the line the sheet came from, has
        // 0xFF0071C1; C2 has 0xFFBBBBBB, the unselected state.
        assertEquals(0xFF0071C1, ((ShapeDrawable) iconos.getChildAt(0).getBackground()).getPaint().getColor());
        assertEquals(0xFFBBBBBB, ((ShapeDrawable) iconos.getChildAt(1).getBackground()).getPaint().getColor());
        List<String> e = estimaciones(f);
        assertEquals(2, e.size());
        // Two C1 rows in the form "minutes min (number)". The first goes to Hospital San Jorge.
        assertTrue(e.get(0).matches("C1: \\d+ min \\(\\d+\\)"));
        assertEquals("Hospital San Jorge", texto(fila(lista(f), 0), R.id.destino));
    }

    @Test
    public void tocarIconosMuestraYOcultaLineasYSinEstimaciones() {
        FichaParada f = fichaDesdeLineaC1();
        ViewGroup iconos = f.findViewById(R.id.datosparadaCorrespondencias);
        // Trace of the row count: C1 starts with 2 rows, C4 (icon 3) adds its one sin_estimaciones
        // row, C2 (icon 1) adds 2, and C1 (icon 0) hides its 2, so 2 + 1 + 2 - 2 = 3.
        iconos.getChildAt(3).performClick();
        // C4 ends its trips here, so it has no arrivals at this stop.
        assertEquals(1, filasDe(f, "C4"));
        assertTrue(estimaciones(f).contains("C4: " + f.getString(R.string.sin_estimaciones)));
        iconos.getChildAt(1).performClick();
        assertEquals(2, filasDe(f, "C2"));
        iconos.getChildAt(0).performClick();
        assertEquals(0, filasDe(f, "C1"));
        assertEquals(3, estimaciones(f).size());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void deslizarRecargaLasLlegadas() throws Exception {
        FichaParada f = fichaDesdeLineaC1();
        Object antes = lista(f).getAdapter();
        // What a pull that is released past the header does: the list's refresh listener.
        PullToRefreshListView ptr = f.findViewById(R.id.estimacionesListview);
        // Reflection reaches the private listener field of the library's base class, so the
        // refresh runs as a released pull would run it.
        Field oyente = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener");
        oyente.setAccessible(true);
        ((PullToRefreshBase.OnRefreshListener<ListView>) oyente.get(ptr)).onRefresh(ptr);
        // A reload installs a new adapter, so a different adapter object marks fresh arrivals. C1
        // then has two rows again.
        hasta(() -> lista(f).getAdapter() != antes);
        assertEquals(2, filasDe(f, "C1"));
    }

    /** Waits for the stop sheet's error dialog (the last dialog shown, once the loading one is gone). */
    private static AlertDialog dialogoDeError() {
        // All three parts must hold: an alert exists, it is showing, and it carries the
        // noestimaciones text.
        hasta(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && app().getString(R.string.noestimaciones).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void errorDeLlegadasReintentaOSale() {
        lineas();
        // lineas() first fills the stop database that getParada(75006) reads. The sheet then opens
        // with no line chosen.
        app().setParadaSeleccionada(new BDHelper(app()).getParada(75006));
        Servicios.rutar(Servicios.SIRI, null);
        FichaParada f = Robolectric.buildActivity(FichaParada.class).setup().get();
        AlertDialog error = dialogoDeError();
        // The route is restored before the retry is tapped, so the request the positive button
        // makes gets an answer.
        Servicios.rutar(Servicios.SIRI, System.getProperty("stubs.siri"));
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        cargada(f);
        // From the search, with no line chosen: every line, two arrivals at most each.
        for (String linea : new String[]{"C1", "C2", "C3"}) assertEquals(2, filasDe(f, linea));
        // C4 has one row at this stop, the sin_estimaciones row.
        assertEquals(1, filasDe(f, "C4"));

        // A stop the service does not know: its SOAP Fault gives the same dialog.
        app().setParadaSeleccionada(new Parada(75999, "Desconocida", 0, 0, 0, null, null));
        FichaParada f2 = Robolectric.buildActivity(FichaParada.class).setup().get();
        // The negative button gives up and closes the sheet, which is waited for through
        // isFinishing.
        dialogoDeError().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        hasta(f2::isFinishing);
    }

    @Test
    public void estrellaAnadeYQuitaFavoritaYLaListaLaSigue() {
        TiemposLlegada t = favoritas();
        // The favourites list reloads when the line list it started comes back.
        Intent aLineas = new Intent(t, TiemposLlegadaSeleccionLinea.class);
        FichaParada f = fichaDesdeLineaC1(lineas(t));

        // Menu item 0 of the sheet is the star. The first press stores stop 6 with its C1 filter,
        // and the second press below removes it.
        shadowOf(f).clickMenuItem(0);
        shadowOf(t).receiveResult(aLineas, Activity.RESULT_CANCELED, null);
        assertEquals(View.GONE, t.findViewById(R.id.contenedortextonofavs).getVisibility());
        View favorita = fila(t.findViewById(R.id.listaFavoritas), 0);
        assertEquals("6 - Avenida Monreal", texto(favorita, R.id.nombre));
        LinearLayout lineas = favorita.findViewById(R.id.filtros);
        assertEquals(1, lineas.getChildCount());
        assertEquals("C1", ((TextView) lineas.getChildAt(0)).getText().toString());
        // Its row opens the sheet with the lines saved with it.
        favorita.performClick();
        abrir(t, FichaParada.class);
        // The saved filter comes back into the selected stop, so the sheet opens showing C1 alone.
        assertEquals("[C1]", app().getParadaSeleccionada().getFiltros().toString());

        shadowOf(f).clickMenuItem(0);
        shadowOf(t).receiveResult(aLineas, Activity.RESULT_CANCELED, null);
        // After the second star press and the reload, the list is empty and the notice shows
        // again.
        assertEquals(0, filas(t.findViewById(R.id.listaFavoritas)));
        assertEquals(View.VISIBLE, t.findViewById(R.id.contenedortextonofavs).getVisibility());
    }

    @Test
    public void streetViewEnLasCoordenadasDeLaParada() {
        FichaParada f = fichaDesdeLineaC1();
        Esperas.pulsar(f, R.string.street_view);
        Intent i = shadowOf(f).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        // Street View opens at the stop's latitude and longitude, 42.1302,-0.4056. Only the start
        // of the URI is checked.
        assertTrue(i.getDataString().startsWith("google.streetview:cbll=42.1302,-0.4056&"));
    }
}
