/*
 * Turns a server response string into a trip-state object in two steps. conversionStringJSONArray
 * wraps the raw text as the value of a named key so the JSON library can parse it as an array.
 * conversionJSONArrayEstadoViaje then copies the fields of the array's first element into an
 * EstadoViaje. A parse failure in the first step yields null, which the second step turns into a
 * default-constructed EstadoViaje rather than null.
 */
package com.raltelor.welou;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StringJSONArrayEstadoViaje {
    public static JSONArray conversionStringJSONArray(String cadena, String nombre){
        JSONArray jsonarray = null;
        JSONObject jsonobject;
        try {
            // For example, nombre "estado" and cadena "[{...}]" build {estado:[{...}]}. The
            // unquoted key is accepted by org.json's lenient parser. If cadena is not a JSON
            // array, getJSONArray throws, the exception is printed, and null is returned.
            jsonobject = new JSONObject("{"+nombre+":"+cadena+"}");
            jsonarray = jsonobject.getJSONArray(nombre);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonarray;
    }
    public static EstadoViaje conversionJSONArrayEstadoViaje(JSONArray jsonarray){
        JSONObject jsonobject;
        EstadoViaje  estadoviaje = new EstadoViaje();
        if(jsonarray!=null){
            try {
                // Only index 0 is read, and extra elements are ignored. An empty array, a missing
                // key or a non-numeric value throws, so a partly filled object is discarded and
                // null is returned.
                jsonobject = jsonarray.getJSONObject(0);
                estadoviaje.agregarAceptado(jsonobject.getInt("aceptado"));
                estadoviaje.agregarPeticion(jsonobject.getInt("peticion"));
                estadoviaje.agregarAbordo(jsonobject.getInt("abordo"));
                estadoviaje.agregarFinalizar(jsonobject.getInt("finalizar"));
                estadoviaje.agregarCancelar(jsonobject.getInt("cancelado"));
                estadoviaje.agregarLongitud(jsonobject.getDouble("longitud"));
                estadoviaje.agregarLatitud(jsonobject.getDouble("latitud"));
                estadoviaje.agregarNomComp(jsonobject.getString("nomcomp"));
                estadoviaje.agregarCompartir(jsonobject.getInt("compartir"));
                estadoviaje.agregarAcumpos(jsonobject.getDouble("acumpos"));
                estadoviaje.agregarAcumtime(jsonobject.getDouble("acumtime"));
                estadoviaje.agregarAcumtimeparado(jsonobject.getDouble("acumtimeparado"));
                estadoviaje.agregarAcumtimeandando(jsonobject.getDouble("acumtimeandando"));
                estadoviaje.agregarTarifa(jsonobject.getDouble("tarifa"));
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("APP", "ERROR OBTENER ESTADO DE VIAJE"+e.getMessage());
                estadoviaje=null;
            }
        }
        return estadoviaje;
    }
}
