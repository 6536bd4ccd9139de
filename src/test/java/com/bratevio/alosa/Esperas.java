package com.bratevio.alosa;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;


import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/** Test helpers: the app's start as the launcher makes it, and waits for its worker threads. */
public final class Esperas {
    private Esperas() {
    }

    /** Runs the main looper until the condition holds (the app's calls end on other threads). */
    public static void hasta(BooleanSupplier condicion) {
        long fin = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicion.getAsBoolean()) return;
            if (System.currentTimeMillis() > fin) fail("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Principal as Android starts it: the package's launcher intent. */
    public static Principal arrancar() {
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        Intent lanzador = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<Principal> c = Robolectric.buildActivity(Principal.class, lanzador);
        return c.setup().get();
    }
}
