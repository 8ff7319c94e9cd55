// Stand-in for Google Play services' GoogleMap: keeps what the app gives it in plain fields, draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public final List<Marker> marcadores = new ArrayList<Marker>();
    public final List<Polyline> lineas = new ArrayList<Polyline>();
    public OnMapClickListener escuchaClick;
    public OnMapLongClickListener escuchaClickLargo;
    public CameraPosition camara = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(2).build();
    public boolean miUbicacion;
    private final UiSettings ajustes = new UiSettings();

    GoogleMap() {
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng punto);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng punto);
    }

    public Marker addMarker(MarkerOptions opciones) {
        Marker marcador = new Marker(opciones, marcadores);
        marcadores.add(marcador);
        return marcador;
    }

    public Polyline addPolyline(PolylineOptions opciones) {
        Polyline linea = new Polyline(opciones.getPoints());
        lineas.add(linea);
        return linea;
    }

    public CameraPosition getCameraPosition() {
        return camara;
    }

    public void animateCamera(CameraUpdate actualizacion) {
        camara = actualizacion.posicion;
    }

    public UiSettings getUiSettings() {
        return ajustes;
    }

    public void setMyLocationEnabled(boolean activo) {
        miUbicacion = activo;
    }

    public void setOnMapClickListener(OnMapClickListener escucha) {
        escuchaClick = escucha;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener escucha) {
        escuchaClickLargo = escucha;
    }
}
