package com.bratevio.alosa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** Test helpers: the app's start as the launcher makes it, the user's taps, waits for worker threads. */
public final class Esperas {
    private Esperas() {
    }

    public static AlosaAplicacion app() {
        return (AlosaAplicacion) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds (the app's calls end on other threads). */
    public static void hasta(BooleanSupplier condicion) {
        long fin = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicion.getAsBoolean()) return;
            if (System.currentTimeMillis() > fin) fail("timed out waiting");
            dormir(20);
        }
    }

    public static void dormir(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Principal as Android starts it: the package's launcher intent. */
    public static Principal arrancar() {
        Context app = app();
        Intent lanzador = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(Principal.class, lanzador).setup().get();
    }

    /** Builds the activity that desde started last, from the intent it started. */
    public static <T extends Activity> T abrir(Activity desde, Class<T> clase) {
        Intent i = shadowOf(desde).getNextStartedActivity();
        assertEquals(clase.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(clase, i).setup().get();
    }

    /** Taps the view that shows this text, as a user would. */
    public static void pulsar(Activity a, int texto) {
        ArrayList<View> vistas = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(vistas, a.getString(texto), View.FIND_VIEWS_WITH_TEXT);
        vistas.get(0).performClick();
    }

    /** The list's own adapter, without the one that adds its header views. */
    private static Adapter adaptador(ListView lista) {
        Adapter adapter = lista.getAdapter();
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    /** The row a list shows at this position. */
    public static View fila(ListView lista, int posicion) {
        return adaptador(lista).getView(posicion, null, lista);
    }

    public static int filas(ListView lista) {
        Adapter adapter = adaptador(lista);
        return adapter == null ? 0 : adapter.getCount();
    }

    /** Waits until the line list has downloaded every line (five) and shown the last. */
    public static void lineasDescargadas() {
        hasta(() -> app().getLineas().size() == 5);
        dormir(300);
    }
}
