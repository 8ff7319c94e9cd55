/*
 * Sends a POST with a preformatted body and returns the whole response as one string. The static
 * executePost wraps executePostD and turns any failure into "-1". executePostD keeps its open
 * connection in the volatile field conexion, so another thread holding the same instance can abort
 * the request with cancelarPOST. obtenerURL lets a system property send every request to another
 * server.
 */
package com.raltelor.welou;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;

public class POST_GET {

    private volatile HttpURLConnection conexion;

    // Regresa "-1" cuando no hay conexion con el servidor
    public static String executePost(String targetURL, String parametros) {
        try {
            return new POST_GET().executePostD(targetURL, parametros);
        } catch (Exception e) {
            Log.e("POST_GET", "Error=" + e.getMessage());
            return "-1";
        }
    }

    // La misma solicitud, cancelable desde otro hilo con cancelarPOST()
    public String executePostD(String targetURL, String parametros) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(obtenerURL(targetURL)).openConnection();
        conexion = connection;
        try {
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            Writer wr = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
            wr.write(parametros);
            wr.flush();
            // The body must be written and closed before getResponseCode, which sends the request
            // and waits for the status.
            wr.close();
            int codigo = connection.getResponseCode();
            // A status outside 2xx becomes an IOException, so executePost returns "-1" for it just
            // as it does when there is no connection.
            if (codigo < 200 || codigo > 299) throw new IOException("HTTP " + codigo);
            BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder respuesta = new StringBuilder();
            String linea;
            // readLine drops line breaks, so a body made of the lines a and b comes back as ab.
            while ((linea = rd.readLine()) != null) {
                respuesta.append(linea);
            }
            rd.close();
            return respuesta.toString();
        } finally {
            connection.disconnect();
            conexion = null;
        }
    }

    public void cancelarPOST() {
        // The field is read once into a local, so a request that ends between the check and the
        // call can't cause a null dereference. Disconnecting makes the blocked call throw.
        HttpURLConnection connection = conexion;
        if (connection != null) connection.disconnect();
    }

    // welou.servidor (p. ej. http://127.0.0.1:8080) reemplaza esquema, host y puerto
    private static String obtenerURL(String targetURL) {
        String servidor = System.getProperty("welou.servidor");
        if (servidor == null || servidor.isEmpty()) return targetURL;
        int inicio = targetURL.indexOf("://");
        // When the property is set, everything from the first slash after :// is appended to the
        // property value, with the property's trailing slash removed. A URL with no path keeps
        // only the property value.
        int ruta = inicio < 0 ? -1 : targetURL.indexOf('/', inicio + 3);
        String resto = ruta < 0 ? "" : targetURL.substring(ruta);
        if (servidor.endsWith("/")) servidor = servidor.substring(0, servidor.length() - 1);
        return servidor + resto;
    }
}
