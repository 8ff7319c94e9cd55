/*
 * Computes a route summary off the main thread and shows it on the map screen. doInBackground
 * derives the distance, an estimated time and both street addresses. onPostExecute then draws a
 * straight blue line between the two points, fills the origin and destination fields and writes
 * the fare returned by MainActivity.taximetro. parametrosRuta has to be called before execute(),
 * because both phases read the fields it sets.
 */
package com.raltelor.welou;

import android.content.Context;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.List;

// Ruta entre el origen y el destino: linea en el mapa, direcciones y costo estimado
public class DibujarRuta extends AsyncTask<Void, Void, Void> {

    private MainActivity actividad;
    private Context context;
    private TextView costo;
    private AutoCompleteTextView destino, posicion;
    private double latOrigen, lonOrigen, latDestino, lonDestino;
    private Double metros, segundos;
    private String direccionOrigen, direccionDestino;

    /**
     * An AsyncTask instance runs only once, so every route needs a new DibujarRuta and a new call
     * to this method.
     */
    public void parametrosRuta(MainActivity actividad, Context context, TextView costo, AutoCompleteTextView destino, AutoCompleteTextView posicion,
                               double latOrigen, double lonOrigen, double latDestino, double lonDestino) {
        this.actividad = actividad;
        this.context = context;
        this.costo = costo;
        this.destino = destino;
        this.posicion = posicion;
        this.latOrigen = latOrigen;
        this.lonOrigen = lonOrigen;
        this.latDestino = latDestino;
        this.lonDestino = lonDestino;
    }

    @Override
    protected Void doInBackground(Void... params) {
        Double km = Distancia.Cosenox(latOrigen, lonOrigen, latDestino, lonDestino);
        metros = km * 1000;
        // Time assumes 0.2 km per minute: for 3 km, metros is 3000 and segundos is 3 / 0.2 * 60 =
        // 900.
        segundos = km / 0.2 * 60;
        // Geocoder lookups block, which is why they run here and not in onPostExecute.
        direccionOrigen = obtenerDireccion(latOrigen, lonOrigen);
        direccionDestino = obtenerDireccion(latDestino, lonDestino);
        return null;
    }

    @Override
    protected void onPostExecute(Void resultado) {
        GoogleMap mapa = actividad.obtenerMapa();
        if (mapa != null) {
            mapa.addPolyline(new PolylineOptions().add(new LatLng(latOrigen, lonOrigen), new LatLng(latDestino, lonDestino)).width(8).color(Color.BLUE));
        }
        // Passing false stops the AutoCompleteTextView from filtering on text set by code; a null
        // address leaves the field as it was.
        if (direccionOrigen != null) posicion.setText(direccionOrigen, false);
        if (direccionDestino != null) destino.setText(direccionDestino, false);
        Double tarifa = actividad.taximetro(metros, segundos);
        // The fare is truncated and never shown below 35: 28.9 shows $35, and 52.9 shows $52.
        if (tarifa.intValue() < 35) costo.setText("$" + 35);
        else costo.setText("$" + tarifa.intValue());
    }

    private String obtenerDireccion(double lat, double lon) {
        try {
            List<Address> direcciones = new Geocoder(context).getFromLocation(lat, lon, 1);
            if (direcciones != null && !direcciones.isEmpty()) return direcciones.get(0).getAddressLine(0);
        } catch (Exception e) {
            Log.e("DibujarRuta", "Error=" + e.getMessage());
        }
        return null;
    }
}
