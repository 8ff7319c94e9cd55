/*
 * Converts a server response into a single Usuario. It wraps the raw array text under a named key
 * so it parses as a JSONArray, then copies the string fields of the first element.
 */
package com.raltelor.welou;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StringJSONArrayUsuario {
    public static JSONArray conversionStringJSONArray(String cadena, String nombre){
        JSONArray jsonarray = null;
        JSONObject jsonobject;
        try {
            jsonobject = new JSONObject("{"+nombre+":"+cadena+"}");
            jsonarray = jsonobject.getJSONArray(nombre);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonarray;
    }
    /**
     * Unlike the trip-state converter, a null array yields null here rather than an empty object.
     * A parse failure, an empty array or a missing key also yields null.
     */
    public static Usuario conversionJSONArrayUsuario(JSONArray jsonarray){
        JSONObject jsonobject;
        Usuario  usuario = new Usuario();
        if(jsonarray!=null){
            Log.e("APP", "jsonnonull");
            try {
                jsonobject = jsonarray.getJSONObject(0);
                usuario.agregarID(jsonobject.getString("id"));
                usuario.agregarCorreo(jsonobject.getString("correo"));
                usuario.agregarSIM(jsonobject.getString("sim"));
                // The JSON key is the plural "nombres", while the value is stored through
                // agregarNombre.
                usuario.agregarNombre(jsonobject.getString("nombres"));
                usuario.agregarFechaRegistro(jsonobject.getString("fecharegistro"));
                usuario.agregarHistorial(jsonobject.getString("historial"));
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("APP", "eeeeeeee");
                usuario=null;
            }
        }else{
            usuario=null;
        }
        return usuario;
    }
}
