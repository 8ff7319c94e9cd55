/*
 * Checks three rules the flow tests rest on: AES round-trips with Entorno.key and throws on the
 * "0" default, POST_GET returns "-1" when nothing answers, and Distancia.Cosenox returns
 * kilometres.
 */
package com.raltelor.welou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class ReglasTest {
    // Las reglas en que descansan los trabajos y que ninguna prueba de trabajo cubre
    @Test
    public void cifradoConexionYDistancia() throws Exception {
        String cifrado = AES.encrypt(Entorno.key, "6641234567");
        assertNotEquals("6641234567", cifrado);
        assertEquals("6641234567", AES.decrypt(Entorno.key, cifrado));
        try {
            AES.decrypt(Entorno.key, "0");
            fail("el valor por omision no es un cifrado");
        } catch (Exception esperado) {
        }

        int puerto;
        // Port 0 picks a free port; the socket closes at the end of the try, so nothing listens
        // there afterwards.
        try (ServerSocket libre = new ServerSocket(0)) { puerto = libre.getLocalPort(); }
        System.setProperty("welou.servidor", "http://127.0.0.1:" + puerto);
        // The request goes to welou.servidor whatever host the URL names, so the refused
        // connection must yield "-1".
        assertEquals("-1", POST_GET.executePost("http://servidor.example/pruebas/datosus.php", "TELEFONO=1"));

        // Tijuana - San Diego, unos 25 km
        assertEquals(25.1, Distancia.Cosenox(32.5149, -117.0382, 32.7157, -117.1611), 0.1);
        // Identical points must give exactly 0.0, with no tolerance for rounding.
        assertEquals(0.0, Distancia.Cosenox(32.5, -117.0, 32.5, -117.0), 0.0);
    }
}
