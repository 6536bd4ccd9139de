/*
 * Lists the routes of the line stored as selected in AlosaAplicacion; tapping one stores it as the
 * selected route and opens the stop list for it. onCreate copies the selected line's routes into
 * the application's route list, which then backs the adapter. Without a selected line the setup
 * throws and the app relaunches from its launch activity.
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
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.bratevio.alosa.AlosaAplicacion;
import com.bratevio.alosa.R;
import com.bratevio.alosa.clases.Trayecto;

import java.util.ArrayList;

public class TiemposLlegadaSeleccionTrayecto extends AppCompatActivity {

	private AlosaAplicacion aplicacion;

	private Resources r;

	private boolean errorConexion = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.tiemposllegadaselecciontrayecto);
			r = getResources();
			this.aplicacion = (AlosaAplicacion) getApplication();
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#127826")));
			getSupportActionBar().setCustomView(R.layout.cabecerappal);
			getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			// Must precede loadAdapter, which builds the adapter from aplicacion.getTrayectos().
			aplicacion.setTrayectos(aplicacion.getLineaSeleccionada().getTrayectos());
			loadAdapter();
		}catch(Exception e){
			Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		}
	}
	
	private void loadAdapter() {
		CustomAdapter adapter = new CustomAdapter(this, R.layout.custom_row_view_tray, aplicacion.getTrayectos());
		ListView lv = findViewById(R.id.listatrayectos);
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
		// Home finishes this screen; all items are reported as handled.
		if (item.getItemId() == android.R.id.home) {
			this.finish();
		}
		return true;
	}
	
	private class CustomAdapter extends ArrayAdapter<Trayecto> {
		
		private final ArrayList<Trayecto> items;
		private final LayoutInflater inflater;
		
		public CustomAdapter(Context context, int textViewResourceId, ArrayList<Trayecto> objects) {
			super(context, textViewResourceId, objects);
			items = objects;
			inflater = (LayoutInflater) TiemposLlegadaSeleccionTrayecto.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call; convertView is not reused.
			View v = inflater.inflate(R.layout.custom_row_view_tray, null);
			try{
				final Trayecto trayecto = items.get(position);
				TextView texto = v.findViewById(R.id.text);
				texto.setText(trayecto.getNombre());
				
				v.setOnClickListener(clic -> {
					// Stored before the stop list starts, because that screen reads the selected
					// route in its onCreate.
					aplicacion.setTrayectoSeleccionado(trayecto);
					Intent info = new Intent(getBaseContext(), TiemposLlegadaSeleccionParada.class);
					// Request code 0 is not matched by the switch in onActivityResult, so
					// returning from the stop list does nothing here.
					startActivityForResult(info, 0);
				});
				
			}catch(Exception e){
				e.printStackTrace();
			}
			return v;
		}
	}
	
}
