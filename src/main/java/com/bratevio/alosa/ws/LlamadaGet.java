/*
 * Runs one authenticated GET off the main thread and keeps the outcome for the caller.
 * onPreExecute may show a progress dialog, doInBackground fills httpStatus and resultado, and
 * onPostExecute calls completionCode, after which gethttpStatus and getResultado hold the answer.
 * completionCode must be set before the task ends or nobody is told. Nothing here dismisses the
 * dialog, so the caller closes it with isLoading and quitarProgressDialog.
 */
package com.bratevio.alosa.ws;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;

import com.bratevio.alosa.BuildConfig;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * GET call to the app's API (BuildConfig.SERVER_URL + method) with HTTP Basic credentials, made off
 * the main thread. completionCode runs on the main thread once the call ends, with the status and
 * the body ready; a call that fails before any answer leaves the status at 0.
 */
public class LlamadaGet extends AsyncTask<String, Void, Void> {
    public AsyncListener completionCode;
    private final String metodo;
    private final int timeout;
    private final boolean mostrarDialogo;
    private final String mensaje;
    private final Context contexto;
    private ProgressDialog progressDialog;
    private int httpStatus;
    private String resultado;

    public LlamadaGet(String metodo, int timeout, boolean mostrarDialogo, String mensaje, Context contexto) {
        this.metodo = metodo;
        this.timeout = timeout;
        this.mostrarDialogo = mostrarDialogo;
        this.mensaje = mensaje;
        this.contexto = contexto;
    }

    @Override
    protected void onPreExecute() {
        if (mostrarDialogo) {
            // The dialog is indeterminate (last argument true), and progressDialog stays null when
            // mostrarDialogo is false.
            progressDialog = ProgressDialog.show(contexto, "", mensaje, true);
        }
    }

    @Override
    protected Void doInBackground(String... params) {
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(BuildConfig.SERVER_URL + metodo).openConnection();
            // timeout is in milliseconds and bounds the connection and each read separately, so a
            // slowly arriving body can take longer than timeout in all.
            con.setConnectTimeout(timeout);
            con.setReadTimeout(timeout);
            String credenciales = BuildConfig.USER + ":" + BuildConfig.PSWD;
            con.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credenciales.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            httpStatus = con.getResponseCode();
            // Bodies of 4xx and 5xx answers come from the error stream, so resultado holds the
            // server's error text too. A null stream skips the loop and leaves resultado an empty
            // string.
            InputStream is = httpStatus < 400 ? con.getInputStream() : con.getErrorStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int rd; is != null && (rd = is.read(buf)) != -1; ) {
                bos.write(buf, 0, rd);
            }
            resultado = bos.toString("UTF-8");
            con.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void nada) {
        if (completionCode != null) {
            completionCode.onComplete();
        }
    }

    public boolean isLoading() {
        return progressDialog != null && progressDialog.isShowing();
    }

    public void quitarProgressDialog() {
        progressDialog.dismiss();
    }

    public int gethttpStatus() {
        return httpStatus;
    }

    public String getResultado() {
        return resultado;
    }
}
