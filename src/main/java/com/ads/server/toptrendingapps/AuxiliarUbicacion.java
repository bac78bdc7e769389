/*
 * Describes one ad placement: its id, its name, its resolution text, the ordered ad network names
 * and a flag for skipping the interstitial wait time. The lookups in AuxiliarApp match on the name
 * and on the id suffix after "px-", not on resolucion_ubicacion.
 */
package com.ads.server.toptrendingapps;

import java.util.ArrayList;

public class AuxiliarUbicacion {

    private String id_ubicacion;
    private String nombre_ubicacion;
    private String resolucion_ubicacion;
    /**
     * Ad network names in stored order; AuxiliarApp.getOrdenRedes hands this same list object to
     * its callers.
     */
    private ArrayList<String> orden_redes;

    private boolean ignorarTiempos; //Valor para determinar si se debe usar el tiempo o no

    public AuxiliarUbicacion(String id_ubicacion, String nombre_ubicacion, String resolucion_ubicacion, ArrayList<String> orden_redes, boolean ignorarTiempos) {
        this.id_ubicacion = id_ubicacion;
        this.nombre_ubicacion = nombre_ubicacion;
        this.resolucion_ubicacion = resolucion_ubicacion;
        this.orden_redes = orden_redes;
        this.ignorarTiempos = ignorarTiempos;
    }

    /**
     * The four-argument form leaves ignorarTiempos false.
     */
    public AuxiliarUbicacion(String id_ubicacion, String nombre_ubicacion, String resolucion_ubicacion, ArrayList<String> orden_redes) {
        this.id_ubicacion = id_ubicacion;
        this.nombre_ubicacion = nombre_ubicacion;
        this.resolucion_ubicacion = resolucion_ubicacion;
        this.orden_redes = orden_redes;
        this.ignorarTiempos = false;
    }

    public String getId_ubicacion() {
        return id_ubicacion;
    }

    public void setId_ubicacion(String id_ubicacion) {
        this.id_ubicacion = id_ubicacion;
    }

    public String getNombre_ubicacion() {
        return nombre_ubicacion;
    }

    public void setNombre_ubicacion(String nombre_ubicacion) {
        this.nombre_ubicacion = nombre_ubicacion;
    }

    public String getResolucion_ubicacion() {
        return resolucion_ubicacion;
    }

    public void setResolucion_ubicacion(String resolucion_ubicacion) {
        this.resolucion_ubicacion = resolucion_ubicacion;
    }

    public ArrayList<String> getOrden_redes() {
        return orden_redes;
    }

    public void setOrden_redes(ArrayList<String> orden_redes) {
        this.orden_redes = orden_redes;
    }

    /**
     * Returns the stored flag only when the name is exactly "Interstitial". Any other placement
     * reports false even if the flag was set, and a null name throws NullPointerException.
     */
    public boolean isIgnorarTiempos() {
        //Si no es Interstitial devolver false
        if(getNombre_ubicacion().compareTo("Interstitial") != 0){
            return false;
        }
        return ignorarTiempos;
    }

    public void setIgnorarTiempos(boolean ignorarTiempos) {
        this.ignorarTiempos = ignorarTiempos;
    }

    @Override
    public String toString() {
        return "AuxiliarUbicacion{" +
                "id_ubicacion=" + id_ubicacion +
                ", nombre_ubicacion='" + nombre_ubicacion + '\'' +
                ", resolicion_ubicacion='" + resolucion_ubicacion + '\'' +
                ", orden_redes=" + orden_redes +
                ", ignorarTiempos=" + ignorarTiempos +
                '}';
    }
}
