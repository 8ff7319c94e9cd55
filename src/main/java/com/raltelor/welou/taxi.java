/*
 * Holds the data for one taxi: an integer id, latitude and longitude as Double, and text fields
 * for name, licence, description, plate, photo, acceptance and phone. An instance is filled either
 * all at once through the ten-argument constructor or one field at a time through the agregar
 * setters on an empty instance, and the obtener getters return the stored values with no checks or
 * conversion.
 */
package com.raltelor.welou;

public class taxi {

    //Variables enteras
    private int id;

    //Variables doble
    private Double latitud;
    private Double longitud;

    //Variables de tipo String
    private String nombre;
    private String licencia;
    private String descripcion;
    private String matricula;
    private String foto;
    /**
     * Acceptance is stored as free text, not a boolean, and the class puts no format on its
     * values.
     */
    private String aceptado;
    private String telefono;


    //Constructor
    public taxi(int id, Double latitud, Double longitud, String nombre, String licencia, String descripcion, String matricula, String foto, String aceptado, String telefono)
    {
        this.id = id;
        this.latitud = latitud;
        this.longitud = longitud;
        this.nombre = nombre;
        this.licencia = licencia;
        this.descripcion = descripcion;
        this.matricula = matricula;
        this.foto = foto;
        this.aceptado = aceptado;
        this.telefono = telefono;
    }

    //Constructor vacio
    public taxi(){

    }

    public void agregarID(int id){
        this.id = id;
    }
    public int obtenerID(){
        return this.id;
    }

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

    public void agregarNombre(String nombre){
        this.nombre = nombre;
    }
    public String obtenerNombre(){
        return this.nombre;
    }

    public void agregarLicencia(String licencia){
        this.licencia = licencia;
    }
    public String obtenerLicencia(){
        return this.licencia;
    }

    public void agregarDescripcion(String descripcion){
        this.descripcion = descripcion;
    }
    public String obtenerDescripcion(){
        return this.descripcion;
    }

    public void agregarMatricula(String matricula){
        this.matricula = matricula;
    }
    public String obtenerMatricula(){
        return this.matricula;
    }

    public void agregarFoto(String foto){
        this.foto = foto;
    }
    public String obtenerFoto(){
        return this.foto;
    }

    /**
     * Accepts any string, null included, and does not check it against a fixed set of values.
     */
    public void agregarAceptado(String aceptado){
        this.aceptado = aceptado;
    }
    public String obtenerAceptado(){
        return this.aceptado;
    }

    public void agregarTelefono(String telefono){
        this.telefono = telefono;
    }
    public String obtenerTelefono(){
        return this.telefono;
    }



}
