// Stand-in for Google Play services' PlaceBuffer.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.List;

public class PlaceBuffer implements Result {
    private final Status estado;
    private final List<Place> lugares;

    PlaceBuffer(Status estado, List<Place> lugares) {
        this.estado = estado;
        this.lugares = lugares;
    }

    @Override
    public Status getStatus() {
        return estado;
    }

    public Place get(int posicion) {
        return lugares.get(posicion);
    }

    public int getCount() {
        return lugares.size();
    }

    public void release() {
    }
}
