/*
 * Immutable line record holding id, label, name and color strings plus the Trayecto list passed
 * in.
 */
package com.bratevio.alosa.clases;

import java.util.ArrayList;

public class Linea {
	
	private final String id_linea;
	private final String label;
	private final String nombre;
	private final String color;
	private final ArrayList<Trayecto> trayectos;
	
	public Linea(String id_linea, String label, String nombre, String color, ArrayList<Trayecto> trayectos) {
		this.id_linea = id_linea;
		this.label = label;
		this.nombre = nombre;
		this.color = color;
		this.trayectos = trayectos;
	}

	public String getIdLinea() {
		return id_linea;
	}

	public String getLabel() {
		return label;
	}

	public String getNombre() {
		return nombre;
	}

	public String getColor() {
		return color;
	}

	/**
	 * Returns the same list object the constructor received, so changes made through it are seen
	 * by every holder of this Linea.
	 */
	public ArrayList<Trayecto> getTrayectos() {
		return trayectos;
	}
}
