// Stand-in for Google Play services' AutocompletePredictionBuffer.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.Iterator;
import java.util.List;

public class AutocompletePredictionBuffer implements Result, Iterable<AutocompletePrediction> {
    private final Status estado;
    private final List<AutocompletePrediction> predicciones;

    AutocompletePredictionBuffer(Status estado, List<AutocompletePrediction> predicciones) {
        this.estado = estado;
        this.predicciones = predicciones;
    }

    @Override
    public Status getStatus() {
        return estado;
    }

    public int getCount() {
        return predicciones.size();
    }

    public AutocompletePrediction get(int posicion) {
        return predicciones.get(posicion);
    }

    @Override
    public Iterator<AutocompletePrediction> iterator() {
        return predicciones.iterator();
    }

    public void release() {
    }
}
