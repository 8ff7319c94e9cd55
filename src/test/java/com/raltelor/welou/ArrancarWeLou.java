package com.raltelor.welou;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * El arranque: hace lo que hace el telefono y nada mas. Con el servidor de pruebas corriendo y la app apuntada a el,
 * concede los permisos del manifest, abre la actividad del lanzador y guarda la pantalla en target/welou-pantalla.png.
 * mvn -B test -Dtest=ArrancarWeLou -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArrancarWeLou {
    @Test
    public void arrancar() throws Exception {
        Entorno.preparar();
        Context app = RuntimeEnvironment.getApplication();
        Intent lanzador = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> clase = Class.forName(lanzador.getComponent().getClassName()).asSubclass(Activity.class);
        Activity actividad = Robolectric.buildActivity(clase, lanzador).setup().get();
        Bitmap pantalla = Entorno.dibujar(actividad);
        try (FileOutputStream salida = new FileOutputStream("target/welou-pantalla.png")) {
            pantalla.compress(Bitmap.CompressFormat.PNG, 100, salida);
        }
        System.out.println("Pantalla guardada en target/welou-pantalla.png");
    }
}
