/*
 * Main screen that shows a rotating panel of service notices, with buttons that open arrival times
 * and other services. On creation it refreshes the local stops table, asks for location permission
 * if neither kind is granted, and downloads the notices through LlamadaGet. If the download fails
 * or returns nothing, a single placeholder notice is shown instead. procesarAvisos shows the first
 * notice and starts a Timer that, every 7 seconds, posts a message to handlerCambiar on the UI
 * thread, which moves to the next notice. onPause stops the timer and onResume starts it again.
 * contadorAvisos is shared by the handler, abrirUrl and cargarImagen so that they all act on the
 * notice on screen.
 */
package com.bratevio.alosa;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.app.ActivityCompat;

import com.bratevio.alosa.tiemposllegada.TiemposLlegada;
import com.bratevio.alosa.utils.BDHelper;
import com.bratevio.alosa.utils.OtrosServicios;
import com.bratevio.alosa.ws.LlamadaGet;

import java.io.InputStream;
import java.net.URL;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class Principal extends AppCompatActivity {
    private AlosaAplicacion aplicacion;
    private LlamadaGet llamadaGet;
    JSONArray avisos;
    /**
     * Starts at -1, so procesarAvisos shows index 0 and the first handler tick also moves the
     * counter to 0.
     */
    int contadorAvisos = -1;
    public TimerTask task;
    private Timer timer;
    boolean timerFlag = false;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        aplicacion = (AlosaAplicacion)getApplication();

        // requireNonNull throws if the theme gives this activity no support action bar.
        Objects.requireNonNull(this.getSupportActionBar()).setBackgroundDrawable(new ColorDrawable(Color.parseColor("#127826")));
        this.getSupportActionBar().setCustomView(R.layout.cabecera);
        this.getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        actualizarParadas();


        // The request is made only when neither fine nor coarse location is granted; holding
        // either one skips it. Request code 0.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
        }

        descargarAvisos();
    }


    private void descargarAvisos(){

        // Calls the "incidencias" endpoint with a 3000 timeout and a loading dialog that shows the
        // "cargando" text.
        llamadaGet = new LlamadaGet("incidencias", 3000, true, getResources().getString(R.string.cargando),this);
        llamadaGet.execute("");


        // Dismisses the loading dialog, then expects a JSON object whose "data" array holds the
        // notices. A non-200 status, a parse error or an empty array falls back to the placeholder.
        llamadaGet.completionCode= () -> {
            if (llamadaGet.isLoading()){
                llamadaGet.quitarProgressDialog();
            }
            if (llamadaGet.gethttpStatus()==200 ) {
                try {
                    JSONObject resp = new JSONObject(llamadaGet.getResultado());
                    avisos = resp.getJSONArray("data");
                    if (avisos.length() == 0) mostrarSinAvisos(); else procesarAvisos();
                } catch (Exception e) {
                    mostrarSinAvisos();
                    e.printStackTrace();
                }
            }
            else
            {
                mostrarSinAvisos();
            }
        };
    }

    private void mostrarSinAvisos(){


        try{

            JSONArray avisosSinIncidencias = new JSONArray();
            JSONObject incidencia = new JSONObject();
            incidencia.put("title","Sin incidencias");
            incidencia.put("text","No hay incidencias actualmente");
            incidencia.put("url","http://bus-info.example");
            incidencia.put("inicio", "0000-00-00 00:00");
            incidencia.put("fin", "0000-00-00 00:00");

            avisosSinIncidencias.put(incidencia);
            avisos = avisosSinIncidencias;

        }
        catch (Exception e)
        {
            e.printStackTrace();
            // If building the placeholder fails, avisos is null. procesarAvisos still runs from
            // finally, hits a NullPointerException and catches it, so no notice is shown.
            avisos = null;
        }
        finally
        {
            procesarAvisos();
        }

    }
    public void  actualizarParadas()
    {
        // Builds a new BDHelper with this activity and checks the stops table on every onCreate.
        BDHelper bdHelper = new BDHelper(this);
        bdHelper.revisarTablaParadas();
    }

    /**
     * Created while the activity is built on the main thread, so its messages are handled there.
     * This lets timer threads update views through sendEmptyMessage.
     */
    Handler handlerCambiar = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                // If avisos is null, this line throws and the catch below ends the tick without
                // changing the screen.
                if (avisos.length() == 0) return;
                // The counter wraps around: with 3 notices, 2 becomes 3 and is reset to 0.
                contadorAvisos++;
                if (contadorAvisos >= avisos.length()){
                    contadorAvisos = 0;
                }
                JSONObject incidencia = avisos.getJSONObject(contadorAvisos);
                ImageView imagen = findViewById(R.id.img_incidencia);
                // Click listeners are attached on each tick and open the URL of the notice at
                // contadorAvisos, the one just shown.
                imagen.setOnClickListener(view -> abrirUrl());
                // Same check as procesarAvisos: a notice without an image loads none.
                if (!incidencia.has("imagen") || incidencia.getString("imagen").equalsIgnoreCase("null")) {
                    imagen.setImageDrawable(null);
                }
                else if (incidencia.getString("imagen").contains("ic_launcher") ) {

                    imagen.setImageDrawable(AppCompatResources.getDrawable(Principal.this, R.drawable.ic_launcher));
                }
                else
                {

                    cargarImagen(imagen, incidencia.getString("imagen"));
                }

                TextView titulo = findViewById(R.id.titulo_incidencia);
                titulo.setText(incidencia.getString("title"));
                titulo.setOnClickListener(view -> abrirUrl());

                TextView texto = findViewById(R.id.texto_incidencia);
                texto.setText(incidencia.getString("text"));
                texto.setOnClickListener(view -> abrirUrl());

                TextView orden = findViewById(R.id.orden);
                // Shows the position counted from 1, so index 0 of 3 reads "1/3".
                orden.setText(contadorAvisos +1 + "/" + avisos.length());
            } catch (Exception e) {
                e.printStackTrace();
            }

        };
    };

    @Override
    protected void onPause() {
        super.onPause();

        // Both the task and the timer are cancelled; a cancelled Timer cannot take new tasks, so
        // onResume has to build new ones.
        if (task != null) task.cancel();
        if (timer != null) timer.cancel();
        timerFlag = false;

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the rotation that onPause stopped; the next notice shows one period later.
        if (task != null && !timerFlag) {
            // A TimerTask that was cancelled cannot be scheduled again, so a new one is built. A
            // non-null task means a rotation had been set up before the pause.
            task = new TimerTask() {
                @Override
                public void run() {
                    handlerCambiar.sendEmptyMessage(0);
                }
            };
            timer = new Timer();
            timer.schedule(task, 7000, 7000);
            timerFlag = true;
        }
    }

    public void irTiemposLlegada(View v)
    {
        // Both screens are opened for a result with request code 1.
        startActivityForResult(new Intent(Principal.this, TiemposLlegada.class), 1);
    }

    public void irOtrosServicios(View v)
    {
        startActivityForResult(new Intent(Principal.this, OtrosServicios.class), 1);

    }

    private void procesarAvisos()
    {
        try {

            // Shows index contadorAvisos + 1, which is 0 on the first call since the counter
            // starts at -1. The counter itself is left unchanged here.
            JSONObject incidencia = avisos.getJSONObject(contadorAvisos + 1);
            ImageView imagen = findViewById(R.id.img_incidencia);
            // A missing image, or the text "null", leaves the image view as it was.
            if (incidencia.has("imagen") && !incidencia.getString("imagen").equalsIgnoreCase("null" ) ) {

                if ( incidencia.getString("imagen").contains("ic_launcher") ) {

                    imagen.setImageDrawable(AppCompatResources.getDrawable(Principal.this, R.drawable.ic_launcher));
                }
                else {


                    cargarImagen(imagen, incidencia.getString("imagen"));
                }
            }

            TextView titulo = findViewById(R.id.titulo_incidencia);
            titulo.setText(incidencia.getString("title"));

            TextView texto = findViewById(R.id.texto_incidencia);
            texto.setText(incidencia.getString("text"));

            // The notice shown is index contadorAvisos + 1, so its place counted from 1 is one more.
            TextView orden = findViewById(R.id.orden);
            orden.setText(contadorAvisos +2 + "/" + avisos.length());

            //ocultar panel
            RelativeLayout loadingPanel = findViewById(R.id.loadingPanel);
            // The loading panel is hidden only after the first notice fills the views. An
            // exception earlier in this method leaves the panel visible.
            loadingPanel.setVisibility(View.GONE);

            // The rotation task is created only when there is more than one notice to cycle
            // through.
            if (avisos.length() > 1) {

                task = new TimerTask() {
                    @Override
                    public void run() {
                        handlerCambiar.sendEmptyMessage(0);
                    }
                };

            }
            // timerFlag keeps a second call from scheduling another timer; onPause resets it and
            // onResume restarts the rotation. The first run has 0 delay and the period is 7000 ms.
            if (! timerFlag) {
                timer = new Timer();
                timer.schedule(task, 0, 7000);
                timerFlag = true;
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void abrirUrl()
    {

        try {
            // Uses the URL of the notice at contadorAvisos. A missing key, an index of -1 or no
            // app able to open the link is caught and only logged.
            String url = avisos.getJSONObject(contadorAvisos ).getString("url");

            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Downloads a notice's image on its own thread, so the screen never waits for the network, and
     * shows it unless the rotation has moved on meanwhile. A failed download leaves no image.
     */
    private void cargarImagen(ImageView imagen, String direccion)
    {
        // Captures the notice index at request time, so the finished download can tell whether
        // that notice is still on screen.
        int aviso = contadorAvisos;
        // Clears the old picture first, so the previous notice's image does not show while the new
        // one loads.
        imagen.setImageDrawable(null);
        Log.e("decodeStream >>>>>>>>>>>>>>", direccion);
        new Thread(() -> {
            Bitmap bmp = null;
            // try-with-resources closes the stream even when decoding fails. decodeStream returns
            // null for data it cannot decode, which leaves the view empty.
            try (InputStream is = new URL(direccion).openConnection().getInputStream()) {
                bmp = BitmapFactory.decodeStream(is);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Bitmap descargada = bmp;
            runOnUiThread(() -> {
                // Views are touched only on the UI thread. A download that finishes after the
                // rotation has moved on is dropped.
                if (aviso == contadorAvisos) imagen.setImageBitmap(descargada);
            });
        }).start();
    }
}
