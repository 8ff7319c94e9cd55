// Stand-in for Google Play services' Polyline: keeps the points of the line.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<LatLng> puntos;

    public Polyline(List<LatLng> puntos) {
        this.puntos = new ArrayList<LatLng>(puntos);
    }

    public List<LatLng> getPoints() {
        return puntos;
    }
}
