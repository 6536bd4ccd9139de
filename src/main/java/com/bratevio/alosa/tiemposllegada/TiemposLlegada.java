/*
 * Lists the stops saved as favourites, each with its saved line filters as icons. The add button,
 * or the empty-list notice, opens line selection; tapping a row stores the stop as the
 * application's selection and opens FichaParada. Both screens are started for a result, and
 * onActivityResult reloads the list from the database on any return, so favourites added or
 * removed there appear here.
 */
package com.bratevio.alosa.tiemposllegada;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.bratevio.alosa.AlosaAplicacion;
import com.bratevio.alosa.R;
import com.bratevio.alosa.clases.Parada;
import com.bratevio.alosa.utils.BDHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

public class TiemposLlegada extends AppCompatActivity {
    private AlosaAplicacion aplicacion;
    private ArrayList<Parada> favoritas = new ArrayList<>();
    private Resources recursos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setup failures, including in super.onCreate, relaunch the app's launch activity with
        // CLEAR_TOP.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.tiemposllegada);

            aplicacion = (AlosaAplicacion) getApplication();
            recursos = getResources();

            Objects.requireNonNull(getSupportActionBar()).setBackgroundDrawable(new ColorDrawable(Color.parseColor("#127826")));
            getSupportActionBar().setCustomView(R.layout.cabecerappal);
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            cargarFavoritas();
        } catch (Exception ignore) {
            Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
    }

    public void cargarFavoritas() {
        // Reread from the database on each call; a new adapter replaces the old one.
        favoritas = new BDHelper(this).getFavoritas();
        LinearLayout nofavs = findViewById(R.id.contenedortextonofavs);

        // With no favourites the notice is shown and made tappable as a shortcut to adding one.
        if (favoritas.size() == 0) {
            nofavs.setVisibility(View.VISIBLE);
            nofavs.setClickable(true);
            nofavs.setOnClickListener(view -> irSeleccionParada(null));
        } else {
            nofavs.setVisibility(View.GONE);
        }

        CustomAdapter adapter = new CustomAdapter(this, R.layout.custom_row_view_favoritos, favoritas);
        ListView listView = findViewById(R.id.listaFavoritas);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads regardless of request or result code, since either child screen may have changed
        // favourites.
        cargarFavoritas();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == 0) {
            irSeleccionParada(null);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        SubMenu subMenu = menu.addSubMenu(Menu.NONE, 0, 2, "");
        MenuItem menuItem = subMenu.getItem();

        menuItem.setIcon(R.drawable.ic_menu_btn_add);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return super.onCreateOptionsMenu(menu);
    }

    public void irSeleccionParada(View v) {
        Intent i = new Intent(TiemposLlegada.this, TiemposLlegadaSeleccionLinea.class);
        startActivityForResult(i, 1);
    }

    private class CustomAdapter extends ArrayAdapter<Parada> {
        private final LayoutInflater inflater;
        private final ArrayList<Parada> items;

        public CustomAdapter(Context context, int textViewResourceId, ArrayList<Parada> items) {
            super(context, textViewResourceId, items);
            this.items = items;
            inflater = (LayoutInflater) TiemposLlegada.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @NonNull
        @Override
        public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
            convertView = inflater.inflate(R.layout.custom_row_view_favoritos, null);
            try {
                final Parada parada = items.get(position);
                final TextView nombre = convertView.findViewById(R.id.nombre);
                // The visible code is the id minus 75000, as on the stop screen; the row's view id
                // is then set to the stop id.
                nombre.setText(parada.getId() - 75000 + " - " + parada.getNombre());

                convertView.setId(parada.getId());

                LinearLayout filtros = convertView.findViewById(R.id.filtros);
                ArrayList<String> arr = parada.getFiltros();
                // Sorts the list returned by getFiltros so the icons show in label order.
                Collections.sort(arr);
                for (int i = 0; i < arr.size(); i++) {
                    // Each icon has its own try, so one bad label is skipped without losing the
                    // others.
                    try {
                        String val = arr.get(i);
                        if (val.equals("C10") || val.equals("C_x0020_-_x0020_6"))
                            continue;
                        filtros.addView(aplicacion.generarIconoLinea(val, "#ffffff", aplicacion.getColor(val), aplicacion.resize(25)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                convertView.setOnClickListener(clic -> {
                    aplicacion.setParadaSeleccionada(parada);
                    // The selected line is cleared so FichaParada takes the stop's saved filters,
                    // or all its lines when none are saved, instead of a line chosen earlier.
                    aplicacion.setLineaSeleccionada(null);

                    Intent i = new Intent(getBaseContext(), FichaParada.class);
                    i.putExtra("seccion", 1);
                    startActivityForResult(i, 0);
                });

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return convertView;
        }
    }
}
