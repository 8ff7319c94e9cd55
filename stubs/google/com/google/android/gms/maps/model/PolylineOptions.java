// Stand-in for Google Play services' PolylineOptions.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PolylineOptions {
    private final List<LatLng> puntos = new ArrayList<LatLng>();
    private float ancho;
    private int color;

    public PolylineOptions add(LatLng... puntos) {
        this.puntos.addAll(Arrays.asList(puntos));
        return this;
    }

    public PolylineOptions width(float ancho) {
        this.ancho = ancho;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public List<LatLng> getPoints() {
        return puntos;
    }
}
