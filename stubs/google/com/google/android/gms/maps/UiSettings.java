// Stand-in for Google Play services' UiSettings: only remembers the setting.
package com.google.android.gms.maps;

public class UiSettings {
    private boolean botonMiUbicacion = true;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean activo) {
        botonMiUbicacion = activo;
    }
}
