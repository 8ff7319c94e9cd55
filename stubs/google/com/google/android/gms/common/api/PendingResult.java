// Stand-in for Google Play services' PendingResult: the result is ready at once and given on the calling thread.
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

public class PendingResult<R extends Result> {
    private final R resultado;

    public PendingResult(R resultado) {
        this.resultado = resultado;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(resultado);
    }

    public R await(long tiempo, TimeUnit unidad) {
        return resultado;
    }
}
