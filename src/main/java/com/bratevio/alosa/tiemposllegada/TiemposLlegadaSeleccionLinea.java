/*
 * Lets the user pick a bus line from a list or find a stop by typing or by scanning a QR code, and
 * opens the matching next screen. onCreate calls cargarLineas, which downloads the lines only when
 * the application's cached list is empty; it then stores the lines in AlosaAplicacion and the
 * stops in the local database before loadAdapter fills both the stop search and the line list.
 * Choices reach later screens through shared state on AlosaAplicacion (selected stop, line and
 * route) rather than intent extras. The QR menu item starts a scanner whose result is handled in
 * onActivityResult.
 */
package com.bratevio.alosa.tiemposllegada;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.bratevio.alosa.AlosaAplicacion;
import com.bratevio.alosa.R;
import com.bratevio.alosa.clases.Linea;
import com.bratevio.alosa.clases.Parada;
import com.bratevio.alosa.clases.Trayecto;
import com.bratevio.alosa.utils.BDHelper;
import com.bratevio.alosa.utils.SimpleScannerActivity;
import com.bratevio.alosa.ws.LineasSOAP;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TiemposLlegadaSeleccionLinea extends AppCompatActivity {
	
	private AlosaAplicacion aplicacion;
	/**
	 * Filtered subset of the application's lines that backs the list adapter; loadAdapter clears
	 * and refills it.
	 */
	private final ArrayList<Linea> lineas = new ArrayList<>();
	private AutoCompleteTextView busqueda;
	/**
	 * Kept parallel to paradas: entry i of both lists is the same stop, and the click handler in
	 * prepararAutoComplete depends on that.
	 */
	private final List<String> paradas_String = new ArrayList<>();
	private ArrayList<Parada> paradas = new ArrayList<>();
	private Resources r;
	/**
	 * Request code for the camera permission request made from the QR menu item.
	 */
	private static final int MY_PERMISSIONS_REQUEST_CAMERA = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.tiemposllegadaseleccionlinea);
			r = getResources();
			aplicacion = (AlosaAplicacion) getApplication();
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#127826")));
			getSupportActionBar().setCustomView(R.layout.cabecerappal);
			getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			busqueda = findViewById(R.id.campo1);
			// Must run after busqueda and aplicacion are assigned, because loadAdapter reads both,
			// possibly straight away when lines are already cached.
			cargarLineas();
		}catch(Exception e){
			e.printStackTrace();
			Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		}
	}
	
	/**
	 * Reads every stop from the local database and builds one "code - name" string per stop for
	 * the search box's dropdown.
	 */
	public void prepararAutoComplete() {
		BDHelper objetoBD = new BDHelper(this);
		paradas = objetoBD.getParadas();
		// Called once for each line downloaded: the list starts over so it stays in step with paradas.
		paradas_String.clear();
		for (int i = 0; i < paradas.size(); i++) {
			Parada tmp = paradas.get(i);
			// El código visible de la parada es su id menos 75000
			String datos = tmp.getId() - 75000 + " - " + tmp.getNombre();
			paradas_String.add(datos);
		}
		
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.simple_spinner_dropdown_item, android.R.id.text1, paradas_String);
		busqueda.setAdapter(adapter);
		busqueda.setOnItemClickListener((parent, view, position, id) -> {
			// The stop is found by exact text match, not by position, because the dropdown
			// position counts only the filtered suggestions and not the whole paradas list; if two
			// stops render the same text, the first one wins.
			int indice = paradas_String.indexOf(busqueda.getText().toString());
			Parada paradaElegida = paradas.get(indice);
			aplicacion.setParadaSeleccionada(paradaElegida);
			// The stop was chosen without a line, so any line left over from an earlier choice is
			// cleared.
			aplicacion.setLineaSeleccionada(null);
			Intent info = new Intent(getBaseContext(), FichaParada.class);
			info.putExtra("seccion", 1);
			// Request code 0 is not handled in onActivityResult, which only clears the search text
			// on return.
			startActivityForResult(info, 0);
		});
	}
	
	/**
	 * The download runs only while the application's line list is empty; later visits reuse that
	 * cache and build the lists immediately.
	 */
	public void cargarLineas() {
		if (aplicacion.getLineas().size() == 0) {
			aplicacion.mostrarProgressDialog(r.getString(R.string.cargando), this);
			LineasSOAP.getLineas(new LineasSOAP.OnLineasCallback() {
				@Override
				public void onGetLineas(ArrayList<Linea> response, HashMap<Integer, Parada> mapParadas) {
					// Lines and stops are saved before loadAdapter is posted, since loadAdapter
					// reads the lines from the application and the stops from the database.
					aplicacion.setLineas(response);
					BDHelper objetoBD = new BDHelper(TiemposLlegadaSeleccionLinea.this);
					objetoBD.guardarParadas(mapParadas);
					// The callback may arrive off the main thread, so dismissing the dialog and
					// touching views are posted to the UI thread.
					runOnUiThread(() -> {
						aplicacion.quitarProgressDialog(TiemposLlegadaSeleccionLinea.this);
						loadAdapter();
					});
				}
				
				@Override
				public void onGetLineasError() {
					runOnUiThread(() -> {
						aplicacion.quitarProgressDialog(TiemposLlegadaSeleccionLinea.this);
						mostrarErrorConexion();
					});
				}
			});
		} else {
			loadAdapter();
		}
	}

	/**
	 * Rebuilds the stop search first, then refills lineas, leaving out any line whose name
	 * contains CEMENTERIO or BUHO (case-sensitive substring match).
	 */
	private void loadAdapter() {
		prepararAutoComplete();
		// Cleared first so repeated calls do not duplicate rows.
		lineas.clear();
		for(int i = 0; i < aplicacion.getLineas().size(); i++){
			if(!aplicacion.getLineas().get(i).getNombre().contains("CEMENTERIO")
					&& !aplicacion.getLineas().get(i).getNombre().contains("BUHO")){
				lineas.add(aplicacion.getLineas().get(i));
			}
		}
		CustomAdapter adapter = new CustomAdapter(this, R.layout.custom_row_view_infolineas, lineas);
		ListView lv = findViewById(R.id.listaLineas);
		lv.setAdapter(adapter);
	}
	
	private void mostrarErrorConexion() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
			.setTitle(r.getString(R.string.error))
			.setMessage(r.getString(R.string.imposibleConectar))
			.setCancelable(false)
			.setNegativeButton("OK", (dialog, whichButton) -> dialog.cancel());
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Runs on every return, including cancelled ones, so the search box never keeps the
		// previous stop's text.
		busqueda.setText("");
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				// Scanner result: the returned text is parsed as a URI and its "p" query value is
				// turned into a stop id by adding 75000, e.g. p=123 looks up stop 75123.
				case 1:
					try {
						Uri uri = Uri.parse(data.getStringExtra("returnedData"));
						int codParada = Integer.parseInt(uri.getQueryParameter("p"));
						BDHelper objetoBD = new BDHelper(this);
						Parada par = objetoBD.getParada(codParada + 75000);
						if (par != null) {
							aplicacion.setParadaSeleccionada(par);
							aplicacion.setLineaSeleccionada(null);
							Intent info = new Intent(getBaseContext(), FichaParada.class);
							info.putExtra("seccion", 1);
							startActivityForResult(info, 0);
						} else {
							aplicacion.alert(getString(R.string.error), getString(R.string.qr_incorrecto), this);
						}
					} catch (Exception exc) {
						aplicacion.alert(getString(R.string.error), getString(R.string.qr_incorrecto), this);
					}
					break;
			}
		}
	}
	
	/**
	 * One row per line, showing its name, a schedule text chosen from the name and a coloured icon
	 * built from the label.
	 */
	private class CustomAdapter extends ArrayAdapter<Linea> {
		
		private final ArrayList<Linea> items;
		private final LayoutInflater inflater;
		
		public CustomAdapter(Context context, int textViewResourceId, ArrayList<Linea> objects) {
			super(context, textViewResourceId, objects);
			items = objects;
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@SuppressLint("SetTextI18n")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is ignored, so the icon
			// container never holds an icon added to an earlier row.
			View v = inflater.inflate(R.layout.custom_row_view_infolineas, null);
			try{
				final Linea linea = items.get(position);
				TextView texto = v.findViewById(R.id.text);
				texto.setText(linea.getNombre());
				
				TextView horario = v.findViewById(R.id.horario);
				// Only the first matching substring counts, so a name holding both C1 and C3 gets
				// the C1 text; VERANO is checked only inside the C3 branch, and a name matching no
				// branch keeps the layout's default text.
				if(linea.getNombre().contains("C1")){
					horario.setText("L-M-X-J-V laborables del 01/09 al 30/06");
					
				}else if(linea.getNombre().contains("C2")){
					horario.setText("L-M-X-J-V laborables del 01/09 al 30/06");
				
				}else if(linea.getNombre().contains("C3")){
					if(linea.getNombre().contains("VERANO")){
						horario.setText("L-M-X-J-V-S-D del 01/07 al 31/08");
						
					}else{
						horario.setText("L-M-X-J-V-S-D del 01/09 al 30/06");
					}
					
				}else if(linea.getNombre().contains("LANZADERA")){
					horario.setText("30/10 y 01/11");
					
				}else if(linea.getNombre().contains("BUHO")){
					horario.setText("Del 09/08 al 15/08");
					
				}
				
				
				LinearLayout icono = v.findViewById(R.id.icono);
				// Icon: label text in white on the line's label colour, sized by
				// aplicacion.resize(45).
				icono.addView(aplicacion.generarIconoLinea(linea.getLabel(), "#ffffff", aplicacion.getColor(linea.getLabel()), aplicacion.resize(45)));
				
				v.setOnClickListener(clic -> {
					aplicacion.setLineaSeleccionada(linea);
					// Se selecciona el trayecto con más paradas
					Trayecto trayectoMasLargo = null;
					// The strict comparison keeps the earlier route on a tie, e.g. routes with 12,
					// 15 and 15 stops select the second; if no route has any stops, the selected
					// route is left null.
					int maxParadas = 0;
					for (int i = 0; i < linea.getTrayectos().size(); i++) {
						if (linea.getTrayectos().get(i).getParadas().size() > maxParadas) {
							trayectoMasLargo = linea.getTrayectos().get(i);
							maxParadas = trayectoMasLargo.getParadas().size();
						}
					}
					aplicacion.setTrayectoSeleccionado(trayectoMasLargo);
					Intent info = new Intent(getBaseContext(), TiemposLlegadaSeleccionParada.class);
					// The stop list screen builds its list from the selected route in its
					// onCreate.
					startActivityForResult(info, 0);
				});
			}catch(Exception e){
				e.printStackTrace();
			}
			return v;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item 1 has an empty title; the submenu item with id 0 carries the QR icon, and
		// onOptionsItemSelected treats every item other than home as a scan request.
		menu.add(Menu.NONE, 1, 1, "")
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		SubMenu subqr = menu.addSubMenu(Menu.NONE, 0, 2, "");
		MenuItem subMenuItem = subqr.getItem();
		subMenuItem.setIcon(R.drawable.ic_menu_qr);
		subMenuItem
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			this.finish();
		}else{
			// When the permission is missing, only the request is made and the scanner does not
			// start on this tap; a later tap finds the permission granted.
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
				
			}else{
				Intent in = new Intent(this,SimpleScannerActivity.class);
				// Request code 1 matches the case handled in onActivityResult.
				startActivityForResult(in,1);
				
			}
		}
		// Every item is reported as handled.
		return true;
	}
	
}
