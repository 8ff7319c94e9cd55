/*
 * Encrypts and decrypts short strings with AES. encrypt turns UTF-8 text into cipher bytes and
 * then into single-line Base64, and decrypt reverses both steps; each builds its Cipher through
 * obtenerCifrado from the same key string.
 */
package com.raltelor.welou;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

// Cifra los datos que se guardan en SharedPreferences (llave de 16 caracteres)
public class AES {

    public static String encrypt(String key, String texto) throws Exception {
        Cipher cifrado = obtenerCifrado(key, Cipher.ENCRYPT_MODE);
        return Base64.encodeToString(cifrado.doFinal(texto.getBytes("UTF-8")), Base64.NO_WRAP);
    }

    public static String decrypt(String key, String texto) throws Exception {
        Cipher cifrado = obtenerCifrado(key, Cipher.DECRYPT_MODE);
        return new String(cifrado.doFinal(Base64.decode(texto, Base64.NO_WRAP)), "UTF-8");
    }

    /**
     * The key's UTF-8 bytes are used directly as the AES key, so init throws unless they come to
     * 16, 24 or 32 bytes.
     */
    private static Cipher obtenerCifrado(String key, int modo) throws Exception {
        Cipher cifrado = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cifrado.init(modo, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
        return cifrado;
    }
}
