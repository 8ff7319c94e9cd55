/*
 * Plain mutable holder for one trip status. Code elsewhere fills it through the agregar setters
 * and reads it back through the matching obtener getters, with no checks or conversions in
 * between. The six int flags start at 0, the seven Double values at 0.0 and nomcomp at "0". A
 * getter called before its setter therefore returns those defaults and not null.
 */
package com.raltelor.welou;

// Estado del viaje que regresa el servidor (PETICION=2)
public class EstadoViaje {

    //Variables enteras
    private int aceptado, peticion, abordo, finalizar, cancelar, compartir;

    //Variables doble
    private Double latitud = 0.0, longitud = 0.0, acumpos = 0.0, acumtime = 0.0, acumtimeparado = 0.0, acumtimeandando = 0.0, tarifa = 0.0;

    //Variables de tipo String
    private String nomcomp = "0";

    /**
     * The int flags are stored exactly as given; no range is enforced, so whatever value the
     * caller parsed is kept.
     */
    public void agregarAceptado(int aceptado){
        this.aceptado = aceptado;
    }
    public int obtenerAceptado(){
        return this.aceptado;
    }

    public void agregarPeticion(int peticion){
        this.peticion = peticion;
    }
    public int obtenerPeticion(){
        return this.peticion;
    }

    public void agregarAbordo(int abordo){
        this.abordo = abordo;
    }
    public int obtenerAbordo(){
        return this.abordo;
    }

    public void agregarFinalizar(int finalizar){
        this.finalizar = finalizar;
    }
    public int obtenerFinalizar(){
        return this.finalizar;
    }

    public void agregarCancelar(int cancelar){
        this.cancelar = cancelar;
    }
    public int obtenerCancelar(){
        return this.cancelar;
    }

    public void agregarCompartir(int compartir){
        this.compartir = compartir;
    }
    public int obtenerCompartir(){
        return this.compartir;
    }

    /**
     * The Double setters accept null and overwrite the 0.0 default with it. After that the getter
     * returns null, and unboxing that value would throw.
     */
    public void agregarLatitud(Double latitud){
        this.latitud = latitud;
    }
    public Double obtenerLatitud(){
        return this.latitud;
    }

    public void agregarLongitud(Double longitud){
        this.longitud = longitud;
    }
    public Double obtenerLongitud(){
        return this.longitud;
    }

    public void agregarAcumpos(Double acumpos){
        this.acumpos = acumpos;
    }
    public Double obtenerAcumpos(){
        return this.acumpos;
    }

    public void agregarAcumtime(Double acumtime){
        this.acumtime = acumtime;
    }
    public Double obtenerAcumtime(){
        return this.acumtime;
    }

    public void agregarAcumtimeparado(Double acumtimeparado){
        this.acumtimeparado = acumtimeparado;
    }
    public Double obtenerAcumtimeparado(){
        return this.acumtimeparado;
    }

    public void agregarAcumtimeandando(Double acumtimeandando){
        this.acumtimeandando = acumtimeandando;
    }
    public Double obtenerAcumtimeandando(){
        return this.acumtimeandando;
    }

    public void agregarTarifa(Double tarifa){
        this.tarifa = tarifa;
    }
    public Double obtenerTarifa(){
        return this.tarifa;
    }

    /**
     * Until this is set, obtenerNomComp returns the string "0", not null or an empty string.
     */
    public void agregarNomComp(String nomcomp){
        this.nomcomp = nomcomp;
    }
    public String obtenerNomComp(){
        return this.nomcomp;
    }
}
