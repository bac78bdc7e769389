/*
 * Shows Unity Ads banners, interstitials and rewarded ads for the shared ad waterfall run by
 * CommonAds. One IUnityAdsListener receives the events for both full-screen formats, so
 * mostrarInterstitial and mostrarIncentivado save their waterfall position, ids, activity and
 * flags in fields that the callbacks read later. Banners use a BannerView sized to the container,
 * and one reused UnityBannerListener puts a loaded banner into viewActual or passes the container
 * to the next network. inicializarAct has to run first: it starts the SDK, registers the listener
 * and sets activityUnity, which the banner and the fallback loads use. The "Unity" entry in
 * CommonAds' ignoreModuleList and openAdsList is the state shared with the other modules.
 */
package com.ads.server.toptrendingapps;

import static com.ads.server.toptrendingapps.CommonAds.ignoreModuleList;
import static com.ads.server.toptrendingapps.CommonAds.mostrarSiguienteBanner;
import static com.ads.server.toptrendingapps.CommonAds.mostrarSiguienteIncentivado;
import static com.ads.server.toptrendingapps.CommonAds.mostrarSiguienteInterstitial;
import static com.ads.server.toptrendingapps.CommonAds.openAdsList;
import static com.ads.server.toptrendingapps.CommonAds.setInterstitialFinished;
import static com.ads.server.toptrendingapps.CommonAds.setLastTime;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.services.banners.BannerErrorInfo;
import com.unity3d.services.banners.BannerView;
import com.unity3d.services.banners.UnityBannerSize;

public class ModuloUnity implements IRedAnuncios {
    Context context;
    String interstitial_id, banner_id, incentivado_id, app_id;
    /**
     * Waterfall positions saved by the mostrar methods; callbacks continue from these values plus
     * one.
     */
    int siguiente_banner, siguiente_incentivado, siguiente_interstitial;
    String id_banner, id_incentivado, id_interstitial;
    AuxiliarIncentivado recompensa_incentivado;
    /**
     * incentivadoMostrado tells onUnityAdsError which waterfall was active: true after a rewarded
     * show, false after an interstitial attempt.
     */
    boolean test, ignorarTiempo, incentivadoMostrado;
    Activity activityUnity;
    BannerView bannerView;
    ViewGroup viewActual;

    /**
     * One listener instance is reused for every BannerView this module creates.
     */
    final BannerView.IListener unityBannerListener = new UnityBannerListener();

    private class UnityBannerListener implements BannerView.IListener {
        boolean mostrarSiguiente = true;

        public void setMostrarSiguiente(boolean mostrarSiguiente) {
            this.mostrarSiguiente = mostrarSiguiente;
        }

        @Override
        public void onBannerLoaded(BannerView bannerAdView) {
            // The loaded banner replaces any earlier content of the container saved by
            // mostrarBanner.
            Log.d("SDK_INFO", "asd-asd-banner unity");
            mostrarSiguiente = true;
            if(viewActual != null) {
                viewActual.removeAllViews();
            }
            // The banner is wrapped in a FrameLayout and both fill their parent, so it takes the
            // whole container.
            FrameLayout fl = new FrameLayout(context);
            fl.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            bannerAdView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));

            fl.addView(bannerAdView);
            viewActual.addView(fl);
        }

        @Override
        public void onBannerFailedToLoad(BannerView bannerView, BannerErrorInfo bannerErrorInfo) {
            // The failed view is destroyed before the waterfall moves on, e.g. a Unity banner at
            // position 1 passes to mostrarSiguienteBanner(viewActual, 2, id_banner).
            bannerView.destroy();
            Log.d("SDK_INFO", bannerErrorInfo+"    asd");

            Log.d("SDK_INFO", "Error al cargar el banner de unity(" + siguiente_banner + "), cargando el siguiente ("
                    + id_banner + ")");
            Log.d("unity-banner", "Error al cargar el banner de unity(" + siguiente_banner + "), cargando el siguiente ("
                    + id_banner + ")");
            mostrarSiguienteBanner(viewActual, siguiente_banner+1, id_banner);
        }

        @Override
        public void onBannerClick(BannerView bannerView) {

        }

        @Override
        public void onBannerLeftApplication(BannerView bannerView) {
            bannerView.destroy();
        }
    }

    final IUnityAdsListener unityListener = new IUnityAdsListener() {
        @Override
        public void onUnityAdsReady(String s) {
            // Called when a placement is ready to be shown.
            Log.d("SDK_INFO_UNITY", "Ready "+s);
        }

        @Override
        public void onUnityAdsStart(String s) {
            // Called when a user starts watching an ad.
            Log.d("SDK_INFO_UNITY", "Start "+s);
            // Marks Unity as open while the ad plays; onUnityAdsFinish removes the entry.
            openAdsList.add("Unity");
        }

        @Override
        public void onUnityAdsFinish(String s, UnityAds.FinishState finishState) {
            // Called when a user finishes watching an ad.
            if(s.equals(incentivado_id)) {
                if(finishState == UnityAds.FinishState.COMPLETED) {
                    // Give a reward to the user!
                    ModuloUnity.this.recompensa_incentivado.recompensa();
                }
            }
            if(s.equals(interstitial_id)) {
                // An interstitial that ends in ERROR passes to the next network in the waterfall.
                if(finishState == UnityAds.FinishState.ERROR) {
                    mostrarSiguienteInterstitial(siguiente_interstitial + 1, id_interstitial, ignorarTiempo, activityUnity);
                }
            }

            Log.d("SDK_INFO_UNITY", "Finish");

            // Runs for every finished placement, rewarded included: a new interstitial load starts
            // and the shared state is reset.
            cargarInterstitial(activityUnity);
            setInterstitialFinished(true);
            ignoreModuleList.remove("Unity");
            openAdsList.remove("Unity");

            // Together with the time set in mostrarInterstitial, this records the close time again
            // for timed interstitials.
            if(s.equals(interstitial_id)&& !ignorarTiempo) {
                setLastTime();
            }
        }

        @Override
        public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String s) {
            // Called when an error occurs during an ad.
            Log.d("SDK_INFO_UNITY", "Error");
            ignoreModuleList.remove("Unity");
            // The error names no placement, so the format shown last decides which waterfall
            // goes on, with the position and ids its mostrar* call saved.
            if(incentivadoMostrado) {
                mostrarSiguienteIncentivado(siguiente_incentivado + 1, id_incentivado, activityUnity, recompensa_incentivado);
            } else {
                mostrarSiguienteInterstitial(siguiente_interstitial + 1, id_interstitial, ignorarTiempo, activityUnity);
            }
        }
    };

    @Override
    public void inicializar(Context context, String banner_id, String interstitial_id, String app_id) {
        this.context = context;
        this.banner_id = banner_id;
        this.interstitial_id = interstitial_id;
        this.app_id = app_id;
        // This initializer does not start the Unity SDK or register the listener; only
        // inicializarAct does.
        test = false;
    }

    public void inicializarAct(Context context, String banner_id, String interstitial_id, String incentivado_id, String app_id, Activity activityUnity, boolean test) {
        this.context = context;
        this.banner_id = banner_id;
        this.interstitial_id = interstitial_id;
        this.incentivado_id = incentivado_id;
        this.app_id = app_id;

        this.test = test;
        this.activityUnity = activityUnity;

        // The test flag is passed on as the SDK's test mode.
        UnityAds.initialize(activityUnity, this.app_id, this.test);
        // One listener serves both formats for the life of this module.
        UnityAds.addListener(unityListener);

    }

    @Override
    public void mostrarBanner( ViewGroup viewActual, int siguiente_banner, String id_banner) {

        this.viewActual = viewActual;
        viewActual.removeAllViews();

        viewActual.setVisibility(View.VISIBLE);

        this.siguiente_banner = siguiente_banner;
        this.id_banner = id_banner;

        Log.d("SDK_INFO_UNITY", "v.getWidth(), v.getHeight() "+viewActual.getWidth()+", "+viewActual.getHeight());

        // The banner is sized from the container's current width and height, so the container
        // needs a measured size before this call.
        bannerView = new BannerView(activityUnity, banner_id, new UnityBannerSize(viewActual.getWidth(), viewActual.getHeight()));
        ((UnityBannerListener) unityBannerListener).setMostrarSiguiente(true);
        bannerView.setListener(unityBannerListener);
        bannerView.load();
    }

    @Override
    public void cargarInterstitial(Activity activity) {
        // Initializes again with the given activity, or with the stored one when the argument is
        // null, before loading the interstitial placement.
        Log.d("SDK_INFO_UNITY", "Cargando");
        if(activity != null) {
            UnityAds.initialize(activity, app_id, test);
        }else {
            UnityAds.initialize(activityUnity, app_id, test);
        }

        UnityAds.load(interstitial_id);
    }

    /**
     * Only initializes the SDK with the given or stored activity; no load is requested for the
     * rewarded placement here.
     */
    public void cargarIncentivado(final Activity activity) {
        if(activity != null) {
            UnityAds.initialize(activity, app_id, test);
        }else {
            UnityAds.initialize(activityUnity, app_id, test);
        }
    }

    /**
     * The reward callback and waterfall state are saved before the readiness check so that
     * onUnityAdsFinish and onUnityAdsError can use them.
     */
    public void mostrarIncentivado(final int siguiente_incentivado, final String id_incentivado, final Activity activity, final AuxiliarIncentivado recompensa_incentivado) {
        this.recompensa_incentivado = recompensa_incentivado;
        this.id_incentivado = id_incentivado;
        this.siguiente_incentivado = siguiente_incentivado;

        if(UnityAds.isReady(incentivado_id)) {
            // Routes any later onUnityAdsError to the rewarded waterfall instead of the
            // interstitial one.
            incentivadoMostrado = true;
            this.activityUnity = activity;

            UnityAds.show(activity, incentivado_id);
        }else {
            // Not ready: the turn passes to position siguiente_incentivado + 1 with the same
            // reward callback.
            mostrarSiguienteIncentivado(siguiente_incentivado + 1, id_incentivado, activity, recompensa_incentivado);
        }

    }

    @Override
    public void mostrarInterstitial(final int siguiente_interstitial, final String id_interstitial, final boolean ignorarTiempo, final Activity activityUnity) {
        Log.d("SDK_INFO_INTERSTITIAL", "UnityAds.isReady (interstitial_id) " + UnityAds.isReady(interstitial_id));
        Log.d("SDK_INFO_INTERSTITIAL", "interstitial_id "+interstitial_id);

        // Saved for listener callbacks, which fall through with siguiente_interstitial + 1.
        this.siguiente_interstitial = siguiente_interstitial;
        this.id_interstitial = id_interstitial;
        this.ignorarTiempo = ignorarTiempo;
        this.activityUnity = activityUnity;
        // Routes any onUnityAdsError after this point to the interstitial waterfall.
        incentivadoMostrado = false;

        try {
            // Shows only when the SDK is initialized and the interstitial placement is ready;
            // otherwise the Unity entries are cleared and the turn moves on.
            if (UnityAds.isInitialized() && UnityAds.isReady(interstitial_id)) {
                UnityAds.show(activityUnity, interstitial_id);
                // Timestamp is set as soon as show is called, unless the placement ignores it.
                if(!ignorarTiempo) {
                    setLastTime();
                }
                Log.d("SDK_INFO_INTERSTITIAL", "SHOW");
            } else {
                Log.d("SDK_INFO_INTERSTITIAL", "Not ready");
                ignoreModuleList.remove("Unity");
                openAdsList.remove("Unity");
                mostrarSiguienteInterstitial(siguiente_interstitial + 1, id_interstitial, ignorarTiempo, activityUnity);
            }
        } catch (Exception e) {
            ignoreModuleList.remove("Unity");
            openAdsList.remove("Unity");
            // After an exception a new load starts before the waterfall moves on, so a later
            // attempt can find the placement ready.
            cargarInterstitial(activityUnity);
            mostrarSiguienteInterstitial(siguiente_interstitial + 1, id_interstitial, ignorarTiempo, activityUnity);
        }
    }

}
