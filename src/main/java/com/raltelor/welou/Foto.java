/*
 * Builds the two intents for choosing a profile photo. The camera intent writes its picture to the
 * one shared file directorio_imagen_camara, and the gallery intent lets the user pick an existing
 * image.
 */
package com.raltelor.welou;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

// Intents de la foto de perfil: camara y galeria
public class Foto {

    public static File directorio_imagen_camara = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "welou_foto.jpg");

    public static Intent Camara() {
        // The folder is created first so the output file has a place to go; each capture
        // overwrites the same file.
        directorio_imagen_camara.getParentFile().mkdirs();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(directorio_imagen_camara));
        return intent;
    }

    public static Intent Galeria() {
        return new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    }
}
