package com.raltelor.welou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CuentaTest {
    @Before
    public void preparar() throws Exception { Entorno.preparar(); }

    // J5: acceder guarda los datos cifrados y el mapa abre con el menu del usuario
    @Test
    public void accederGuardaLosDatosCifrados() throws Exception {
        Entorno.acceder("6641234567", "secreto1");
        assertEquals("ACCESO CON EXITO", ShadowToast.getTextOfLatestToast());
        SharedPreferences p = RuntimeEnvironment.getApplication().getSharedPreferences("preferencias_usuario", Context.MODE_PRIVATE);
        assertEquals("6641234567", AES.decrypt(Entorno.key, p.getString("telefono", "")));
        assertTrue(p.getBoolean("log", false));
        MainActivity actividad = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Salir", Entorno.entradasMenu(actividad).get(0));
    }
}
