package com.bratevio.alosa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Servicios;

@RunWith(RobolectricTestRunner.class)
public class PrincipalTest {

    @Before
    public void servicios() throws Exception {
        Servicios.iniciar();
    }

    @Test
    public void sinApiDeAvisosMuestraSinIncidencias() {
        Servicios.rutar(Servicios.AVISOS, null);
        Principal p = Esperas.arrancar();
        assertTrue(RuntimeEnvironment.getApplication() instanceof AlosaAplicacion);
        Esperas.hasta(() -> p.findViewById(R.id.loadingPanel).getVisibility() == View.GONE);
        assertEquals("Sin incidencias", ((TextView) p.findViewById(R.id.titulo_incidencia)).getText().toString());
    }
}
