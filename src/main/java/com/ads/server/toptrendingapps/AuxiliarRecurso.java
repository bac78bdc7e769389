package com.ads.server.toptrendingapps;

/**
 * One resource of a campaign: its id, the URL to load and its tipo ("Banner", "Interstitial"...).
 */
public class AuxiliarRecurso {

    /**
     * Set once in the constructor and only read afterwards, since the class has no setters.
     */
    private String _id;
    private String url;
    private String tipo;

    public AuxiliarRecurso(String _id, String url, String tipo) {
        this._id = _id;
        this.url = url;
        this.tipo = tipo;
    }

    public String get_id() {
        return _id;
    }

    public String getUrl() {
        return url;
    }

    public String getTipo() {
        return tipo;
    }
}
