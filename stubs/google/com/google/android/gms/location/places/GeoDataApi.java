// Stand-in for Google Play services' GeoDataApi: looks places up in stubs/datos/lugares.csv (id;name;latitude;longitude).
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GeoDataApi {
    private List<Place> lugares;

    GeoDataApi() {
    }

    public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient cliente, String... ids) {
        List<Place> encontrados = new ArrayList<Place>();
        for (String id : ids) {
            for (Place lugar : obtenerLugares()) {
                if (lugar.getId().equals(id)) {
                    encontrados.add(lugar);
                }
            }
        }
        if (encontrados.size() < ids.length) {
            return new PendingResult<PlaceBuffer>(new PlaceBuffer(new Status(false), new ArrayList<Place>()));
        }
        return new PendingResult<PlaceBuffer>(new PlaceBuffer(new Status(true), encontrados));
    }

    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient cliente, String texto,
            LatLngBounds limites, AutocompleteFilter filtro) {
        List<AutocompletePrediction> predicciones = new ArrayList<AutocompletePrediction>();
        String buscado = texto.toLowerCase(Locale.ROOT);
        for (Place lugar : obtenerLugares()) {
            if (lugar.getName().toLowerCase(Locale.ROOT).contains(buscado)) {
                predicciones.add(new AutocompletePrediction(lugar.getId(), lugar.getName()));
            }
        }
        return new PendingResult<AutocompletePredictionBuffer>(
                new AutocompletePredictionBuffer(new Status(true), predicciones));
    }

    private synchronized List<Place> obtenerLugares() {
        if (lugares == null) {
            lugares = new ArrayList<Place>();
            try {
                for (String linea : Files.readAllLines(Paths.get("stubs/datos/lugares.csv"), StandardCharsets.UTF_8)) {
                    String[] campos = linea.split(";");
                    if (campos.length == 4) {
                        lugares.add(new Place(campos[0], campos[1],
                                new LatLng(Double.parseDouble(campos[2]), Double.parseDouble(campos[3]))));
                    }
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return lugares;
    }
}
