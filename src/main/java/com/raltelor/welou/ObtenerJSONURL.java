package com.raltelor.welou;

// MainActivity solo la construye; no tiene miembros
public class ObtenerJSONURL {
}
