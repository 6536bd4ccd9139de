/*
 * Screen where the user types a destination. Its button hands that text to Localizar in its
 * "ComoLlegar" mode, which asks for a starting point and opens transit directions. onCreate only
 * sets the layout and a custom action bar with an up arrow, and the up arrow closes the screen.
 */
package com.bratevio.alosa.utils;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.bratevio.alosa.R;
import com.bratevio.alosa.geoloc.Localizar;

import java.util.Objects;

/**
 * Other services: transit directions from a chosen position to a typed destination, through
 * Localizar's "ComoLlegar" mode.
 */
public class OtrosServicios extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.otrosservicios);
        // requireNonNull makes a theme without an action bar fail here at once, and the later
        // calls reuse the same bar.
        Objects.requireNonNull(getSupportActionBar()).setBackgroundDrawable(new ColorDrawable(Color.parseColor("#127826")));
        getSupportActionBar().setCustomView(R.layout.cabecerappal);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public void irComoLlegar(View v) {
        // The field is read at tap time, so edits made up to the tap count. The text goes to
        // Localizar as typed, with no trimming or empty check here.
        EditText destino = findViewById(R.id.direccion);
        new Localizar(this, "ComoLlegar", destino.getText().toString(), false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Returns true for every item, so any menu item counts as handled, though only the up
        // arrow does anything.
        return true;
    }
}
