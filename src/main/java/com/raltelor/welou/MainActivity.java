/*
 * Runs the main map screen of a taxi client: it places the rider's pickup and destination markers,
 * polls a server for nearby taxis, requests or cancels a ride, and follows the assigned taxi until
 * the trip ends. Two broadcast receivers feed it location fixes and trip-status updates. Timer
 * tasks make blocking POST calls off the main thread and report back through numbered Handler
 * messages, which change the dialog, toasts, drawer items and markers on the UI thread. The
 * boolean "estado" in the taxi preferences file marks an active trip, and many paths read it to
 * choose between requesting and cancelling, keeping or stopping the location service, and showing
 * or hiding nearby taxis. Profile and taxi details are kept in SharedPreferences after passing
 * through AES calls with a fixed key.
 */
package com.raltelor.welou;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mikepenz.iconics.typeface.FontAwesome;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.accountswitcher.AccountHeader;
import com.mikepenz.materialdrawer.accountswitcher.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileSettingDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.model.SectionDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

/**
 * Activity that hosts the map, the three search boxes, the ride button and the side drawer. It
 * implements the connection-failure listener so that it can pass itself to enableAutoManage in
 * onCreate.
 */
public class MainActivity extends FragmentActivity implements GoogleApiClient.OnConnectionFailedListener
{
    /**
     * Intent action registered for receiver_estado_viaje. Its onReceive reads the matching extras
     * (aceptado, finalizar, latitud, longitud, nomcomp, compartir, tarifa and the accumulators).
     */
    public final static String BROADCAST_ESTADO_VIAJE = "ESTADO_VIAJE";
    /**
     * Intent action registered for receiver_gps, whose extras carry latitud, longitud and
     * proveedor.
     */
    public final static String BROADCAST_GPS = "GPS_NETWORK";
    private Context context;
    private NotificationManager ntfm;
    private final boolean debug = true;
    MostrarNotificacion notific = null;
    /**
     * Draws the nearby-taxi markers for handler message 1. It is built in onCreate after the map
     * is obtained, so it works on the same GoogleMap instance as the rest of the activity.
     */
    DibujarMarcador dibujar;

    /**
     * Client identifier sent as ID in every server request. "0" means no logged-in user, and both
     * pedirTaxi and the logout item refuse to contact the server while it stays "0". onCreate
     * replaces it with the stored id once the login flags are all set.
     */
    private String ID = "0";
    /**
     * Name of the SharedPreferences file that holds the rider's profile, the login flags and the
     * saved pickup point. The key constants that follow are looked up in that file.
     */
    private static final String preferencias_usuario = "preferencias_usuario";
    private static final String nombre_usuario = "nombre";
    private static final String correo_usuario = "correo";
    private static final String telefono_usuario = "telefono";
    private static final String foto_usuario = "foto";
    private static final String latitud_usuario = "latitud";
    private static final String longitud_usuario = "longitud";
    private static final String log_usuario = "log";
    private static final String id = "id";
    private static final String estado_usuario = "estado";
    private static final String pass_usuario = "pass";
    /**
     * ServerRegistroOK, ServerRegistroSMSOK and log_usuario must all be true before onCreate loads
     * the stored profile and ID. Logout sets all three back to false.
     */
    private static final String ServerRegistroOK = "ServerRegistroOK";
    private static final String ServerRegistroSMSOK = "ServerRegistroSMSOK";
    /**
     * Key passed to every AES.encrypt and AES.decrypt call here. Values written with it must be
     * read back with the same string.
     */
    private static final String key = "ABCDEF0123456789";

    /**
     * Southwest and northeast corners handed to all three PlaceAutocompleteAdapter instances
     * created in onCreate.
     */
    private static final LatLngBounds BOUNDS_TIJUANA = new LatLngBounds(
            new LatLng(32.39, -117.13), new LatLng(32.57, -116.80));

    /**
     * Places API client shared by the three adapters and by the getPlaceById calls in the
     * item-click listeners. enableAutoManage ties its connect and disconnect to this activity's
     * lifecycle.
     */
    protected GoogleApiClient mapa_GoogleApiClient;

    /**
     * Set once in onCreate from the map fragment. Every marker, camera and click-listener call in
     * the activity goes through it.
     */
    private GoogleMap mapa = null;

    private CameraPosition position;

    /**
     * auto_comp_dir moves only the pickup marker. auto_comp_miposicion moves the pickup and
     * redraws the route. auto_comp_midestino sets the destination. The last two are also handed to
     * DibujarRuta.
     */
    private AutoCompleteTextView auto_comp_dir, auto_comp_midestino, auto_comp_miposicion;

    private TextView text_costo_viaje;
    /**
     * One adapter per search box. Each click listener reads the chosen item back from its own
     * adapter by position.
     */
    private PlaceAutocompleteAdapter mAdapter, Adapter_midestino, Adapter_miposicion;

    private ImageButton menu, pedirtaxi, miposicion;

    /**
     * Four independent timers: timer_pedir_t repeats the ride request, timer_cancelar_t the
     * cancellation, timer_salir the logout, and timer_dibujar the nearby-taxi poll. A null field
     * means no schedule is running. Each task that ends its own loop cancels its timer and sets
     * the field back to null, so the next call can create a new one.
     */
    private Timer timer_pedir_t, timer_cancelar_t, timer_salir, timer_dibujar;
    public ObtenerJSONURL jsonurl;
    /**
     * Created in onCreate on the main thread, so messages sent from timer tasks and worker threads
     * are handled on the UI thread. This is the only path those threads use for dialogs, toasts
     * and drawer changes.
     */
    private Handler handler;

    /**
     * sharedpreferences_taxi holds the assigned taxi and the active-trip flag "estado".
     * sharedpreferences_usuario holds the rider profile, the login flags and the saved pickup
     * point.
     */
    private SharedPreferences sharedpreferences_taxi, sharedpreferences_usuario;

    /**
     * Keys for the taxi file. Several names (nombre, telefono, foto, latitud, longitud) repeat
     * keys of the rider file. They do not collide because the two files are separate.
     */
    private static final String preferencias_taxi = "preferencias_taxi";
    private static final String nombre_taxi = "nombre";
    private static final String licencia_taxi = "licencia";
    private static final String telefono_taxi = "telefono";
    private static final String matricula = "matricula";
    private static final String descripcion_taxi = "descripcion";
    private static final String foto_taxi = "foto";
    private static final String aceptado = "aceptado";
    private static final String latitud_taxi = "latitud";
    private static final String longitud_taxi = "longitud";
    /**
     * Written as 0 when pedirTaxi stores a newly assigned taxi.
     */
    private static final String viaje_finalizado = "viaje_finalizado";

    /**
     * Rebuilt from scratch on every trip-status broadcast, so only the latest update is kept.
     */
    private EstadoViaje estadoviaje = null;
    /**
     * Written by background timer tasks and read by handler message 1 on the UI thread. Each task
     * sets it to null before its request and then assigns the parsed result.
     */
    List<taxi> taxilist = new ArrayList<taxi>();

    /**
     * Progress dialog shown while a ride request is pending. Handler messages 2, 3 and 4 act only
     * while it is showing.
     */
    private C_dialog_buscando_taxi dialog;
    private C_dialog_calificar dialog_calificar;

    /**
     * Kept so the dialog's back key, onBackPressed and onDestroy can call cancelarPOST on an
     * in-flight request. The request task sets it to null once it has a reply.
     */
    private POST_GET post_pedir_taxi;

    IProfile profile;

    private AccountHeader headerMenu = null;
    private Drawer Menu = null;

    private Intent intent_foto;


    /**
     * Each start or stop of GPSNETWORKService builds a fresh Intent, so this field only holds the
     * most recent one.
     */
    private Intent servicio_GPS_NETWORK = null;
    /**
     * Pickup, destination and assigned-taxi markers, each null while absent from the map. The
     * route and cost are recomputed only while both pickup and destination exist.
     */
    private Marker marcador_usuario = null, marcador_destino = null, marcador_taxi = null;
    /**
     * latitud and longitud are the pickup sent to the server. latitud_gps and longitud_gps are the
     * last fix from receiver_gps, and 0.0 for both means no fix has arrived yet.
     */
    private Double latitud = 0.0, longitud = 0.0, latitud_gps = 0.0, longitud_gps = 0.0;
    /**
     * Decrypted profile values. They stay null until onCreate finds a completed login, and they
     * feed the drawer header and the logout request.
     */
    private String NOMBRE, CORREO, TELEFONO, PASS;
    private LocationManager accederGPS;
    private LocationListener gps;
    /**
     * When true, the next location broadcast moves the pickup marker to the fix. receiver_gps
     * clears it afterwards so that later fixes do not override a point the rider chose. gps() sets
     * it and a long press clears it.
     */
    private boolean mark_gps = true;
    private static DecimalFormat df2 = new DecimalFormat(".");

    /**
     * Registered for BROADCAST_GPS without a scheduler, so onReceive runs on the main thread and
     * may touch the map directly.
     */
    private BroadcastReceiver receiver_gps = new BroadcastReceiver(){
        private String proveedor;
        private Bundle bundle;
        private Double b_latitud = 0.0, b_longitud = 0.0;

        public void onReceive(Context context, Intent intent){
            bundle = intent.getExtras();
            b_latitud = bundle.getDouble("latitud");
            b_longitud = bundle.getDouble("longitud");
            proveedor = bundle.getString("proveedor");

            // The newest fix is stored even when the marker is not moved, so a later press of the
            // location button can jump straight to it.
            latitud_gps = b_latitud;
            longitud_gps = b_longitud;
            // The marker follows a fix only when mark_gps asks for it and never during an active
            // trip, because the pickup must stay where the taxi was ordered.
            if (mark_gps && !sharedpreferences_taxi.getBoolean("estado", false)){
            latitud = b_latitud;
            longitud = b_longitud;
            LatLng point = new LatLng(b_latitud, b_longitud);
            // Whether the marker is new or moved, the camera recentres on the fix at zoom 15.
            if (marcador_usuario == null){
                marcador_usuario = mapa.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.mipmap.mp)).position(point));
                position = mapa.getCameraPosition();
                CameraPosition.Builder builder = new CameraPosition.Builder();
                builder.zoom(15);
                builder.target(point);
                mapa.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
            }else{
                marcador_usuario.setPosition(point);
                mapa.getCameraPosition();
                CameraPosition.Builder builder = new CameraPosition.Builder();
                builder.zoom(15);
                builder.target(point);
                mapa.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
            }
            // Cleared so that only the first fix after startup, or after a press of the location
            // button, moves the marker.
            mark_gps = false;
            }
        }
    };

    /**
     * Turns each trip-status broadcast into an EstadoViaje and then, in order, handles a
     * cancellation, a finished trip and a shared-trip reset, and finally redraws the taxi and
     * pickup markers. Bundle getters return 0 or 0.0 for missing numeric extras, so an absent flag
     * reads as off.
     */
    private BroadcastReceiver receiver_estado_viaje = new BroadcastReceiver(){
        private Bundle bundle;
        private Double b_latitud = 0.0, b_longitud = 0.0, distancia = 0.0;

        // Runs on the main thread, like receiver_gps. The network calls are therefore moved into
        // worker threads, and UI changes from those threads go through the handler or
        // runOnUiThread.
        public void onReceive(Context context, Intent intent){
            estadoviaje = new EstadoViaje();
            bundle = intent.getExtras();
            estadoviaje.agregarAceptado(bundle.getInt("aceptado"));
            estadoviaje.agregarFinalizar(bundle.getInt("finalizar"));
            estadoviaje.agregarLongitud(bundle.getDouble("longitud"));
            estadoviaje.agregarPeticion(bundle.getInt("peticion"));
            estadoviaje.agregarLatitud(bundle.getDouble("latitud"));
            estadoviaje.agregarCancelar(bundle.getInt("cancelado"));
            estadoviaje.agregarAbordo(bundle.getInt("abordo"));
            estadoviaje.agregarNomComp(bundle.getString("nomcomp"));
            estadoviaje.agregarCompartir(bundle.getInt("compartir"));
            estadoviaje.agregarAcumtime(bundle.getDouble("acumtime"));
            estadoviaje.agregarAcumtimeparado(bundle.getDouble("acumtimeparado"));
            estadoviaje.agregarAcumpos(bundle.getDouble("acumpos"));
            estadoviaje.agregarAcumtimeandando(bundle.getDouble("acumtimeandando"));
            estadoviaje.agregarTarifa(bundle.getDouble("tarifa"));
            distancia = bundle.getDouble("DISTANCIA");
            Log.e("APP", "ESTADO_VIAJE");

            // The minutes shown on the taxi marker are DISTANCIA divided by 0.2, truncated, plus
            // one. For example, DISTANCIA 1.0 gives 5.0 and a title of "6 min", and 0.3 gives 1.5
            // and "2 min".
            final Double dist = distancia/0.2;

            if(estadoviaje.obtenerAceptado() ==1 && sharedpreferences_taxi.getBoolean("estado", false)==false){
            }
            // A cancel flag makes a worker thread confirm the cancellation with PETICION=3 at the
            // current pickup. A reply of "1" clears the trip flag, removes the taxi marker
            // (message 7), restores both button images and shows the driver-cancelled notice
            // (message 8). Any other reply sends message 2, which only shows a toast if the
            // request dialog is open.
            if (estadoviaje.obtenerCancelar()==1 ){
                Thread th = new Thread(){
                    public void run(){
                        String json = POST_GET.executePost("http://taxi-server.example/pruebas/serv_client_del25oct.php", "ID=" + ID + "&LONGITUD=" + String.valueOf(longitud) + "&LATITUD=" + String.valueOf(latitud) + "&PETICION=" + "3");
                        if (json.contentEquals("1")) {
                            SharedPreferences.Editor editor = sharedpreferences_taxi.edit();
                            editor.putBoolean("estado", false);
                            editor.commit();
                            handler.sendEmptyMessage(7);
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    findViewById(R.id.pedirtaxi).setBackgroundResource(R.drawable.pedirtaxi);
                                    findViewById(R.id.miposicion).setBackgroundResource(R.drawable.miposicion);
                                }
                            });
                            handler.sendEmptyMessage(8);
                        } else {
                            handler.sendEmptyMessage(2);
                        }
                    }
                };
                th.start();
            }

            // A finished flag on the rider's own trip (NomComp containing "0") reports completion
            // with CLID. Line breaks and spaces are stripped from the reply before comparing, so a
            // padded reply such as " 10\n" still matches "10".
            if (estadoviaje.obtenerFinalizar()==1 && estadoviaje.obtenerNomComp().contains("0")){
                Thread th = new Thread(){
                    public void run(){
                        String json = POST_GET.executePost("http://taxi-server.example/pruebas/finalizar.php", "CLID=" + ID);
                        json = json.replace("\n", "").replace("\r", "").replace(" ", "");
                        Log.e("APPTTTTTTTTTTTTTTTTTTTT", json+"YA11111111111");
                        // Success clears the trip flag, removes the taxi marker, restores the
                        // buttons and then shows the trip-finished toast through message 9.
                        if (json.contentEquals("10")) {
                            Log.e("APPTTTTTTTTTTTTTTTTTTTT", json+"YA2222222222");
                            SharedPreferences.Editor editor = sharedpreferences_taxi.edit();
                            editor.putBoolean("estado", false);
                            editor.commit();
                            handler.sendEmptyMessage(7);
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    findViewById(R.id.pedirtaxi).setBackgroundResource(R.drawable.pedirtaxi);
                                    findViewById(R.id.miposicion).setBackgroundResource(R.drawable.miposicion);
                                }
                            });
                            handler.sendEmptyMessage(9);
                        } else {
                            handler.sendEmptyMessage(2);
                        }
                    }
                };
                th.start();
                // These run right after the thread starts, without waiting for its reply. The
                // rating dialog therefore opens with the broadcast's fare whatever the server
                // answers.
                taximetro(estadoviaje.obtenerAcumpos(), estadoviaje.obtenerAcumtime());
                dialog_calificar = new C_dialog_calificar(MainActivity.this, R.style.cust_dialog, estadoviaje.obtenerTarifa());
                dialog_calificar.show();
            }

            // Shared-trip state 3, or state 2 while not yet accepted, removes the taxi marker and
            // restarts nearby-taxi polling through message 7. That message is handled on the main
            // thread after this onReceive returns, so it runs after the marker branches below.
            if (estadoviaje.obtenerCompartir()==3){
                handler.sendEmptyMessage(7);
            }
            if (estadoviaje.obtenerCompartir()==2 && estadoviaje.obtenerAceptado()==0){
                handler.sendEmptyMessage(7);
            }
            // Three mutually exclusive marker branches, each needing a non-zero taxi position: the
            // rider's own trip (NomComp contains "0"), a shared trip in state 2 and a shared trip
            // in state 3. The pickup comes from the floats saved when the taxi was assigned, not
            // from the live fix.
            if (estadoviaje.obtenerLatitud() != 0 && estadoviaje.obtenerLongitud() != 0 && estadoviaje.obtenerNomComp().contains("0")){
                LatLng point_taxi = new LatLng(estadoviaje.obtenerLatitud(), estadoviaje.obtenerLongitud());
                LatLng point_usuario = new LatLng(sharedpreferences_usuario.getFloat(latitud_usuario, 0), sharedpreferences_usuario.getFloat(longitud_usuario, 0));
                // Once the rider is aboard, the pickup marker is removed and only the taxi is
                // shown.
                if(estadoviaje.obtenerAbordo()==1){
                    if (marcador_usuario != null) {
                        marcador_usuario.remove();
                        marcador_usuario = null;
                    }
                    // The camera recentres on the taxi only when its marker is first created.
                    // Later broadcasts move the marker and refresh its info window without moving
                    // the camera.
                    if (marcador_taxi == null){
                        marcador_taxi = mapa.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.mipmap.taxi)).position(point_taxi).title("DISFRUTE EL VIAJE"));
                        marcador_taxi.showInfoWindow();
                        position = mapa.getCameraPosition();
                        CameraPosition.Builder builder = new CameraPosition.Builder();
                        builder.zoom(15);
                        builder.target(point_taxi);
                        mapa.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
                    }else{
                        marcador_taxi.setPosition(point_taxi);
                        marcador_taxi.setTitle("DISFRUTE EL VIAJE");
                        marcador_taxi.showInfoWindow();
                    }
                }else {
                    // Before boarding, both the pickup and the taxi are shown, with the taxi
                    // titled by the minutes estimate.
                    if (marcador_usuario == null) {
                        marcador_usuario = mapa.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.mipmap.mp)).position(point_usuario));
                    } else {
                        marcador_usuario.setPosition(point_usuario);
                    }
                    if (marcador_taxi == null) {
                        marcador_taxi = mapa.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.mipmap.taxi)).position(point_taxi).title(dist.intValue() + 1 + " min"));
                        marcador_taxi.showInfoWindow();
                        position = mapa.getCameraPosition();
                        CameraPosition.Builder builder = new CameraPosition.Builder();
                        builder.zoom(15);
                        builder.target(point_taxi);
                        mapa.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
                    } else {
                        Log.e("APP", "INFOWINDOW");
                        marcador_taxi.setPosition(point_taxi);
                        marcador_taxi.setTitle(dist.intValue() + 1 + " min");
                        marcador_taxi.showInfoWindow();
                    }
                }
            } else if (estadoviaje.obtenerLatitud() != 0 && estadoviaje.obtenerLongitud() != 0 && estadoviaje.obtenerCompartir()==2 && !estadoviaje.obtenerNomComp().contains("0") ){
                // Shared trip in state 2: the title or snippet names the other rider from NomComp
                // instead of showing the minutes estimate.
                LatLng point_taxi = new LatLng(estadoviaje.obtenerLatitud(), estadoviaje.obtenerLongitud());
                LatLng point_usuario = new LatLng(sharedpreferences_usuario.getFloat(latitud_usuario, 0), sharedpreferences_usuario.getFloat(longitud_usuario, 0));
                // Aboard, the taxi marker says the other rider is on board. Otherwise it says the
                // taxi is on its way for that rider.
                if(estadoviaje.obtenerAbordo()==1){
                    if (marcador_taxi == null){
                        marcador_taxi = mapa.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.mipmap.taxi)).position(point_taxi).title(estadoviaje.obtenerNomComp()).snippet("Se encuentra a bordo"));
                        marcador_taxi.showInfoWindow();
                        position = mapa.getCameraPosition();
                        CameraPosition.Builder builder = new CameraPosition.Builder();
                        builder.zoom(15);
                        builder.target(point_taxi);
                        mapa.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
                    } else {
                        marcador_taxi.setPosition(point_taxi);
                        marcador_taxi.showInfoWindow();
                        marcador_taxi.setTitle(estadoviaje.obtenerNomComp());
                        marcador_taxi.setSnippet("Se encuentra a bordo");
                    }
                }else {
                    if (marcador_taxi == null){
                        marcador_taxi = mapa.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.mipmap.taxi)).position(point_taxi).title("El taxi va en camino").snippet("Por el usuario: " + estadoviaje.obtenerNomComp()));
                        marcador_taxi.showInfoWindow();
                        position = mapa.getCameraPosition();
                        CameraPosition.Builder builder = new CameraPosition.Builder();
                        builder.zoom(15);
                        builder.target(point_taxi);
                        mapa.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
                    } else {
                        Log.e("APP", "INFOWINDOW");
                        marcador_taxi.setPosition(point_taxi);
                        marcador_taxi.showInfoWindow();
                    }
                }
            }else if (estadoviaje.obtenerLatitud() != 0 && estadoviaje.obtenerLongitud() != 0 && estadoviaje.obtenerCompartir()==3 ){
                // Shared trip in state 3 uses the same layout, with a snippet saying the shared
                // trip has ended.
                LatLng point_taxi = new LatLng(estadoviaje.obtenerLatitud(), estadoviaje.obtenerLongitud());
                LatLng point_usuario = new LatLng(sharedpreferences_usuario.getFloat(latitud_usuario, 0), sharedpreferences_usuario.getFloat(longitud_usuario, 0));
                if(estadoviaje.obtenerAbordo()==1){
                    if (marcador_taxi == null){
                        marcador_taxi = mapa.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.mipmap.taxi)).position(point_taxi).title(estadoviaje.obtenerNomComp()).snippet("El viaje compartido finalizo"));
                        marcador_taxi.showInfoWindow();
                        position = mapa.getCameraPosition();
                        CameraPosition.Builder builder = new CameraPosition.Builder();
                        builder.zoom(15);
                        builder.target(point_taxi);
                        mapa.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
                    } else {
                        marcador_taxi.setPosition(point_taxi);
                        marcador_taxi.showInfoWindow();
                        marcador_taxi.setTitle(estadoviaje.obtenerNomComp());
                        marcador_taxi.setSnippet("El viaje compartido finalizo");
                    }
                }else {
                    if (marcador_taxi == null){
                        marcador_taxi = mapa.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.mipmap.taxi)).position(point_taxi).title("El taxi va en camino").snippet("Por el usuario: " + estadoviaje.obtenerNomComp()));
                        marcador_taxi.showInfoWindow();
                        position = mapa.getCameraPosition();
                        CameraPosition.Builder builder = new CameraPosition.Builder();
                        builder.zoom(15);
                        builder.target(point_taxi);
                        mapa.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
                    } else {
                        Log.e("APP", "INFOWINDOW");
                        marcador_taxi.setPosition(point_taxi);
                        marcador_taxi.showInfoWindow();
                    }
                }
            }


        }
    };


    /**
     * Order matters here. Both preference files must be loaded before any "estado" check, the map
     * and the search box must exist before gps(), and the handler must be assigned before
     * dibujarTaxi() starts a timer that posts to it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since a window feature cannot be requested after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        context = this;
        ntfm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        auto_comp_dir = (AutoCompleteTextView) findViewById(R.id.auto_complete_direccion);
        auto_comp_midestino = (AutoCompleteTextView) findViewById(R.id.autoComplete_midestino);
        auto_comp_miposicion = (AutoCompleteTextView) findViewById(R.id.autoComplete_miposicion);

        text_costo_viaje = (TextView)findViewById(R.id.text_costo);

        pedirtaxi = (ImageButton)findViewById(R.id.pedirtaxi);

        sharedpreferences_usuario = getSharedPreferences(preferencias_usuario, Context.MODE_PRIVATE);
        sharedpreferences_taxi = getSharedPreferences(preferencias_taxi, Context.MODE_PRIVATE);

        // The substring keeps the first five characters, "WELO ", and logs them. That value
        // contains "WELO", so the second log always runs too.
        String test1 = "WELO TAXI MI CONFIANZA";
        test1 = test1.substring(0, 5);
        Log.e("WELO", test1);
        if(test1.contains("WELO")) Log.e("WELO", test1);

        // A trip still marked active from an earlier session restarts the location service
        // immediately.
        if ((sharedpreferences_taxi.getBoolean("estado", false)) == true) {
            servicio_GPS_NETWORK = new Intent(this, GPSNETWORKService.class);
            startService(servicio_GPS_NETWORK);
        }

        // getMap() may return null, hence the check. The camera starts over central Tijuana at
        // zoom 10 before any fix arrives.
        mapa = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapa)).getMap();
        if (mapa != null){
            mapa.getUiSettings().setMyLocationButtonEnabled(false);
            mapa.setMyLocationEnabled(false);
            LatLng tijuana = new LatLng(32.5175785, -117.033577);
            position = new CameraPosition.Builder().target(tijuana).zoom(10).build();
            CameraUpdate camUpd = CameraUpdateFactory.newCameraPosition(position);
            mapa.animateCamera(camUpd);
        }

        // enableAutoManage with client id 0 reports connection failures to onConnectionFailed on
        // this activity.
        mapa_GoogleApiClient = new GoogleApiClient
                .Builder(this)
                .enableAutoManage(this, 0, this)
                .addApi(Places.GEO_DATA_API)
                .build();

        // Runs after the map, the search box and both preference files are set, because gps()
        // reads all of them. With no fix yet, it only starts the service and sets mark_gps, so
        // receiver_gps places the marker later.
        gps();

        // Each search box gets its own adapter over the same client and bounds, with a null
        // filter.
        mAdapter = new PlaceAutocompleteAdapter(this, R.layout.lista,
                mapa_GoogleApiClient, BOUNDS_TIJUANA, null);
        auto_comp_dir.setAdapter(mAdapter);
        auto_comp_dir.setOnItemClickListener(mAutocompleteClickListener);

        Adapter_midestino = new PlaceAutocompleteAdapter(this, R.layout.lista,
                mapa_GoogleApiClient, BOUNDS_TIJUANA, null);
        auto_comp_midestino.setAdapter(Adapter_midestino);
        auto_comp_midestino.setOnItemClickListener(AutocompleteClickListenerDestino);

        Adapter_miposicion = new PlaceAutocompleteAdapter(this, R.layout.lista,
                mapa_GoogleApiClient, BOUNDS_TIJUANA, null);
        auto_comp_miposicion.setAdapter(Adapter_miposicion);
        auto_comp_miposicion.setOnItemClickListener(AutocompleteClickListenerPosicion);

        // Pressing back while the dialog is up stops the repeating request and aborts the pending
        // POST before dismissing. Any other key is left to the dialog by returning false.
        dialog = new C_dialog_buscando_taxi(this, R.style.cust_dialog);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean handled = false;
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (timer_pedir_t != null) {
                        timer_pedir_t.cancel();
                        timer_pedir_t = null;
                        Log.e("MainActivity", "TIMER STOP PT");
                    }
                    if (post_pedir_taxi != null) post_pedir_taxi.cancelarPOST();
                    dialog.dismiss();
                    handled = true;
                }
                return handled;
            }
        });

        miposicion = (ImageButton)findViewById(R.id.miposicion);
        menu = (ImageButton)findViewById(R.id.menu);

        // Restores the button image from the trip flag. With an active trip, the pickup marker is
        // rebuilt from the saved floats, because receiver_gps will not move it while the flag is
        // set.
        if ((sharedpreferences_taxi.getBoolean("estado", false)) == false) {
            pedirtaxi.setBackgroundResource(R.drawable.pedirtaxi);
            miposicion.setBackgroundResource(R.drawable.miposicion);
        } else {
            pedirtaxi.setBackgroundResource(R.drawable.cancelar);
            if(marcador_usuario == null) {
                marcador_usuario = mapa.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.mipmap.mp)).position(new LatLng(sharedpreferences_usuario.getFloat(latitud_usuario, 0), sharedpreferences_usuario.getFloat(longitud_usuario, 0))));
            }else{
                marcador_usuario.setPosition(new LatLng(sharedpreferences_usuario.getFloat(latitud_usuario, 0), sharedpreferences_usuario.getFloat(longitud_usuario, 0)));
            }
        }

        // Both receivers are registered once here and unregistered in onDestroy. Keep the pair
        // balanced, since unregisterReceiver throws for a receiver that is not registered.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BROADCAST_GPS);
        registerReceiver(receiver_gps, filter);

        IntentFilter filter_viaje = new IntentFilter();
        filter_viaje.addAction(BROADCAST_ESTADO_VIAJE);
        registerReceiver(receiver_estado_viaje, filter_viaje);

        // NOMBRE and CORREO are still unset at this point. This profile, with the stock picture,
        // is what the header shows unless the block below replaces it.
        profile = new ProfileDrawerItem().withName(NOMBRE).withEmail(CORREO).withIcon(getResources().getDrawable(R.drawable.foto));
        try {
            // If a decrypt throws, the fields not yet assigned keep their defaults. ID is read
            // last, so it stays "0" unless every earlier decrypt succeeded.
            if ( sharedpreferences_usuario.getBoolean(ServerRegistroOK, false) == true && sharedpreferences_usuario.getBoolean(ServerRegistroSMSOK, false) == true && sharedpreferences_usuario.getBoolean(log_usuario, false) == true   ){    //Existe registros de usuarios
                NOMBRE = AES.decrypt(key, sharedpreferences_usuario.getString(nombre_usuario, "nombre"));
                CORREO = AES.decrypt(key, sharedpreferences_usuario.getString(correo_usuario, "email"));
                TELEFONO = AES.decrypt(key, sharedpreferences_usuario.getString(telefono_usuario, "telefono"));
                PASS = AES.decrypt(key, sharedpreferences_usuario.getString(pass_usuario, "0"));
                ID = AES.decrypt(key, sharedpreferences_usuario.getString(id, "0"));
                // The photo is stored as text, with "0" meaning none. A stored photo goes through
                // TaxiActivity.dBase64 and the resulting bitmap becomes the header icon.
                if (!sharedpreferences_usuario.getString(foto_usuario, "0").contentEquals("0")) {
                    final Bitmap bitmap_foto_usuario = TaxiActivity.dBase64(sharedpreferences_usuario.getString(foto_usuario, "0"));
                    profile = new ProfileDrawerItem().withName(NOMBRE).withEmail(CORREO).withIcon(bitmap_foto_usuario);
                } else {
                    profile = new ProfileDrawerItem().withName(NOMBRE).withEmail(CORREO).withIcon(getResources().getDrawable(R.drawable.foto));
                }
            }
        } catch (Exception e) {
            Log.e("MainActivity Carga DU", "Error=" + e.getMessage());
        }

        // The header holds the rider profile plus two action entries. Identifier 1 (camera) starts
        // request code 2 and identifier 2 (gallery) starts request code 1, which matches the two
        // branches of onActivityResult.
        headerMenu = new AccountHeaderBuilder()
                .withActivity(this)
                .withCompactStyle(true)
                .withThreeSmallProfileImages(true)
                .withSelectionListEnabled(true)
                .withHeaderBackground(R.drawable.header)
                .addProfiles(
                        profile,
                        new ProfileSettingDrawerItem().withName("Agregar foto de cámara").withIcon(FontAwesome.Icon.faw_camera_retro).withIdentifier(1),
                        new ProfileSettingDrawerItem().withName("Agregar foto de galeria").withIcon(FontAwesome.Icon.faw_file_picture_o).withIdentifier(2)
                )
                .withOnAccountHeaderListener(new AccountHeader.OnAccountHeaderListener() {
                    @Override
                    public boolean onProfileChanged(View view, IProfile profile, boolean currentProfile) {
                        // identificador 1: camara, identificador 2: galeria
                        if (profile instanceof IDrawerItem && ((IDrawerItem) profile).getIdentifier() == 1){
                            startActivityForResult(Foto.Camara(), 2);
                        }else
                        if (profile instanceof IDrawerItem && ((IDrawerItem) profile).getIdentifier() == 2){
                            startActivityForResult(Foto.Galeria(), 1);
                        }
                        // false if you have not consumed the event and it should close the drawer
                        return false;
                    }
                })
                .withSavedInstance(savedInstanceState)
                .build();


        // Guest drawer. Identifiers 1 to 6 are listed here, and 7, 8 and 9 are added only for a
        // logged-in rider, either below or by handler message 4.
        Menu = new DrawerBuilder()
                .withActivity(this)
                .withTranslucentStatusBar(false)
                .withAccountHeader(headerMenu) //set the AccountHeader we created earlier for the header
                .addDrawerItems(
                        new PrimaryDrawerItem().withName(R.string.drawer_crear_cuenta).withIcon(FontAwesome.Icon.faw_user).withIdentifier(1).withCheckable(false),
                        new PrimaryDrawerItem().withName(R.string.drawer_acceder).withIcon(FontAwesome.Icon.faw_sign_in).withIdentifier(2).withCheckable(false),
                        new PrimaryDrawerItem().withName(R.string.drawer_sms).withIcon(FontAwesome.Icon.faw_angle_double_right).withIdentifier(3).withCheckable(false),
                            new SectionDrawerItem().withName(R.string.drawer_informacion_general),
                        new SecondaryDrawerItem().withName(R.string.drawer_ayuda).withIcon(FontAwesome.Icon.faw_question).withIdentifier(4).withCheckable(false),
                        new SecondaryDrawerItem().withName(R.string.drawer_terminos).withIcon(FontAwesome.Icon.faw_gavel).withIdentifier(5).withCheckable(false),
                        new SecondaryDrawerItem().withName(R.string.drawer_contacto).withIcon(FontAwesome.Icon.faw_bullhorn).withIdentifier(6).withCheckable(false)
                ) // add the items we want to use with our Drawer
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(AdapterView<?> parent, View view, int position, long id, IDrawerItem drawerItem) {
                        // Identifiers 1, 2, 3, 8 and 9 open another activity, 5 and 6 show a
                        // dialog, 7 starts logout, and 4 does nothing.
                        if (null != drawerItem) {
                            Intent i = null;
                            if (drawerItem.getIdentifier() == 1) {
                                i = new Intent(MainActivity.this, RegistroActivity.class);
                            } else if (drawerItem.getIdentifier() == 2) {
                                i = new Intent(MainActivity.this, AccederActivity.class);
                            } else if (drawerItem.getIdentifier() == 3) {
                                i = new Intent(MainActivity.this, SendSMSActivity.class);
                            } else if (drawerItem.getIdentifier() == 4) {
                                // ayuda: sin accion
                            } else if (drawerItem.getIdentifier() == 5) {
                                new AlertDialog.Builder(MainActivity.this.context)
                                .setTitle("Terminos y condiciones")
                                 .setPositiveButton( "SALIR", new DialogInterface.OnClickListener() {
                                     public void onClick(DialogInterface dialog, int whichButton) {
                                         dialog.cancel();
                                     }
                                 })
                                .setMessage(R.string.terminos_condiciones)
                                .show();
                            } else if (drawerItem.getIdentifier() == 6) {
                                new AlertDialog.Builder(MainActivity.this.context)
                                    .setTitle("Contacto")
                                    .setIcon(R.drawable.nit)
                                    .setPositiveButton( "SALIR", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.cancel();
                                        }
                                    })
                                    .setMessage("Example Company S.A. de C.V.\n www.company.example \n info@company.example \n 555-000-0000")
                                    .show();
                            } else if (drawerItem.getIdentifier() == 7) {

                                // Logout runs only with a real ID, a set login flag and no logout
                                // already running. The task runs at once and is scheduled every 40
                                // seconds, but each reply branch below cancels the timer, so one
                                // press makes one attempt.
                                try {
                                    Log.e("SALIR", " salir");
                                    if (timer_salir == null && !ID.contentEquals("0") && (sharedpreferences_usuario.getBoolean(log_usuario, false) == true)) {
                                        timer_salir = new Timer();
                                        timer_salir.scheduleAtFixedRate(new TimerTask() {
                                            @Override
                                            public void run() {
                                                Log.e("SALIR", "tiemer salir");
                                                taxilist = null;
                                                jsonurl = new ObtenerJSONURL();
                                                // The password is URL-encoded with Uri.encode, so
                                                // characters such as & or = cannot split the form
                                                // body. The phone number is sent as is.
                                                String json = POST_GET.executePost("https://taxi-server.example/pruebas/logout_cliente.php", "TELEFONO=" + TELEFONO + "&PASSWORD=" + Uri.encode(PASS));
                                                Log.e("SALIR", json);
                                                // Reply "0" maps to the server-error message and
                                                // "-1" to the connection-error toast. Message 2
                                                // shows nothing here unless the request dialog
                                                // happens to be open.
                                                if (json.contentEquals("0")) {
                                                    if (timer_salir != null) {
                                                        timer_salir.cancel();
                                                        timer_salir = null;
                                                    }
                                                    handler.sendEmptyMessage(2);
                                                    Log.e("MainActivity CanT", json);
                                                } else if (json.contentEquals("-1")) {
                                                    if (timer_salir != null) {
                                                        timer_salir.cancel();
                                                        timer_salir = null;
                                                    }
                                                    handler.sendEmptyMessage(5);
                                                } else if (json.contentEquals("1")) {
                                                    // Reply "1" clears the trip flag and every stored
                                                    // profile field and login flag, so the restarted
                                                    // activity comes up as a guest with ID "0".
                                                    SharedPreferences.Editor editor = sharedpreferences_taxi.edit();
                                                    editor.putBoolean("estado", false);
                                                    editor.commit();
                                                    editor = sharedpreferences_usuario.edit();

                                                    editor.putString(MainActivity.id, "");
                                                    editor.putString(nombre_usuario, "");
                                                    editor.putString(correo_usuario, "");
                                                    editor.putString(telefono_usuario, "");
                                                    editor.putString(pass_usuario, "");
                                                    editor.putBoolean(ServerRegistroOK, false);
                                                    editor.putBoolean(ServerRegistroSMSOK, false);
                                                    editor.putBoolean(log_usuario, false);
                                                    editor.commit();

                                                    handler.sendEmptyMessage(7);
                                                    runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            findViewById(R.id.pedirtaxi).setBackgroundResource(R.drawable.pedirtaxi);
                                                        }
                                                    });
                                                    // Restarting with the same intent reruns onCreate,
                                                    // which builds the guest drawer from the now-cleared
                                                    // preferences.
                                                    Intent reiniciar = getIntent();
                                                    finish();
                                                    startActivity(reiniciar);
                                                    if (timer_salir != null) {
                                                        timer_salir.cancel();
                                                        timer_salir = null;
                                                    }
                                                } else {
                                                    if (timer_salir != null) {
                                                        timer_salir.cancel();
                                                        timer_salir = null;
                                                    }
                                                    handler.sendEmptyMessage(3);
                                                }
                                            }
                                        }, 0, 40000);
                                    }
                                } catch (Exception e) {
                                    Log.e("MainActivity LogOut", "Error=" + e.getMessage());
                                }

                            } else if (drawerItem.getIdentifier() == 8) {
                                i = new Intent(MainActivity.this, TaxiActivity.class);
                            } else if (drawerItem.getIdentifier() == 9) {
                                i = new Intent(MainActivity.this, CompartirActivity.class);
                            }
                            // Each opened activity slides in. The current one is finished except
                            // for trip status (8) and sharing (9), so back from those two returns
                            // here.
                            if (i != null) {
                                startActivity(i);
                                overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
                                if (drawerItem.getIdentifier() != 8 && drawerItem.getIdentifier() != 9) finish();
                            }
                        }
                        return false;
                    }
                }) // build the drawer
                .withSavedInstance(savedInstanceState)
                .build();

        // A logged-in rider gets logout, trip status and share items instead of register, log in
        // and SMS. The information section is rebuilt the same way.
        if ((sharedpreferences_usuario.getBoolean(log_usuario, false)) == true){
            Menu.getDrawerItems().clear();
            Menu.addItems(
                    new PrimaryDrawerItem().withName(R.string.drawer_salir).withIcon(FontAwesome.Icon.faw_sign_out).withIdentifier(7).withCheckable(false),
                    new PrimaryDrawerItem().withName("Estado de viaje").withIcon(FontAwesome.Icon.faw_suitcase).withIdentifier(8).withCheckable(false),
                    new PrimaryDrawerItem().withName("Compartir viaje").withIcon(FontAwesome.Icon.faw_share_alt).withIdentifier(9).withCheckable(false),
                    new SectionDrawerItem().withName(R.string.drawer_informacion_general),
                    new SecondaryDrawerItem().withName(R.string.drawer_ayuda).withIcon(FontAwesome.Icon.faw_question).withIdentifier(4).withCheckable(false),
                    new SecondaryDrawerItem().withName(R.string.drawer_terminos).withIcon(FontAwesome.Icon.faw_gavel).withIdentifier(5).withCheckable(false),
                    new SecondaryDrawerItem().withName(R.string.drawer_contacto).withIcon(FontAwesome.Icon.faw_bullhorn).withIdentifier(6).withCheckable(false)
            );
        }


        // No item built here carries identifier 11.
        Menu.setSelectionByIdentifier(11, false);

        dibujar = new DibujarMarcador(context, mapa);

        // Message codes: 1 redraws nearby taxis, 2 reports a server error, 3 reports no taxis, 4
        // means a taxi was assigned, 5 reports a connection error, 6 confirms a cancellation, 7
        // removes the taxi marker and resumes polling, 8 means the driver cancelled, and 9 means
        // the trip finished.
        handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    // Previous taxi markers are cleared before the latest list is inserted, so
                    // taxis missing from the newest response disappear.
                    case 1:
                        dibujar.limpiarTaxi();
                        dibujar.insertarMarcadores(taxilist);
                        break;
                    // Codes 2, 3 and 4 do nothing unless the request dialog is open. When the
                    // cancel or logout flows send them with no dialog showing, no toast appears.
                    case 2:
                        // error de server
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                            Toast.makeText(context, "ERROR INTENTE EN UNOS MOMENTOS", Toast.LENGTH_LONG).show();
                        }
                        break;
                    case 3:
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                            Toast.makeText(context, "NO TAXIS DISPONIBLES", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    // Switches the drawer to the trip items (status and share) and opens the trip
                    // screen without finishing this one.
                    case 4:
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                            dibujar.limpiarTaxi();
                            Menu.getDrawerItems().clear();
                            Menu.addItems(
                                    new PrimaryDrawerItem().withName(R.string.drawer_salir).withIcon(FontAwesome.Icon.faw_sign_out).withIdentifier(7).withCheckable(false),
                                    new PrimaryDrawerItem().withName("Estado de viaje").withIcon(FontAwesome.Icon.faw_suitcase).withIdentifier(8).withCheckable(false),
                                    new PrimaryDrawerItem().withName("Compartir viaje").withIcon(FontAwesome.Icon.faw_share_alt).withIdentifier(9).withCheckable(false),
                                    new SectionDrawerItem().withName(R.string.drawer_informacion_general),
                                    new SecondaryDrawerItem().withName(R.string.drawer_ayuda).withIcon(FontAwesome.Icon.faw_question).withIdentifier(4).withCheckable(false),
                                    new SecondaryDrawerItem().withName(R.string.drawer_terminos).withIcon(FontAwesome.Icon.faw_gavel).withIdentifier(5).withCheckable(false),
                                    new SecondaryDrawerItem().withName(R.string.drawer_contacto).withIcon(FontAwesome.Icon.faw_bullhorn).withIdentifier(6).withCheckable(false)
                            );
                            Intent i = new Intent(MainActivity.this, TaxiActivity.class);
                            if (i != null) {
                                startActivity(i);
                                overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
                            }
                        }
                        break;
                    // Unlike 2 and 3, the toasts for 5, 6, 8 and 9 appear whether or not the
                    // dialog is open.
                    case 5:
                        if (dialog.isShowing()) dialog.dismiss();
                        Toast.makeText(context, "ERROR DE CONEXION", Toast.LENGTH_SHORT).show();
                        break;
                    // After a cancellation, the trip items 8 and 9 are dropped, leaving logout and
                    // the information section. Code 8 rebuilds the same set.
                    case 6:
                        if (dialog.isShowing()) dialog.dismiss();
                        Toast.makeText(context, "CANCELACION REALIZADA CON EXITO", Toast.LENGTH_SHORT).show();
                        Menu.getDrawerItems().clear();
                        Menu.addItems( new PrimaryDrawerItem().withName(R.string.drawer_salir).withIcon(FontAwesome.Icon.faw_sign_out).withIdentifier(7).withCheckable(false),
                                new SectionDrawerItem().withName(R.string.drawer_informacion_general),
                                new SecondaryDrawerItem().withName(R.string.drawer_ayuda).withIcon(FontAwesome.Icon.faw_question).withIdentifier(4).withCheckable(false),
                                new SecondaryDrawerItem().withName(R.string.drawer_terminos).withIcon(FontAwesome.Icon.faw_gavel).withIdentifier(5).withCheckable(false),
                                new SecondaryDrawerItem().withName(R.string.drawer_contacto).withIcon(FontAwesome.Icon.faw_bullhorn).withIdentifier(6).withCheckable(false));
                        break;
                    // The old taxi marker is removed before polling resumes. dibujarTaxi() starts
                    // a new poll only if none is running.
                    case 7:
                        if (marcador_taxi != null) {
                            marcador_taxi.remove();
                            marcador_taxi = null;
                        }
                        dibujarTaxi();
                        break;
                    case 8:
                        if (dialog.isShowing()) dialog.dismiss();
                        Toast.makeText(context, "El TAXISTA CANCELO EL VIAJE PIDA OTRO POR FAVOR", Toast.LENGTH_SHORT).show();
                        Menu.getDrawerItems().clear();
                        Menu.addItems( new PrimaryDrawerItem().withName(R.string.drawer_salir).withIcon(FontAwesome.Icon.faw_sign_out).withIdentifier(7).withCheckable(false),
                                new SectionDrawerItem().withName(R.string.drawer_informacion_general),
                                new SecondaryDrawerItem().withName(R.string.drawer_ayuda).withIcon(FontAwesome.Icon.faw_question).withIdentifier(4).withCheckable(false),
                                new SecondaryDrawerItem().withName(R.string.drawer_terminos).withIcon(FontAwesome.Icon.faw_gavel).withIdentifier(5).withCheckable(false),
                                new SecondaryDrawerItem().withName(R.string.drawer_contacto).withIcon(FontAwesome.Icon.faw_bullhorn).withIdentifier(6).withCheckable(false));
                        break;
                    case 9:
                        if (dialog.isShowing()) dialog.dismiss();
                        Toast.makeText(context, "EL VIAJE FINALIZO", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };

        // Starts polling only now that the handler exists, because the first tick runs immediately
        // and posts message 1.
        dibujarTaxi();


        pedirtaxi.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pedirTaxi();
            }
        });

        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Menu.openDrawer();
            }
        });

        miposicion.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                gps();
            }
        });

        // A tap sets or moves the destination marker and recentres at zoom 13, a wider view than
        // the zoom 15 used for the pickup.
        mapa.setOnMapClickListener(new GoogleMap.OnMapClickListener()
        {
            @Override
            public void onMapClick(LatLng latLng)
            {
                if (marcador_destino == null) {
                    marcador_destino = mapa.addMarker(new MarkerOptions().position(latLng));
                    position = mapa.getCameraPosition();
                    CameraPosition.Builder builder = new CameraPosition.Builder();
                    builder.zoom(13);
                    builder.target(latLng);
                    mapa.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
                }else{
                    marcador_destino.setPosition(latLng);
                    mapa.getCameraPosition();
                    CameraPosition.Builder builder = new CameraPosition.Builder();
                    builder.zoom(13);
                    builder.target(latLng);
                    mapa.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
                }
                // The route and cost are computed only when both pickup and destination exist.
                // Each tap starts a new DibujarRuta with the current marker positions.
                if (marcador_destino != null && marcador_usuario != null) {
                    DibujarRuta dib = new DibujarRuta();
                    dib.parametrosRuta(MainActivity.this, context, text_costo_viaje,auto_comp_midestino, auto_comp_miposicion,
                            marcador_usuario.getPosition().latitude, marcador_usuario.getPosition().longitude,
                            marcador_destino.getPosition().latitude, marcador_destino.getPosition().longitude);
                    dib.execute();
                }
            }
        });
        // A long press chooses the pickup by hand. Clearing mark_gps keeps the next location
        // broadcast from moving it, and the pickup search box is emptied.
        mapa.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng point) {
                auto_comp_dir.setText("");
                mark_gps = false;
                if (marcador_usuario == null){
                    marcador_usuario = mapa.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.mipmap.mp)).position(point));
                    position = mapa.getCameraPosition();
                    CameraPosition.Builder builder = new CameraPosition.Builder();
                    builder.zoom(15);
                    builder.target(point);
                    mapa.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
                    latitud = marcador_usuario.getPosition().latitude;
                    longitud = marcador_usuario.getPosition().longitude;
                }else{
                    marcador_usuario.setPosition(point);
                    mapa.getCameraPosition();
                    CameraPosition.Builder builder = new CameraPosition.Builder();
                    builder.zoom(15);
                    builder.target(point);
                    mapa.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
                    latitud = marcador_usuario.getPosition().latitude;
                    longitud = marcador_usuario.getPosition().longitude;
                }
                if (marcador_destino != null && marcador_usuario != null) {
                    DibujarRuta dib = new DibujarRuta();
                    dib.parametrosRuta(MainActivity.this, context, text_costo_viaje,auto_comp_midestino, auto_comp_miposicion,
                            marcador_usuario.getPosition().latitude, marcador_usuario.getPosition().longitude,
                            marcador_destino.getPosition().latitude, marcador_destino.getPosition().longitude);
                    dib.execute();
                }
            }
        });
    }

    /**
     * Copies the pickup into latitud and longitud, then starts a single repeating poll. Right away
     * and every 15 seconds, while a pickup marker exists and no trip is active, it asks the server
     * for nearby taxis with PETICION=0 and posts message 1. The task reads latitud and longitud on
     * each tick, so pickup changes made elsewhere take effect without restarting it.
     */
    private void dibujarTaxi(){
        if (marcador_usuario != null){
            latitud = marcador_usuario.getPosition().latitude;
            longitud = marcador_usuario.getPosition().longitude;
        }
        // A running poll is kept. onStop and pedirTaxi cancel it and set the field to null, so
        // onRestart or message 7 can start it again.
        if(timer_dibujar == null) {
            timer_dibujar = new Timer();
            timer_dibujar.scheduleAtFixedRate(new TimerTask()
            {
                @Override
                public void run()
                {
                    if (marcador_usuario != null && (sharedpreferences_taxi.getBoolean("estado", false)) == false) {
                        taxilist = null;
                        String json = POST_GET.executePost("http://taxi-server.example/pruebas/serv_client_del25oct.php", "ID=" + ID + "&LONGITUD=" + String.valueOf(longitud) + "&LATITUD=" + String.valueOf(latitud) + "&PETICION=" + "0");
                        Log.e("APPCOMPANY", json);
                        JSONArray jsonArray = StringJSONArrayTaxi.conversionStringJSONArray(json, "Taxistas");
                        taxilist = StringJSONArrayTaxi.conversionJSONArrayTaxilist(jsonArray, 0);
                        handler.sendEmptyMessage(1);
                    }
                }
            },0, 15000);
        }
    }

    /**
     * One button both requests and cancels. The trip flag chooses between the PETICION=1 request
     * loop and the PETICION=3 cancellation loop, and both need a pickup marker and a real ID.
     */
    private void pedirTaxi(){
        // The location service is started on every press, even when there is no pickup yet.
        servicio_GPS_NETWORK = new Intent(MainActivity.this, GPSNETWORKService.class);
        startService(servicio_GPS_NETWORK);
        if (marcador_usuario == null){
            Toast.makeText(context, R.string.necesita_pos, Toast.LENGTH_SHORT).show();
        } else {
            // Polling for nearby taxis stops as soon as the rider presses the button with a pickup
            // set.
            if (timer_dibujar != null) {
                timer_dibujar.cancel();
                timer_dibujar = null;
            }
            // The else branch at the end runs when ID is still "0" or when a request timer already
            // exists. It shows the registration hint and opens the drawer.
            if (timer_pedir_t == null && !ID.contentEquals("0")) {
                // The pickup sent to the server is fixed here from the marker. The request task
                // reads these fields on every repeat.
                latitud = marcador_usuario.getPosition().latitude;
                longitud = marcador_usuario.getPosition().longitude;
                if ((sharedpreferences_taxi.getBoolean("estado", false)) == false) {
                    dialog.show();
                    timer_pedir_t = new Timer();
                    post_pedir_taxi = new POST_GET();
                    // Runs at once and then every 40 seconds. Reply "0" (no taxis) and "-1" (no
                    // connection, or the IOException path) end the loop, and any other reply is
                    // parsed as a taxi list.
                    timer_pedir_t.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            String json = "";
                            taxilist = null;
                            try {
                                json = post_pedir_taxi.executePostD("http://taxi-server.example/pruebas/serv_client_del25oct.php", "ID=" + ID + "&LONGITUD=" + String.valueOf(longitud) + "&LATITUD=" + String.valueOf(latitud) + "&PETICION=" + "1");
                            } catch (IOException e) {
                                Log.e("MainActivity PedT", e.getMessage() + "json");
                                if (timer_pedir_t != null) json = "-1"; // sin conexion; si el usuario cancelo no hay aviso
                            }
                            JSONArray jsonArray = StringJSONArrayTaxi.conversionStringJSONArray(json, "Taxistas");
                            taxilist = StringJSONArrayTaxi.conversionJSONArrayTaxilist(jsonArray, 1);
                            Log.e("MainActivity PedT", json);
                            if (json.contentEquals("0")) {
                                handler.sendEmptyMessage(3);
                                post_pedir_taxi = null;
                                if (timer_pedir_t != null) { timer_pedir_t.cancel(); timer_pedir_t = null; }
                            } else if (json.contentEquals("-1")) {
                                handler.sendEmptyMessage(5);
                                post_pedir_taxi = null;
                                if (timer_pedir_t != null) { timer_pedir_t.cancel(); timer_pedir_t = null; }
                            } else {
                                // Once there is a reply, post_pedir_taxi is set to null, so back
                                // and onDestroy no longer have a request to abort.
                                post_pedir_taxi = null;
                                // The first taxi of the list becomes the assigned one. Its text
                                // fields go into the taxi file through AES.encrypt, the photo and
                                // acceptance value are stored as given, and the trip flag is set
                                // before the pickup is saved and message 4 opens the trip screen.
                                if (taxilist != null) { //se encontro un taxi
                                    SharedPreferences.Editor editor = sharedpreferences_taxi.edit();
                                    try {
                                        editor.putInt(viaje_finalizado, 0);
                                        editor.putInt(id, taxilist.get(0).obtenerID());
                                        editor.putString(nombre_taxi, AES.encrypt(key, taxilist.get(0).obtenerNombre()));
                                        editor.putString(licencia_taxi, AES.encrypt(key, taxilist.get(0).obtenerLicencia()));
                                        editor.putString(telefono_taxi, AES.encrypt(key, taxilist.get(0).obtenerTelefono()));
                                        editor.putString(matricula, AES.encrypt(key, taxilist.get(0).obtenerMatricula()));
                                        editor.putString(descripcion_taxi, AES.encrypt(key, taxilist.get(0).obtenerDescripcion()));
                                        editor.putString(foto_taxi, taxilist.get(0).obtenerFoto());
                                        editor.putString(aceptado, taxilist.get(0).obtenerAceptado());
                                        editor.putBoolean("estado", true);
                                        editor.commit();
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                findViewById(R.id.pedirtaxi).setBackgroundResource(R.drawable.cancelar);
                                            }
                                        }); //imagen boton cancelar taxi
                                        editor = sharedpreferences_usuario.edit();
                                        // The pickup is stored as floats, which carry about 7
                                        // significant digits. Near a longitude of 117 that is a
                                        // step of about 7.6e-6 degrees, and receiver_estado_viaje
                                        // and onCreate rebuild the pickup marker from these
                                        // values.
                                        editor.putFloat(latitud_usuario, latitud.floatValue());
                                        editor.putFloat(longitud_usuario, longitud.floatValue());
                                        editor.commit();
                                        if (timer_pedir_t != null) {
                                            timer_pedir_t.cancel();
                                            timer_pedir_t = null;
                                        }
                                        handler.sendEmptyMessage(4);
                                    } catch (Exception e) {
                                        if (timer_pedir_t != null) {
                                            timer_pedir_t.cancel();
                                            timer_pedir_t = null;
                                        }
                                        handler.sendEmptyMessage(3);
                                        Log.e("MainActivity PedT", "Error=" + e.getMessage());
                                    }
                                } else {
                                    // A reply that yields no list shows the no-taxi notice but
                                    // leaves the timer running, so the request is sent again on
                                    // the next 40-second tick.
                                    handler.sendEmptyMessage(3);
                                }
                            }
                        }
                    }, 0, 40000);
                } else {
                    // Cancellation sends PETICION=3 with the current pickup. Reply "1" clears the
                    // trip flag, removes the taxi marker, restores the buttons and confirms with
                    // message 6. Any other reply ends the loop with message 3 or 5.
                    if (timer_cancelar_t == null && !ID.contentEquals("0")) {
                        timer_cancelar_t = new Timer();
                        timer_cancelar_t.scheduleAtFixedRate(new TimerTask() {
                            @Override
                            public void run() {
                                taxilist = null;
                                jsonurl = new ObtenerJSONURL();
                                String json = POST_GET.executePost("http://taxi-server.example/pruebas/serv_client_del25oct.php", "ID=" + ID + "&LONGITUD=" + String.valueOf(longitud) + "&LATITUD=" + String.valueOf(latitud) + "&PETICION=" + "3");
                                Log.e("MainActivity CanT", json);
                                if (json.contentEquals("0")) {
                                    if (timer_cancelar_t != null) {
                                        timer_cancelar_t.cancel();
                                        timer_cancelar_t = null;
                                    }
                                    handler.sendEmptyMessage(3);
                                    Log.e("MainActivity CanT", json);
                                } else if (json.contentEquals("-1")) {
                                    if (timer_cancelar_t != null) {
                                        timer_cancelar_t.cancel();
                                        timer_cancelar_t = null;
                                    }
                                    handler.sendEmptyMessage(5);
                                } else if (json.contentEquals("1")) {
                                    //se pudo cancelar el taxi
                                    SharedPreferences.Editor editor = sharedpreferences_taxi.edit();
                                    editor.putBoolean("estado", false);
                                    editor.commit();
                                    handler.sendEmptyMessage(7);
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            findViewById(R.id.pedirtaxi).setBackgroundResource(R.drawable.pedirtaxi);
                                            findViewById(R.id.miposicion).setBackgroundResource(R.drawable.miposicion);
                                        }
                                    });
                                    if (timer_cancelar_t != null) {
                                        timer_cancelar_t.cancel();
                                        timer_cancelar_t = null;
                                    }
                                    handler.sendEmptyMessage(6);
                                } else {
                                    if (timer_cancelar_t != null) {
                                        timer_cancelar_t.cancel();
                                        timer_cancelar_t = null;
                                    }
                                    handler.sendEmptyMessage(3);
                                }
                            }
                        }, 0, 40000);
                    }
                }
            } else {
                Toast.makeText(context, R.string.necesita_registrarse, Toast.LENGTH_LONG).show();
                if (!Menu.isDrawerOpen()) Menu.openDrawer();
            }
        }
    }

    /**
     * Asks for the rider's own location. It always restarts the location service and re-arms
     * mark_gps, then, outside a trip, jumps to the last known fix and redraws the route if a
     * destination is set.
     */
    public void gps(){
        auto_comp_dir.setText("");
        mark_gps = true;
        servicio_GPS_NETWORK = new Intent(this, GPSNETWORKService.class);
        startService(servicio_GPS_NETWORK);
        if((sharedpreferences_taxi.getBoolean("estado", false)) == false) {
            // With no fix yet, a waiting notice appears only when the "servicio" preferences
            // report the service state as true. Otherwise nothing visible happens until
            // receiver_gps places the marker.
            if (latitud_gps == 0 && longitud_gps == 0) {
                if (getServiceEstado()) Toast.makeText(context, R.string.espera_gps, Toast.LENGTH_SHORT).show();
            } else {
                LatLng point = new LatLng(latitud_gps, longitud_gps);
                if (marcador_usuario == null) {
                    marcador_usuario = mapa.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.mipmap.mp)).position(point));
                    position = mapa.getCameraPosition();
                    CameraPosition.Builder builder = new CameraPosition.Builder();
                    builder.zoom(15);
                    builder.target(point);
                    mapa.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
                    latitud = marcador_usuario.getPosition().latitude;
                    longitud = marcador_usuario.getPosition().longitude;
                } else {
                    marcador_usuario.setPosition(point);
                    mapa.getCameraPosition();
                    CameraPosition.Builder builder = new CameraPosition.Builder();
                    builder.zoom(15);
                    builder.target(point);
                    mapa.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
                    latitud = marcador_usuario.getPosition().latitude;
                    longitud = marcador_usuario.getPosition().longitude;
                }
                if (marcador_destino != null && marcador_usuario != null) {
                    DibujarRuta dib = new DibujarRuta();
                    dib.parametrosRuta(MainActivity.this, context, text_costo_viaje, auto_comp_midestino, auto_comp_miposicion,
                            marcador_usuario.getPosition().latitude, marcador_usuario.getPosition().longitude,
                            marcador_destino.getPosition().latitude, marcador_destino.getPosition().longitude);
                    dib.execute();
                }
            }
        }
    }
    /**
     * Request code 1 is the gallery pick and 2 is the camera shot, as assigned in the header
     * listener. Both crop a centred square, scale it to 300x300, store it as text and swap it into
     * the drawer profile.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        Uri uri;
        SharedPreferences.Editor editor = sharedpreferences_usuario.edit();
        if (requestCode == 1){
            if (data != null){
                uri = data.getData();
                if (uri != null){
                    // The picked image's file path is read through MediaStore's DATA column. A
                    // null cursor, a missing column, an empty cursor, a missing path or an
                    // undecodable file returns without changing the photo.
                    String[] filePathColumn = { MediaStore.Images.Media.DATA };
                    Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
                    if (cursor == null) return;
                    cursor.moveToFirst();

                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String filePath = columnIndex < 0 || cursor.getCount() == 0 ? null : cursor.getString(columnIndex);
                    cursor.close();

                    Bitmap bitmap = filePath == null ? null : BitmapFactory.decodeFile(filePath.trim());
                    if (bitmap == null) return;
                    Bitmap bitmap_c;
                    // A landscape image keeps a height-sized square from the middle. For
                    // 4000x3000, x = 2000 - 1500 = 500, which gives a 3000x3000 crop starting at
                    // column 500. A portrait 3000x4000 image starts at row 500 instead.
                    if (bitmap.getWidth() >= bitmap.getHeight()){
                        bitmap_c = bitmap.createBitmap( bitmap, bitmap.getWidth() / 2 - bitmap.getHeight() / 2, 0, bitmap.getHeight(), bitmap.getHeight());
                    }else{
                        bitmap_c = bitmap.createBitmap( bitmap, 0, bitmap.getHeight() / 2 - bitmap.getWidth() / 2, bitmap.getWidth(), bitmap.getWidth());
                    }
                    // The scaled 300x300 bitmap replaces the uncropped original, and only that
                    // smaller version is stored.
                    bitmap = bitmap.createScaledBitmap(bitmap_c, 300, 300, true);

                    Log.e("MainActivity PIC", "GALERIA");
                    editor.putString(foto_usuario, TaxiActivity.img2Base64(bitmap));
                    editor.commit();
                    profile = new ProfileDrawerItem().withName(NOMBRE).withEmail(CORREO).withIcon(bitmap);
                    // The profile at index 0 is replaced, and the drawer opens so the new picture
                    // is visible.
                    headerMenu.removeProfile(0);
                    headerMenu.addProfile(profile, 0);
                    if (!Menu.isDrawerOpen()) Menu.openDrawer();
                }
            }
        }
        // The camera result is read from the file at Foto.directorio_imagen_camara rather than
        // from data. A file that cannot be decoded leaves the photo unchanged.
        if (requestCode == 2){
                Bitmap bitmap = BitmapFactory.decodeFile(Foto.directorio_imagen_camara.toString().trim());
                if (bitmap != null) {
                    Bitmap bitmap_c;
                    if (bitmap.getWidth() >= bitmap.getHeight()){
                        bitmap_c = bitmap.createBitmap( bitmap, bitmap.getWidth() / 2 - bitmap.getHeight() / 2, 0, bitmap.getHeight(), bitmap.getHeight());
                    }else{
                        bitmap_c = bitmap.createBitmap( bitmap, 0, bitmap.getHeight() / 2 - bitmap.getWidth() / 2, bitmap.getWidth(), bitmap.getWidth());
                    }
                    bitmap = bitmap.createScaledBitmap(bitmap_c, 300, 300, true);
                    Log.e("MainActivity PIC", "FOTO");
                    editor.putString(foto_usuario, TaxiActivity.img2Base64(bitmap));
                    editor.commit();
                    profile = new ProfileDrawerItem().withName(NOMBRE).withEmail(CORREO).withIcon(bitmap);
                    headerMenu.removeProfile(0);
                    headerMenu.addProfile(profile, 0);
                    if (!Menu.isDrawerOpen()) Menu.openDrawer();
                }
        }
    }
    /**
     * Looks up the chosen suggestion by id. getPlaceById returns a PendingResult, and its callback
     * places the marker when the details arrive.
     */
    private AdapterView.OnItemClickListener mAutocompleteClickListener
            = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            final PlaceAutocompleteAdapter.PlaceAutocomplete item = mAdapter.getItem(position);
            final String placeId = String.valueOf(item.placeId);
            Log.i("MainActivity", "Autocomplete item selected: " + item.description);

            PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi
                    .getPlaceById(mapa_GoogleApiClient, placeId);
            placeResult.setResultCallback(mUpdatePlaceDetailsCallback);
            Log.i("MainActivity", "Called getPlaceById to get Place details for " + item.placeId);
        }
    };

    /**
     * Places the pickup marker on the selected place and updates latitud and longitud. Unlike the
     * other two callbacks, this one does not recompute the route. The buffer is released on both
     * success and failure.
     */
    private ResultCallback<PlaceBuffer> mUpdatePlaceDetailsCallback
            = new ResultCallback<PlaceBuffer>() {
        @Override
        public void onResult(PlaceBuffer places) {
            if (!places.getStatus().isSuccess()) {
                Log.e("MainActivity", "Place query did not complete. Error: " + places.getStatus().toString());
                places.release();
                return;
            }
            final Place place = places.get(0);
            LatLng point = new LatLng(place.getLatLng().latitude, place.getLatLng().longitude);
            if (marcador_usuario == null){
                marcador_usuario = mapa.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.mipmap.mp)).position(point));
                position = mapa.getCameraPosition();
                CameraPosition.Builder builder = new CameraPosition.Builder();
                builder.zoom(15);
                builder.target(point);
                mapa.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
                latitud = marcador_usuario.getPosition().latitude;
                longitud = marcador_usuario.getPosition().longitude;
            }else{
                marcador_usuario.setPosition(point);
                mapa.getCameraPosition();
                CameraPosition.Builder builder = new CameraPosition.Builder();
                builder.zoom(15);
                builder.target(point);
                mapa.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
                latitud = marcador_usuario.getPosition().latitude;
                longitud = marcador_usuario.getPosition().longitude;
            }
            Log.e("MainActivity", "Place details received: " + place.getName());
            places.release();
        }
    };


    /**
     * Destination search box. It follows the same lookup as the pickup box but hands the result to
     * UpdatePlaceDetailsCallbackDestino.
     */
    private AdapterView.OnItemClickListener AutocompleteClickListenerDestino
            = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            final PlaceAutocompleteAdapter.PlaceAutocomplete item = Adapter_midestino.getItem(position);
            final String placeId = String.valueOf(item.placeId);
            Log.i("MainActivity", "Autocomplete item selected: " + item.description);

            PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi
                    .getPlaceById(mapa_GoogleApiClient, placeId);
            placeResult.setResultCallback(UpdatePlaceDetailsCallbackDestino);
            Log.i("MainActivity", "Called getPlaceById to get Place details for " + item.placeId);
        }
    };

    /**
     * Sets or moves the destination marker at zoom 13 and recomputes the route and cost when a
     * pickup exists.
     */
    private ResultCallback<PlaceBuffer> UpdatePlaceDetailsCallbackDestino
            = new ResultCallback<PlaceBuffer>() {
        @Override
        public void onResult(PlaceBuffer places) {
            if (!places.getStatus().isSuccess()) {
                Log.e("MainActivity", "Place query did not complete. Error: " + places.getStatus().toString());
                places.release();
                return;
            }
            final Place place = places.get(0);
            LatLng point = new LatLng(place.getLatLng().latitude, place.getLatLng().longitude);
            if (marcador_destino == null){
                marcador_destino = mapa.addMarker(new MarkerOptions().position(point));
                position = mapa.getCameraPosition();
                CameraPosition.Builder builder = new CameraPosition.Builder();
                builder.zoom(13);
                builder.target(point);
                mapa.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
            }else{
                marcador_destino.setPosition(point);
                mapa.getCameraPosition();
                CameraPosition.Builder builder = new CameraPosition.Builder();
                builder.zoom(13);
                builder.target(point);
                mapa.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
            }
            if (marcador_destino != null && marcador_usuario != null) {
                DibujarRuta dib = new DibujarRuta();
                dib.parametrosRuta(MainActivity.this, context, text_costo_viaje,auto_comp_midestino, auto_comp_miposicion,
                        marcador_usuario.getPosition().latitude, marcador_usuario.getPosition().longitude,
                        marcador_destino.getPosition().latitude, marcador_destino.getPosition().longitude);
                dib.execute();
            }
            Log.e("MainActivity", "Place details received: " + place.getName());
            places.release();
        }
    };


    /**
     * Second pickup search box, whose result goes to UpdatePlaceDetailsCallbackPosicion.
     */
    private AdapterView.OnItemClickListener AutocompleteClickListenerPosicion
            = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            final PlaceAutocompleteAdapter.PlaceAutocomplete item = Adapter_miposicion.getItem(position);
            final String placeId = String.valueOf(item.placeId);
            Log.i("MainActivity", "Autocomplete item selected: " + item.description);

            PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi
                    .getPlaceById(mapa_GoogleApiClient, placeId);
            placeResult.setResultCallback(UpdatePlaceDetailsCallbackPosicion);
            Log.i("MainActivity", "Called getPlaceById to get Place details for " + item.placeId);
        }
    };

    /**
     * Same pickup placement as mUpdatePlaceDetailsCallback, followed by a route and cost update
     * when a destination exists.
     */
    private ResultCallback<PlaceBuffer> UpdatePlaceDetailsCallbackPosicion
            = new ResultCallback<PlaceBuffer>() {
        @Override
        public void onResult(PlaceBuffer places) {
            if (!places.getStatus().isSuccess()) {
                Log.e("MainActivity", "Place query did not complete. Error: " + places.getStatus().toString());
                places.release();
                return;
            }
            final Place place = places.get(0);
            LatLng point = new LatLng(place.getLatLng().latitude, place.getLatLng().longitude);
            if (marcador_usuario == null){
                marcador_usuario = mapa.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.mipmap.mp)).position(point));
                position = mapa.getCameraPosition();
                CameraPosition.Builder builder = new CameraPosition.Builder();
                builder.zoom(15);
                builder.target(point);
                mapa.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
                latitud = marcador_usuario.getPosition().latitude;
                longitud = marcador_usuario.getPosition().longitude;
            }else{
                marcador_usuario.setPosition(point);
                mapa.getCameraPosition();
                CameraPosition.Builder builder = new CameraPosition.Builder();
                builder.zoom(15);
                builder.target(point);
                mapa.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
                latitud = marcador_usuario.getPosition().latitude;
                longitud = marcador_usuario.getPosition().longitude;
            }
            if (marcador_destino != null && marcador_usuario != null) {
                DibujarRuta dib = new DibujarRuta();
                dib.parametrosRuta(MainActivity.this, context, text_costo_viaje,auto_comp_midestino, auto_comp_miposicion,
                        marcador_usuario.getPosition().latitude, marcador_usuario.getPosition().longitude,
                        marcador_destino.getPosition().latitude, marcador_destino.getPosition().longitude);
                dib.execute();
            }
            Log.e("MainActivity", "Place details received: " + place.getName());
            places.release();
        }
    };

    /**
     * Resyncs the button image with the trip flag, which a trip screen or a broadcast may have
     * changed while this activity was hidden.
     */
    @Override
    public void onStart(){
        if ((sharedpreferences_taxi.getBoolean("estado", false)) == false) {
            pedirtaxi.setBackgroundResource(R.drawable.pedirtaxi);
        }else{ pedirtaxi.setBackgroundResource(R.drawable.cancelar); }
        super.onStart();
    }

    /**
     * onStop cancels the poll, so it is restarted here when the activity comes back.
     */
    @Override
    public void onRestart(){
        super.onRestart();
        if(timer_dibujar == null) dibujarTaxi();
    }

    /**
     * During an active trip, the location service is started again so updates keep arriving while
     * this screen is visible.
     */
    @Override
    public void onResume(){
        if ((sharedpreferences_taxi.getBoolean("estado", false)) == false) {
            pedirtaxi.setBackgroundResource(R.drawable.pedirtaxi);
        } else {
            servicio_GPS_NETWORK = new Intent(this, GPSNETWORKService.class);
            startService(servicio_GPS_NETWORK);
            pedirtaxi.setBackgroundResource(R.drawable.cancelar);
        }
        super.onResume();
    }

    /**
     * Outside a trip, the location service is stopped when the screen leaves the foreground.
     * During a trip it is started instead, so it keeps running in the background.
     */
    @Override
    public void onPause(){
        if ((sharedpreferences_taxi.getBoolean("estado", false)) == false) {
            servicio_GPS_NETWORK = new Intent(this, GPSNETWORKService.class);
            stopService(servicio_GPS_NETWORK);
        }else{
            servicio_GPS_NETWORK = new Intent(this, GPSNETWORKService.class);
            startService(servicio_GPS_NETWORK);
        }
        super.onPause();
    }

    /**
     * Cancels the request, cancellation and polling timers. timer_salir is left alone, so a logout
     * attempt that is running continues.
     */
    @Override
    public void onStop(){
        super.onStop();
        if(timer_pedir_t != null) {
            timer_pedir_t.cancel();
            timer_pedir_t = null;
        }
        if(timer_cancelar_t != null) {
            timer_cancelar_t.cancel();
            timer_cancelar_t = null;
        }
        if (timer_dibujar != null) {
            timer_dibujar.cancel();
            timer_dibujar = null;
        }
    }

    /**
     * Aborts any pending request and unregisters both receivers. Like onPause, it keeps the
     * location service only for an active trip, then cancels the remaining timers.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();
        if (post_pedir_taxi != null) post_pedir_taxi.cancelarPOST();
        unregisterReceiver( receiver_gps );
        unregisterReceiver( receiver_estado_viaje );
        if ((sharedpreferences_taxi.getBoolean("estado", false)) == false) {
            servicio_GPS_NETWORK = new Intent(this, GPSNETWORKService.class);
            stopService(servicio_GPS_NETWORK);
        }else{
            servicio_GPS_NETWORK = new Intent(this, GPSNETWORKService.class);
            startService(servicio_GPS_NETWORK);
        }
        if (timer_dibujar != null) {
            timer_dibujar.cancel();
            timer_dibujar = null;
        }
        if(timer_pedir_t != null) {
            timer_pedir_t.cancel();
            timer_pedir_t = null;
        }
        if(timer_cancelar_t != null) {
            timer_cancelar_t.cancel();
            timer_cancelar_t = null;
        }
    }

    /**
     * Back aborts a pending request, then closes the drawer if it is open. Otherwise the task
     * moves to the background, and the activity stays alive rather than finishing.
     */
    @Override
    public void onBackPressed()
    {
        if (post_pedir_taxi != null) post_pedir_taxi.cancelarPOST();
        if(timer_pedir_t != null) {
            timer_pedir_t.cancel();
            timer_pedir_t = null;
        }
        if (Menu != null && Menu.isDrawerOpen()) {
            Menu.closeDrawer();
        } else {
                moveTaskToBack(true);
        }
    }

    /**
     * Saves drawer and header state into the bundle, which withSavedInstance reads back in
     * onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState){
        //add the values which need to be saved from the drawer to the bundle
        outState = Menu.saveInstanceState(outState);
        //add the values which need to be saved from the accountHeader to the bundle
        outState = headerMenu.saveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Reads "estado" from the separate "servicio" preferences file, not from the trip flag of the
     * taxi file.
     */
    private boolean getServiceEstado(){
        SharedPreferences sharedPref = getSharedPreferences("servicio", Context.MODE_PRIVATE);
        return sharedPref.getBoolean("estado", false);
    }
    /**
     * Writes the same "servicio" flag that getServiceEstado reads.
     */
    private void setServiceEstado(boolean estado){
        SharedPreferences sharedPref = getSharedPreferences("servicio", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("estado", estado);
        editor.commit();
    }

    /**
     * Receives the connection failures reported through enableAutoManage. No action is taken on
     * them.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    /**
     * Gives other classes the map that this activity obtained in onCreate.
     */
    public GoogleMap obtenerMapa(){ return mapa; }

    /**
     * Fare of 8 plus 5.2 per thousand units of acumpos plus 2.0 per sixty units of acumtime. For
     * example, acumpos 3000 and acumtime 600 give 8 + 15.6 + 20 = 43.6.
     */
    public Double taximetro(Double acumpos, Double acumtime){
        return 8 + 5.2 * acumpos / 1000 + 2.0 * acumtime / 60;
    }

}
