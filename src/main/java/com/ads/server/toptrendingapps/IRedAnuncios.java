package com.ads.server.toptrendingapps;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

/**
 * Esta es la interfaz a cumplir por todos las redes de anuncios
 */

public interface IRedAnuncios {

    /**
     * Método para inicializar la red de anuncios
     * @param context contexto de la aplicación
     * @param package_app package de la aplicación
     * @param version versión de la aplicación
     */
    void inicializar(Context context, String package_app, String version, String plataforma);

    /**
     * Método para cargar un interstitial
     * @param activity Actividad desde la que se llama
     */
    void cargarInterstitial(Activity activity);

    /**
     * Método para mostrar un interstitial
     * @param prioridad prioridad de la red de anuncios
     * @param ubicacion ubicacion desde la que se llama al interstitial
     * @param time_ubicacion tiempo entre anuncios de la ubicación
     * @param activity Actividad desde donde se llama
     */
    void mostrarInterstitial(final int prioridad, String ubicacion, boolean time_ubicacion, Activity activity);

    /**
     * Visibilizar banner de la red de anuncios
     * @param banner linearlayout del banner
     * @param provider provider de mostrar la carga del banner
     * @param sizes tamaños del banner en dp
     */
    void mostrarBanner(final ViewGroup banner, final int provider, String sizes);
}
