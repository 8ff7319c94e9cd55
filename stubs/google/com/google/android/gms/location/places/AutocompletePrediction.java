// Stand-in for Google Play services' AutocompletePrediction: a place whose name matched the typed text.
package com.google.android.gms.location.places;

public class AutocompletePrediction {
    private final String idLugar;
    private final String descripcion;

    AutocompletePrediction(String idLugar, String descripcion) {
        this.idLugar = idLugar;
        this.descripcion = descripcion;
    }

    public String getPlaceId() {
        return idLugar;
    }

    public String getDescription() {
        return descripcion;
    }
}
