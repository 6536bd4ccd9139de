/*
 * Route of a line with an id, a name, start and end times, a frequency and an optional stop list.
 * Both times are cut to hours and minutes when the object is built.
 */
package com.bratevio.alosa.clases;

import java.util.ArrayList;

public class Trayecto {

	private final String id_linea;
	private final int id_trayecto;
	private final String nombre;
	private final String hora_inicio;
	private final String hora_fin;
	private final String frecuencia;
	/**
	 * Not set by the constructor, so it stays null until setParadas is called.
	 */
	private ArrayList<Parada> paradas;
	
	public Trayecto(String id_linea, int id_trayecto, String nombre, String hora_inicio, String hora_fin, String frecuencia) {
		
		this.id_linea = id_linea;
		this.id_trayecto = id_trayecto;
		this.nombre = nombre;
		this.hora_inicio = formatearhora(hora_inicio);
		this.hora_fin = formatearhora(hora_fin);
		this.frecuencia = frecuencia;
	}

	public int getIdTrayecto() {
		return id_trayecto;
	}

	public String getIdLinea() {
		return id_linea;
	}

	public String getNombre() {
		return nombre;
	}

	public String getHoraInicio() {
		return hora_inicio;
	}

	public String getHoraFin() {
		return hora_fin;
	}

	public String getFrecuencia() {
		return frecuencia;
	}

	public ArrayList<Parada> getParadas() {
		return paradas;
	}
	
	public void setParadas(ArrayList<Parada> paradas){
		this.paradas = paradas;
	}

	private String formatearhora(String hora) {
		
		String ret = "";
		
		String[] ss = hora.split(":");
		
		// Keeps the first two colon-separated parts only when there are more than two. "07:30:00"
		// becomes "07:30", while "07:30" is returned unchanged.
		if(ss.length>2)
			ret= ss[0]+":"+ss[1];
		else
			ret = hora;
		
		return ret;
	}
}
