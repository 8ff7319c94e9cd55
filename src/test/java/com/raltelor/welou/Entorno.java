package com.raltelor.welou;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.view.ViewGroup;
import android.widget.ListView;

import com.mikepenz.materialdrawer.adapter.BaseDrawerAdapter;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;
import com.mikepenz.materialdrawer.model.interfaces.Nameable;
import com.raltelor.welou.servidor.ServidorWeLou;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Lo que el telefono y el usuario ponen: el servidor de pruebas, los permisos, la espera y el menu. */
class Entorno {
    static ServidorWeLou servidor;
    static final String key = "ABCDEF0123456789";

    /** Un servidor nuevo para cada prueba, la app apuntada a el y los permisos del manifest concedidos. */
    static void preparar() throws Exception {
        if (servidor != null) servidor.detener();
        servidor = ServidorWeLou.iniciar(0);
        System.setProperty("welou.servidor", "http://127.0.0.1:" + servidor.obtenerPuerto());
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
    }

    /** Avanza el hilo principal hasta que se cumple la condicion (los hilos de la app hablan con el servidor). */
    static void esperar(BooleanSupplier condicion) throws InterruptedException {
        for (int i = 0; i < 750 && !condicion.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
        assertTrue("la condicion no se cumplio", condicion.getAsBoolean());
    }

    /** Registra al usuario en el servidor con su codigo y entra por AccederActivity, como el usuario. */
    static void acceder(String telefono, String pass) throws Exception {
        POST_GET.executePost("http://servidor.example/pruebas/registro.php",
                "NOMBRES=Ana Ruiz&TELEFONO=" + telefono + "&CORREO=" + telefono + "@correo.example&PASSWORD=" + Uri.encode(pass) + "&SIM= ");
        String codigo = servidor.obtenerUltimoSms(telefono).replaceAll("\\D", "");
        POST_GET.executePost("http://servidor.example/pruebas/registro_fin.php", "CODIGO=" + codigo + "&TELEFONO=" + telefono);
        AccederActivity acceder = Robolectric.buildActivity(AccederActivity.class).setup().get();
        ((EditText) acceder.findViewById(R.id.telefono_acceder)).setText(telefono);
        ((EditText) acceder.findViewById(R.id.pass_acceder)).setText(pass);
        acceder.findViewById(R.id.b_acceder).performClick();
        esperar(() -> acceder.isFinishing());
    }

    /** Dibuja la ventana como lo haria la pantalla. */
    static Bitmap dibujar(Activity actividad) {
        View decor = actividad.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        return bitmap;
    }

    static ListView listaMenu(View vista) {
        if (vista instanceof ListView && ((ListView) vista).getAdapter() != null) {
            ListView lista = (ListView) vista;
            for (int i = 0; i < lista.getAdapter().getCount(); i++)
                if (lista.getAdapter().getItem(i) instanceof IDrawerItem) return lista;
        }
        if (vista instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
                ListView l = listaMenu(((ViewGroup) vista).getChildAt(i));
                if (l != null) return l;
            }
        return null;
    }

    /** Los nombres de las entradas del menu lateral, en su orden. */
    static List<String> entradasMenu(Activity actividad) {
        ListView lista = listaMenu(actividad.getWindow().getDecorView());
        List<String> nombres = new ArrayList<>();
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            Object item = lista.getAdapter().getItem(i);
            if (item instanceof Nameable) {
                Nameable n = (Nameable) item;
                nombres.add(n.getName() != null ? n.getName() : actividad.getString(n.getNameRes()));
            } else if (item instanceof IProfile) nombres.add(((IProfile) item).getName());
        }
        return nombres;
    }

    /** Abre el menu con su boton y pulsa la entrada con ese nombre. */
    static void pulsarMenu(Activity actividad, String nombre) throws InterruptedException {
        actividad.findViewById(R.id.menu).performClick();
        for (int i = 0; i < 10; i++) { dibujar(actividad); ShadowLooper.idleMainLooper(); }
        pulsarEntrada(actividad, nombre);
    }

    /** Pulsa la entrada con ese nombre en el menu ya abierto. */
    static void pulsarEntrada(Activity actividad, String nombre) {
        ListView lista = listaMenu(actividad.getWindow().getDecorView());
        List<String> nombres = entradasMenu(actividad);
        int pos = nombres.indexOf(nombre);
        assertTrue(nombre + " no esta en " + nombres, pos >= 0);
        int posicion = -1;
        for (int i = 0, n = -1; i < lista.getAdapter().getCount(); i++)
            if ((lista.getAdapter().getItem(i) instanceof Nameable || lista.getAdapter().getItem(i) instanceof IProfile) && ++n == pos) posicion = i;
        lista.performItemClick(lista.getAdapter().getView(posicion, null, lista), posicion, lista.getAdapter().getItemId(posicion));
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
    }
}
