package com.raltelor.welou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void preparar() throws Exception { Entorno.preparar(); }

    // J1: la pantalla del mapa, el menu del invitado y los terminos
    @Test
    public void abreLaAppConElMenuDeInvitado() throws Exception {
        MainActivity actividad = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(actividad.findViewById(R.id.auto_complete_direccion));
        assertNotNull(actividad.findViewById(R.id.text_costo));
        assertEquals(Arrays.asList("Crear cuenta", "Acceder", "SMS", "Información general", "Ayuda", "Términos", "Contacto"),
                Entorno.entradasMenu(actividad));
        Entorno.pulsarMenu(actividad, "Términos");
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Terminos y condiciones", shadowOf(dialogo).getTitle().toString());
        assertEquals(actividad.getString(R.string.terminos_condiciones),
                ((TextView) dialogo.findViewById(android.R.id.message)).getText().toString());
    }
}
