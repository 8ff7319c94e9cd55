/*
 * Robolectric tests that drive MainActivity as a user would. Each test starts from a fresh server
 * and an activity set up in preparar, then acts on the map returned by obtenerMapa through its
 * click listeners and reads back its marcadores, lineas and camara. Markers are told apart only by
 * icon resource, through marcador and contar. The photo test also registers Medios under the media
 * authority, so camera and gallery results resolve to files the test writes itself. Waits go
 * through Entorno.esperar, which idles the main looper while app threads talk to the server.
 */
package com.raltelor.welou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Pickup point shared by several tests; long-clicking it places the user marker there.
     */
    static final LatLng CENTRO = new LatLng(32.5175785, -117.033577);
    /**
     * Set in preparar before each test; the controller is kept so taxisCercanos can drive the
     * activity's lifecycle.
     */
    ActivityController<MainActivity> controlador;
    MainActivity actividad;
    GoogleMap mapa;

    @Before
    public void preparar() throws Exception {
        // Entorno.preparar must run before the activity is built, so the app already points at the
        // new server when it starts.
        Entorno.preparar();
        controlador = Robolectric.buildActivity(MainActivity.class).setup();
        actividad = controlador.get();
        mapa = actividad.obtenerMapa();
    }

    /**
     * Returns the last marker with that icon resource, since the loop keeps going after a match;
     * null when none carries it.
     */
    Marker marcador(int icono) {
        Marker encontrado = null;
        for (Marker m : mapa.marcadores) if (m.getIcon() != null && m.getIcon().recurso == icono) encontrado = m;
        return encontrado;
    }

    /**
     * Counts markers by icon resource; markers with no icon are skipped instead of failing on
     * null.
     */
    int contar(int icono) {
        int n = 0;
        for (Marker m : mapa.marcadores) if (m.getIcon() != null && m.getIcon().recurso == icono) n++;
        return n;
    }

    // la pantalla del mapa, el menu del invitado y los terminos
    @Test
    public void abreLaAppConElMenuDeInvitado() throws Exception {
        assertNotNull(actividad.findViewById(R.id.auto_complete_direccion));
        assertNotNull(actividad.findViewById(R.id.text_costo));
        // The guest menu must list exactly these entries in this order; any added or moved entry
        // fails here.
        assertEquals(Arrays.asList("Crear cuenta", "Acceder", "SMS", "Información general", "Ayuda", "Términos", "Contacto"),
                Entorno.entradasMenu(actividad));
        // pulsarMenu opens the drawer with the menu button, lays it out, then clicks the named
        // entry, which here shows the terms dialog.
        Entorno.pulsarMenu(actividad, "Términos");
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Terminos y condiciones", shadowOf(dialogo).getTitle().toString());
        assertEquals(actividad.getString(R.string.terminos_condiciones),
                ((TextView) dialogo.findViewById(android.R.id.message)).getText().toString());
    }

    // la ubicacion del servicio pone al usuario en el mapa; mi posicion lo regresa alli
    @Test
    public void miPosicionSigueAlGps() throws Exception {
        // The service is created before the location is simulated, so it already exists when the
        // location arrives.
        Robolectric.buildService(GPSNETWORKService.class).create();
        Location gps = new Location(LocationManager.GPS_PROVIDER);
        gps.setLatitude(32.52);
        gps.setLongitude(-117.03);
        gps.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(gps);
        // Waits, up to about 15 s (750 rounds of 20 ms in Entorno.esperar), for the user marker to
        // appear at the simulated GPS point.
        Entorno.esperar(() -> marcador(R.mipmap.mp) != null);
        assertEquals(new LatLng(32.52, -117.03), marcador(R.mipmap.mp).getPosition());
        assertEquals(new LatLng(32.52, -117.03), mapa.camara.target);
        // Moves the marker away by long-click, so the button click must bring it back to the GPS
        // point.
        mapa.escuchaClickLargo.onMapLongClick(CENTRO);
        actividad.findViewById(R.id.miposicion).performClick();
        assertEquals(new LatLng(32.52, -117.03), marcador(R.mipmap.mp).getPosition());
    }

    // un toque largo y un lugar buscado mueven el punto de recogida
    @Test
    public void puntoDeRecogidaPorToqueYPorBusqueda() throws Exception {
        mapa.escuchaClickLargo.onMapLongClick(CENTRO);
        assertEquals(CENTRO, marcador(R.mipmap.mp).getPosition());
        AutoCompleteTextView direccion = actividad.findViewById(R.id.auto_complete_direccion);
        // Typing starts a place search against the test server; the wait below needs exactly one
        // suggestion.
        direccion.setText("cultural");
        Entorno.esperar(() -> direccion.getAdapter().getCount() == 1);
        assertEquals("Centro Cultural Tijuana", direccion.getAdapter().getItem(0).toString());
        // Calls the listener with null parent and view and position 0, so the handler must work
        // from the position alone.
        direccion.getOnItemClickListener().onItemClick(null, null, 0, 0);
        assertEquals(new LatLng(32.5301, -117.0193), marcador(R.mipmap.mp).getPosition());
        // Choosing the place moves the single pickup marker rather than adding a second one.
        assertEquals(1, contar(R.mipmap.mp));
    }

    // con punto de recogida, un toque marca el destino: ruta, direcciones y costo (minimo $35)
    @Test
    public void destinoDibujaLaRutaConElCosto() throws Exception {
        mapa.escuchaClickLargo.onMapLongClick(CENTRO);
        // A plain click counts as a destination only because a pickup was set just before.
        mapa.escuchaClick.onMapClick(new LatLng(32.5411, -116.9700));
        TextView costo = actividad.findViewById(R.id.text_costo);
        // The cost text is filled only after the route comes back, so the wait watches for any
        // text first.
        Entorno.esperar(() -> costo.getText().length() > 0);
        assertEquals("$106", costo.getText().toString());
        // The first polyline goes straight from pickup to destination, in that order.
        assertEquals(Arrays.asList(CENTRO, new LatLng(32.5411, -116.9700)), mapa.lineas.get(0).getPoints());
        // A destination very close to the pickup must be charged the $35 minimum.
        mapa.escuchaClick.onMapClick(new LatLng(32.52, -117.03));
        Entorno.esperar(() -> costo.getText().toString().equals("$35"));
        // The second route adds a line, so lineas holds both.
        assertEquals(2, mapa.lineas.size());
    }

    // con punto de recogida aparecen los taxis libres cercanos, y los viejos se quitan
    @Test
    public void taxisCercanos() throws Exception {
        mapa.escuchaClickLargo.onMapLongClick(CENTRO);
        // Going through pause, stop, restart, start and resume is what triggers the nearby-taxi
        // lookup here.
        controlador.pause().stop().restart().start().resume();
        Entorno.esperar(() -> contar(R.mipmap.taxi) == 5);
        controlador.pause().stop().restart().start().resume();
        // The pause lets a second lookup finish; the count must stay at 5 rather than grow to 10,
        // which shows the earlier taxi markers are taken away.
        Thread.sleep(500);
        Entorno.esperar(() -> contar(R.mipmap.taxi) == 5);
    }

    /** El almacen de medios del telefono: registra la foto de la camara y da la ruta de la imagen elegida. */
    public static class Medios extends ContentProvider {
        /**
         * Path returned by query; set by the test before each gallery result, and set to null to
         * act as a gallery that gives no file path.
         */
        static String ruta;
        public boolean onCreate() { return true; }
        /**
         * Answers any method with the same image URI under EXTRA_STREAM.
         */
        public Bundle call(String metodo, String archivo, Bundle extras) {
            Bundle salida = new Bundle();
            salida.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/2"));
            return salida;
        }
        /**
         * Ignores the URI and filters and returns one row whose DATA column holds ruta, possibly
         * null.
         */
        public Cursor query(Uri uri, String[] columnas, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{ruta});
            return cursor;
        }
        public String getType(Uri uri) { return "image/jpeg"; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Writes a blank JPEG of the given size at quality 90, creating parent folders first, and
     * returns the same file.
     */
    static File imagen(File archivo, int ancho, int alto) throws Exception {
        archivo.getParentFile().mkdirs();
        try (FileOutputStream salida = new FileOutputStream(archivo)) {
            Bitmap.createBitmap(ancho, alto, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, salida);
        }
        return archivo;
    }

    // foto de camara y de galeria, recortada a 300x300, guardada y puesta en el encabezado;
    // una galeria que no da la ruta del archivo no cambia la foto
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void fotoDePerfil() throws Exception {
        // Camera runs first, then gallery; the gallery request is kept for the last step.
        String[] entradas = {"Agregar foto de cámara", "Agregar foto de galeria"};
        Robolectric.setupContentProvider(Medios.class, "media");
        Intent galeria = null;
        for (String entrada : entradas) {
            actividad.findViewById(R.id.menu).performClick();
            // Drawing ten times lets the drawer lay out and show its header before it is clicked.
            for (int i = 0; i < 10; i++) Entorno.dibujar(actividad);
            // The clickable header is the parent of the background view.
            View cabecera = (View) actividad.findViewById(com.mikepenz.materialdrawer.R.id.account_header_drawer_background).getParent();
            cabecera.performClick();
            // Clicking the header switches between profile options and the normal menu; a second
            // click covers the case where the first one hid the entries.
            if (!Entorno.entradasMenu(actividad).contains(entrada)) cabecera.performClick();
            Entorno.pulsarEntrada(actividad, entrada);
            // The menu entry must start an activity for result; its intent is handed back with the
            // result below.
            Intent pedido = shadowOf(actividad).getNextStartedActivityForResult().intent;
            Intent datos = null;
            if (entrada.contains("cámara")) {
                assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, pedido.getAction());
                // The camera result reads this fixed file, so a 400x600 image is written there
                // before the result is delivered.
                imagen(Foto.directorio_imagen_camara, 400, 600);
            } else {
                assertEquals(Intent.ACTION_PICK, pedido.getAction());
                galeria = pedido;
                Medios.ruta = imagen(new File(RuntimeEnvironment.getApplication().getCacheDir(), "g.jpg"), 800, 500).getPath();
                // The data URI goes through Medios.query, which yields the path of the 800x500
                // file.
                datos = new Intent().setData(Uri.parse("content://media/external/images/media/1"));
            }
            // Removing the saved photo makes the check below read only what this result wrote.
            RuntimeEnvironment.getApplication().getSharedPreferences("preferencias_usuario", 0).edit().remove("foto").commit();
            shadowOf(actividad).receiveResult(pedido, Activity.RESULT_OK, datos);
            Bitmap guardada = TaxiActivity.dBase64(RuntimeEnvironment.getApplication()
                    .getSharedPreferences("preferencias_usuario", 0).getString("foto", "0"));
            // Both inputs, 400x600 and 800x500, must come out as 300x300.
            assertEquals(300, guardada.getWidth());
            assertEquals(300, guardada.getHeight());
        }
        ImageView cabecera = actividad.findViewById(com.mikepenz.materialdrawer.R.id.account_header_drawer_current);
        assertEquals(300, ((BitmapDrawable) cabecera.getDrawable()).getBitmap().getWidth());
        String foto = RuntimeEnvironment.getApplication().getSharedPreferences("preferencias_usuario", 0).getString("foto", "0");
        Medios.ruta = null;
        // With ruta null, query yields a null path, so this gallery result must leave the saved
        // photo as it was.
        shadowOf(actividad).receiveResult(galeria, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/picker/0/3")));
        assertEquals(foto, RuntimeEnvironment.getApplication().getSharedPreferences("preferencias_usuario", 0).getString("foto", "0"));
    }
}
