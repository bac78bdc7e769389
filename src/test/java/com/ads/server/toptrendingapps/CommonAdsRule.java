package com.ads.server.toptrendingapps;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.rules.ExternalResource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Test rule: puts CommonAds' static state back to a fresh start and points its network probe at a
 * listener of its own on 127.0.0.1, so the SDK sees itself online without leaving the machine.
 * Every https request is kept in {@link #pedidos}; one whose address starts with a key of
 * {@link #respuestas} gets that body, any other fails as an unknown host, as the SDK's servers do
 * here.
 */
public class CommonAdsRule extends ExternalResource
{
    /** Kept in the system properties so that every Robolectric sandbox shares them. */
    @SuppressWarnings("unchecked")
    public static final List<String> pedidos = (List<String>) System.getProperties()
            .computeIfAbsent("CommonAdsRule.pedidos", k -> Collections.synchronizedList(new ArrayList<String>()));
    /**
     * Concurrent, so the handler can read it on the SDK's threads while a test adds bodies.
     */
    @SuppressWarnings("unchecked")
    public static final Map<String, String> respuestas = (Map<String, String>) System.getProperties()
            .computeIfAbsent("CommonAdsRule.respuestas", k -> new ConcurrentHashMap<String, String>());

    static
    {
        try
        {
            // The factory can be set only once per JVM. Returning null for other protocols keeps
            // their default handlers.
            URL.setURLStreamHandlerFactory(protocolo -> !"https".equals(protocolo) ? null : new URLStreamHandler()
            {
                @Override
                protected URLConnection openConnection(URL u) throws IOException
                {
                    // Recorded before matching, so requests that get no body are also listed.
                    pedidos.add(u.toString());
                    // The map has no order, so with overlapping keys either body may be returned.
                    for (Map.Entry<String, String> r : respuestas.entrySet())
                    {
                        if (u.toString().startsWith(r.getKey()))
                        {
                            return new URLConnection(u)
                            {
                                @Override
                                public void connect()
                                {
                                }

                                @Override
                                public InputStream getInputStream()
                                {
                                    // A new stream on each call, so the body can be read more than
                                    // once.
                                    return new ByteArrayInputStream(r.getValue().getBytes(StandardCharsets.UTF_8));
                                }
                            };
                        }
                    }
                    throw new UnknownHostException(u.getHost());
                }
            });
        }
        catch (Error yaPuesta)
        {
            // Another sandbox's copy of this class set it, with the same list.
        }
    }

    private ServerSocket sonda;

    @Override
    protected void before() throws IOException
    {
        // Port 0 takes any free port on loopback; the SDK's probe connects here while the listener
        // is open.
        sonda = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        CommonAds.probe_host = "127.0.0.1";
        CommonAds.probe_port = sonda.getLocalPort();
        // The shared list and map live for the whole JVM, so they are emptied before each test.
        pedidos.clear();
        respuestas.clear();

        // Every static is set back to its fresh-start value; any field left out would carry over
        // from the previous test.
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

    /** Waits up to 10 s for a request that starts with the given text, and returns it. */
    public static String pedido(String inicio) throws InterruptedException
    {
        // 500 tries of 20 ms each give about 10 seconds.
        for (int i = 0; i < 500; i++)
        {
            // A synchronized list has to be locked by hand while it is iterated.
            synchronized (pedidos)
            {
                for (String p : pedidos)
                {
                    if (p.startsWith(inicio))
                    {
                        return p;
                    }
                }
            }
            Thread.sleep(20);
            // Runs pending main-looper tasks, so work the SDK posts there can make its request.
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new AssertionError("no request to " + inicio + " in " + pedidos);
    }

    /** Closes the listener: from now on the probe finds no network. */
    public void desconectar() throws IOException
    {
        // Once the socket is closed, connections to its port are refused.
        sonda.close();
    }

    @Override
    protected void after()
    {
        try
        {
            // Closing a socket that desconectar already closed does nothing.
            sonda.close();
        }
        catch (IOException ignored)
        {
        }
    }
}
