/*
 * Robolectric tests of the trip flow: a user logs in through Entorno.acceder, sets a pickup and
 * requests a taxi, then the test plays the driver by posting to taxista.php for taxi 1 while
 * GPSNETWORKService polls the trip state. Results are read from the saved preferencias_taxi
 * values, toasts, the notification with id 1, map markers, the request button's background
 * resource and TaxiActivity's fields. All tests but one start from pedirTaxi, so every trip check
 * begins with a taxi already assigned. Driver updates may be posted before or after seguirViaje
 * starts the service.
 */
package com.raltelor.welou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ViajeTest {
    /**
     * Pickup used for every request, and the point where seguirViaje places the phone.
     */
    private static final LatLng RECOGIDA = new LatLng(32.5175785, -117.033577);
    /**
     * JUnit makes a new instance per test, so this stays null in tests that never call
     * seguirViaje.
     */
    private ServiceController<GPSNETWORKService> servicio;

    /**
     * Each test gets a new server, so the registered user and taxi state do not carry over.
     */
    @Before
    public void preparar() throws Exception { Entorno.preparar(); }

    /**
     * Stops the trip service so its polling does not run into the next test.
     */
    @After
    public void terminar() { if (servicio != null) servicio.destroy(); }

    // pedir un taxi lo guarda cifrado, pone el boton cancelar y abre la pantalla del viaje
    @Test
    public void pedirTaxiGuardaElTaxiYAbreElViaje() throws Exception {
        MainActivity actividad = pedirTaxi();
        SharedPreferences taxi = preferencias("preferencias_taxi");
        assertTrue(taxi.getBoolean("estado", false));
        // The test server assigns taxi 1, the one taxista updates.
        assertEquals(1, taxi.getInt("id", 0));
        // The driver name is saved encrypted with Entorno.key, so it only reads back after
        // decrypt.
        assertEquals("Juan Perez Lopez", AES.decrypt(Entorno.key, taxi.getString("nombre", "")));
        // During a trip the request button shows the cancel drawable.
        assertEquals(R.drawable.cancelar, fondo(actividad));
        assertEquals(TaxiActivity.class.getName(), shadowOf(actividad).getNextStartedActivity().getComponent().getClassName());
    }

    // sin punto de recogida, sin cuenta o sin taxis cerca no hay viaje
    @Test
    public void pedirTaxiSinPuntoSinCuentaOSinTaxisCerca() throws Exception {
        MainActivity invitado = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no pickup the position warning comes first; the account check is reached only once
        // a pickup exists.
        invitado.findViewById(R.id.pedirtaxi).performClick();
        assertEquals(invitado.getString(R.string.necesita_pos), ShadowToast.getTextOfLatestToast());
        invitado.obtenerMapa().escuchaClickLargo.onMapLongClick(RECOGIDA);
        invitado.findViewById(R.id.pedirtaxi).performClick();
        assertEquals(invitado.getString(R.string.necesita_registrarse), ShadowToast.getTextOfLatestToast());
        // Asking without an account also opens the side menu.
        assertTrue(menuAbierto(invitado));

        Entorno.acceder("6641234567", "secreto1");
        MainActivity actividad = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This pickup is far from the server's taxis, so the search finds none.
        actividad.obtenerMapa().escuchaClickLargo.onMapLongClick(new LatLng(32.40, -117.20));
        actividad.findViewById(R.id.pedirtaxi).performClick();
        Entorno.esperar(() -> "NO TAXIS DISPONIBLES".equals(ShadowToast.getTextOfLatestToast()));
        // A failed search saves no trip and leaves the button showing the request drawable.
        assertFalse(preferencias("preferencias_taxi").getBoolean("estado", false));
        assertEquals(R.drawable.pedirtaxi, fondo(actividad));
    }

    // pedir taxi durante el viaje lo cancela
    @Test
    public void pedirTaxiDuranteElViajeLoCancela() throws Exception {
        MainActivity actividad = pedirTaxi();
        // The same button now cancels, since a trip is under way.
        actividad.findViewById(R.id.pedirtaxi).performClick();
        Entorno.esperar(() -> "CANCELACION REALIZADA CON EXITO".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(preferencias("preferencias_taxi").getBoolean("estado", true));
        assertEquals(R.drawable.pedirtaxi, fondo(actividad));
        // Cancelling also removes the trip entry from the side menu.
        assertFalse(Entorno.entradasMenu(actividad).contains("Estado de viaje"));
    }

    // el servicio sigue el viaje: minutos, cerca y a bordo en el mapa y en la notificacion
    @Test
    public void seguirElViajeMuestraElTaxiYLasNotificaciones() throws Exception {
        MainActivity actividad = pedirTaxi();
        seguirViaje();
        // The first poll gives the time to pickup, shown both in the notification and as the taxi
        // marker's title.
        Entorno.esperar(() -> "Le falta 4 min para llegar.".equals(notificacion()));
        Marker taxi = marcador(actividad, R.mipmap.taxi);
        assertEquals("4 min", taxi.getTitle());
        // Moving the taxi next to the pickup turns the estimate into 1 min and the near message.
        taxista("LATITUD=32.5176&LONGITUD=-117.0336");
        Entorno.esperar(() -> "Esta cerca de usted".equals(notificacion()));
        assertEquals("1 min", taxi.getTitle());
        // With 3000 m and 120 s aboard, the notification reads 2min, 3.00Km and the $35 minimum.
        taxista("ABORDO=1&ACUMPOS=3000&ACUMTIME=120");
        Entorno.esperar(() -> "2min   3.00Km   $35".equals(notificacion()));
        assertEquals("DISFRUTE EL VIAJE", taxi.getTitle());
        // Once the passenger is aboard, the pickup marker is gone from the map.
        assertNull(marcador(actividad, R.mipmap.mp));
    }

    // Estado de viaje abre la pantalla del taxi con sus datos, su calificacion y el taximetro
    @Test
    public void estadoDeViajeMuestraElTaxiYElTaximetro() throws Exception {
        MainActivity actividad = pedirTaxi();
        // Consumes the TaxiActivity intent from the request, so the next one read comes from the
        // menu entry.
        shadowOf(actividad).getNextStartedActivity();
        Entorno.pulsarMenu(actividad, "Estado de viaje");
        TaxiActivity pantalla = Robolectric.buildActivity(TaxiActivity.class, shadowOf(actividad).getNextStartedActivity()).setup().get();
        assertEquals("Juan Perez Lopez", texto(pantalla, R.id.nombre_taxi));
        assertEquals("6645550101", texto(pantalla, R.id.telefono_taxi));
        assertEquals("BCN-1001", texto(pantalla, R.id.matricula_taxi));
        assertEquals("LIC-TIJ-0001", texto(pantalla, R.id.licencia_taxi));
        assertEquals("Nissan Tsuru blanco", texto(pantalla, R.id.descripcion_taxi));
        // The driver photo from the test server is 64 px wide.
        assertEquals(64, ((BitmapDrawable) ((ImageView) pantalla.findViewById(R.id.foto_taxi)).getDrawable()).getBitmap().getWidth());
        RatingBar calificacion = pantalla.findViewById(R.id.rating_taxi);
        // The rating loads in the background and the bar stays hidden until it arrives.
        Entorno.esperar(() -> calificacion.getVisibility() == View.VISIBLE);
        assertEquals(4.5f, calificacion.getRating(), 0.01f);

        // Posted before the service starts, so its first poll already reports the passenger
        // aboard.
        taxista("ABORDO=1&ACUMPOS=10000&ACUMTIME=600");
        seguirViaje();
        // 10000 m and 600 s give 10.00Km, 10min and $80 on the meter.
        Entorno.esperar(() -> "$80".equals(texto(pantalla, R.id.precio)));
        assertEquals("T:10min", texto(pantalla, R.id.tiempo));
        assertEquals("D:10.00Km", texto(pantalla, R.id.distancia));
        assertEquals("EL TAXISTA INDICA QUE USTED SE ENCUENTRA A BORDO", texto(pantalla, R.id.text_info_taxi));
        pantalla.findViewById(R.id.volve_mapa).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(pantalla).getNextStartedActivity().getComponent().getClassName());
    }

    // el taxista finaliza, la app cierra el viaje y la calificacion cambia la media del taxi
    @Test
    public void finalizarElViajeYCalificarAlTaxi() throws Exception {
        pedirTaxi();
        // The driver reports the finish together with the last distance and time.
        taxista("ABORDO=1&ACUMPOS=2000&ACUMTIME=120&FINALIZAR=1");
        seguirViaje();
        Entorno.esperar(() -> "EL VIAJE FINALIZO".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(preferencias("preferencias_taxi").getBoolean("estado", true));
        Entorno.esperar(() -> "El taxi indica que finalizo el viaje".equals(notificacion()));
        Dialog calificar = ShadowDialog.getLatestDialog();
        assertTrue(calificar instanceof C_dialog_calificar);
        // The dialog shows the charge for 2000 m in 120 s, the $35 minimum, with two decimals.
        assertEquals("$35.00", ((TextView) calificar.findViewById(R.id.costo)).getText().toString());
        ((RatingBar) calificar.findViewById(R.id.ratingBar_cal)).setRating(3.5f);
        calificar.findViewById(R.id.aceptar_cliente).performClick();
        Entorno.esperar(() -> !calificar.isShowing());
        // The server now averages the earlier 4.5 and the new 3.5 into 4.0.
        assertEquals("4.0", POST_GET.executePost("http://x/pruebas/calif_obten.php", "ID=1"));
    }

    // el taxista cancela, la pantalla del viaje lo dice y la app cierra el viaje
    @Test
    public void elTaxistaCancelaElViaje() throws Exception {
        MainActivity actividad = pedirTaxi();
        // The trip screen is open before the cancel, so its info text can be checked afterwards.
        TaxiActivity pantalla = Robolectric.buildActivity(TaxiActivity.class, shadowOf(actividad).getNextStartedActivity()).setup().get();
        taxista("CANCELADO=1");
        seguirViaje();
        Entorno.esperar(() -> "El TAXISTA CANCELO EL VIAJE PIDA OTRO POR FAVOR".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("EL TAXISTA CANCELO EL VIAJE PIDA OTRO POR FAVOR", texto(pantalla, R.id.text_info_taxi));
        assertFalse(preferencias("preferencias_taxi").getBoolean("estado", true));
        Entorno.esperar(() -> "El taxista canceló el viaje pida otro por favor".equals(notificacion()));
        // The button goes back to the request drawable once the trip is closed.
        assertEquals(R.drawable.pedirtaxi, fondo(actividad));
    }

    // Entra, marca el punto de recogida y pide un taxi hasta que se cierra el dialogo de busqueda
    private MainActivity pedirTaxi() throws Exception {
        // Registers and logs in this number, so the request is not refused as a guest.
        Entorno.acceder("6641234567", "secreto1");
        MainActivity actividad = Robolectric.buildActivity(MainActivity.class).setup().get();
        actividad.obtenerMapa().escuchaClickLargo.onMapLongClick(RECOGIDA);
        actividad.findViewById(R.id.pedirtaxi).performClick();
        // The searching dialog must be the latest one and showing right after the click.
        Dialog buscando = ShadowDialog.getLatestDialog();
        assertTrue(buscando instanceof C_dialog_buscando_taxi && buscando.isShowing());
        // Its closing marks the end of the search; callers then check what it saved.
        Entorno.esperar(() -> !buscando.isShowing());
        return actividad;
    }

    // El servicio del viaje con una ubicacion del telefono: consulta el estado cada 3 s
    private void seguirViaje() {
        // A new service each call, stored in servicio so terminar destroys it.
        servicio = Robolectric.buildService(GPSNETWORKService.class).create();
        Location ubicacion = new Location(LocationManager.GPS_PROVIDER);
        ubicacion.setLatitude(RECOGIDA.latitude);
        ubicacion.setLongitude(RECOGIDA.longitude);
        ubicacion.setTime(System.currentTimeMillis());
        // The simulated location sits on the pickup, giving the service a phone position.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(ubicacion);
    }

    // Lo que el taxista manda desde su lado sobre el taxi 1
    private static void taxista(String datos) {
        // The server answers "1" when it accepts a driver update; only taxi 1 is changed.
        assertEquals("1", POST_GET.executePost("http://x/pruebas/taxista.php", "ID=1&" + datos));
    }

    private static SharedPreferences preferencias(String nombre) {
        // MODE_PRIVATE is 0, so this opens the same files MainActivityTest reads.
        return RuntimeEnvironment.getApplication().getSharedPreferences(nombre, Context.MODE_PRIVATE);
    }

    private static String notificacion() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Trip notifications use id 1; null means none has been posted yet, which the
        // literal-first equals in the waits tolerates.
        Notification n = shadowOf(manager).getNotification(1);
        // String.valueOf turns a missing text into "null" rather than null.
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static Marker marcador(MainActivity actividad, int icono) {
        // Returns the first marker with the icon resource, or null when none has it.
        for (Marker m : actividad.obtenerMapa().marcadores) if (m.getIcon() != null && m.getIcon().recurso == icono) return m;
        return null;
    }

    private static int fondo(Activity actividad) {
        // The resource id the background drawable was created from, compared with R.drawable
        // values.
        return shadowOf(actividad.findViewById(R.id.pedirtaxi).getBackground()).getCreatedFromResId();
    }

    private static String texto(Activity actividad, int id) {
        return ((TextView) actividad.findViewById(id)).getText().toString();
    }

    private static boolean menuAbierto(Activity actividad) {
        // Ten rounds of drawing and idling let the drawer finish opening before its state is read.
        for (int i = 0; i < 10; i++) { Entorno.dibujar(actividad); ShadowLooper.idleMainLooper(); }
        return ((DrawerLayout) actividad.findViewById(R.id.drawer_layout)).isDrawerVisible(Gravity.START);
    }
}
