/*
 * Robolectric tests of login, registration with SMS code confirmation, and logout, run against the
 * server that Entorno prepares. Each test checks both the screen (field errors, toasts, menu
 * entries, started activities) and the user preferences in p. The telefono, correo and id values
 * there are stored encrypted and are read back with AES.decrypt and Entorno.key. The helpers at
 * the end open screens from the MainActivity menu, fill the registration form and inject an
 * incoming SMS broadcast. crearCuenta combines them into a full registration that ends on the
 * logged-in map.
 */
package com.raltelor.welou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CuentaTest {
    /**
     * PASS and CORREO contain + and &, which a form-encoded body would read as a space and a field
     * separator unless encoded. Tests that use them show the values arrive intact.
     */
    private static final String TEL = "6641234567", PASS = "taxi+casa&1", CORREO = "ana+taxi@correo.example";
    private SharedPreferences p;

    @Before
    public void preparar() throws Exception {
        Entorno.preparar();
        p = RuntimeEnvironment.getApplication().getSharedPreferences("preferencias_usuario", Context.MODE_PRIVATE);
    }

    // acceder (contraseña con + y &) guarda los datos cifrados y el mapa abre con el menu del usuario
    @Test
    public void accederGuardaLosDatosCifrados() throws Exception {
        Entorno.acceder("6641234567", PASS);
        assertEquals("ACCESO CON EXITO", ShadowToast.getTextOfLatestToast());
        // The stored phone is ciphertext; only decrypting it with Entorno.key gives back the typed
        // number.
        assertEquals("6641234567", AES.decrypt(Entorno.key, p.getString("telefono", "")));
        assertTrue(p.getBoolean("log", false));
        MainActivity actividad = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first menu entry tells the two states apart: Salir for a logged-in user, Crear
        // cuenta for a guest.
        assertEquals("Salir", Entorno.entradasMenu(actividad).get(0));
    }

    // telefono y contraseña cortos marcan los campos; un usuario que no existe no entra
    @Test
    public void accederRechazaDatosMalos() throws Exception {
        AccederActivity a = abrir("Acceder", AccederActivity.class).get();
        escribir(a, R.id.telefono_acceder, "66412");
        escribir(a, R.id.pass_acceder, "corta");
        a.findViewById(R.id.b_acceder).performClick();
        // One click gives both fields their error, so validation checks every field instead of
        // stopping at the first bad one.
        assertEquals("Telefono debe tener 10 digitos", error(a, R.id.telefono_acceder));
        assertEquals("Contraseña  debe tener mas de 6 caracteres", error(a, R.id.pass_acceder));
        escribir(a, R.id.telefono_acceder, TEL);
        escribir(a, R.id.pass_acceder, "secreto1");
        a.findViewById(R.id.b_acceder).performClick();
        // Well-formed data for an account the server doesn't have produces this toast and leaves
        // the login screen open.
        esperarAviso("EL USUARIO NO EXISTE O PASSWORD INVALIDO");
        assertFalse(a.isFinishing());
    }

    // crear cuenta (correo y contraseña con + y &); el SMS del servidor llega a RegistroActivity y el mapa abre con el usuario dentro
    @Test
    public void crearCuentaConElSms() throws Exception {
        MainActivity actividad = crearCuenta();
        assertEquals("CUENTA REGISTRADA", ShadowToast.getTextOfLatestToast());
        assertEquals(TEL, AES.decrypt(Entorno.key, p.getString("telefono", "")));
        assertEquals(CORREO, AES.decrypt(Entorno.key, p.getString("correo", "")));
        assertEquals("1", AES.decrypt(Entorno.key, p.getString("id", "")));
        assertEquals("Salir", Entorno.entradasMenu(actividad).get(0));
    }

    // cada campo malo lleva su error; el mismo telefono otra vez ya esta registrado; un codigo rechazado
    @Test
    public void registroRechazaDatosMalosYRepetidos() throws Exception {
        RegistroActivity r = Robolectric.buildActivity(RegistroActivity.class).setup().get();
        registrar(r, "Ana", "664123456", "ana@correo", "corta", "otra");
        assertEquals("Nombre debe tener mas de 3 caracteres", error(r, R.id.nombre_usuario));
        assertEquals("Telefono debe tener 10 digitos", error(r, R.id.telefono_usuario));
        assertEquals("Email Invalido", error(r, R.id.email_usuario));
        assertEquals("Contraseña  debe tener mas de 6 caracteres", error(r, R.id.password_usuario));
        assertEquals("No concuerdan contraseñas", error(r, R.id.password_usuario_c));
        registrar(r, "Ana Ruiz", TEL, "ana@correo.example", "secreto1", "secreto1");
        // Waiting for ServerRegistroOK makes sure the first registration has reached the server
        // before the same data is sent again.
        Entorno.esperar(() -> p.getBoolean("ServerRegistroOK", false));
        registrar(r, "Ana Ruiz", TEL, "ana@correo.example", "secreto1", "secreto1");
        esperarAviso("ESTA DATOS YA ESTAN REGISTRADOS");
        // un codigo que el servidor rechaza da un solo aviso y no abre la cuenta
        int avisos = ShadowToast.shownToastCount();
        recibirSms("WELO Envia este codigo para terminar registro: 0000000");
        esperarAviso("ERROR ENVIE EL CÓDIGO MANUALMENTE");
        // Sleeping and then idling the main looper gives any delayed second toast the chance to
        // appear before counting.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertEquals(avisos + 1, ShadowToast.shownToastCount());
        assertFalse(p.getBoolean("log", false));
    }

    // sin SMS, el codigo escrito en SMS confirma la cuenta y guarda el id
    @Test
    public void confirmarElCodigoAMano() throws Exception {
        registrar(abrir("Crear cuenta", RegistroActivity.class).get(), "Ana Ruiz", TEL, "ana@correo.example", "secreto1", "secreto1");
        Entorno.esperar(() -> p.getBoolean("ServerRegistroOK", false));
        SendSMSActivity s = abrir("SMS", SendSMSActivity.class).get();
        // Six digits fail the local check. Seven zeros pass it, but the server refuses them. The
        // digits of the last SMS sent to the phone finally confirm the account.
        escribir(s, R.id.enviar_sms_c, "123456");
        s.findViewById(R.id.enviar_sms).performClick();
        assertEquals("Código no valido", error(s, R.id.enviar_sms_c));
        escribir(s, R.id.enviar_sms_c, "0000000");
        s.findViewById(R.id.enviar_sms).performClick();
        esperarAviso("ERROR INTENTE MAS TARDE");
        // replaceAll keeps only the digits, so the SMS text shrinks to the code it carries.
        escribir(s, R.id.enviar_sms_c, Entorno.servidor.obtenerUltimoSms(TEL).replaceAll("\\D", ""));
        s.findViewById(R.id.enviar_sms).performClick();
        esperarAviso("CUENTA REGISTRADA");
        assertEquals("1", AES.decrypt(Entorno.key, p.getString("id", "")));
    }

    // con la app cerrada, el SMS llega a SmsReceiver del manifest y guarda el id
    @Test
    public void smsConLaAppCerrada() throws Exception {
        ActivityController<RegistroActivity> c = abrir("Crear cuenta", RegistroActivity.class);
        registrar(c.get(), "Ana Ruiz", TEL, "ana@correo.example", "secreto1", "secreto1");
        Entorno.esperar(() -> p.getBoolean("ServerRegistroOK", false));
        // The activity is destroyed before the SMS arrives, so only receivers that outlive it can
        // handle the broadcast.
        c.pause().stop().destroy();
        recibirSms(Entorno.servidor.obtenerUltimoSms(TEL));
        Entorno.esperar(() -> p.contains("id"));
        assertEquals("1", AES.decrypt(Entorno.key, p.getString("id", "")));
    }

    // despues de crear la cuenta (contraseña con + y &), Salir cierra la sesion y el mapa vuelve como invitado
    @Test
    public void salirBorraLosDatos() throws Exception {
        MainActivity actividad = crearCuenta();
        Entorno.pulsarMenu(actividad, "Salir");
        Entorno.esperar(actividad::isFinishing);
        assertFalse(p.getBoolean("log", true));
        // The values are overwritten with empty strings, not removed; the null default would show
        // if a key had been removed.
        assertEquals("", p.getString("telefono", null));
        assertEquals("", p.getString("id", null));
        MainActivity invitado = siguiente(actividad, MainActivity.class).get();
        assertEquals("Crear cuenta", Entorno.entradasMenu(invitado).get(0));
    }

    // Crear cuenta desde el menu; el SMS del servidor llega al telefono y RegistroActivity abre el mapa
    private MainActivity crearCuenta() throws Exception {
        RegistroActivity r = abrir("Crear cuenta", RegistroActivity.class).get();
        registrar(r, "Ana Ruiz", TEL, CORREO, PASS, PASS);
        Entorno.esperar(() -> p.getBoolean("ServerRegistroOK", false));
        recibirSms(Entorno.servidor.obtenerUltimoSms(TEL));
        Entorno.esperar(r::isFinishing);
        MainActivity actividad = siguiente(r, MainActivity.class).get();
        // Null here means registration started exactly one further activity, the map.
        assertNull("un solo mapa", shadowOf(r).getNextStartedActivity());
        return actividad;
    }

    private static void registrar(RegistroActivity r, String nombre, String tel, String correo, String pass, String pass2) {
        escribir(r, R.id.nombre_usuario, nombre);
        escribir(r, R.id.telefono_usuario, tel);
        escribir(r, R.id.email_usuario, correo);
        escribir(r, R.id.password_usuario, pass);
        escribir(r, R.id.password_usuario_c, pass2);
        r.findViewById(R.id.registrar).performClick();
    }

    // Lo que entrega la red: un SMS-DELIVER GSM de 5550100000 con el texto en 7 bits
    private static void recibirSms(String texto) {
        // Seven bits per character, rounded up to whole bytes: 3 characters need (21 + 7) / 8 = 3
        // bytes, and 8 characters need 63 / 8 = 7 bytes.
        byte[] datos = new byte[(texto.length() * 7 + 7) / 8];
        for (int i = 0; i < texto.length(); i++) {
            // Character i starts at bit 7i. Its low bits go into byte bit/8, shifted by bit%8, and
            // when that offset is above 1 the rest spills into the next byte. For i = 1 the offset
            // is 7, so one bit lands at the top of byte 0 and c >> 1 fills byte 1. At offset 1 all
            // seven bits fit.
            int bit = i * 7, c = texto.charAt(i);
            datos[bit / 8] |= c << (bit % 8);
            if (bit % 8 > 1) datos[bit / 8 + 1] |= c >> (8 - bit % 8);
        }
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // The 19 header bytes end with the text length in characters, which has to agree with the
        // packed data that follows.
        pdu.write(new byte[]{0, 4, 10, (byte) 0x81, 0x55, 0x05, 0x01, 0, 0, 0, 0, 0x52, 0x10, 0x10, 0, 0, 0, 0,
                (byte) texto.length()}, 0, 19);
        pdu.write(datos, 0, datos.length);
        // pdus and format are the extras that receivers of an SMS_RECEIVED broadcast read the
        // message from.
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        sms.putExtra("pdus", new Object[]{pdu.toByteArray()});
        sms.putExtra("format", "3gpp");
        RuntimeEnvironment.getApplication().sendBroadcast(sms);
    }

    /**
     * Each call builds a new MainActivity, so its menu reflects the current preferences.
     */
    private static <T extends Activity> ActivityController<T> abrir(String entrada, Class<T> clase) throws Exception {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        Entorno.pulsarMenu(m, entrada);
        return siguiente(m, clase);
    }

    /**
     * The test fails if the next started activity is a different class; if none was started, i is
     * null and the call throws.
     */
    private static <T extends Activity> ActivityController<T> siguiente(Activity a, Class<T> clase) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(clase.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(clase, i).setup();
    }

    private static void escribir(Activity a, int id, String texto) {
        ((EditText) a.findViewById(id)).setText(texto);
    }

    /**
     * String.valueOf turns a missing error into the text null, so assertions can compare strings
     * without a null check.
     */
    private static String error(Activity a, int id) {
        return String.valueOf(((EditText) a.findViewById(id)).getError());
    }

    private static void esperarAviso(String texto) throws InterruptedException {
        Entorno.esperar(() -> texto.equals(ShadowToast.getTextOfLatestToast()));
    }
}
