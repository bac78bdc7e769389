/*
 * Holds one ad campaign's targeting lists and its resources, and filters those resources by type.
 * getUrlsByType and get_idByType walk the same list with the same exact type test. While recursos
 * is unchanged, the n-th URL and the n-th _id they return therefore come from the same resource.
 * Lists are stored and returned as given, not copied.
 */
package com.ads.server.toptrendingapps;

import java.util.ArrayList;

public class AuxiliarCampana {

    private String _id;
    private int id_app;
    private String nombre;
    private String user;
    private String version_app;
    private String plataforma;

    /**
     * The constructor does not set this, so it stays 0 until setPrioridad is called.
     */
    private int prioridad;
    private int objetivo;
    private String activa;

    private ArrayList<String> paises;
    private ArrayList<String> idiomas;
    private ArrayList<String> categorias;

    private ArrayList<AuxiliarRecurso> recursos;

    public AuxiliarCampana(String _id, int id_app, String nombre, String user, String version_app, String plataforma, int objetivo, String activa, ArrayList<String> paises, ArrayList<String> idiomas, ArrayList<String> categorias, ArrayList<AuxiliarRecurso> recursos) {
        this._id = _id;
        this.id_app = id_app;
        this.nombre = nombre;
        this.user = user;
        this.version_app = version_app;
        this.plataforma = plataforma;
        this.objetivo = objetivo;
        this.activa = activa;
        this.paises = paises;
        this.idiomas = idiomas;
        this.categorias = categorias;
        this.recursos = recursos;
    }

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public int getId_app() {
        return id_app;
    }

    public void setId_app(int id_app) {
        this.id_app = id_app;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getVersion_app() {
        return version_app;
    }

    public void setVersion_app(String version_app) {
        this.version_app = version_app;
    }

    public String getPlataforma() {
        return plataforma;
    }

    public void setPlataforma(String plataforma) {
        this.plataforma = plataforma;
    }

    public int getPrioridad() {
        return prioridad;
    }

    public void setPrioridad(int prioridad) {
        this.prioridad = prioridad;
    }

    public int getObjetivo() {
        return objetivo;
    }

    public void setObjetivo(int objetivo) {
        this.objetivo = objetivo;
    }

    public String getActiva() {
        return activa;
    }

    public void setActiva(String activa) {
        this.activa = activa;
    }

    public ArrayList<String> getPaises() {
        return paises;
    }

    public void setPaises(ArrayList<String> paises) {
        this.paises = paises;
    }

    public ArrayList<String> getIdiomas() {
        return idiomas;
    }

    public void setIdiomas(ArrayList<String> idiomas) {
        this.idiomas = idiomas;
    }

    public ArrayList<String> getCategorias() {
        return categorias;
    }

    public void setCategorias(ArrayList<String> categorias) {
        this.categorias = categorias;
    }

    public ArrayList<AuxiliarRecurso> getRecursos() {
        return recursos;
    }

    public void setRecursos(ArrayList<AuxiliarRecurso> recursos) {
        this.recursos = recursos;
    }

    /**
     * Keeps, in list order, each resource whose getTipo equals tipo exactly (compareTo == 0). No
     * match gives an empty list. A null recursos list, a null tipo or a null resource type throws
     * NullPointerException to the caller, because nothing here catches it.
     */
    public ArrayList<String> getUrlsByType(String tipo){
        ArrayList<String> list = new ArrayList<>();
        for(AuxiliarRecurso a : this.recursos){
            if(a.getTipo().compareTo(tipo) == 0) list.add(a.getUrl());
        }
        return list;
    }

    /**
     * Applies the same filter as getUrlsByType but collects each resource's _id, so the two
     * results line up position by position.
     */
    public ArrayList<String> get_idByType(String tipo){
        ArrayList<String> list = new ArrayList<>();
        for(AuxiliarRecurso a: this.recursos) {
            if (a.getTipo().compareTo(tipo) == 0)list.add(a.get_id());
        }
        return list;
    }
}
