// Stand-in for Google Play services' Marker: remove() takes it out of its map's list of markers.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> marcadores;
    private final BitmapDescriptor icono;
    private LatLng posicion;
    private String titulo;
    private String fragmento;
    private boolean ventanaVisible;

    public Marker(MarkerOptions opciones, List<Marker> marcadores) {
        this.marcadores = marcadores;
        icono = opciones.getIcon();
        posicion = opciones.getPosition();
        titulo = opciones.getTitle();
        fragmento = opciones.getSnippet();
    }

    public LatLng getPosition() {
        return posicion;
    }

    public void setPosition(LatLng posicion) {
        this.posicion = posicion;
    }

    public String getTitle() {
        return titulo;
    }

    public void setTitle(String titulo) {
        this.titulo = titulo;
    }

    public String getSnippet() {
        return fragmento;
    }

    public void setSnippet(String fragmento) {
        this.fragmento = fragmento;
    }

    public BitmapDescriptor getIcon() {
        return icono;
    }

    public void showInfoWindow() {
        ventanaVisible = true;
    }

    public boolean isInfoWindowShown() {
        return ventanaVisible;
    }

    public void remove() {
        marcadores.remove(this);
    }
}
