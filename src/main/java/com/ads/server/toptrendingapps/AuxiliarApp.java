/*
 * Holds one app's ad settings and answers lookups over its placements: the ad network order, the
 * placement id and the interstitial time-skip flag for a placement name and resolution.
 * getOrdenRedes, getIdUbicacion and getIgnorarUbicacion share one matching rule: the placement
 * name must be equal, and the part of id_ubicacion after its last "px-" must equal the resolution.
 * Each returns a fixed default when nothing matches or the search throws. Lists are stored and
 * returned as the same objects, not copies, so changes made by callers show up here.
 */
package com.ads.server.toptrendingapps;

import java.util.ArrayList;

public class AuxiliarApp {

    private String _id;
    private int id;
    private String nombre;
    private String user;
    private String version;
    private String plataforma;
    /**
     * Packed key/value text read by getVariableEspecial: each value starts one character after its
     * key and ends at the next "***".
     */
    private String variables_especiales;
    private int tiempo_entre_inter;
    private ArrayList<Integer> tiempo_entre_inters;

    private ArrayList<String> categories;
    /**
     * Placements are searched in list order by the three lookup methods, and the first match wins;
     * a null list makes each of them return its default.
     */
    private ArrayList<AuxiliarUbicacion> ubicaciones;

    public AuxiliarApp(String _id, int id, String nombre, String user, String version, String plataforma, String variables_especiales, int tiempo_entre_inter, ArrayList<Integer> tiempo_entre_inters, ArrayList<String> categories, ArrayList<AuxiliarUbicacion> ubicaciones) {
        this._id = _id;
        this.id = id;
        this.nombre = nombre;
        this.user = user;
        this.version = version;
        this.plataforma = plataforma;
        this.variables_especiales = variables_especiales;
        this.tiempo_entre_inter = tiempo_entre_inter;
        this.tiempo_entre_inters = tiempo_entre_inters;
        this.categories = categories;
        this.ubicaciones = ubicaciones;
    }

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getPlataforma() {
        return plataforma;
    }

    public void setPlataforma(String plataforma) {
        this.plataforma = plataforma;
    }

    public int getTiempo_entre_inter() {
        return tiempo_entre_inter;
    }

    public void setTiempo_entre_inter(int tiempo_entre_inter) {
        this.tiempo_entre_inter = tiempo_entre_inter;
    }

    public ArrayList<Integer> getTiempo_entre_inters() {
        return tiempo_entre_inters;
    }

    public void setTiempo_entre_inters(ArrayList<Integer> tiempo_entre_inters) {
        this.tiempo_entre_inters = tiempo_entre_inters;
    }

    /**
     * Finds the last place the key occurs anywhere in the packed text and returns what follows it,
     * skipping one separator character and stopping before the next "***". For "a=1***b=2", key
     * "a" is at index 0, substring(2) gives "1***b=2", which is cut to "1"; key "b" is at index 6
     * and gives "2". A key that never occurs gives an empty string.
     */
    public String getVariableEspecial(String key){
        if(variables_especiales.lastIndexOf(key) == -1){
            return "";
        }
        //Obtenemos el contenido de la variable y eliminamos a partir de *** si lo hay
        String result = variables_especiales.substring(variables_especiales.lastIndexOf(key)+key.length()+1);
        if(result.indexOf("***") != -1){
            result = result.substring(0, result.indexOf("***"));
        }
        return result;
    }

    public ArrayList<String> getCategories() {
        return categories;
    }

    public void setCategories(ArrayList<String> categories) {
        this.categories = categories;
    }

    public ArrayList<AuxiliarUbicacion> getUbicaciones() {
        return ubicaciones;
    }

    public void setUbicaciones(ArrayList<AuxiliarUbicacion> ubicaciones) {
        this.ubicaciones = ubicaciones;
    }

    @Override
    public String toString() {
        return "AuxiliarApp{" +
                "id=" + id +
                ", nombre='" + nombre + '\'' +
                ", user='" + user + '\'' +
                ", version='" + version + '\'' +
                ", plataforma='" + plataforma + '\'' +
                ", tiempo_entre_inter=" + tiempo_entre_inter +
                ", tiempo_entre_inters=" + tiempo_entre_inters +
                ", categories=" + categories +
                ", ubicaciones=" + ubicaciones +
                '}';
    }

    /**
     * Método para obtener el orden de las redes de anuncios segun la ubicación
     * @param nombre nombre de la ubicación
     * @param resolucion resolucion de la ubicación
     * @return lista con el orden de las redes de anuncios
     */
    public ArrayList<String> getOrdenRedes(String nombre, String resolucion){
        try {
            for (AuxiliarUbicacion ubicacion : ubicaciones) {
                // The greedy ".*px-" strips everything through the last "px-", so an id such as
                // "menu_320px-hdpi" compares as "hdpi", and an id without "px-" is compared whole.
                // The matched placement's own list is returned, not a copy.
                if (ubicacion.getNombre_ubicacion().compareTo(nombre) == 0 && ubicacion.getId_ubicacion().replaceAll(".*px-", "").compareTo(resolucion) == 0) {
                    return ubicacion.getOrden_redes();
                }
            }
        }catch(Exception e){
            // Any exception, such as a null list, name or id, is only printed, and control falls
            // through to the default list.
            e.printStackTrace();
        }
        //Si no hubiera orden, devolver una lista con NUestra por defecto
        ArrayList<String> l = new ArrayList<>();
        l.add("Nuestra");

        return l;
    }

    /**
     * Uses the same match as getOrdenRedes, but returns the full, unstripped id of the first
     * match, or "-1" when none matches or the search throws.
     */
    public String getIdUbicacion(String nombre, String resolucion){
        try {
            //Buscar el id de la ubicación
            for (AuxiliarUbicacion ubicacion : ubicaciones) {
                if (ubicacion.getNombre_ubicacion().compareTo(nombre) == 0 && ubicacion.getId_ubicacion().replaceAll(".*px-", "").compareTo(resolucion) == 0) {
                    return ubicacion.getId_ubicacion();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return "-1";
    }

    //Método para averiguar si se debe ignorar el tiempo para la ubicacion
    public boolean getIgnorarUbicacion(String resolucion) {
       try {
           for (AuxiliarUbicacion ubicacion : ubicaciones) {
               // Only a placement named exactly "Interstitial" is considered. Its flag is returned
               // for the given resolution, and false is returned otherwise.
               if (ubicacion.getNombre_ubicacion().compareTo("Interstitial") == 0 && ubicacion.getId_ubicacion().replaceAll(".*px-", "").compareTo(resolucion) == 0) {
                   return ubicacion.isIgnorarTiempos();
               }
           }
       }catch (Exception e)
       {
           e.printStackTrace();
       }
       return false;
    }
}
