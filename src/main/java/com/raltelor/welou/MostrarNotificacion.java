/*
 * Posts one notification built from the values given to the constructor. mostrarNotificacion
 * creates the channel when the platform needs one, builds the notification and posts it under id.
 * actualizarNotificacion changes only the text and posts again. Because the id is reused, each
 * later post replaces the notification already shown instead of adding another.
 */
package com.raltelor.welou;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

public class MostrarNotificacion {

    private static final String canal = "welou";
    private Context context;
    private String texto, titulo;
    private int icono, iconoGrande, id;
    private Class<?> actividad;

    public MostrarNotificacion(Context context, String texto, String titulo, int icono, int iconoGrande, Class<?> actividad, int id) {
        this.context = context;
        this.texto = texto;
        this.titulo = titulo;
        this.icono = icono;
        this.iconoGrande = iconoGrande;
        this.actividad = actividad;
        this.id = id;
    }

    public void mostrarNotificacion() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // API 26 and later require a channel. Creating a channel that already exists does no harm,
        // so this step runs on every post.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(canal, "WeLou", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, canal);
        } else {
            builder = new Notification.Builder(context);
        }
        // setOnlyAlertOnce keeps updates to a notification that is already showing silent.
        builder.setSmallIcon(icono)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), iconoGrande))
                .setContentTitle(titulo)
                .setContentText(texto)
                .setOnlyAlertOnce(true);
        if (actividad != null) {
            // id also serves as the PendingIntent request code, and FLAG_UPDATE_CURRENT refreshes
            // an existing PendingIntent. FLAG_IMMUTABLE exists only from API 23.
            int banderas = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= 23) banderas |= PendingIntent.FLAG_IMMUTABLE;
            builder.setContentIntent(PendingIntent.getActivity(context, id, new Intent(context, actividad), banderas));
        }
        manager.notify(id, builder.build());
    }

    public void actualizarNotificacion(String texto) {
        this.texto = texto;
        mostrarNotificacion();
    }
}
