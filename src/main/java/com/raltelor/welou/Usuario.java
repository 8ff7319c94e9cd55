/*
 * Holds a user's profile fields as strings. They are filled either through the six-argument
 * constructor or one by one through the agregar setters, and read back through the matching
 * obtener getters.
 */
package com.raltelor.welou;

public class Usuario {
    private String nombre, correo, sim, historial, id, fecharegistro;
    /**
     * Arguments are positional in the order id, nombre, correo, sim, fecharegistro, historial,
     * which differs from the field declaration order.
     */
    public Usuario(String id, String nombre,String correo, String sim,String fecharegistro,String historial){
        this.id=id;
        this.nombre=nombre;
        this.correo=correo;
        this.sim=sim;
        this.fecharegistro=fecharegistro;
        this.historial=historial;
    }
    /**
     * Leaves every field null. StringJSONArrayUsuario uses this constructor and then fills the
     * fields through the setters.
     */
    public Usuario () {

    }
    public void agregarID(String id){
        this.id=id;
    }
    public String obtenerID(){
        return id;
    }
    public void agregarNombre(String nombre){
        this.nombre=nombre;
    }
    public String obtenerNombre(){
        return nombre;
    }
    public void agregarCorreo (String correo){
        this.correo=correo;
    }
    public String obtenerCorreo (){
        return correo;
    }
    public void agregarSIM(String sim){
        this.sim=sim;
    }
    public String obtenerSIM (){
        return sim;
    }
    public void agregarFechaRegistro(String fecharegistro) { this.fecharegistro= fecharegistro; }
    public String obtenerFechaRegistro(){
        return fecharegistro;
    }
    public void agregarHistorial(String historial){
        this.historial=historial;
    }
    public String obtenerHistorial (){
        return historial;
    }

}
