// Stand-in for Google Play services' Status.
package com.google.android.gms.common.api;

public final class Status {
    private final boolean exito;

    public Status(boolean exito) {
        this.exito = exito;
    }

    public boolean isSuccess() {
        return exito;
    }

    @Override
    public String toString() {
        return exito ? "Status{SUCCESS}" : "Status{ERROR}";
    }
}
