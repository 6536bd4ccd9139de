/*
 * Immutable row of four strings (icono, estimacion, metros, destino), all set once in the
 * constructor and only read back through the getters.
 */
package com.bratevio.alosa.clases;

public class Estimacionesrow {
	
	private final String icono;   
	private final String estimacion;
	private final String metros;
	private final String destino;
	
	public Estimacionesrow(String icono ,String estimacion, String metros, String destino) {
		this.icono = icono;
		this.estimacion = estimacion;
		this.metros = metros;
		this.destino = destino;
	}
	
	public String getIcono() {
		return icono;
	}
	/**
	 * Returns icono, the same value as getIcono; the class keeps no separate id field.
	 */
	public String getId() {
		return icono;
	}

	public String getEstimacion() {
		return estimacion;
	}
	
	public String getMetros() {
		return metros;
	}

	public String getDestino() {
		return destino;
	}

	
}
