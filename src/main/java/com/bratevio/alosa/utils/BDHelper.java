/*
 * Keeps bus stops in a local SQLite database with two tables: favourite stops, each with a list of
 * filters, and a cache of all stops, each with its list of connecting lines. Both lists are stored
 * as one text column and split back on "|" when read. Each method opens the writable database into
 * the shared field bd, runs its statement and then closes it. Failures are caught inside each
 * method: the list and stop readers return null, esFavorita and the favourite writers return
 * false, and the rest only print the trace.
 */
package com.bratevio.alosa.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bratevio.alosa.clases.Parada;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

public class BDHelper extends SQLiteOpenHelper {

    /**
     * Handle of the database opened by the running method; every method reassigns it before use,
     * and close() acts on whatever it holds, so close() depends on a method having set it first.
     */
    SQLiteDatabase bd;
    /**
     * Passed to the base helper; because onUpgrade is empty, raising it keeps existing tables as
     * they are, and only revisarTablaParadas reshapes the stops table.
     */
    private static int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "alosa.db";
    private static String table_favoritas = "favoritas";
    private static String table_paradas = "paradas";


    public BDHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // Column order matters: anadirFavorita inserts five positional values in this order and
        // getFavoritas reads columns by index 0 to 4; coordinates are kept as text and parsed back
        // with Double.parseDouble.
        database.execSQL("CREATE TABLE IF NOT EXISTS " + table_favoritas + "(id_parada INTEGER PRIMARY KEY,nombre VARCHAR,filtros VARCHAR,latitud VARCHAR,longitud VARCHAR)");
        // Same positional contract for the stops cache, with the joined correspondence text as the
        // fifth column, read back at index 4.
        database.execSQL("CREATE TABLE IF NOT EXISTS " + table_paradas + "(id_parada INTEGER PRIMARY KEY,nombre VARCHAR,latitud VARCHAR,longitud VARCHAR,corresp VARCHAR)");
    }

    @Override
    public void close() {
        // Closes only the handle held in bd instead of delegating to the base class.
        bd.close();
    }

    public void revisarTablaParadas() {
        try {
            bd = this.getWritableDatabase();
            // Queried only to learn the column count; no rows are read.
            Cursor cursor = bd.rawQuery("SELECT * from " + table_paradas, new String[0]);
            int columnCount = cursor.getColumnCount();
            // A stops table created with any other number of columns is dropped and rebuilt with
            // five, losing its rows until guardarParadas refills it.
            if (columnCount != 5) {
                bd.execSQL("DROP TABLE " + table_paradas);
                bd.execSQL("CREATE TABLE IF NOT EXISTS " + table_paradas + "(id_parada INTEGER PRIMARY KEY,nombre VARCHAR,latitud VARCHAR,longitud VARCHAR,corresp VARCHAR)");
            }
            cursor.close();
            close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean esFavorita(Parada p) {
        try {
            bd = this.getWritableDatabase();
            // id_parada is the primary key, so the count is 0 or 1.
            Cursor cursor = bd.rawQuery("SELECT * from " + table_favoritas + " where id_parada=" + p.getId(), new String[0]);
            boolean r = cursor.getCount() > 0;
            cursor.close();
            close();
            return r;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean anadirFavorita(Parada p) {
        boolean ok = false;
        try {
            StringBuilder filtros = new StringBuilder();
            // Each filter gets a leading "|", so ["a","b"] becomes "|a|b" and an empty list
            // becomes ""; stringtoArraylist skips the empty leading token when reading it back.
            for (int i = 0; i < p.getFiltros().size(); i++) {
                filtros.append("|").append(p.getFiltros().get(i));
            }
            bd = this.getWritableDatabase();
            // INSERT OR REPLACE keyed on id_parada, so saving an existing favourite overwrites its
            // name, filters and coordinates instead of failing.
            bd.execSQL("INSERT OR REPLACE INTO " + table_favoritas + " VALUES (?,?,?,?,?)",
                    new Object[]{p.getId(), p.getNombre(), filtros.toString(), String.valueOf(p.getLatitud()), String.valueOf(p.getLongitud())});
            close();
            ok = true;
        } catch (Exception e) {
            close();
            e.printStackTrace();
        }
        return ok;
    }

    public boolean quitarFavorita(Parada p) {
        try {
            bd = this.getWritableDatabase();
            // Returns true even when no row matched the id.
            bd.delete(table_favoritas, "id_parada=" + p.getId(), new String[0]);
            close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public ArrayList<Parada> getFavoritas() {
        try {
            ArrayList<Parada> paradas = new ArrayList<>();
            bd = this.getWritableDatabase();
            Cursor cursor = bd.rawQuery("SELECT * from " + table_favoritas, new String[0]);
            // On an empty table moveToFirst leaves the cursor after the last row, so the loop is
            // skipped and an empty list is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int id_parada = cursor.getInt(0);
                String nombre = cursor.getString(1);
                String filtros = cursor.getString(2);
                // A coordinate that does not parse makes the whole call return null.
                double latitud = Double.parseDouble(cursor.getString(3));
                double longitud = Double.parseDouble(cursor.getString(4));
                // Longitude is passed before latitude, as in the other Parada constructions here,
                // the reverse of the column order; correspondences stay null and filters come from
                // the joined text.
                Parada p = new Parada(id_parada, nombre, longitud, latitud, 0, null, stringtoArraylist(filtros));
                paradas.add(p);
                cursor.moveToNext();
            }
            cursor.close();
            close();
            return paradas;
        } catch (Exception e) {
            return null;
        }

    }

    /**
     * Splits on "|" and drops empty tokens, so "|C1|C2" gives [C1, C2] and "" gives an empty list;
     * a null text makes the StringTokenizer constructor throw, and the method returns null.
     */
    private ArrayList<String> stringtoArraylist(String texto) {
        try {
            ArrayList<String> lista = new ArrayList<>();
            StringTokenizer st = new StringTokenizer(texto, "|");
            while (st.hasMoreTokens()) {
                lista.add(st.nextToken());
            }
            return lista;
        } catch (Exception e) {
            return null;
        }
    }

    public void guardarParadas(HashMap<Integer,Parada> paradas_cargadas) {
        try {
            bd = this.getWritableDatabase();
            // One transaction for all rows: if any insert throws, setTransactionSuccessful is
            // skipped and endTransaction rolls every insert back.
            bd.beginTransaction();
            for (Parada p : paradas_cargadas.values()) {
                bd.execSQL("INSERT OR REPLACE INTO " + table_paradas + " VALUES (?,?,?,?,?)",
                        new Object[]{p.getId(), p.getNombre(), String.valueOf(p.getLatitud()), String.valueOf(p.getLongitud()), p.getCorrespondenciasString()});
            }
            bd.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Commits only if setTransactionSuccessful ran, then closes the handle directly.
            bd.endTransaction();
            bd.close();
        }
    }

    public ArrayList<Parada> getParadas() {
        try {
            ArrayList<Parada> paradas = new ArrayList<>();
            bd = this.getWritableDatabase();
            Cursor cursor = bd.rawQuery("SELECT * from " + table_paradas, new String[0]);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int id_parada = cursor.getInt(0);
                String nombre = cursor.getString(1);
                String latitud = cursor.getString(2);
                String longitud = cursor.getString(3);
                ArrayList<String> corresp = stringtoArraylist(cursor.getString(4));
                // The reverse of getFavoritas: correspondences are filled from the stored text and
                // filters are left null.
                paradas.add(new Parada(id_parada, nombre, Double.parseDouble(longitud), Double.parseDouble(latitud), 0, corresp, null));
                cursor.moveToNext();
            }
            cursor.close();
            close();
            return paradas;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns null both when no row has this id and on any error; being the primary key, the id
     * matches at most one row.
     */
    public Parada getParada(int id_parada) {
        try {
            Parada p = null;
            bd = this.getWritableDatabase();
            Cursor cursor =  bd.rawQuery("SELECT * from " + table_paradas + " where id_parada=" + id_parada, new String[0]);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int id = cursor.getInt(0);
                String nombre = cursor.getString(1);
                String latitud = cursor.getString(2);
                String longitud = cursor.getString(3);
                ArrayList<String> corresp = stringtoArraylist(cursor.getString(4));
                p = new Parada(id, nombre, Double.parseDouble(longitud), Double.parseDouble(latitud), 0, corresp, null);
                cursor.moveToNext();
            }
            cursor.close();
            close();
            return p;
        } catch (Exception e) {
            return null;
        }
    }
}
