/*
 * Parses a server response into a list of taxi objects. The same wrapping step as the other
 * converters turns the raw array text into a JSONArray. conversionJSONArrayTaxilist then builds
 * one taxi per element, in array order. The ind flag chooses how much is read: 1 adds photo,
 * accepted status and phone to the id, coordinates, name, licence, description and plate.
 */
package com.raltelor.welou;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StringJSONArrayTaxi {
    public static JSONArray conversionStringJSONArray(String cadena, String nombre){
        JSONArray jsonarray = null;
        JSONObject jsonobject;
        try {
            // Wraps the text as {nombre:cadena} so a bare array becomes a keyed value that
            // JSONObject can parse. It returns null when the text is not an array.
            jsonobject = new JSONObject("{"+nombre+":"+cadena+"}");
            jsonarray = jsonobject.getJSONArray(nombre);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonarray;
    }
    /**
     * A null array gives an empty list, while any element that fails to parse gives null, so
     * callers must handle both results.
     */
    public static List<taxi> conversionJSONArrayTaxilist(JSONArray jsonarray, int ind){
        JSONObject jsonobject;
        List<taxi> taxilist = new ArrayList<taxi>();
        if(jsonarray!=null){
            try {
                for(int i=0; i<jsonarray.length(); i++){
                    jsonobject = jsonarray.getJSONObject(i);
                    taxi tent = new taxi();
                    if(ind==1){
                        // Because "telefono" is read first, a record without a phone fails before
                        // any field is set. The value is also written to the error log.
                        Log.e("APP", jsonobject.getString("telefono"));
                        tent.agregarID(jsonobject.getInt("id"));
                        tent.agregarLatitud(jsonobject.getDouble("latitud"));
                        tent.agregarLongitud(jsonobject.getDouble("longitud"));
                        tent.agregarNombre(jsonobject.getString("nombre"));
                        tent.agregarLicencia(jsonobject.getString("licencia"));
                        tent.agregarDescripcion(jsonobject.getString("descripcion"));
                        tent.agregarMatricula(jsonobject.getString("matricula"));
                        tent.agregarFoto(jsonobject.getString("foto"));
                        tent.agregarAceptado(jsonobject.getString("aceptado"));
                        tent.agregarTelefono(jsonobject.getString("telefono"));
                        taxilist.add(tent);
                    }else{
                        tent.agregarID(jsonobject.getInt("id"));
                        tent.agregarLatitud(jsonobject.getDouble("latitud"));
                        tent.agregarLongitud(jsonobject.getDouble("longitud"));
                        tent.agregarNombre(jsonobject.getString("nombre"));
                        tent.agregarLicencia(jsonobject.getString("licencia"));
                        tent.agregarDescripcion(jsonobject.getString("descripcion"));
                        tent.agregarMatricula(jsonobject.getString("matricula"));
                        taxilist.add(tent);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("APP", "ERROR OBTENER TAXILIST"+e.getMessage());
                // One bad element discards the whole list, including taxis already added.
                taxilist=null;
            }
        }
        return taxilist;
    }
}
