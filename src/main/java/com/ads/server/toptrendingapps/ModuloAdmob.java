/*
 * Shows Google Mobile Ads banners, interstitials and rewarded ads for the shared ad waterfall run
 * by CommonAds. Each ad request is built the same way: when the consent SDK reports an EEA or
 * unknown location and the consent field is false, it carries the "npa" = "1" extra that asks
 * AdMob for non-personalized ads. Interstitial and rewarded ads follow a load-then-show order:
 * cargarInterstitial or cargarIncentivado creates and loads the ad object, the matching mostrar
 * method shows it only if it has loaded, and closing it starts the next load. When an ad cannot be
 * shown, control passes to the matching CommonAds mostrarSiguiente call with the position raised
 * by one. The "AdMob" entry in CommonAds' ignoreModuleList and openAdsList is the state shared
 * with the other ad modules.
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
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public class ModuloAdmob implements IRedAnuncios{
    /**
     * Set by either initializer and used to build every ad object, so one of them must run before
     * any load or show call.
     */
    Context context;
    String app_id;
    String interstitial_id, banner_id, incentivado_id;
    InterstitialAd mInterstitialAd;
    RewardedAd mIncentivadoAd;
    /**
     * Starts false, so until setNewConsent(true, ...) is called, requests from the EEA or an
     * unknown location ask for non-personalized ads.
     */
    boolean consent = false;


    @Override
    public void inicializar(Context context, String banner_id, String interstitial_id, String app_id) {
        this.context = context;
        this.banner_id = banner_id;
        this.interstitial_id = interstitial_id;
        this.app_id = app_id;

        // Starts the SDK with the app id; later ad objects are built from the same context field.
        MobileAds.initialize(context, this.app_id);
    }

    /**
     * Same as inicializar but also stores the rewarded ad unit id that cargarIncentivado needs.
     */
    public void inicializarAct(Context context, String banner_id, String interstitial_id, String incentivado_id, String app_id) {
        this.context = context;
        this.banner_id = banner_id;
        this.interstitial_id = interstitial_id;
        this.incentivado_id = incentivado_id;
        this.app_id = app_id;

        MobileAds.initialize(context, this.app_id);
    }

    @Override
    public void mostrarBanner(final ViewGroup viewActual, final int siguiente, final String idBanner) {
        try{
            // Clears whatever banner an earlier network put in the container, so only one banner
            // is attached at a time.
            viewActual.removeAllViews();

            final AdView adView = new AdView(context);
            // Masking screenLayout with SCREENLAYOUT_SIZE_MASK leaves only the size bucket (small,
            // normal, large or xlarge), which the switch below tests.
            int screenSize = context.getResources().getConfiguration().screenLayout &
                    Configuration.SCREENLAYOUT_SIZE_MASK;

            // Banner largo para dispositivos grandes (tablets)
            switch (screenSize) {
                case Configuration.SCREENLAYOUT_SIZE_LARGE:
                case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                    adView.setAdSize(AdSize.SMART_BANNER);
                    break;
                // Small, normal and undefined sizes all get the fixed standard banner.
                default:
                    adView.setAdSize(AdSize.BANNER);
            }
            // The ad unit comes from the stored banner_id field, not from the idBanner parameter.
            adView.setAdUnitId(banner_id);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // Code to be executed when an ad finishes loading.
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // Code to be executed when an ad request fails.
                    mostrarSiguienteBanner(viewActual, siguiente+1, idBanner);
                    Log.d("SDK_INFO", "Error al cargar el banner de admob, cargando el siguiente");
                }

                @Override
                public void onAdOpened() {
                    // Code to be executed when an ad opens an overlay that
                    // covers the screen.
                }

                @Override
                public void onAdClicked() {
                    // Code to be executed when the user clicks on an ad.
                }

                @Override
                public void onAdLeftApplication() {
                    // Code to be executed when the user has left the app.
                }

                @Override
                public void onAdClosed() {
                    // Code to be executed when the user is about to return
                    // to the app after tapping on an ad.
                }

            });

            // The container is made visible before the request, so it stays visible while the
            // banner loads or fails.
            viewActual.setVisibility(View.VISIBLE);
            AdRequest adRequest;

            //Si estamos en la UE o no sabemos donde estan
            if(ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown()) {
                //Hay consentimiento
                if(consent) {
                    adRequest = new AdRequest.Builder()
                            .build();
                }else {
                    //No hay consentimiento
                    Bundle extras = new Bundle();
                    // Only this branch adds the extra: an EEA or unknown location with consent
                    // false.
                    extras.putString("npa", "1");
                    adRequest = new AdRequest.Builder()
                            .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                            .build();
                }
            }else {
                //Si estamos fuera de la UE
                adRequest = new AdRequest.Builder()
                        .build();
            }

            adView.loadAd(adRequest);
            // The AdView is attached at index 0 right away; the ad fills it once loading finishes.
            viewActual.addView(adView, 0);

        }catch (Exception e){
            e.printStackTrace();
            // Any exception while building the banner is treated like a load failure and moves on
            // to the next position.
            mostrarSiguienteBanner(viewActual, siguiente+1, idBanner);
        }
    }

    @Override
    public void cargarInterstitial(final Activity activity) {
        try {
            mInterstitialAd = new InterstitialAd(context);
            mInterstitialAd.setAdUnitId(interstitial_id);
            AdRequest adRequest;

            // Same consent logic as the banner, with the branches written in the opposite order:
            // outside the EEA no extra is added.
            if(!ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown()) {
                adRequest = new AdRequest.Builder().build();
            }else {
                if(consent) {
                    adRequest = new AdRequest.Builder()
                            .build();
                }else {
                    Bundle extras = new Bundle();
                    extras.putString("npa", "1");
                    adRequest = new AdRequest.Builder()
                            .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                            .build();
                }
            }

            mInterstitialAd.loadAd(adRequest);
        }catch (Exception e){
            // Exceptions are only printed, so mInterstitialAd may be left unloaded and
            // mostrarInterstitial will then fall through to the next network.
            e.printStackTrace();

        }
    }

    /**
     * Stores the new consent choice and drops the current interstitial so that it is requested
     * again with the new consent at once; banners and rewarded ads read the field on their next
     * request.
     */
    public void setNewConsent(boolean consent, Activity activity) {
        this.consent = consent;
        Log.d("SDK_INFO", consent+"");
        mInterstitialAd = null;
        cargarInterstitial(activity);
    }

    @Override
    public void mostrarInterstitial(final int siguiente, final String idInterstitial, final boolean ignorarTiempo, final Activity activity) {
        try {
            // A null mInterstitialAd throws here and lands in the catch below, which reloads and
            // moves on like a not-loaded ad.
            if(mInterstitialAd.isLoaded()) {
                // The listener is attached just before show, so the callbacks below apply to this
                // display only.
                mInterstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        // Code to be executed when an ad finishes loading.
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        // Code to be executed when an ad request fails.
                        Log.d("InterInter", "Error al cargar el interstitial de admob, cargando el siguiente");
                        ignoreModuleList.remove("AdMob");
                        openAdsList.remove("AdMob");
                        // Clears the "AdMob" entries before moving on, so the next network does
                        // not find this module marked as open or ignored.
                        mostrarSiguienteInterstitial(siguiente+1, idInterstitial, ignorarTiempo, activity);
                    }

                    @Override
                    public void onAdOpened() {
                        // Code to be executed when an ad opens an overlay that
                        // covers the screen.
                        openAdsList.add("AdMob");
                    }

                    @Override
                    public void onAdClicked() {
                        // Code to be executed when the user clicks on an ad.
                    }

                    @Override
                    public void onAdLeftApplication() {
                        // Code to be executed when the user has left the app.
                    }

                    @Override
                    public void onAdClosed() {

                        // Code to be executed when the user is about to return
                        // to the app after tapping on an ad.
                        mInterstitialAd = null;
                        cargarInterstitial(activity);
                        // Tells CommonAds the interstitial flow has ended before the shared lists
                        // are cleared.
                        setInterstitialFinished(true);
                        ignoreModuleList.remove("AdMob");
                        openAdsList.remove("AdMob");
                        Log.d("InterInter", "Google close pulsado");

                        // Only placements that respect timing record the time of this close.
                        if(!ignorarTiempo) {
                            setLastTime();
                        }
                    }
                });
                mInterstitialAd.show();
                Log.d("InterInter", "Mostrando Teoricamente");
            }else {
                Log.d("InterInter", "AdMob no cargado, cargando el siguiente");
                ignoreModuleList.remove("AdMob");
                openAdsList.remove("AdMob");

                mostrarSiguienteInterstitial(siguiente+1, idInterstitial, ignorarTiempo, activity);
            }

        }catch (Exception e){
            e.printStackTrace();
            // Discards the failed ad and starts a new load before falling through, so a later call
            // can succeed.
            mInterstitialAd = null;
            cargarInterstitial(activity);

            Log.d("InterInter", "Error al cargar el interstitial de admob, cargando el siguiente");
            ignoreModuleList.remove("AdMob");
            openAdsList.remove("AdMob");

            mostrarSiguienteInterstitial(siguiente+1, idInterstitial, ignorarTiempo, activity);
        }
    }

    /**
     * Creates a new RewardedAd for incentivado_id on every call, using the same consent rules as
     * the other formats; failures are only logged, and mostrarIncentivado finds isLoaded false.
     */
    public void cargarIncentivado(final Activity activity) {
        mIncentivadoAd = new RewardedAd(context, incentivado_id);
        AdRequest adRequest;

        if(ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown()) {
            //Hay consentimiento
            if(consent) {
                adRequest = new AdRequest.Builder()
                        .build();
            }else {
                //No hay consentimiento
                Bundle extras = new Bundle();
                extras.putString("npa", "1");
                adRequest = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .build();
            }
        }else {
            //Si estamos fuera de la UE
            adRequest = new AdRequest.Builder()
                    .build();
        }

        // Load success needs no action because mostrarIncentivado polls isLoaded instead.
        RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
                // Ad successfully loaded.
            }

            @Override
            public void onRewardedAdFailedToLoad(int errorCode) {
                // Ad failed to load.
                Log.d("Error carga incentivado", errorCode+"");
            }
        };

        mIncentivadoAd.loadAd(adRequest, adLoadCallback);

    }

    /**
     * Shows the preloaded rewarded ad, or passes to position siguiente+1 with the same recompensa
     * callback so another network can grant the reward.
     */
    public void mostrarIncentivado(final int siguiente, final String idIncentivado, final Activity activity, final AuxiliarIncentivado recompensa) {
        try{
            if (mIncentivadoAd.isLoaded()) {
                final RewardedAdCallback adCallback = new RewardedAdCallback() {
                    @Override
                    public void onRewardedAdOpened() {
                        // Ad opened.
                        Log.d("SDK_INFO", "Admob incentivado open");
                    }

                    @Override
                    public void onRewardedAdClosed() {
                        // Ad closed.
                        Log.d("SDK_INFO", "Admob incentivado closed");

                        // Reloads after each close so the next rewarded request can be shown
                        // without waiting.
                        cargarIncentivado(activity);
                    }

                    @Override
                    public void onUserEarnedReward(@NonNull RewardItem reward) {
                        // User earned reward.
                        Log.d("SDK_INFO", "Admob incentivado rewarded");

                        // The reward is granted from this callback, separately from the close, so
                        // a user who closes early without earning it gets nothing.
                        recompensa.recompensa();
                    }

                    @Override
                    public void onRewardedAdFailedToShow(int errorCode) {
                        // Ad failed to display.
                        Log.d("SDK_INFO", "Admob incentivado failed");

                        // A show failure only reloads; it does not move on to the next network.
                        cargarIncentivado(activity);
                    }
                };
                mIncentivadoAd.show(activity, adCallback);
            }else {
                mostrarSiguienteIncentivado(siguiente+1, idIncentivado, activity, recompensa);
                Log.d("SDK_INFO", "Admob incentivado not loaded");
            }
        }catch (Exception e){
            // For example, a null mIncentivadoAd when cargarIncentivado was never called: a load
            // is started and the turn passes to position siguiente+1.
            cargarIncentivado(activity);
            mostrarSiguienteIncentivado(siguiente+1, idIncentivado, activity, recompensa);
        }
    }

}
