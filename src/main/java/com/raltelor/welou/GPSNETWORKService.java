/*
 * Runs as a started background service that tracks the device position and keeps polling a
 * trip-status endpoint while it lives. One LocationListener receives fixes from both the network
 * and GPS providers, keeps the best fix by age and accuracy, stores its coordinates in fields and
 * rebroadcasts them. A Timer thread started in onCreate sends a POST every three seconds once a
 * non-zero fix exists, parses the reply into an EstadoViaje, broadcasts its values and shows or
 * updates notifications for either the own-trip or the shared-trip flow. A "servicio" preference
 * flag records whether the service and its providers are active, and onDestroy stops both the
 * location updates and the timer.
 */
package com.raltelor.welou;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

/**
 * onBind returns null, so the service is started rather than bound; its results leave through the
 * two broadcast actions below and the preference files it writes.
 */
public class GPSNETWORKService extends Service {

    /**
     * Action of the broadcast sent for each accepted location fix, carrying latitud, longitud and
     * proveedor extras.
     */
    public static final String BROADCAST_GPS = "GPS_NETWORK";
    /**
     * Action of the broadcast sent after each usable status reply from the server.
     */
    public static final String BROADCAST_ESTADO_VIAJE = "ESTADO_VIAJE";
    /**
     * Both intents are created once in onCreate and reused for every broadcast; each putExtra
     * overwrites the earlier value under the same key.
     */
    Intent intent_gps;
    Intent intent_estado_viaje;
    public LocationManager locationManager;
    /**
     * The single listener registered with both providers, so fixes from either pass through the
     * same filter.
     */
    public Gps_Network GPS_NETWORK;

    private static DecimalFormat df2 = new DecimalFormat(".##");

    private Timer timer_compartir_viaje;
    private Timer timer_estado_viaje;

    /**
     * Both files are read on each poll: the user file supplies the encrypted id and stored
     * coordinates, the taxi file the encrypted driver name and the trip flag.
     */
    private SharedPreferences sharedpreferences_usuario;
    private SharedPreferences sharedpreferences_taxi;

    /**
     * Polled with the user id, the stored coordinates and PETICION=2.
     */
    private static final String GET_ESTADOVIAJE_WEB = "https://taxi-server.example/pruebas/serv_client_del25oct.php";
    /**
     * Called with CLID set to the user id whenever a shared trip is reported as finished.
     */
    private static final String FINALIZO_COMPARTIR_WEB = "https://taxi-server.example/pruebas/finalizar.php";

    /**
     * Several user keys share key strings with the taxi keys below, but they are stored in
     * different preference files.
     */
    private static final String preferencias_usuario = "preferencias_usuario";
    private static final String id = "id";
    private static final String nombre_usuario = "nombre";
    private static final String telefono_usuario = "telefono";
    private static final String correo_usuario = "correo";
    private static final String foto_usuario = "foto";
    private static final String matricula = "matricula";
    private static final String estado_usuario = "estado";
    private static final String latitud_usuario = "latitud";
    private static final String longitud_usuario = "longitud";
    private static final String log_usuario = "log";
    private static final String pass_usuario = "pass";

    private static final String preferencias_taxi = "preferencias_taxi";
    private static final String nombre_taxi = "nombre";
    private static final String telefono_taxi = "telefono";
    private static final String foto_taxi = "foto";
    private static final String latitud_taxi = "latitud";
    private static final String longitud_taxi = "longitud";
    private static final String descripcion_taxi = "descripcion";
    private static final String licencia_taxi = "licencia";
    /**
     * Integer written as 1 into the taxi file when the server reports the trip finished.
     */
    private static final String viaje_finalizado = "viaje_finalizado";

    private static final String ServerRegistroOK = "ServerRegistroOK";
    private static final String ServerRegistroSMSOK = "ServerRegistroSMSOK";

    private static final String aceptado = "aceptado";
    private static final String abordo_taxi = "abordo";

    /**
     * Two fixed decimals and an optional integer digit, so acumpos 2500 divided by 1000 shows
     * "2.50" and 750 shows ".75".
     */
    private DecimalFormat df = new DecimalFormat("#.00");
    /**
     * Created on the first matching message and then only updated; it stays null if creation
     * throws, so the next poll tries again. The second one carries shared-trip messages under id
     * 2.
     */
    MostrarNotificacion notific = null;
    MostrarNotificacion notific_compartir = null;
    /**
     * Stays "0" when decryption in onCreate fails, and that value is then sent as the user id.
     */
    private String ID = "0";
    private String NOMBRE;
    private String TELEFONO;
    private String CORREO; 
    private String PASS;
    /**
     * Last fix accepted by isBetterLocation; null until the first fix, which is therefore always
     * accepted.
     */
    public Location previousBestLocation = null;
    /**
     * Replaced on each poll that runs; when the reply is rejected it remains a fresh, unpopulated
     * object.
     */
    private EstadoViaje estadoviaje;
    int counter = 0;
    private int c_esta_cerca = 0;
    private int c_abordo = 0;
    /**
     * Key passed to AES.decrypt for every stored value this service reads.
     */
    private static final String key="ABCDEF0123456789";
    private Context context;
    private Handler handler;
    /**
     * Written by the listener on the main thread and read by the timer thread; while either is
     * still 0 the poll does nothing, so no request is sent before the first fix.
     */
    private Double latitud = 0.0;
    private Double longitud = 0.0;
    /**
     * One minute in milliseconds, the age gap beyond which isBetterLocation decides by time alone.
     */
    private final static long TIME = 1000 * 60;
    private int iteraciones = 10;
    private int c_finalizar = 0;

    @Override
    public void onCreate() {
        super.onCreate();

        // The intents must exist before updates are requested, since the listener writes into
        // intent_gps on the first fix.
        intent_gps = new Intent(BROADCAST_GPS);
        intent_estado_viaje = new Intent(BROADCAST_ESTADO_VIAJE);

        locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
        GPS_NETWORK = new Gps_Network();
        // Fixes are requested at most every 4000 ms with no minimum distance, from both providers
        // into the same listener.
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 4000, 0, GPS_NETWORK);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 4000, 0, GPS_NETWORK);
        sharedpreferences_usuario = getSharedPreferences(preferencias_usuario, Context.MODE_PRIVATE);
        sharedpreferences_taxi = getSharedPreferences(preferencias_taxi, Context.MODE_PRIVATE);

        // Kept for the handler and the notifications, which run after onCreate returns.
        context = getBaseContext();

        // Opens the share-trip screen on the main thread when the timer asks for it
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a
                        // service context, not from an activity.
                        Intent intentCompartir = new Intent(context, AceptarCompartirActivity.class);
                        intentCompartir.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intentCompartir.putExtra("NOMBRE", estadoviaje.obtenerNomComp());
                        intentCompartir.putExtra("latitud", latitud);
                        intentCompartir.putExtra("longitud", longitud);
                        startActivity(intentCompartir);
                        break;
                    default:
                        break;
                }
            }
        };

        // The id is decrypted before the timer starts so requests carry it; a failure is only
        // logged and leaves ID as "0".
        try {
            ID = AES.decrypt(key, sharedpreferences_usuario.getString(id, "0"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Starts the polling timer, then records the service as running in the "servicio"
        // preferences.
        Estado_Viaje();
        setServiceEstado(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; the intent
        // argument is not read, so a null intent on restart is not touched.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes binding impossible; the service runs only when started.
        return null;
    }

    /**
     * Decides whether a new fix replaces the current best one, by age first, then accuracy, then
     * provider. A fix 90 s newer wins outright; one 30 s newer with accuracy 50 against 30 gives
     * delta 20, not more accurate, but wins since 20 is at most 200 and the provider matches; a
     * network fix 30 s newer with 250 against a GPS 30 gives delta 220 and loses.
     */
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {

        boolean isMoreAccurate;
        boolean isWorseAccuracy;
        boolean isSignificantlyWorse;
        if (currentBestLocation == null) {
            return true;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > TIME;
        boolean isSignificantlyOlder = timeDelta < -TIME;
        boolean isNewer = timeDelta > 0;

        // If it's been more than one minute since the current location,
        // use the new location
        if (isSignificantlyNewer) {
            return true;
            // If the new location is more than one minute older, it must be
            // worse
        } else if (isSignificantlyOlder) {
            return false;
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation
                .getAccuracy());
        isMoreAccurate = accuracyDelta < 0;
        isWorseAccuracy = accuracyDelta > 0;
        isSignificantlyWorse = accuracyDelta > 200;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = isSameProvider(location.getProvider(),
                currentBestLocation.getProvider());

        // Determine location quality using a combination of timeliness and
        // accuracy
        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isWorseAccuracy) {
            return true;
        } else if (isNewer && !isSignificantlyWorse && isFromSameProvider) {
            return true;
        }
        return false;


    }

    /**
     * Checks whether two providers are the same
     */
    private boolean isSameProvider(String provider1, String provider2) {
        // Null-safe comparison in which two null providers count as the same.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.e("NIT","onDestroy GPS_NETWORK");

        // One call unregisters the shared listener from both providers, then the running flag is
        // cleared.
        locationManager.removeUpdates(GPS_NETWORK);
        setServiceEstado(false);
        // Nulling after cancel lets a later Estado_Viaje call build a new timer instead of
        // skipping.
        if (timer_estado_viaje != null) {
            timer_estado_viaje.cancel();
            timer_estado_viaje = null;
        }
    }

    /**
     * Reads the running flag written by setServiceEstado; false when it was never written.
     */
    private boolean getServiceEstado() {
        SharedPreferences sharedPref = getSharedPreferences("servicio", Context.MODE_PRIVATE);
        return sharedPref.getBoolean("estado",false);
    }


    private void setServiceEstado(boolean b) {
        SharedPreferences sharedPref = getSharedPreferences("servicio", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sharedPref.edit();
        e.putBoolean("estado", b);
        // commit writes synchronously, so the flag is stored before the method returns.
        e.commit();
    }

    // Polls the trip state every 3 seconds and updates broadcasts and notifications
    private void Estado_Viaje() {
        // The null check keeps repeated calls from starting a second timer.
        if (timer_estado_viaje == null) {
            timer_estado_viaje = new Timer();
            // Fixed-rate scheduling with delay 0 runs the first poll at once; run executes on the
            // timer's own thread, so the blocking network call stays off the main thread.
            timer_estado_viaje.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {

                            // The gate uses the listener's fields, but the request itself sends
                            // the coordinates stored in the user preferences, which default to 0
                            // when missing.
                            if (latitud != 0 && longitud != 0) {
                                estadoviaje = null;
                                estadoviaje = new EstadoViaje();
                                Log.e("NIT HILO","1");
                                String result = POST_GET.executePost(GET_ESTADOVIAJE_WEB, "ID="+ ID + "&LONGITUD=" + sharedpreferences_usuario.getFloat(longitud_usuario, 0) + "&LATITUD=" + sharedpreferences_usuario.getFloat(latitud_usuario, 0) + "&PETICION=2");
                                Log.e("MainActivity", result);
                                // Replies of exactly "0" or "-1", or containing "-9" anywhere,
                                // count as no data and end the poll with nothing broadcast.
                                if (!result.contentEquals("0") && !result.contentEquals("-1") && !result.contains("-9")) {

                                    // The reply is parsed under the "EstadoViaje" key into a
                                    // JSONArray and then into the populated state object.
                                    JSONArray j_array_estado_viaje = StringJSONArrayEstadoViaje.conversionStringJSONArray(result, "EstadoViaje");
                                    estadoviaje = StringJSONArrayEstadoViaje.conversionJSONArrayEstadoViaje(j_array_estado_viaje);

                                    Float lat = sharedpreferences_usuario.getFloat(latitud_usuario, 0),
                                            lon = sharedpreferences_usuario.getFloat(longitud_usuario, 0);
                                    // Distance between the stored user position and the taxi
                                    // position reported by the server.
                                    Double distancia = Distancia.Cosenox(lat,lon,estadoviaje.obtenerLatitud(),estadoviaje.obtenerLongitud());
                                    // Dividing by 0.2 yields the minutes shown below: distancia
                                    // 0.5 gives 2.5, intValue 2, and the message says 3 min
                                    // because one is added.
                                    Double dist = distancia/.2;

                                    intent_estado_viaje.putExtra(latitud_taxi, estadoviaje.obtenerLatitud());
                                    intent_estado_viaje.putExtra(longitud_taxi, estadoviaje.obtenerLongitud());
                                    intent_estado_viaje.putExtra("cancelado", estadoviaje.obtenerCancelar());
                                    intent_estado_viaje.putExtra("finalizar", estadoviaje.obtenerFinalizar());
                                    intent_estado_viaje.putExtra("abordo", estadoviaje.obtenerAbordo());
                                    intent_estado_viaje.putExtra("aceptado", estadoviaje.obtenerAceptado());
                                    intent_estado_viaje.putExtra("peticion", estadoviaje.obtenerPeticion());
                                    intent_estado_viaje.putExtra("nomcomp", estadoviaje.obtenerNomComp());
                                    intent_estado_viaje.putExtra("compartir", estadoviaje.obtenerCompartir());
                                    // The raw distance is broadcast, not the minute estimate.
                                    intent_estado_viaje.putExtra("DISTANCIA", distancia);

                                    intent_estado_viaje.putExtra("acumpos", estadoviaje.obtenerAcumpos());
                                    intent_estado_viaje.putExtra("acumtimeandando", estadoviaje.obtenerAcumtimeandando());
                                    intent_estado_viaje.putExtra("acumtime", estadoviaje.obtenerAcumtime());
                                    intent_estado_viaje.putExtra("acumtimeparado", estadoviaje.obtenerAcumtimeparado());
                                    intent_estado_viaje.putExtra("tarifa", estadoviaje.obtenerTarifa());
                                    // This broadcast goes out on every usable reply, before any
                                    // notification logic and whatever the trip state.
                                    sendBroadcast(intent_estado_viaje);

                                    // When this taxi-file flag is true, messages follow the user's
                                    // own trip, and only when it is unshared (compartir 0) and
                                    // accepted; otherwise the shared-trip codes of compartir are
                                    // handled.
                                    if (sharedpreferences_taxi.getBoolean(estado_usuario, false)) {
                                        if (estadoviaje.obtenerCompartir() == 0 && estadoviaje.obtenerAceptado() == 1) {

                                            // Below 0.1 and not on board shows the near message;
                                            // further away and not on board shows the minute
                                            // estimate; on board skips both.
                                            if (distancia < .1 && estadoviaje.obtenerAbordo() == 0) {
                                                if (notific == null) {
                                                    try {
                                                        // The driver name is decrypted from the taxi file;
                                                        // if that throws, notific stays null and the next
                                                        // poll retries.
                                                        notific = new MostrarNotificacion(context, "Esta cerca de usted", AES.decrypt(key, sharedpreferences_taxi.getString(nombre_taxi, "0")), R.mipmap.carro_taxi, R.mipmap.ic_launcher, TaxiActivity.class, 1);
                                                        notific.mostrarNotificacion();
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                } else {
                                                    // Once created, the same notification is reused and
                                                    // only given new text.
                                                    notific.actualizarNotificacion("Esta cerca de usted");
                                                }
                                            } else if (estadoviaje.obtenerAbordo() == 0) {

                                                if (notific == null) {
                                                    try {
                                                        notific = new MostrarNotificacion(context, "Le falta " + (dist.intValue()+1) + " min para llegar.", AES.decrypt(key, sharedpreferences_taxi.getString(nombre_taxi, "0")), R.mipmap.carro_taxi, R.mipmap.ic_launcher, TaxiActivity.class, 1);
                                                        notific.mostrarNotificacion();
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                } else {
                                                    notific.actualizarNotificacion("Le falta " + (dist.intValue()+1) + " min para llegar.");
                                                }
                                            }
                                            // The cancel and finish checks run regardless of the
                                            // distance branch, so on one tick a later update
                                            // replaces the earlier text.
                                            if(estadoviaje.obtenerCancelar()==1)
                                            {
                                                if (notific == null) {
                                                    try {
                                                        notific = new MostrarNotificacion(context, "El taxista canceló el viaje", AES.decrypt(key, sharedpreferences_taxi.getString(nombre_taxi, "0")), R.mipmap.carro_taxi, R.mipmap.ic_launcher, TaxiActivity.class, 1);
                                                        notific.mostrarNotificacion();
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                } else {
                                                    notific.actualizarNotificacion("El taxista canceló el viaje pida otro por favor");
                                                }
                                            }
                                            if(estadoviaje.obtenerFinalizar()==1)
                                            {
                                                // The finished flag is saved before notifying, so it
                                                // is stored even if building the notification fails.
                                                SharedPreferences.Editor editor=sharedpreferences_taxi.edit();
                                                editor.putInt(viaje_finalizado, 1);
                                                editor.commit();

                                                if (notific == null) {
                                                    try {
                                                        notific = new MostrarNotificacion(context, "El taxi indica que finalizo el viaje", AES.decrypt(key, sharedpreferences_taxi.getString(nombre_taxi, "0")), R.mipmap.carro_taxi, R.mipmap.ic_launcher, TaxiActivity.class, 1);
                                                        notific.mostrarNotificacion();
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                } else {
                                                    notific.actualizarNotificacion("El taxi indica que finalizo el viaje");
                                                }
                                            }

                                            // While on board and unfinished the notification works
                                            // as a meter: minutes are acumtime/60 in integer
                                            // division (125 gives 2), kilometres are acumpos/1000
                                            // through df, and the price is the tariff floored at
                                            // 35, so 20.7 shows 35 and 48.2 shows 48.
                                            if (estadoviaje.obtenerAbordo() == 1 && estadoviaje.obtenerFinalizar() == 0) {

                                                if (notific == null) {
                                                    try {
                                                        notific = new MostrarNotificacion(context, "Tiempo:" + (estadoviaje.obtenerAcumtime().intValue() / 60) + "Distancia:" + df.format(estadoviaje.obtenerAcumpos().doubleValue() / 1000) + "Precio:" + (estadoviaje.obtenerTarifa().intValue()<35?35:estadoviaje.obtenerTarifa().intValue()), "Taximetro", R.mipmap.carro_taxi, R.mipmap.ic_launcher, TaxiActivity.class, 1);
                                                        notific.mostrarNotificacion();
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                } else {
                                                    int precio=estadoviaje.obtenerTarifa().intValue()<35?35:estadoviaje.obtenerTarifa().intValue();
                                                    notific.actualizarNotificacion(estadoviaje.obtenerAcumtime().intValue() / 60 + "min   " + df.format(estadoviaje.obtenerAcumpos().doubleValue()/1000)+"Km   $"+precio);
                                                }
                                            }

                                        }

                                    } else {
                                        // Sending message 1 hands startActivity to the handler,
                                        // which runs on the thread that created it in onCreate.
                                        if (estadoviaje.obtenerCompartir() == 1) {
                                            handler.sendEmptyMessage(1);
                                        }
                                        // For code 2 the success text is set first; the checks
                                        // below can replace it on the same tick.
                                        if (estadoviaje.obtenerCompartir() == 2) {
                                            if (notific_compartir == null) {
                                                try {
                                                    notific_compartir = new MostrarNotificacion(context, "El viaje a sido compartido correctamente", " ", R.mipmap.carro_taxi, R.mipmap.ic_launcher, null, 2);
                                                    notific_compartir.mostrarNotificacion();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            } else {
                                                notific_compartir.actualizarNotificacion("El viaje a sido compartido correctamente");
                                            }
                                        }
                                        // Each finish case posts the user id to the finish
                                        // endpoint and logs the reply; when several match on one
                                        // tick, the request is sent once per match.
                                        if(estadoviaje.obtenerCompartir()==2 && estadoviaje.obtenerAceptado()==0)
                                        {
                                            if (notific_compartir == null) {
                                                try {
                                                    notific_compartir = new MostrarNotificacion(context, "El viaje a finalizado", " ", R.mipmap.carro_taxi, R.mipmap.ic_launcher, null, 2);
                                                    notific_compartir.mostrarNotificacion();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            } else {
                                                notific_compartir.actualizarNotificacion("El viaje a finalizado");
                                            }
                                            String result_viaje_finalizado = POST_GET.executePost(FINALIZO_COMPARTIR_WEB, "CLID=" + ID);
                                            Log.e("MainActivity", result_viaje_finalizado);
                                        }
                                        // Code 3 ends the shared trip whatever the other fields
                                        // say.
                                        if(estadoviaje.obtenerCompartir()==3)
                                        {
                                            if (notific_compartir == null) {
                                                try {
                                                    notific_compartir = new MostrarNotificacion(context, "El viaje a finalizado", " ", R.mipmap.carro_taxi, R.mipmap.ic_launcher, null, 2);
                                                    notific_compartir.mostrarNotificacion();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            } else {
                                                notific_compartir.actualizarNotificacion("El viaje a finalizado");
                                            }
                                            String result_viaje_finalizado = POST_GET.executePost(FINALIZO_COMPARTIR_WEB, "CLID=" + ID);
                                            Log.e("MainActivity", result_viaje_finalizado);
                                        }
                                        if (estadoviaje.obtenerCompartir() == 2 && estadoviaje.obtenerFinalizar() == 1) {
                                            if (notific_compartir == null) {
                                                try {
                                                    notific_compartir = new MostrarNotificacion(context, "El viaje a finalizado", " ", R.mipmap.carro_taxi, R.mipmap.ic_launcher, null, 2);
                                                    notific_compartir.mostrarNotificacion();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            } else {
                                                notific_compartir.actualizarNotificacion("El viaje a finalizado");
                                            }

                                            String result_viaje_finalizado = POST_GET.executePost(FINALIZO_COMPARTIR_WEB, "CLID=" + ID);
                                            Log.e("MainActivity", result_viaje_finalizado);
                                        }
                                    }

                                }
                            }
                        }
                    }

                    , 0, 3 * 1000);

        }
    }

    /**
     * Fare of 8 plus 5.2 per 1000 units of acumpos plus 2 per 60 units of acumtime; acumpos 3000
     * and acumtime 600 give 8 + 15.6 + 20 = 43.6. Null arguments throw on unboxing.
     */
    public Double taximetro(Double acumpos,Double acumtime)
    {
        return 8.0+(5.2*acumpos/1000)+(2*acumtime/60);
    }

    /**
     * An inner class, so callbacks reach the service's fields and broadcasts directly; they arrive
     * on the main thread, whose looper was current when requestLocationUpdates was called in
     * onCreate.
     */
    public class Gps_Network implements LocationListener {


        @Override
        public void onLocationChanged(Location loc) {
            Log.e("NIT", "onLocationChanged");
            // Fixes that do not beat the current best are dropped without a broadcast.
            if (isBetterLocation(loc, previousBestLocation)) {
                previousBestLocation = loc;
                // Once both are non-zero, these fields let the polling timer start sending
                // requests.
                latitud = loc.getLatitude();
                longitud = loc.getLongitude();
                intent_gps.putExtra("latitud", loc.getLatitude());
                intent_gps.putExtra("longitud", loc.getLongitude());
                intent_gps.putExtra("proveedor", loc.getProvider());
                sendBroadcast(intent_gps);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            // Disabling either provider opens the system location settings, with NEW_TASK because
            // the start comes from a service context, and clears the running flag.
            Intent viewIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(viewIntent);
            setServiceEstado(false);

        }

        @Override
        public void onProviderEnabled(String provider) {
            // Enabling either provider shows the same toast and sets the running flag.
            Toast.makeText(getApplicationContext(), "GPS ACTIVO", Toast.LENGTH_SHORT).show();
            setServiceEstado(true);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    }

}
