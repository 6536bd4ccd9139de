/*
 * Lists the stops of the route stored as selected in AlosaAplicacion and opens the stop detail
 * screen for the stop the user taps. onCreate copies the selected route's stops into the
 * application's paradas list, and the adapter then reads that list both as its rows and to spot
 * the last stop. It needs a selected route and a selected line already in application state; if
 * either is missing, the setup throws and the app is relaunched from its launch activity.
 */
package com.bratevio.alosa.tiemposllegada;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.bratevio.alosa.AlosaAplicacion;
import com.bratevio.alosa.R;
import com.bratevio.alosa.clases.Parada;

import java.util.ArrayList;

public class TiemposLlegadaSeleccionParada extends AppCompatActivity {

	private AlosaAplicacion aplicacion;

	private Resources r;

	private boolean errorConexion = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.tiemposllegadaseleccionparada);
			r = getResources();
			this.aplicacion = (AlosaAplicacion) getApplication();
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#127826")));
			getSupportActionBar().setCustomView(R.layout.cabecerappal);
			getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			// Must come before loadAdapter: the adapter's rows and the last-stop check in getView
			// both read aplicacion.getParadas().
			aplicacion.setParadas(aplicacion.getTrayectoSeleccionado().getParadas());
			loadAdapter();
		}catch(Exception e){
			Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		}
	}
	
	private void loadAdapter() {
		CustomAdapter adapter = new CustomAdapter(this, R.layout.custom_row_info_paradas, aplicacion.getParadas());
		ListView lv = findViewById(R.id.listaparada);
		lv.setAdapter(adapter);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case 1:
					data.getStringExtra("returnedData");
					break;
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home closes this screen; every item, home or not, is reported as handled.
		if (item.getItemId() == android.R.id.home) {
			this.finish();
		}
		return true;
	}

	private class CustomAdapter extends ArrayAdapter<Parada> {
		
		private final ArrayList<Parada> items;
		private final LayoutInflater inflater;
		
		public CustomAdapter(Context context, int textViewResourceId, ArrayList<Parada> objects) {
			super(context, textViewResourceId, objects);
			items = objects;
			inflater = (LayoutInflater) TiemposLlegadaSeleccionParada.this.getSystemService(LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call, so no state from an earlier row carries over.
			View v = inflater.inflate(R.layout.custom_row_info_paradas, null);
			try{
				// With a single-stop route, position 0 matches the first-stop check before the
				// last-stop check.
				final Parada parada = items.get(position);
				TextView texto = v.findViewById(R.id.text);
				ImageView icono = v.findViewById(R.id.icono);
				// The displayed code is the id minus 75000, e.g. id 75123 shows "123 - name".
				texto.setText((parada.getId() - 75000) + " - " + parada.getNombre());
				// The row view takes the stop's id.
				v.setId(parada.getId());
				
				// Icono distinto para la primera y la última parada del trayecto
				if(position == 0)
					icono.setImageResource(R.drawable.busstop);
				else if(position == aplicacion.getParadas().size() - 1)
					icono.setImageResource(R.drawable.busstop3);
				else
					icono.setImageResource(R.drawable.busstop2);

				// The colour comes from the selected line's colour string; if Color.parseColor
				// throws, the catch leaves this row without a background colour or a click
				// listener.
				icono.setBackgroundColor(Color.parseColor(aplicacion.getLineaSeleccionada().getColor()));
				
				v.setOnClickListener(clic -> {
					aplicacion.setParadaSeleccionada(parada);
					Intent info = new Intent(TiemposLlegadaSeleccionParada.this, FichaParada.class);
					// Section 3 marks entry from this stop list; the line and search screen passes
					// 1.
					info.putExtra("seccion", 3);
					startActivityForResult(info, 0);
				});
				
			}catch(Exception e){
				e.printStackTrace();
			}
			return v;
		}
	}
	
}
