// Stand-in for Google Play services' LatLng.
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public boolean equals(Object otro) {
        if (!(otro instanceof LatLng)) {
            return false;
        }
        LatLng punto = (LatLng) otro;
        return Double.compare(latitude, punto.latitude) == 0 && Double.compare(longitude, punto.longitude) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Double.hashCode(latitude) + Double.hashCode(longitude);
    }

    @Override
    public String toString() {
        return "LatLng(" + latitude + "," + longitude + ")";
    }
}
