package com.bratevio.alosa;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Servicios;

/**
 * The start here (see README): the stand-ins, the routing, then Principal as the launcher starts
 * it; prints what the home screen shows as its notices rotate. The plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Inicio {

    private static String texto(Principal p, int id) {
        return ((TextView) p.findViewById(id)).getText().toString();
    }

    @Test
    public void arrancar() throws Exception {
        Servicios.iniciar();
        Principal p = Esperas.arrancar();
        Esperas.hasta(() -> p.findViewById(R.id.loadingPanel).getVisibility() == View.GONE);
        int avisos = Integer.parseInt(texto(p, R.id.orden).replaceAll(".*/", ""));
        long fin = System.currentTimeMillis() + avisos * 7000L + 2000;
        String visto = "";
        while (System.currentTimeMillis() < fin) {
            String pantalla = "[" + texto(p, R.id.orden) + "] " + texto(p, R.id.titulo_incidencia) + "\n      " + texto(p, R.id.texto_incidencia);
            if (!pantalla.equals(visto)) {
                System.out.println(pantalla);
                visto = pantalla;
            }
            Esperas.dormir(100);
        }
    }
}
