package com.ads.server.toptrendingapps;

import org.junit.rules.ExternalResource;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * Test rule: puts CommonAds' static state back to a fresh start and points its network probe at a
 * listener of its own on 127.0.0.1, so the SDK sees itself online without leaving the machine.
 */
public class CommonAdsRule extends ExternalResource
{
    private ServerSocket sonda;

    @Override
    protected void before() throws IOException
    {
        sonda = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        CommonAds.probe_host = "127.0.0.1";
        CommonAds.probe_port = sonda.getLocalPort();

        CommonAds.ignoreModuleList.clear();
        CommonAds.openAdsList.clear();
        CommonAds.canLoadConsent = false;
        CommonAds.testMode = false;
        CommonAds.admob = null;
        CommonAds.unity = null;
        CommonAds.nuestra = null;
        CommonAds.inicializando = false;
        CommonAds.inicializado = false;
        CommonAds.interstitialFinished = true;
        CommonAds.interCargados = false;
        CommonAds.incentivadoCargado = false;
        CommonAds.rateUs = null;
        CommonAds.thanksForRate = null;
        CommonAds.app_data = null;
        CommonAds.tiempo_ultimo_anuncio = 0;
        CommonAds.tiempo_bloqueo = 0;
        CommonAds.contador_de_anuncios = 0;
        CommonAds.contador_de_anuncios_rateus = 0;
    }

    /** Closes the listener: from now on the probe finds no network. */
    public void desconectar() throws IOException
    {
        sonda.close();
    }

    @Override
    protected void after()
    {
        try
        {
            sonda.close();
        }
        catch (IOException ignored)
        {
        }
    }
}
