/*
 * Shows one stop's live arrival estimates and lets the user filter them by line and mark the stop
 * as a favourite. onCreate resolves the stop from the application's selection, preferring the
 * stored copy, then starts a download; the callback fills the stop's connecting lines and calls
 * cargarPantalla. That method draws one toggle icon per line and rebuilds the list through
 * recargarListaEstimaciones, which keeps at most two estimates per active filter. Tapping an icon
 * (filtrarPor) edits the stop's filter list in place and rebuilds the list, and pulling the list
 * down downloads again.
 */
package com.bratevio.alosa.tiemposllegada;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.bratevio.alosa.AlosaAplicacion;
import com.bratevio.alosa.R;
import com.bratevio.alosa.clases.Estimacionesrow;
import com.bratevio.alosa.clases.Parada;
import com.bratevio.alosa.geoloc.Localizar;
import com.bratevio.alosa.utils.BDHelper;
import com.bratevio.alosa.ws.EstimacionesSOAP;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Objects;

public class FichaParada extends AppCompatActivity {
    /**
     * Stop being shown; its filter list is the shared state read by the icons, the list filtering
     * and the favourites database.
     */
    private Parada parada;
    private Resources recursos;
    /**
     * Estimates left after the two excluded labels are dropped, refilled on every list rebuild.
     */
    private final ArrayList<Estimacionesrow> estimacionesseleccion = new ArrayList<>();
    /**
     * Last downloaded estimates, replaced on each successful download.
     */
    private ArrayList<Estimacionesrow> estimaciones = new ArrayList<>();
    private AlosaAplicacion aplicacion;
    /**
     * Kept in step with the database by onCreateOptionsMenu, which re-reads it whenever the menu
     * is rebuilt.
     */
    private boolean esFavorita;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.fichaparada);

            recursos = getResources();
            aplicacion = (AlosaAplicacion) getApplication();

            Parada seleccionada = aplicacion.getParadaSeleccionada();
            Parada guardada = new BDHelper(this).getParada(seleccionada.getId());

            // A stored copy wins for its saved data, but the filters come from the selected stop
            // so a line chosen on the previous screen still applies.
            if (guardada == null) {
                parada = seleccionada;
            } else {
                parada = guardada;
                parada.setFiltros(seleccionada.getFiltros());
            }

            Objects.requireNonNull(getSupportActionBar()).setBackgroundDrawable(new ColorDrawable(Color.parseColor("#127826")));
            getSupportActionBar().setCustomView(R.layout.cabecerappal);
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            esFavorita = new BDHelper(this).esFavorita(parada);

            // The progress dialog stays up until either download callback removes it.
            aplicacion.mostrarProgressDialog(recursos.getString(R.string.cargando), this);
            ImageView img = findViewById(R.id.iconoparada);
            img.setImageResource(R.drawable.marquesina);

            descargarEstimaciones();
        } catch (Exception ignore) {
            // Any failure during setup relaunches the app's launch activity with CLEAR_TOP instead
            // of leaving a half-built screen.
            Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
    }

    private void descargarEstimaciones() {
        EstimacionesSOAP.getEstimaciones(this, parada, new EstimacionesSOAP.OnEstimacionesCallback() {
            @Override
            public void onGetEstimaciones(ArrayList<Estimacionesrow> estimaciones, Parada paradaResponse) {
                // The callbacks may arrive off the main thread, so all view and field updates are
                // posted to the UI thread.
                runOnUiThread(() -> {
                    aplicacion.quitarProgressDialog(FichaParada.this);
                    FichaParada.this.estimaciones = estimaciones;
                    // Connecting lines from the response are only used when the stop has none yet,
                    // so a stored list is kept across refreshes.
                    if (parada.getCorrespondencias() == null) {
                        parada.setCorrespondencias(paradaResponse.getCorrespondencias());
                    }
                    cargarPantalla();
                });
            }

            @Override
            public void onGetEstimacionesError(Exception error) {
                runOnUiThread(() -> {
                    aplicacion.quitarProgressDialog(FichaParada.this);
                    mostrarError();
                });
            }
        });
    }

    private void mostrarError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(recursos.getString(R.string.error));
        builder.setIcon(R.drawable.ic_launcher);
        // Not cancelable, so the user must either retry, which shows the dialog again and repeats
        // the download, or leave the screen.
        builder.setMessage(recursos.getString(R.string.noestimaciones))
                .setCancelable(false)
                .setPositiveButton(recursos.getString(R.string.reintentar), (dialog, id) -> {
                    aplicacion.mostrarProgressDialog(recursos.getString(R.string.cargando), FichaParada.this);
                    descargarEstimaciones();
                });
        builder.setNegativeButton(getResources().getString(R.string.salir), (dialog, id) -> {
            dialog.cancel();
            finish();

        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void cargarPantalla() {
        // El código visible de la parada es su id menos 75000
        TextView codigo = findViewById(R.id.codigoparada);
        codigo.setText(parada.getId() - 75000 + "");

        TextView nombre = findViewById(R.id.nombreparada);
        nombre.setText(parada.getNombre());

        // Filters are only defaulted when empty: to the line selected earlier if there is one,
        // otherwise to a copy of every connecting line so all estimates show.
        ArrayList<String> filtrosdefecto = new ArrayList<>(parada.getCorrespondencias().size());
        if (parada.getFiltros().size() == 0) {
            if (aplicacion.getLineaSeleccionada() != null) {
                filtrosdefecto.add(aplicacion.getLineaSeleccionada().getLabel());
            } else {
                filtrosdefecto = (ArrayList<String>) parada.getCorrespondencias().clone();
            }
            parada.setFiltros(filtrosdefecto);
        }

        LinearLayout categoria = findViewById(R.id.datosparadaCorrespondencias);
        // Cleared first because this runs again after every download, and icons would otherwise
        // pile up.
        categoria.removeAllViews();

        TextView icono;
        for (int i = 0; i < parada.getCorrespondencias().size(); i++) {
            String val = parada.getCorrespondencias().get(i);
            // Empty labels and these two labels get no icon and are also dropped from the estimate
            // list.
            if (val.equals("") || val.equals("C10") || val.equals("C_x0020_-_x0020_6"))
                continue;
            if (parada.getFiltros().contains(val)) {
                // Active filters are drawn in the line's colour, inactive ones in grey; the tag
                // carries the label that filtrarPor reads back.
                icono = aplicacion.generarIconoLinea(val, "#ffffff", aplicacion.getColor(val), aplicacion.resize(30));
            } else {
                icono = aplicacion.generarIconoLinea(val, "#ffffff", "#bbbbbb", aplicacion.resize(30));
            }
            icono.setTag(val);
            icono.setOnClickListener(this::filtrarPor);
            categoria.addView(icono);
        }

        recargarListaEstimaciones();
    }

    public void recargarListaEstimaciones() {
        estimacionesseleccion.clear();
        for (int i = 0; estimaciones.size() > i; i++) {
            String id = estimaciones.get(i).getId();
            if (id.equals("C10") || id.equals("C_x0020_-_x0020_6"))
                continue;
            estimacionesseleccion.add(estimaciones.get(i));
        }

        CustomAdapter adapter = new CustomAdapter(this, R.layout.custom_row_view_estimaciones, filtrarEstimaciones(estimacionesseleccion));

        PullToRefreshListView listView = findViewById(R.id.estimacionesListview);
        // The listener is set again on each rebuild; a pull starts a new download, and
        // onRefreshComplete ends any pull animation once the new adapter is in place.
        listView.setOnRefreshListener(refreshView -> descargarEstimaciones());
        listView.setAdapter(adapter);
        listView.onRefreshComplete();
    }

    public void filtrarPor(View view) {
        String filtro = (String) view.getTag();

        // Recolours the icon's existing background in place rather than regenerating the icon, so
        // the row of icons keeps its order.
        ShapeDrawable circulo = (ShapeDrawable) view.getBackground();

        // The filter list is edited directly on the stop, so the change is what the favourites
        // screen later shows if the stop is saved.
        if (parada.getFiltros().contains(filtro)) {
            parada.getFiltros().remove(filtro);
            circulo.getPaint().setColor(Color.parseColor("#bbbbbb"));
        } else {
            parada.getFiltros().add(filtro);
            circulo.getPaint().setColor(Color.parseColor(aplicacion.getColor(filtro)));
        }

        view.setBackground(circulo);
        view.invalidate();
        recargarListaEstimaciones();
    }

    public ArrayList<Estimacionesrow> filtrarEstimaciones(ArrayList<Estimacionesrow> estimacionesarray) {
        ArrayList<Estimacionesrow> estimaciones = new ArrayList<>();

        // One counter per filter, indexed like the filter list.
        int[] contar = new int[parada.getFiltros().size()];
        for (int i = 0; i < parada.getFiltros().size(); i++) {
            contar[i] = 0;
        }

        // Como mucho dos estimaciones por cada línea filtrada
        for (Estimacionesrow estimacion : estimacionesarray) {
            // Estimates are kept in incoming order. Example: with filters [A, B] and estimates A,
            // A, A, B, counts go A 1, 2, then the third A is skipped, B 1, giving A, A, B.
            if (parada.getFiltros().contains(estimacion.getIcono())) {
                int pos = getIndiceFiltro(estimacion.getIcono());
                if (contar[pos] < 2) {
                    estimaciones.add(estimacion);
                    contar[pos]++;
                }
            }
        }
        return estimaciones;
    }

    /**
     * Returns the first matching index; it is only called after contains succeeded, so the
     * fallback of 0 is not reached from filtrarEstimaciones.
     */
    private int getIndiceFiltro(String icono) {
        for (int i = 0; i < parada.getFiltros().size(); i++) {
            String val = parada.getFiltros().get(i);
            if (val.equals(icono))
                return i;
        }
        return 0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else {
            // Any item other than Up is the favourite star, toggled from the cached flag.
            if (!esFavorita)
                new BDHelper(this).anadirFavorita(parada);
            else
                new BDHelper(this).quitarFavorita(parada);
        }

        // Forces onCreateOptionsMenu to run again, which re-reads the flag from the database and
        // swaps the star icon.
        invalidateOptionsMenu();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 0 with an empty title, so only the icon shows in the action bar.
        SubMenu subMenu = menu.addSubMenu(Menu.NONE, 0, 2, "");
        MenuItem menuItem = subMenu.getItem();

        esFavorita = new BDHelper(this).esFavorita(parada);

        if (!esFavorita)
            menuItem.setIcon(R.drawable.ic_rating_not_important);
        else
            menuItem.setIcon(R.drawable.ic_rating_important);

        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return super.onCreateOptionsMenu(menu);
    }

    public void irComoLlegar(View v) {
        String coordenadas = parada.getLatitud() + "," + parada.getLongitud();
        // Coordinates are passed as one "latitude,longitude" string.
        new Localizar(this, "FichaParada", coordenadas, false);
    }

    public void irStreetView(View view) {
        String coordenadas = parada.getLatitud() + "," + parada.getLongitud();
        // Opens any app that handles the streetview scheme at the stop's coordinates, with fixed
        // camera parameters.
        String uri = "google.streetview:cbll=" + coordenadas + "&cbp=1,99.56,,1,-5.27&mz=21";
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    private class CustomAdapter extends ArrayAdapter<Estimacionesrow> {
        private final LayoutInflater inflater;
        private final ArrayList<Estimacionesrow> items;

        public CustomAdapter(Context context, int textViewResourceId, ArrayList<Estimacionesrow> items) {
            super(context, textViewResourceId, items);
            this.items = items;
            inflater = (LayoutInflater) FichaParada.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @NonNull
        @Override
        public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
            // A fresh row is inflated for every position and the recycled view is ignored.
            convertView = inflater.inflate(R.layout.custom_row_view_estimaciones, null);
            try {
                Estimacionesrow estimacion = items.get(position);
                final TextView icono = convertView.findViewById(R.id.icono);
                ShapeDrawable circulo = new ShapeDrawable(new RectShape());
                // Colour comes from the estimate's id while the label comes from its icon field;
                // one leading zero is stripped, so "05" shows as "5".
                String color = aplicacion.getColor(estimacion.getId());
                circulo.getPaint().setColor(Color.parseColor(color));
                icono.setBackground(circulo);

                String linea = estimacion.getIcono();
                if (linea.startsWith("0"))
                    linea = linea.substring(1);

                icono.setText(linea);

                final TextView tiempo = convertView.findViewById(R.id.text);
                final TextView destino = convertView.findViewById(R.id.destino);

                // Distance is appended in parentheses only when present, e.g. estimate "3 min"
                // with metros "450 m" shows "3 min (450 m)".
                if (!estimacion.getMetros().equals("")) {
                    tiempo.setText(estimacion.getEstimacion() + " (" + estimacion.getMetros() + ")");
                } else {
                    tiempo.setText(estimacion.getEstimacion());
                }
                destino.setText(estimacion.getDestino());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return convertView;
        }
    }
}
