/*
 * Stop record with an id, a name, coordinates, a fixed distance and two string lists. The
 * constructor turns null lists into empty ones, and getCorrespondenciasString joins the
 * correspondencias with "|".
 */
package com.bratevio.alosa.clases;

import java.util.ArrayList;

public class Parada {
	
	private final int id_parada;
	private String nombre;
	private double longitud;
	private double latitud;
	/**
	 * Only the id and distancia have no setter; the name, the coordinates and both lists can be
	 * replaced later.
	 */
	private final double distancia;
	private ArrayList<String> correspondencias;
	private ArrayList<String> filtros;
	
	public Parada(int id_parada, String nombre,
			double longitud, double latitud, double distancia,
			ArrayList<String> correspondencias, ArrayList<String> filtros) {
		this.id_parada = id_parada;
		this.nombre = nombre;
		this.longitud = longitud;
		this.latitud = latitud;
		this.distancia = distancia;
		if(correspondencias == null)
			this.correspondencias = new ArrayList<>();
		else
			this.correspondencias = correspondencias;
		if(filtros == null)
			this.filtros = new ArrayList<>();
		else
			this.filtros = filtros;
	}

	public int getId() {
		return id_parada;
	}

	public String getNombre() {
		return nombre;
	}
	
	public void setNombre(String nombre) {
		this.nombre = nombre;
	}

	public double getLongitud() {
		return longitud;
	}
	
	public void setLongitud(double longitud) {
		this.longitud = longitud;
	}

	public double getLatitud() {
		return latitud;
	}
	
	public void setLatitud(double latitud) {
		this.latitud = latitud;
	}

	public double getDistancia() {
		return distancia;
	}
	
	public ArrayList<String> getCorrespondencias() {
		return correspondencias;
	}

	/**
	 * Stores the reference as given; a null list would make getCorrespondenciasString throw.
	 */
	public void setCorrespondencias(ArrayList<String> correspondencias) {
		this.correspondencias = correspondencias;
	}
	
	public String getCorrespondenciasString() {
		StringBuilder ret = new StringBuilder();
		// The first item replaces the empty builder and later items are appended after "|":
		// ["1","3"] gives "1|3", and an empty list gives "". A leading empty string leaves the
		// builder empty, so the next item gets no separator: ["","2"] gives "2".
		for(int i = 0;i<correspondencias.size();i++) {
			if(ret.toString().equals(""))
				ret = new StringBuilder(correspondencias.get(i));
			else {
				ret.append("|");
				ret.append(correspondencias.get(i));
			}
		}
		return ret.toString();
	}

	public ArrayList<String> getFiltros() {
		return filtros;
	}

	public void setFiltros(ArrayList<String> filtros) {
		this.filtros = filtros;
	}
}
