/*
 * Adapter that feeds place predictions into an AutoCompleteTextView. Typing runs the Filter from
 * getFilter. performFiltering runs on the filter's worker thread; it asks Places.GeoDataApi for
 * predictions within limites and filtro and copies them into PlaceAutocomplete items.
 * publishResults then swaps those items into resultados on the main thread. getCount and getItem
 * read resultados and not ArrayAdapter's own list, which is never filled.
 */
package com.raltelor.welou;

import android.content.Context;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

// Sugerencias de lugares (Places.GeoDataApi) para los campos de direccion
public class PlaceAutocompleteAdapter extends ArrayAdapter<PlaceAutocompleteAdapter.PlaceAutocomplete> implements Filterable {

    /**
     * This list is only ever replaced as a whole, never edited in place, so a list handed over by
     * publishResults is never changed afterwards.
     */
    private ArrayList<PlaceAutocomplete> resultados = new ArrayList<PlaceAutocomplete>();
    private GoogleApiClient cliente;
    private LatLngBounds limites;
    private AutocompleteFilter filtro;

    public PlaceAutocompleteAdapter(Context context, int recurso, GoogleApiClient cliente, LatLngBounds limites, AutocompleteFilter filtro) {
        super(context, recurso);
        this.cliente = cliente;
        this.limites = limites;
        this.filtro = filtro;
    }

    @Override
    public int getCount() {
        return resultados.size();
    }

    @Override
    public PlaceAutocomplete getItem(int position) {
        return resultados.get(position);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // A null constraint returns empty results with count 0.
                if (constraint != null) {
                    ArrayList<PlaceAutocomplete> lista = obtenerPredicciones(constraint);
                    results.values = lista;
                    results.count = lista.size();
                }
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Zero results replace the list with an empty one and invalidate the adapter, so
                // no entries from an earlier query remain.
                if (results != null && results.count > 0) {
                    resultados = (ArrayList<PlaceAutocomplete>) results.values;
                    notifyDataSetChanged();
                } else {
                    resultados = new ArrayList<PlaceAutocomplete>();
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    private ArrayList<PlaceAutocomplete> obtenerPredicciones(CharSequence constraint) {
        ArrayList<PlaceAutocomplete> lista = new ArrayList<PlaceAutocomplete>();
        // await blocks for up to 60 seconds. That is only acceptable because performFiltering runs
        // off the main thread; a timeout shows up as a failed status.
        AutocompletePredictionBuffer predicciones = Places.GeoDataApi
                .getAutocompletePredictions(cliente, constraint.toString(), limites, filtro)
                .await(60, TimeUnit.SECONDS);
        if (!predicciones.getStatus().isSuccess()) {
            Log.e("PlaceAutocompleteAdapter", "Error=" + predicciones.getStatus().toString());
            // The buffer is released on both paths. Once released it can't be read, which is why
            // ids and descriptions are copied out before the final release.
            predicciones.release();
            return lista;
        }
        for (AutocompletePrediction prediccion : predicciones) {
            lista.add(new PlaceAutocomplete(prediccion.getPlaceId(), prediccion.getDescription()));
        }
        predicciones.release();
        return lista;
    }

    public class PlaceAutocomplete {
        public CharSequence placeId;
        public CharSequence description;

        PlaceAutocomplete(CharSequence placeId, CharSequence description) {
            this.placeId = placeId;
            this.description = description;
        }

        /**
         * ArrayAdapter uses toString for the row text, and the Filter's default conversion uses it
         * for the text put into the field when an item is picked.
         */
        @Override
        public String toString() {
            return description.toString();
        }
    }
}
