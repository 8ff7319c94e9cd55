/*
 * Shows the assigned taxi's details and follows the trip state while the user rides. onCreate
 * reads the taxi's photo and encrypted text fields from the taxi preferences. It also starts a
 * background thread that fetches the driver's rating and passes it to the UI thread through a
 * Handler, and registers a receiver for the ESTADO_VIAJE broadcast. Each broadcast rebuilds
 * estadoviaje from intent extras and refreshes the status text, time, distance and fare. The
 * receiver is registered in onCreate and unregistered in onDestroy, so it lives exactly as long as
 * the activity.
 */
package com.raltelor.welou;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.text.DecimalFormat;

public class TaxiActivity extends Activity {
    private Context context;
    /**
     * Action the receiver filters on; senders of trip updates must use this exact string.
     */
    public static final String BROADCAST_ESTADO_VIAJE = "ESTADO_VIAJE";
    private TextView t_telefono, t_nombre, t_matricula, t_licencia, t_descripcion, text_info_taxi;
    private TextView  t_distancia, t_tiempo,t_precio;
    private CircleImageView f_taxi;
    private Bitmap bitmap;
    private ImageButton volverMapa;
    private ProgressBar espera;
    private Handler handler;
    private RatingBar rating_taxi;
    /**
     * Written by the rating thread and read by the handler on the main thread. Message 1 is sent
     * only after the write.
     */
    private float cal;
    /**
     * Replaced on every broadcast and null until the first one arrives, so taximetro throws a
     * NullPointerException if called before any update.
     */
    private EstadoViaje estadoviaje;
    private String ID = "0";
    private int id_taxi;
    /**
     * abordo_taxi is the stored flag the receiver clears once an update reports the passenger is
     * no longer aboard.
     */
    private static final String aceptado = "aceptado",  abordo_taxi = "abordo", viaje_finalizado = "viaje_finalizado";
    private static final  String estado_usuario = "estado";
    private static final String ServerRegistroOK = "ServerRegistroOK";
    private static final String ServerRegistroSMSOK = "ServerRegistroSMSOK";
    /**
     * Key passed to AES.decrypt for every encrypted preference value read here.
     */
    private static final String key ="ABCDEF0123456789";
    private SharedPreferences sharedpreferences_taxi, sharedpreferences_usuario;
    /**
     * Several names share the same string, such as "nombre", "foto" and "telefono". They stay
     * apart because taxi keys are read from preferencias_taxi and user keys from
     * preferencias_usuario.
     */
    private static final  String
            nombre_usuario = "nombre",
            pass_usuario = "pass",
            telefono_usuario = "telefono",
            correo_usuario = "correo",
            foto_usuario = "foto",
            log_usuario = "log",
            latitud_usuario = "latitud",
            longitud_usuario = "longitud",

    preferencias_usuario = "preferencias_usuario",

    id = "id",
            nombre_taxi = "nombre",
            matricula = "matricula",
            descripcion_taxi = "descripcion",
            licencia_taxi = "licencia",
            foto_taxi = "foto",
            telefono_taxi = "telefono",
            latitud_taxi = "latitud",
            longitud_taxi = "longitud",

    preferencias_taxi = "preferencias_taxi";

    private String MATRICULA, NOMBRE, TELEFONO, PASS, CORREO;
    MostrarNotificacion notific = null;

    /**
     * "#.00" always shows two decimals and drops a leading zero, so 0.5 shows as ".50" and 12.3 as
     * "12.30".
     */
    private DecimalFormat df = new DecimalFormat("#.00");


    /**
     * Computes 8.0 base plus 5.2 per km plus 2.0 per minute from estadoviaje, treating acumpos as
     * metres and acumtime as seconds as the display code does. For example, 3000 m and 600 s give
     * 8 + 15.6 + 20 = 43.6.
     */
    public Double taximetro(Double acumpos, Double acumtime){
        return 8.0+5.2*estadoviaje.obtenerAcumpos()/1000+2.0*estadoviaje.obtenerAcumtime()/60;
    }

    /**
     * Registered without a Handler, so onReceive runs on the main thread and can touch views
     * directly.
     */
    private BroadcastReceiver receiver_estado_viaje =  new BroadcastReceiver() {
        private Double b_latitud=0.0, b_longitud=0.0;
        private Bundle bundle;
        @Override
        public void onReceive(Context context, Intent intent) {
            // A fresh object is built per broadcast. Any extra missing from the intent reads as 0
            // or 0.0, the Bundle defaults.
            estadoviaje = new EstadoViaje();
            bundle = intent.getExtras();
            estadoviaje.agregarAceptado(bundle.getInt("aceptado"));
            estadoviaje.agregarFinalizar(bundle.getInt("finalizar"));
            estadoviaje.agregarLongitud(bundle.getDouble("longitud"));
            estadoviaje.agregarPeticion(bundle.getInt("peticion"));
            estadoviaje.agregarLatitud(bundle.getDouble("latitud"));
            estadoviaje.agregarCancelar(bundle.getInt("cancelado"));
            estadoviaje.agregarAbordo(bundle.getInt("abordo"));

            estadoviaje.agregarAcumpos(bundle.getDouble("acumpos"));
            estadoviaje.agregarAcumtimeandando(bundle.getDouble("acumtimeandando"));
            estadoviaje.agregarAcumtime(bundle.getDouble("acumtime"));
            estadoviaje.agregarAcumtimeparado(bundle.getDouble("acumtimeparado"));
            estadoviaje.agregarTarifa(bundle.getDouble("tarifa"));

            // The first update hides the spinner and reveals the time and distance views that
            // onCreate hid.
            espera.setVisibility(View.GONE);
            t_distancia.setVisibility(View.VISIBLE);
            t_tiempo.setVisibility(View.VISIBLE);
            // Status text precedence is decided by order: finalizar overrides everything, then
            // abordo, then cancelado, and otherwise the arriving message is shown.
            if(estadoviaje.obtenerCancelar()==1)text_info_taxi.setText("EL TAXISTA CANCELO EL VIAJE PIDA OTRO POR FAVOR");
            if(estadoviaje.obtenerAbordo() == 1){
                // Whole minutes by integer division: 125.0 s gives 125/60 = 2, shown as "T:2min".
                t_tiempo.setText("T:"+estadoviaje.obtenerAcumtime().intValue()/60+"min");
                // Metres to km, so 2500 gives "D:2.50Km". The fare below is truncated by intValue
                // before the minimum check, so 34.9 shows "$35" and 47.8 shows "$47".
                t_distancia.setText("D:"+df.format((estadoviaje.obtenerAcumpos()/1000))+"Km");
                // Tarifa mínima de 35
                if(estadoviaje.obtenerTarifa().intValue()<35)t_precio.setText("$"+35);
                else t_precio.setText("$"+estadoviaje.obtenerTarifa().intValue());
                text_info_taxi.setText("EL TAXISTA INDICA QUE USTED SE ENCUENTRA A BORDO");
            }
            else if(estadoviaje.obtenerCancelar()!=1){
                text_info_taxi.setText("EL TAXI LLEGARA MUY PRONTO POR USTED");
            }
            // Checked last so a finished trip's message replaces any other status set above.
            if(estadoviaje.obtenerFinalizar() == 1){
                text_info_taxi.setText("EL TAXI INDICA QUE FINALIZO EL VIAJE");
            }
            // Clears the stored aboard flag only when it is currently true, so not every update
            // writes. commit writes synchronously.
            if(estadoviaje.obtenerAbordo() == 0 && sharedpreferences_taxi.getBoolean(abordo_taxi, false)){
                SharedPreferences.Editor editor1 = sharedpreferences_taxi.edit();
                editor1.putBoolean(abordo_taxi,false);
                editor1.commit();
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_taxi);
        f_taxi = (CircleImageView)findViewById(R.id.foto_taxi);
        // Used by the handler's Toasts, which are shown from handleMessage.
        context = getBaseContext();

        t_telefono = (TextView)findViewById(R.id.telefono_taxi);
        t_nombre= (TextView)findViewById(R.id.nombre_taxi);
        t_matricula = (TextView)findViewById(R.id.matricula_taxi);
        t_licencia = (TextView)findViewById(R.id.licencia_taxi);
        t_descripcion = (TextView)findViewById(R.id.descripcion_taxi);
        text_info_taxi = (TextView)findViewById(R.id.text_info_taxi);
        volverMapa = (ImageButton)findViewById(R.id.volve_mapa);
        espera = (ProgressBar) findViewById(R.id.progress_espera);
        t_distancia = (TextView)findViewById(R.id.distancia);
        t_precio= (TextView)findViewById(R.id.precio);
        t_tiempo = (TextView)findViewById(R.id.tiempo);
        rating_taxi = (RatingBar) findViewById(R.id.rating_taxi);

        // Indicator mode means the user cannot change the stars. The bar stays hidden until a
        // rating arrives.
        rating_taxi.setIsIndicator(true);
        rating_taxi.setVisibility(View.GONE);

        t_distancia.setVisibility(View.GONE);
        t_tiempo.setVisibility(View.GONE);

        sharedpreferences_taxi = getSharedPreferences(preferencias_taxi, Context.MODE_PRIVATE);
        sharedpreferences_usuario = getSharedPreferences(preferencias_usuario, Context.MODE_PRIVATE);

        // When the "estado" flag is false or absent, the screen starts with the finished-trip
        // message and the last "PRECIO" from user preferences (0 if never stored). Later
        // broadcasts can overwrite this text.
        if (!sharedpreferences_taxi.getBoolean(estado_usuario,false)){
            text_info_taxi.setText("EL VIAJE TERMINO QUE TENGA UN BUEN DIA");
            t_precio.setGravity(Gravity.CENTER);
            t_precio.setText("PRECIO=$"+(sharedpreferences_usuario.getInt("PRECIO", 0)));
        }

        // Created on the main thread, so it binds to the main looper and handleMessage runs on the
        // UI thread. Code 1 shows the rating from cal, and codes 2 to 6 show fixed Toast messages.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        rating_taxi.setVisibility(View.VISIBLE);
                        rating_taxi.setRating(cal);
                        break;
                    case 2:
                        Toast.makeText(context, "USTED SE ENCUENTRA ABORDO", Toast.LENGTH_LONG).show();
                        break;
                    case 3:
                        Toast.makeText(context, "ERROR INTENTE NUEVAMENTE", Toast.LENGTH_LONG).show();
                        break;
                    case 4:
                        Toast.makeText(context, "ERROR VERIFIQUE SU CONEXI\u00d3N A INTERNET", Toast.LENGTH_LONG).show();
                        break;
                    case 5:
                        Toast.makeText(context, "EL NUMERO DE CELULAR DE SU DISPOSITIVO NO CONCUERDA CON EL REGISTRADO", Toast.LENGTH_LONG).show();
                        break;
                    case 6:
                        Toast.makeText(context, "SE LE INDICO AL TAXISTA QUE NO FINALIZA EL VIAJE AUN ", Toast.LENGTH_LONG).show();
                        break;
                }
            }
        };

        // Any exception from Base64 decoding or AES.decrypt skips the remaining fields and the
        // rating thread, and is only logged.
        try{
            bitmap =dBase64(sharedpreferences_taxi.getString(foto_taxi,"0"));
            // Defaults to 0 when no id is stored, and that 0 is then sent to the server.
            id_taxi = sharedpreferences_taxi.getInt(id, 0);
            f_taxi.setImageBitmap(bitmap);
            t_telefono.setText(AES.decrypt(key, sharedpreferences_taxi.getString(telefono_taxi, "0")));
            t_nombre.setText(AES.decrypt(key, sharedpreferences_taxi.getString(nombre_taxi, "0")));
            t_matricula.setText(AES.decrypt(key, sharedpreferences_taxi.getString(matricula, "0")));
            t_descripcion.setText(AES.decrypt(key, sharedpreferences_taxi.getString(descripcion_taxi,"0")));
            t_licencia.setText(AES.decrypt(key, sharedpreferences_taxi.getString(licencia_taxi, "0")));
            // Obtiene la calificación del taxista desde el servidor
            Thread hilo = new Thread() {
                public void run() {
                    // Blocking network call, kept off the main thread; the taxi id is sent as the
                    // form parameter ID.
                    String res = POST_GET.executePost("http://server.example/pruebas/calif_obten.php","ID="+id_taxi);
                    Log.e("APP", " " + res);
                    // "-1" means no rating. Otherwise the text is parsed as a float, so "4.5"
                    // shows four and a half stars. Parsing runs on this worker thread, outside the
                    // surrounding try.
                    if (res.contentEquals("-1")) {
                        Log.e("APPCOMPANY", "ERROR -9 -1 0 -2");
                    } else {
                        cal = Float.parseFloat(res);
                        handler.sendEmptyMessage(1);
                    }
                }
            };
            hilo.start();
        }catch(Exception e){
            Log.e("APP", "ERROR CARGAR DATOS DEL TAXI" + e.getMessage());
            e.printStackTrace();
        }
        // Registered after the views are bound, because onReceive writes to them; the matching
        // unregister is in onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BROADCAST_ESTADO_VIAJE);
        registerReceiver(receiver_estado_viaje, filter);
        volverMapa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TaxiActivity.this, MainActivity.class);
                // REORDER_TO_FRONT brings an existing MainActivity instance forward instead of
                // stacking a new one. This activity then finishes with a slide animation.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                if (null != intent) {
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
                    finish();
                }
            }
        });
        try {
            // ID stays "0" unless both registration flags are true. A decryption failure also
            // leaves it "0" and is only logged.
            if (sharedpreferences_usuario.getBoolean(ServerRegistroOK, false) && sharedpreferences_usuario.getBoolean(ServerRegistroSMSOK, false)) ID = AES.decrypt(key, sharedpreferences_usuario.getString(id, "0"));
        }catch (Exception e){
            Log.e("APP","Normal Text error"+e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate, so the receiver stops getting trip updates once
        // the activity is gone.
        unregisterReceiver(receiver_estado_viaje);
    }
    /**
     * Encodes as JPEG at quality 100, then Base64 with DEFAULT flags, which inserts line breaks.
     * dBase64 decodes with the same flags.
     */
    public static String img2Base64(Bitmap imagen){
        ByteArrayOutputStream flujo = new ByteArrayOutputStream();
        imagen.compress(Bitmap.CompressFormat.JPEG, 100, flujo);
        return Base64.encodeToString(flujo.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Base64.decode throws IllegalArgumentException on malformed input. BitmapFactory returns null
     * when the bytes are not a decodable image.
     */
    public static Bitmap dBase64(String s){
        byte[] decodedByte = Base64.decode(s, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
    }
    @Override
    public void onBackPressed(){
        finish();
        super.onBackPressed();
    }
    // Esto se referiria al caso en que la actividad ya estuviera creada
    // por debajo y se volviera a llamar
    @Override
    protected  void  onNewIntent(Intent intent){
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the newest one rather than the
        // one that created the activity.
        setIntent(intent);
    }
}
