// Stand-in for Google Play services' Place: one line of stubs/datos/lugares.csv.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public class Place {
    private final String id;
    private final String nombre;
    private final LatLng posicion;

    Place(String id, String nombre, LatLng posicion) {
        this.id = id;
        this.nombre = nombre;
        this.posicion = posicion;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return nombre;
    }

    public LatLng getLatLng() {
        return posicion;
    }
}
