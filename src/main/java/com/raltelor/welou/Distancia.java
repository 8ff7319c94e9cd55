package com.raltelor.welou;

// Distancia en kilometros entre dos puntos (ley esferica de los cosenos)
public class Distancia {

    private static final double radio_tierra = 6371;

    public static Double Cosenox(double lat1, double lon1, double lat2, double lon2) {
        double la1 = Math.toRadians(lat1), la2 = Math.toRadians(lat2);
        double coseno = Math.sin(la1) * Math.sin(la2) + Math.cos(la1) * Math.cos(la2) * Math.cos(Math.toRadians(lon2 - lon1));
        coseno = Math.max(-1, Math.min(1, coseno));
        return radio_tierra * Math.acos(coseno);
    }
}
