/*
 * Robolectric tests of trip sharing between two accounts, run against the server that Entorno
 * prepares. compartirViaje drives the sharing user's whole flow: login, long-click destination,
 * taxi request, menu entry and phone entry. The tests then check the success toast, phone
 * validation and contact picking, and the "0" and "-1" server answers. They also check the invitee
 * side, where a location update to GPSNETWORKService is followed by AceptarCompartirActivity, the
 * shared taxi marker and the notifications. Outcomes are observed by waiting on toasts, started
 * intents and notifications.
 */
package com.raltelor.welou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CompartirTest {
    /**
     * EXITO is compared with the toast text exactly, so it must match the app's message character
     * for character, accent included.
     */
    static final String INVITADO = "6644445566", EXITO = "Se envio la petición con exito";
    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void preparar() throws Exception {
        // Entorno.preparar runs before every test. The media info provider set next answers for
        // any data source, which the sound played by the sharing alert needs.
        Entorno.preparar();
        // el telefono tiene un sonido de notificacion
        ShadowMediaPlayer.setMediaInfoProvider(fuente -> new ShadowMediaPlayer.MediaInfo());
    }

    // el usuario con viaje lo comparte con el telefono escrito
    @Test
    public void compartirViajeConTelefonoEscrito() throws Exception {
        CompartirActivity compartir = compartirViaje();
        Entorno.esperar(() -> EXITO.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(compartir.isFinishing());
    }

    // telefono invalido, el telefono tomado de contactos y las respuestas "0" y sin conexion
    @Test
    public void compartirRevisaElTelefonoYLaRespuesta() throws Exception {
        // Only the invitee logs in here and no taxi is requested, so this account has no trip to
        // share.
        Entorno.acceder(INVITADO, "secreto2");
        CompartirActivity compartir = Robolectric.buildActivity(CompartirActivity.class).setup().get();
        EditText telefono = compartir.findViewById(R.id.telefono_usuario);
        telefono.setText("66412345");
        compartir.findViewById(R.id.si).performClick();
        assertEquals("Telefono debe tener 10 digitos", telefono.getError().toString());

        // Contactos is registered under the contacts authority so the pick result below resolves
        // through it. Its only number contains a hyphen and a space, and the assertion after the
        // result shows that the field keeps just the ten digits.
        ShadowContentResolver.registerProviderInternal("com.android.contacts", new Contactos());
        compartir.findViewById(R.id.contactos).performClick();
        // getNextStartedActivityForResult captures the pick request, and receiveResult answers it
        // with a phone data URI whose row id is 1.
        Intent elegir = shadowOf(compartir).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, elegir.getAction());
        shadowOf(compartir).receiveResult(elegir, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(Phone.CONTENT_URI, "1")));
        assertEquals("6641112233", telefono.getText().toString());

        // sin viaje el servidor responde "0": se cierra sin aviso de exito
        compartir.findViewById(R.id.si).performClick();
        Entorno.esperar(compartir::isFinishing);
        assertNotEquals(EXITO, ShadowToast.getTextOfLatestToast());

        // sin conexion ("-1") tampoco hay aviso de exito
        System.setProperty("welou.servidor", "http://127.0.0.1:1");
        CompartirActivity otra = Robolectric.buildActivity(CompartirActivity.class).setup().get();
        ((EditText) otra.findViewById(R.id.telefono_usuario)).setText(INVITADO);
        otra.findViewById(R.id.si).performClick();
        Entorno.esperar(otra::isFinishing);
        assertNotEquals(EXITO, ShadowToast.getTextOfLatestToast());
    }

    // el invitado recibe el aviso, acepta, ve el taxi del que comparte y el fin del viaje
    @Test
    public void aceptarViajeCompartido() throws Exception {
        // compartirViaje leaves the sharing user with a trip. Its stored taxi id is read before
        // the preferences are cleared, because the finish request at the end needs it.
        Entorno.esperar(compartirViaje()::isFinishing);
        SharedPreferences taxi = app.getSharedPreferences("preferencias_taxi", Context.MODE_PRIVATE);
        int idTaxi = taxi.getInt("id", 0);
        taxi.edit().clear().commit(); // el telefono del invitado no tiene viaje propio
        Entorno.acceder(INVITADO, "secreto2");
        GoogleMap mapa = Robolectric.buildActivity(MainActivity.class).setup().get().obtenerMapa();
        // The service is only created. The location pushed afterwards through the LocationManager
        // shadow reaches any listener the service registered in onCreate.
        ServiceController<GPSNETWORKService> servicio = Robolectric.buildService(GPSNETWORKService.class).create();
        Location ubicacion = new Location(LocationManager.GPS_PROVIDER);
        ubicacion.setLatitude(32.52);
        ubicacion.setLongitude(-117.03);
        ubicacion.setTime(System.currentTimeMillis());
        // A one-element array is used because the lambda can't assign a local; it holds the shadow
        // of the player created for the alert sound.
        ShadowMediaPlayer[] sonido = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((reproductor, sombra) -> sonido[0] = sombra);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(ubicacion);

        // esperarActividad drops other started intents until the accept screen's intent appears;
        // that intent then builds the screen.
        Intent aviso = esperarActividad(AceptarCompartirActivity.class);
        AceptarCompartirActivity aceptar = Robolectric.buildActivity(AceptarCompartirActivity.class, aviso).setup().get();
        assertEquals("Ana", ((TextView) aceptar.findViewById(R.id.nombre_compartir)).getText().toString());
        assertTrue(shadowOf((Vibrator) aceptar.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertEquals(ShadowMediaPlayer.State.STARTED, sonido[0].getState());
        aceptar.findViewById(R.id.si).performClick();
        Entorno.esperar(() -> "Exito".equals(ShadowToast.getTextOfLatestToast()));

        // The taxi marker must carry the en-route title, the sharing user's name in the snippet
        // and the taxi icon resource.
        Entorno.esperar(() -> mapa.marcadores.stream().anyMatch(m -> "El taxi va en camino".equals(m.getTitle())
                && "Por el usuario: Ana".equals(m.getSnippet()) && m.getIcon().recurso == R.mipmap.taxi));
        Entorno.esperar(() -> "El viaje a sido compartido correctamente".equals(textoNotificacion()));
        // The test finishes the trip itself by posting FINALIZAR for the stored taxi id;
        // obtenerURL redirects this call just like the app's own calls.
        POST_GET.executePost("http://servidor.example/pruebas/taxista.php", "ID=" + idTaxi + "&FINALIZAR=1");
        Entorno.esperar(() -> "El viaje a finalizado".equals(textoNotificacion()));
        servicio.destroy();
    }

    // sin invitacion "si" da "Error"; "no" cierra la pantalla y la pantalla de bloqueo vuelve
    @Test
    public void aceptarSinInvitacionDaErrorYNoCierra() throws Exception {
        Entorno.acceder(INVITADO, "secreto2");
        Intent aviso = new Intent(app, AceptarCompartirActivity.class).putExtra("NOMBRE", "Ana");
        AceptarCompartirActivity aceptar = Robolectric.buildActivity(AceptarCompartirActivity.class, aviso).setup().get();
        aceptar.findViewById(R.id.si).performClick();
        Entorno.esperar(() -> "Error".equals(ShadowToast.getTextOfLatestToast()) && aceptar.isFinishing());
        // A second screen checks the keyguard: while the screen is set up, a new KeyguardLock
        // reports disabled, and after destroy it reports enabled again.
        ActivityController<AceptarCompartirActivity> otra = Robolectric.buildActivity(AceptarCompartirActivity.class, aviso).setup();
        KeyguardManager.KeyguardLock bloqueo = app.getSystemService(KeyguardManager.class).newKeyguardLock("prueba");
        assertFalse(shadowOf(bloqueo).isEnabled());
        otra.get().findViewById(R.id.no).performClick();
        assertTrue(otra.get().isFinishing());
        // Under Robolectric, finish() alone doesn't run the lifecycle, so the controller drives
        // pause, stop and destroy.
        otra.pause().stop().destroy();
        assertTrue(shadowOf(bloqueo).isEnabled());
    }

    // Registra al invitado; el que comparte entra, pide un taxi en el mapa y lo comparte desde el menu
    private CompartirActivity compartirViaje() throws Exception {
        // The invitee logs in first and the sharing user second, so the map screen built next
        // belongs to the sharing user.
        Entorno.acceder(INVITADO, "secreto2");
        Entorno.acceder("6641112233", "secreto1");
        MainActivity actividad = Robolectric.buildActivity(MainActivity.class).setup().get();
        actividad.obtenerMapa().escuchaClickLargo.onMapLongClick(new LatLng(32.5175785, -117.033577));
        actividad.findViewById(R.id.pedirtaxi).performClick();
        esperarActividad(TaxiActivity.class);
        Entorno.pulsarMenu(actividad, "Compartir viaje");
        Intent intent = esperarActividad(CompartirActivity.class);
        CompartirActivity compartir = Robolectric.buildActivity(CompartirActivity.class, intent).setup().get();
        ((EditText) compartir.findViewById(R.id.telefono_usuario)).setText(INVITADO);
        compartir.findViewById(R.id.si).performClick();
        return compartir;
    }

    /**
     * Each getNextStartedActivity call removes one intent, so intents that don't match are dropped
     * while polling; the array lets the lambda hand back the match.
     */
    private Intent esperarActividad(Class<?> clase) throws InterruptedException {
        Intent[] iniciada = new Intent[1];
        Entorno.esperar(() -> {
            Intent i = shadowOf(app).getNextStartedActivity();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(clase.getName())) iniciada[0] = i;
            return iniciada[0] != null;
        });
        return iniciada[0];
    }

    private String textoNotificacion() {
        // Id 2 is the notification whose text the shared-trip checks read; null means nothing has
        // been posted under it yet.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2);
        return n == null ? null : n.extras.getString(Notification.EXTRA_TEXT);
    }

    // Los contactos del telefono: el contacto elegido y su numero
    static class Contactos extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * Every query returns the same one-row cursor with only the number column, whatever the
         * URI or selection; the other operations do nothing.
         */
        public Cursor query(Uri uri, String[] c, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{Phone.NUMBER});
            cursor.addRow(new Object[]{"664-111 2233"});
            return cursor;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
