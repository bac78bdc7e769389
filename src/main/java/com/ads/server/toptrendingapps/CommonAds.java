/*
 * Coordinates a static ad layer over three network modules, named "AdMob", "Unity" and "Nuestra",
 * and all its state lives in static fields. Initialization checks connectivity, requests consent
 * and refreshes a cached JSON configuration when it is old. It then builds the modules and
 * preloads interstitials. The configuration is downloaded by DownloadJsonFile, parsed by
 * readJsonAppData, saved to SharedPreferences by objectToFile and read back by fileToObject, which
 * falls back to defaultJson. The resulting AuxiliarApp gives each placement an ordered list of
 * network names; the show methods start at the first name, and the mostrarSiguiente methods take a
 * later index. Interstitial pacing depends on interstitialFinished, tiempo_bloqueo,
 * tiempo_ultimo_anuncio, contador_de_anuncios and ignoreModuleList.
 */
package com.ads.server.toptrendingapps;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;

@SuppressWarnings({"ResultOfMethodCallIgnored", "CommentedOutCode", "FieldCanBeLocal", "Convert2Diamond", "FieldMayBeFinal", "WeakerAccess", "CanBeFinal", "deprecation"})
public class CommonAds {

    static final String TAG = "SDK_INFO";
    static final String TAG_E = "SDK_INFO_ERROR";
    // Weak handle through which the form listeners and the loaders reach the current consent form.
    // Each call to loadConsentOriginal or loadConsent replaces it, together with the strong field
    // below.
    private static WeakReference<ConsentForm> consentFormRef;
    // Keeps the form loading until it is shown; the weak reference alone lets it be collected.
    private static ConsentForm consentForm;
    // Holds network names tried by the previous interstitial request. When a name is found here it
    // is removed and skipped once, so consecutive requests rotate through the order instead of
    // always hitting the first network.
    static ArrayList<String> ignoreModuleList = new ArrayList<String>();
    // isInterstitialBlocked lifts the hard block only while this list is empty.
    // mostrarInterstitial clears it whenever it lifts either block.
    static ArrayList<String> openAdsList = new ArrayList<String>();

    // A Handler built with no arguments binds to the looper of the thread that creates it. These
    // three are static, so they use the looper of the thread that first loads this class, and the
    // polling loops below run their delayed retries on that looper.
    private static Handler handler = new Handler();
    private static Handler handlerCargarInter = new Handler();
    private static Handler handlerCargarIncentivado = new Handler();

    // Set once a consent info update succeeds. Until then, loadConsent refuses to build a form.
    static boolean canLoadConsent;
    // Publisher id passed to requestConsentInfoUpdate.
    static String id_editor;
    // renewData asks for a new download when the saved configuration is older than this many
    // hours. For example, 0.5 means 30 minutes.
    static float hoursToRenew = 0.5f;
     static boolean testMode;


    // Module slots, created inside inicializar. They stay null until then, which is why every path
    // that calls them first checks inicializado.
    static IRedAnuncios admob;
    static IRedAnuncios unity;
    static IRedAnuncios nuestra;
    // Set at the start of either initialization variant. The show methods and getVariableEspecial
    // check it, so a missing app_data starts initialization only once.
    static boolean inicializando;
    // Becomes true only after all three modules are built.
    static boolean inicializado;
    // True while no interstitial attempt is running. Change it through setInterstitialFinished,
    // which keeps tiempo_bloqueo in step.
    static boolean interstitialFinished = true;
    static boolean interCargados;
    static boolean incentivadoCargado;
    static RateUs rateUs;
    static ThanksForRate thanksForRate;
    static AuxiliarApp app_data;
    // Time, in epoch milliseconds, of the last ad; tiempoCompletado measures pacing from it.
    // Setting it to zero makes the next time check pass, because the elapsed time is then the
    // whole epoch.
    static long tiempo_ultimo_anuncio;
    // Time, in epoch milliseconds, at which the current interstitial attempt started, or zero when
    // none is running. The 2 s and 5 s block windows are measured from it.
    static long tiempo_bloqueo;
    // Counts interstitials allowed by tiempoCompletado. After the first one, it selects which
    // entry of tiempo_entre_inters applies.
    static int contador_de_anuncios;
    // Persisted rate-us counter. At 2, a rate-us overlay replaces an interstitial; rateUs sets it
    // to 21 so that overlay stops appearing.
    static int contador_de_anuncios_rateus;

    // Sent as the user parameter of the configuration request.
    static String user = "admin";
    static String urlPrivacyAssets;
    // Privacy policy page handed to both consent form builders.
    static String privacy = "https://legal.example/htmls/privacy.html";
    // Public, so the app can change where isInternetAvailable opens its test connection.
    public static String probe_host = "8.8.8.8";
    public static int probe_port = 53;

    // Fallback configuration used by fileToObject when nothing has been saved yet. It is a single
    // object, the same shape objectToFile stores, not the array the server returns. It holds one
    // Banner placement and two Interstitial placements, whose ignorarTiempos values are "false"
    // and "true".
    static String  defaultJson = "{\"_id\":\"5e7c8757d8bcdf03fb1bbad9\",\"user\":\"admin\",\"id\":993,\"nombre\":\"GP-993-Pintar Fotos\",\"version\":\"15\",\"plataforma\":\"Android\",\"variables_especiales\":null,\"tiempo_entre_inter\":60,\"tiempo_entre_inters\":[\"\"],\"categories\":[\"Aplicación\"],\"ubicaciones\":[{\"id_ubicacion\":\"993-14-Banner-728x90px-1\",\"nombre_ubicacion\":\"Banner\",\"resolucion_ubicacion\":\"728 x 90px\",\"orden_redes\":[\"AdMob\",\"Unity\",\"Nuestra\"],\"descripcion\":\"Banner\"},{\"id_ubicacion\":\"993-14-Interstitial-720x1080px-1\",\"nombre_ubicacion\":\"Interstitial\",\"resolucion_ubicacion\":\"720 x 1080px\",\"orden_redes\":[\"AdMob\",\"Unity\",\"Nuestra\"],\"descripcion\":\"Inter\",\"ignorarTiempos\":\"false\"},{\"id_ubicacion\":\"993-14-Interstitial-720x1080px-2\",\"nombre_ubicacion\":\"Interstitial\",\"resolucion_ubicacion\":\"720 x 1080px\",\"orden_redes\":[\"Nuestra\"],\"descripcion\":\"More Apps\",\"ignorarTiempos\":\"true\"}],\"state\":true}";
    // id_app and version_app become the id and version query parameters of the configuration
    // request.
    static int id_app = 993;
    static int version_app = 15;

    //Test Ids
    static String admob_banner_id_test = "ca-app-pub-3940256099942544/6300978111";
    static String admob_interstitial_id_test = "ca-app-pub-3940256099942544/8691691433";
    static String admob_incentivado_id_test = "ca-app-pub-3940256099942544/5224354917";


    // Its publisher part becomes id_editor in both initialization variants.
    static String admob_banner_id = "ca-app-pub-0000000000000000/0000000000";
    static String admob_interstitial_id = "ca-app-pub-0000000000000000/0000000000";
    static String admob_app_id = "ca-app-pub-0000000000000000~0000000000";
    static String admob_incentivado_id = "ca-app-pub-3940256099942544/5224354917";

    // Unity placement names and game id, passed unchanged to ModuloUnity in both initialization
    // variants.
    static String unity_banner_id = "banner";
    static String unity_interstitial_id = "video";
    static String unity_app_id = "UNITY_GAME_ID";
    static String unity_incentivado_id = "rewardedVideo";

    static String facebook_app_id = "FACEBOOK_APP_ID";

    static String id_banner;


    /**
     * <p>
     * Método para inicializar el SDK de CommonAds
     * </p>
     * @param activity Activity de la app para la que se desea inicializar
     */

    public static void inicializar(Activity activity) {
                // Delegates with no listener and the default 2000 ms delay.
                inicializar(activity, null, -1);
    }

    /**
     * <p>
     * Método para inicializar el SDK de CommonAds
     * </p>
     * @param activity Activity de la app para la que se desea inicializar
     * @param listener Listener con los metodos on Start, para indicar el comienzo de la inicializacion y
     *                 cuando haya pasado el tiempo especificado por el programador despues de la inicialización
     */

    public static void inicializar(Activity activity,ICommonAdsListener listener) {
        inicializar(activity, listener, -1);
    }

    /**
     * <p>
     * Método para inicializar el SDK de CommonAds
     * </p>
     * @param activity Activity de la app para la que se desea inicializar
     * @param listener Listener con los metodos on Start, para indicar el comienzo de la inicializacion y
     *                 cuando haya pasado el tiempo especificado por el programador despues de la inicialización
     * @param timeToDraw Tiempo a esperar antes de avisar al listener (-1 para 2000 ms)
     *
     */

    public static void inicializar(Activity activity,ICommonAdsListener listener,int timeToDraw) {
        // Set first, so a show call made while this run is under way does not start a second
        // initialization.
        inicializando = true;
        // Derives the publisher id from the banner unit id, for example "ca-app-pub-123/456"
        // becomes "pub-123". The consent request needs it, so it must be set before
        // initializeConsent runs.
        id_editor = admob_banner_id.replaceAll("ca-app-","").replaceAll("\\/.*","");
        // onStart fires before any connectivity or configuration work.
        if(listener != null)
            listener.onStart();
        // Schedules onInicialize before the online check, so the listener is told after the delay
        // even when the device is offline or initialization later fails.
        launchHandler(listener,timeToDraw);

        Log.d("SDK_INFO_KEY","ID: " + Settings.Secure.getString(activity.getContentResolver(),
                Settings.Secure.ANDROID_ID));

        // isOnline can block here for up to the 3500 ms probe timeout. When offline, the polling
        // loop retries through the one-argument inicializar, which does not pass the listener.
        if(!isOnline(activity.getApplicationContext())) {
            createRunnabler(activity.getApplicationContext(),activity);
            return;
        }

        // The consent request is asynchronous; its outcome arrives later through the listener in
        // initializeConsent.
        initializeConsent(activity.getApplicationContext(),activity);
        // Loads the persisted rate-us counter before showRateUsOrShowInterstitial can read it.
        getContadorRateUs(activity);

        Log.d("SDK_INFO-INTERNET","Con internet");
        try {
            // The download is asynchronous, so the fileToObject call below still reads the
            // previously saved configuration, or defaultJson on a first run. DownloadJsonFile
            // later replaces app_data through recargar.
            if(renewData(activity.getApplicationContext()))
                getJsonAppData(activity.getApplicationContext());


            // getAsJsonObject and similar Gson accessors throw IllegalStateException on data of
            // the wrong shape. That exception sends control to the catch below.
            app_data = fileToObject(activity.getApplicationContext());

            // Each module is built and initialized before inicializado becomes true, so code gated
            // on that flag never sees a null module.
            admob = new ModuloAdmob();
            ((ModuloAdmob) admob).inicializarAct(activity.getApplicationContext(),admob_banner_id,admob_interstitial_id,admob_incentivado_id,admob_app_id);

            unity = new ModuloUnity();
            ((ModuloUnity) unity).inicializarAct(activity.getApplicationContext(),unity_banner_id,unity_interstitial_id,unity_incentivado_id,unity_app_id,activity,false);

            nuestra = new ModuloNuestra();
            ((ModuloNuestra)  nuestra).inicializarAct(activity,activity.getApplicationContext());

            inicializado = true;

            // Preloads interstitials right away, now that the modules exist.
            cargarInterstial(activity.getApplicationContext(),activity);
        }catch (IllegalStateException e){
            e.printStackTrace();
            // The device was online a moment ago, so the polling thread usually finds it online
            // and calls inicializar at once on that thread.
            createRunnabler(activity.getApplicationContext(),activity);
        }
    }

    /**
     * <p>
     * Método para entrar en modo test con el SDK de CommonAds
     * </p>
     * <p>
     * En modo test, se usan las IDs de prueba de Admob para los anuncios.
     * </p>
     * @param activity Activity de la app para la que se desea inicializar
     */

    public static void inicializarTest(Activity activity) {
        inicializarTest(activity, null, -1);
    }

    /**
     * <p>
     * Método para entrar en modo test con el SDK de CommonAds
     * </p>
     * <p>
     * En modo test, se usan las IDs de prueba de Admob para los anuncios.
     * </p>
     * @param activity Activity de la app para la que se desea inicializar
     * @param listener Listener con los metodos on Start, para indicar el comienzo de la inicializacion y
     *                 cuando haya pasado el tiempo especificado por el programador despues de la inicialización
     */

    public static void inicializarTest(Activity activity,ICommonAdsListener listener) {
        inicializarTest(activity, listener, -1);
    }

    /**
     * <p>
     * Método para entrar en modo test con el SDK de CommonAds
     * </p>
     * <p>
     * En modo test, se usan las IDs de prueba de Admob para los anuncios.
     * </p>
     * @param activity Activity de la app para la que se desea inicializar
     * @param listener Listener con los metodos on Start, para indicar el comienzo de la inicializacion y
     *                 cuando haya pasado el tiempo especificado por el programador despues de la inicialización
     * @param timeToDraw Tiempo a esperar antes de avisar al listener (-1 para 2000 ms)
     *
     */

    public static void inicializarTest(Activity activity,ICommonAdsListener listener,int timeToDraw) {
        // testMode is set here, and the consent, configuration and module steps then follow the
        // same order as in inicializar.
        inicializando = true;
        testMode = true;
        Toast.makeText(activity.getApplicationContext(),"El modo test esta activado. Recuerda desactivarlo antes de subir tu app.",Toast.LENGTH_LONG).show();
        id_editor = admob_banner_id.replaceAll("ca-app-","").replaceAll("\\/.*","");
        if(listener != null)
            listener.onStart();

        launchHandler(listener,timeToDraw);

        Log.d("SDK_INFO_KEY","ID: " + Settings.Secure.getString(activity.getContentResolver(),
                Settings.Secure.ANDROID_ID));

        if(!isOnline(activity.getApplicationContext())) {
            createRunnabler(activity.getApplicationContext(),activity);
            return;
        }

        initializeConsent(activity.getApplicationContext(),activity);

        getContadorRateUs(activity);

        Log.d("SDK_INFO-INTERNET","Con internet");
        try {

            if(renewData(activity.getApplicationContext()))
                getJsonAppData(activity.getApplicationContext());


            app_data = fileToObject(activity.getApplicationContext());

            admob = new ModuloAdmob();
            // Test mode swaps the banner, interstitial and rewarded unit ids for the test ones; the
            // app id stays the same.
            ((ModuloAdmob) admob).inicializarAct(activity.getApplicationContext(),admob_banner_id_test,admob_interstitial_id_test,admob_incentivado_id_test,admob_app_id);

            unity = new ModuloUnity();
            ((ModuloUnity) unity).inicializarAct(activity.getApplicationContext(),unity_banner_id,unity_interstitial_id,unity_incentivado_id,unity_app_id,activity,true);

            nuestra = new ModuloNuestra();
            ((ModuloNuestra)  nuestra).inicializarAct(activity,activity.getApplicationContext());

            inicializado = true;

            cargarInterstial(activity.getApplicationContext(),activity);
        }catch (IllegalStateException e){
            e.printStackTrace();
            createRunnabler(activity.getApplicationContext(),activity);
        }
    }


    public static boolean isInicialized() {
        return inicializado;
    }

    // Waits for connectivity and then re-runs initialization. The first check runs on a new plain
    // thread. Later checks are posted to the static handler every 20 s, so they run on that
    // handler's looper thread, and each check can block for up to the 3500 ms probe. Each call
    // starts its own independent loop.
    static void createRunnabler(Context context,Activity activity) {
        class runnabler implements Runnable {
            Context context;
            Activity activity;
            runnabler(Context context,Activity activity) {
                this.context = context;
                this.activity = activity;
            }
            @Override
            public void run() {
                // Both references are needed to call inicializar; without them the loop ends after
                // logging.
                if(context != null && activity != null) {
                    Log.d("SDK_INFO", "Esperando que cargue internet");
                    if(!isOnline(context)){
                        Log.d("SDK_INFO-INTERNET", "Sin Internet");
                        handler.postDelayed(this, 20000);
                    }else{
                        Log.d("SDK_INFO-INTERNET","Con internet");
                        inicializar(activity);
                    }
                } else {
                    Log.d("SDK_INFO","Me faltan datos: runnabler");
                }
            }

        }
        Thread thread = new Thread(new runnabler(context,activity));
        thread.start();
    }

    // Waits for initialization, checking every 10 s through handlerCargarInter, then hands over to
    // cargarInterstial. Only inicializado is checked here; cargarInterstial repeats the online
    // check itself.
    static void createRunnablerCargarInter(Context context,Activity activity) {
        class runnablerCargarInter implements Runnable {
            Context context;
            Activity activity;
            runnablerCargarInter(Context context,Activity activity) {
                this.context = context;
                this.activity = activity;
            }
            @Override
            public void run() {
                Log.d("SDK_INFO", "Esperando que cargue internet");
                if(!(inicializado)){
                    handlerCargarInter.postDelayed(this, 10000);
                }else{
                    cargarInterstial(context,activity);
                }
            }

        }
        Thread thread = new Thread(new runnablerCargarInter(context,activity));
        thread.start();
    }

    // All three conditions must hold: an active network, one that reports itself connected, and a
    // successful test connection. Because the test connection is waited on, each call can block
    // its caller for up to 3500 ms.
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected() && isInternetAvailable());
    }

    // Any exception gives true, so a failed lookup counts the user as inside the EEA or at an
    // unknown location.
    public static  boolean imInEurope(Context context) {
        try {
            return ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown();
        } catch (Exception e) {
            Log.d("imInEurope catch", "Algo fallo! T.T");
            return true;
        }
    }

    public static boolean isInterstitialFinished() {
        return interstitialFinished;
    }

    // Passing false starts an attempt and records tiempo_bloqueo as now. Passing true ends the
    // attempt and resets tiempo_bloqueo to zero.
    static void setInterstitialFinished(boolean interstitialFinished) {

        if(interstitialFinished)
            eraseBlockTime();
         else
             setBlockTime();


        CommonAds.interstitialFinished = interstitialFinished;
    }

    // This opens a TCP connection to probe_host:probe_port (by default port 53 of a public DNS
    // resolver). The connection runs on its own thread because Android forbids network I/O on the
    // main thread. The caller waits on the latch until the connect succeeds or times out after
    // 3500 ms.
    static boolean isInternetAvailable() {
        // A one-element array lets the lambda write a result despite the effectively-final rule.
        // The latch's countDown happens-before await returns, so the caller sees the value the
        // thread wrote.
        final boolean[] bRet = {false};
        CountDownLatch latch = new CountDownLatch(1);
        Thread thread = new Thread(() -> {
            // The try-with-resources closes the socket after the connect. The outer catch handles
            // an IOException thrown by that close.
            try (Socket sock = new Socket()) {
                try {
                    // The 3500 ms bound applies to the connect. If probe_host is a host name
                    // rather than an address, this constructor resolves it first, outside that
                    // bound.
                    InetSocketAddress socketAddress = new InetSocketAddress(probe_host, probe_port);
                    sock.connect(socketAddress, 3500);
                    bRet[0] = true;
                } catch (IOException e) {
                    Log.d("SDK_INFO_INT", e.getMessage() + " ASD");
                    bRet[0] = false;
                }
            } catch (IOException e) {
                Log.d("SDK_INFO_INT", e.getMessage() + " ASD2");
                bRet[0] = false;
                e.printStackTrace();
            }finally {
                // Counting down in finally makes await return even when the probe throws something
                // other than IOException.
                latch.countDown();
            }
        });
        thread.start();
        try {
            latch.await();
        } catch (InterruptedException e) {
            // After an interrupt, the method returns whatever the probe has written so far, which
            // is false unless the connect already succeeded.
            e.printStackTrace();
        }
        return bRet[0];
    }

    // Requests consent status for id_editor. On success it sets canLoadConsent and may open the
    // form; on failure it only logs, leaving canLoadConsent unchanged, so loadConsent keeps
    // refusing.
    private static void initializeConsent(Context context,final Activity activity){
        final ConsentInformation consentInformation = ConsentInformation.getInstance(context);
        consentInformation.requestConsentInfoUpdate(new String[]{id_editor}, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                canLoadConsent = true;
                // The form opens only when both hold: the status is still UNKNOWN, and the
                // location is in the EEA or unknown. Any saved choice, or a location outside the
                // EEA, returns early.
                if (consentStatus != ConsentStatus.UNKNOWN || !consentInformation.isRequestLocationInEeaOrUnknown()) {
                    return;
                }
                loadConsentOriginal(activity);
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                Log.d(TAG_E,"Error onFailedToUpdateConsentInfo: " + errorDescription);
            }
        });
    }

    // Builds a form offering both personalized and non-personalized ads. Loading is asynchronous,
    // and onConsentFormLoaded shows the form once it is ready.
    static void loadConsentOriginal(final Activity activity){
        URL privacyUrl = null;
        try {
            privacyUrl = new URL(privacy);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        // Assigns the strong field and the weak handle in one expression; the new form replaces
        // any earlier one in both.
        consentFormRef = new WeakReference<>(consentForm = new ConsentForm.Builder(activity,privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        Log.d("SDK_INFOConsent","Cargado el consentForm");
                        if(consentFormRef != null)
                            showConsent(consentFormRef.get(),activity);
                    }

                    @Override
                    public void onConsentFormOpened() {
                        Log.d("SDK_INFOConsent","Abierto el consentForm");
                    }

                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        Log.d("SDK_INFOConsent","Cerrado el consentForm");

                        // Stores the user's choice, then tells the AdMob module whether ads may be
                        // personalized: true only for PERSONALIZED, false for every other status.
                        ConsentInformation.getInstance(activity).setConsentStatus(consentStatus);
                        if(consentStatus.equals(ConsentStatus.PERSONALIZED)){
                            ((ModuloAdmob)admob).setNewConsent(true,activity);
                        }else
                            ((ModuloAdmob)admob).setNewConsent(false,activity);
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        Log.d(TAG_E,"Error en el consentForm, error: " + errorDescription);
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .build());

        // load() returns at once; showConsent runs from onConsentFormLoaded when loading
        // completes.
        if(consentFormRef!=null)
            consentFormRef.get().load();
    }

    // The user-facing way to reopen ad settings. It shows a toast and returns when offline or when
    // no consent update has succeeded yet. Otherwise it builds the same form as
    // loadConsentOriginal, without requiring UNKNOWN status or an EEA location.
    public static void loadConsent(Context contex, final Activity activity){
        if(!isOnline(contex)) {
            Toast.makeText(contex,"No internet access to change your Ads Settings",Toast.LENGTH_LONG).show();
            return;
        }

        // canLoadConsent is set only by a successful update in initializeConsent.
        if(!canLoadConsent){
            Toast.makeText(contex,"Error trying to connect with Google servers, please try again later.",Toast.LENGTH_LONG).show();
            return;
        }

        URL privacyUrl = null;
        try {
            privacyUrl = new URL(privacy);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        consentFormRef = new WeakReference<>(consentForm = new ConsentForm.Builder(activity,privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        Log.d("SDK_INFOConsent","Cargado el consentForm");
                        if(consentFormRef != null)
                            showConsent(consentFormRef.get(),activity);
                    }

                    @Override
                    public void onConsentFormOpened() {
                        Log.d("SDK_INFOConsent","Abierto el consentForm");
                    }

                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        Log.d("SDK_INFOConsent","Cerrado el consentForm");

                        ConsentInformation.getInstance(activity).setConsentStatus(consentStatus);
                        if(consentStatus.equals(ConsentStatus.PERSONALIZED)){
                            ((ModuloAdmob)admob).setNewConsent(true,activity);
                        }else
                            ((ModuloAdmob)admob).setNewConsent(false,activity);
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        Log.d(TAG_E,"Error en el consentForm, error: " + errorDescription);
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .build());

        if(consentFormRef!=null)
            consentFormRef.get().load();
    }

    // Shows the form only if it exists, is not already on screen and its activity is not
    // finishing. Any exception from show() is printed and ignored.
    static void showConsent(ConsentForm consentForm,Activity activity){
        if(consentForm!=null)
            if(!consentForm.isShowing())
                if(!activity.isFinishing())
                    try {
                        consentForm.show();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
    }

    // Sends a one-time install ping through installSender. The query carries app id, name,
    // platform, upper-cased locale country and language, the ANDROID_ID and the version. The
    // "instalada" flag in "insPrefs" is written only when the request succeeds, so a failed ping
    // is repeated on the next recargar. app_data must be non-null here.
    static void estaInstalada(Context context) {
        SharedPreferences preferencesInstall = context.getSharedPreferences("insPrefs",
                Context.MODE_PRIVATE);

        Log.d(TAG,preferencesInstall.getBoolean("instalada",false) + "");

        if (!preferencesInstall.getBoolean("instalada",false)) {

            Log.d(TAG,"https://analytics.example/analytic-recieve?" +
                    "i=" + app_data.getId() +
                    "&n=" + app_data.getNombre() +
                    "&p=" + app_data.getPlataforma() +
                    "&c=" + context.getResources().getConfiguration().locale.getCountry().toUpperCase()+
                    "&l=" + context.getResources().getConfiguration().locale.getLanguage().toUpperCase()+
                    "&d=" + Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID) +
                    "&v=" + app_data.getVersion()
            );

            new installSender(context).execute(
                    "https://analytics.example/analytic-recieve?" +
                            "i=" + app_data.getId() +
                            "&n=" + app_data.getNombre() +
                            "&p=" + app_data.getPlataforma() +
                            "&c=" + context.getResources().getConfiguration().locale.getCountry().toUpperCase()+
                            "&l=" + context.getResources().getConfiguration().locale.getLanguage().toUpperCase()+
                            "&d=" + Settings.Secure.getString(context.getContentResolver(),
                            Settings.Secure.ANDROID_ID) +
                            "&v=" + app_data.getVersion()
            );
        }
    }

    // Runs after DownloadJsonFile has saved a new configuration. If fileToObject throws, the
    // assignment never happens and the previous app_data stays in use, and the install ping is
    // skipped.
    static void recargar(Context context) {
        try {
            app_data = fileToObject(context);
            Log.d("SDK_INFO_234",app_data.toString());
            estaInstalada(context);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    // Shows a banner from the first network in the Banner order for this placement, with index 0
    // marking that first entry. A name with no matching case falls back to nuestra.
    public static void mostrarBanner(ViewGroup cuadroBanner,final String ubicacion, Context context, Activity activity) {
        // With no configuration yet, this starts initialization at most once and returns without
        // showing anything. The caller has to ask again later.
        if(app_data == null){
            Log.d("SDK_INFO_INTERSTITIAL","app data no inicializada, inicializando");
            if(!inicializando) {
                inicializar(activity);
            }
            return;
        }
        // Returns silently, with no retry, while offline or not yet initialized.
        if(!isOnline(context) || !inicializado ) {
            Log.d("SDK_INFO","Esperando que cargue internet");
            return;
        }
        Log.d(TAG,app_data.getOrdenRedes("Banner",ubicacion).toString());
        // Relies on the order list for this placement having at least one entry.
        switch (app_data.getOrdenRedes("Banner",ubicacion).get(0)){
            case "AdMob":
                admob.mostrarBanner(cuadroBanner,0
                        ,ubicacion);
                break;
            case "Unity":
                unity.mostrarBanner(cuadroBanner,0
                        ,ubicacion);
                break;
            case "Nuestra":
                nuestra.mostrarBanner(cuadroBanner,0
                        ,ubicacion);
                break;
            default:
                Log.d(TAG, "No se ha encontrado ningun match");
                nuestra.mostrarBanner(cuadroBanner,0
                        ,ubicacion);
                break;
        }
    }

    // Tries the network at position i of the Banner order. Example: with order [AdMob, Unity,
    // Nuestra], i = 1 calls unity with index 1, while i = 3 does nothing and leaves the container
    // as it is. Unlike mostrarBanner, there is no online or initialization check here.
    static void mostrarSiguienteBanner(ViewGroup cuadroBanner,int i,String ubicacion){
        Log.d(TAG,"unity " + i);
        if(app_data.getOrdenRedes("Banner",ubicacion).size()>i) {
            Log.d(TAG,"unity " + app_data.getOrdenRedes("Banner",ubicacion).get(i) + "");
            switch (app_data.getOrdenRedes("Banner",ubicacion).get(i)){
                case "AdMob":
                    admob.mostrarBanner(cuadroBanner,i
                            ,ubicacion);
                    break;
                case "Unity":
                    unity.mostrarBanner(cuadroBanner,i
                            ,ubicacion);
                    break;
                case "Nuestra":
                    nuestra.mostrarBanner(cuadroBanner,i
                            ,ubicacion);
                    break;
                default:
                    Log.d(TAG, "No se ha encontrado ningun match");
                    nuestra.mostrarBanner(cuadroBanner,i
                            ,ubicacion);
                    break;
            }
        }
    }

    public static void ocultarBanner(ViewGroup cuadroBanner) {
        cuadroBanner.removeAllViews();
    }

    // Only the AdMob and Unity modules are asked to preload; nuestra is not. If not ready, it
    // starts the 10 s wait loop instead.
    public static void cargarInterstial(Context context,Activity activity) {
        if (!inicializado || !isOnline(context)) {
            Log.d("SDK_INFO","Esperando que cargue internet");
            createRunnablerCargarInter(context,activity);
            return;
        }
        admob.cargarInterstitial(activity);
        unity.cargarInterstitial(activity);
        interCargados = true;
    }

    // Entry point for interstitials. It clears a stuck attempt, refuses a request while one is
    // running, applies pacing unless the placement ignores it, and then tries the first network in
    // the Interstitial order. Every early return after setInterstitialFinished(false) sets the
    // flag back to true.
    public static void mostrarInterstitial(final String ubicacion, Activity activity) {
        Log.d("SDK_INFO_INTERSTITIAL","inter saliendo");
        if(app_data == null){
            Log.d("SDK_INFO_INTERSTITIAL","app data no inicializada, inicializando");
            if(!inicializando) {
                inicializar(activity);
            }
            return;
        }
        // Hard block check: an attempt is over 5 s old, still unfinished, and no ad is listed as
        // open. It is treated as stuck and reset. Zeroing tiempo_ultimo_anuncio also lets the next
        // pacing check pass. Example: an attempt started at t = 0 is lifted by a call at t = 6 s.
        if(isInterstitialBlocked()){
            Log.d("InterInter","estaba bloquiado");
            tiempo_ultimo_anuncio = 0;
            setInterstitialFinished(true);
            openAdsList.clear();
        }
        //noinspection ConstantConditions
        if(!interstitialFinished && isInterstitialSoftBlocked()){
            Log.d("InterInter","estaba Soft-bloquiado");
            tiempo_ultimo_anuncio = 0;
            setInterstitialFinished(true);
            openAdsList.clear();
        }
        // An attempt under 2 s old is still running, so this request is dropped.
        if(!isInterstitialFinished()) {
            Log.d("SDK_INFO_INTERSTITIAL","inter no acabado");
            return;
        }
        // Marked as started before the remaining checks, so any other request within the next 2 s
        // is refused.
        setInterstitialFinished(false);
        Log.d("SDK_INFO_INTERSTITIAL","inter no cancelado");

        if (!inicializado || !isOnline(activity.getApplicationContext())) {
            Log.d("SDK_INFO","Esperando que cargue internet");
            setInterstitialFinished(true);
            return;
        }
        // Placements whose ignorarTiempos is true skip pacing. All others must pass
        // tiempoCompletado.
        if (!app_data.getIgnorarUbicacion(ubicacion)) {
            if(!tiempoCompletado()){
                Log.d("SDK-INFO-Inter", "No mas inters");
                setInterstitialFinished(true);
                return;
            }
        }
            // Rotation example, order [AdMob, Unity, Nuestra], list starting empty. Request 1 adds
            // AdMob and shows it. Request 2 finds AdMob, removes it and moves to index 1, where
            // Unity is added and shown. Request 3 shows AdMob again. Request 4 skips AdMob, then
            // finds and removes Unity, and shows Nuestra at index 2.
            switch (app_data.getOrdenRedes("Interstitial", ubicacion).get(0)) {
                case "AdMob":
                    if (ignoreModuleList.indexOf("AdMob") != -1) {
                        Log.d("InterInter", "Ignorado por bloquiar Admob");
                        ignoreModuleList.remove("AdMob");
                        mostrarSiguienteInterstitial(1, ubicacion, app_data.getIgnorarUbicacion(ubicacion), activity);
                    } else {
                        ignoreModuleList.add("AdMob");
                        admob.mostrarInterstitial(0, ubicacion, app_data.getIgnorarUbicacion(ubicacion), activity);
                    }
                    break;
                case "Unity":
                    Log.d("SDK_INFO_UNITY", "Unity, nada");
                    if (ignoreModuleList.indexOf("Unity") != -1) {
                        Log.d("SDK_INFO_UNITY", "Unity, bloquear");
                        Log.d("InterInter", "Ignorado por bloquiar Unity");
                        ignoreModuleList.remove("Unity");
                        mostrarSiguienteInterstitial(1, ubicacion, app_data.getIgnorarUbicacion(ubicacion), activity);
                    } else {
                        Log.d("SDK_INFO_UNITY", "Unity, mostrar");
                        ignoreModuleList.add("Unity");
                        unity.mostrarInterstitial(0, ubicacion, app_data.getIgnorarUbicacion(ubicacion), activity);
                    }
                    break;
                case "Nuestra":
                    if (ignoreModuleList.indexOf("Nuestra") != -1) {
                        Log.d("InterInter", "Ignorado por bloquiar Nuestra");
                        ignoreModuleList.remove("Nuestra");
                        mostrarSiguienteInterstitial(1, ubicacion, app_data.getIgnorarUbicacion(ubicacion), activity);
                    } else {
                        ignoreModuleList.add("Nuestra");
                        nuestra.mostrarInterstitial(0, ubicacion, app_data.getIgnorarUbicacion(ubicacion), activity);
                    }
                    break;
                default:
                    if (ignoreModuleList.indexOf("Nuestra") != -1) {
                        Log.d("InterInter", "Ignorado por bloquiar Nuestra");
                        ignoreModuleList.remove("Nuestra");
                        mostrarSiguienteInterstitial(1, ubicacion, app_data.getIgnorarUbicacion(ubicacion), activity);
                    } else {
                        ignoreModuleList.add("Nuestra");
                        nuestra.mostrarInterstitial(0, ubicacion, app_data.getIgnorarUbicacion(ubicacion), activity);
                    }
                    break;
            }
    }

    // Continues the same skip-once rotation from index i. Each skip recurses with i + 1, so the
    // recursion depth is bounded by the order's length. Running past the end marks the attempt
    // finished.
    static void mostrarSiguienteInterstitial(int i, String ubicacion, boolean ignorarTiempo, Activity activity) {
        if (!inicializado || !isOnline(activity.getApplicationContext())) {
            Log.d("SDK_INFO", "Esperando que cargue internet");
            Log.d("SDK-INFO-Inter", "No internet");
            setInterstitialFinished(true);
            return;
        }

        if (app_data.getOrdenRedes("Interstitial", ubicacion).size() > i) {
            Log.d("SDK_INFO_INTERSTITIAL", "Que es esto?? " + app_data.getOrdenRedes("Interstitial", ubicacion).get(i));

            switch (app_data.getOrdenRedes("Interstitial", ubicacion).get(i)) {
                case "AdMob":
                    if (ignoreModuleList.indexOf("AdMob") != -1) {
                        ignoreModuleList.remove("AdMob");
                        mostrarSiguienteInterstitial(i + 1, ubicacion, ignorarTiempo, activity);
                    } else {
                        ignoreModuleList.add("AdMob");
                        admob.mostrarInterstitial(i, ubicacion, ignorarTiempo, activity);
                    }
                    break;
                case "Unity":
                    Log.d("SDK_INFO_UNITY", "Unity, nada");
                    if (ignoreModuleList.indexOf("Unity") != -1) {
                        Log.d("SDK_INFO_UNITY", "Unity, bloquiar");
                        Log.d("InterInter", "Ignorado por bloquiar Unity");
                        ignoreModuleList.remove("Unity");
                        mostrarSiguienteInterstitial(i + 1, ubicacion, ignorarTiempo, activity);
                    } else {
                        Log.d("SDK_INFO_UNITY", "Unity, mortrar");
                        ignoreModuleList.add("Unity");
                        unity.mostrarInterstitial(i, ubicacion, ignorarTiempo, activity);
                    }
                    break;
                case "Nuestra":
                    if (ignoreModuleList.indexOf("Nuestra") != -1) {
                        Log.d("InterInter", "Ignorado por bloquiar Nuestra");
                        ignoreModuleList.remove("Nuestra");
                        mostrarSiguienteInterstitial(i + 1, ubicacion, ignorarTiempo, activity);
                    } else {
                        Log.d("InterInter", "Mostrando Nuestra");
                        ignoreModuleList.add("Nuestra");
                        nuestra.mostrarInterstitial(i, ubicacion, ignorarTiempo, activity);

                    }
                    break;
                default:
                    if (ignoreModuleList.indexOf("Nuestra") != -1) {
                        Log.d("InterInter", "Ignorado por bloquiar Nuestra");
                        ignoreModuleList.remove("Nuestra");
                        mostrarSiguienteInterstitial(i + 1, ubicacion, ignorarTiempo, activity);
                    } else {
                        ignoreModuleList.add("Nuestra");
                        nuestra.mostrarInterstitial(i, ubicacion, ignorarTiempo, activity);
                    }
                    break;
            }
        } else {
            Log.d("SDK-INFO-Inter", "No mas inters");
            setInterstitialFinished(true);
        }
    }

    // Waits for initialization, checking every 5 s through handlerCargarIncentivado, then calls
    // cargarIncentivado, which repeats the online check.
    static void createRunnablerCargarIncentivado(Activity activity) {
        class runnablerCargarInter implements Runnable {
            Activity activity;
            runnablerCargarInter(Activity activity) {
                this.activity = activity;
            }
            @Override
            public void run() {
                Log.d("SDK_INFO", "Esperando que cargue internet");
                if(!inicializado){
                    handlerCargarIncentivado.postDelayed(this, 5000);
                }else{
                    cargarIncentivado(activity);
                }
            }

        }
        Thread thread = new Thread(new runnablerCargarInter(activity));
        thread.start();
    }

    // Once initialized and online, it only sets incentivadoCargado; no module is asked to preload
    // here.
    public static void cargarIncentivado(Activity activity) {
        if (!inicializado || !isOnline(activity.getApplicationContext())) {
            Log.d("SDK_INFO","Esperando que cargue internet");
            createRunnablerCargarIncentivado(activity);
            return;
        }
        incentivadoCargado = true;
    }

    // Shows a rewarded ad from the first network in the Incentivado order. A "Unity" entry only
    // logs, so no ad is shown and auxiliarIncentivado is not passed on. Any other unmatched name
    // goes to the AdMob module. Offline or before initialization, the user sees a toast.
    public static void mostrarIncentivado(String ubicacion, Activity activity,AuxiliarIncentivado auxiliarIncentivado) {
        if(app_data == null){
            Log.d("SDK_INFO_INTERSTITIAL","app data no inicializada, inicializando");
            if(!inicializando) {
                inicializar(activity);
            }
            return;
        }
        if (!inicializado || !isOnline(activity.getApplicationContext())) {
            Log.d("SDK_INFO","Esperando que cargue internet");
            Toast.makeText(activity,"No internet connection or ads available",Toast.LENGTH_LONG).show();
            return;
        }

        switch (app_data.getOrdenRedes("Incentivado", ubicacion).get(0)) {
            case "AdMob":
                ((ModuloAdmob) admob).mostrarIncentivado(0, ubicacion, activity,auxiliarIncentivado);
                Log.d("SDK_INFO","Incentivado admob");
                break;
            case "Unity":
                Log.d("SDK_INFO","Incentivado unity");
                break;
            default:
                ((ModuloAdmob) admob).mostrarIncentivado(0, ubicacion, activity,auxiliarIncentivado);
                break;
        }
    }

    // Only "AdMob" entries lead to a call. "Unity", "Facebook", "Nuestra", unknown names and an
    // index past the end all do nothing.
    static void mostrarSiguienteIncentivado(int i, String ubicacion, Activity activity, AuxiliarIncentivado auxiliarRecompensa) {
        if (app_data.getOrdenRedes("Incentivado", ubicacion).size() > i) {
            switch (app_data.getOrdenRedes("Incentivado", ubicacion).get(i)) {
                case "AdMob":
                    ((ModuloAdmob) admob).mostrarIncentivado(i, ubicacion, activity,auxiliarRecompensa);
                    break;
                case "Unity":
                    break;
                case "Facebook":
                    break;
                case "Nuestra":
                    break;
                default:
                    Log.d(TAG, "No se ha encontrado ningun match");
                    break;
            }
        }
    }

    // Starts an asynchronous download, and its result is handled in
    // DownloadJsonFile.onPostExecute. With the defaults, the query is
    // id=993&version=15&user=admin.
    static void getJsonAppData(Context context) {
        new DownloadJsonFile(context).execute(
                "https://ads-config.example/get_app_cliente?id=" + id_app + "&version=" + version_app + "&user=" + user);
    }

    // Parses the server format, a JSON array whose first element is the app object. fileToObject
    // repeats the same field reading on the stored format, which is the bare object. Any other
    // body makes getAsJsonArray throw IllegalStateException.
    static AuxiliarApp readJsonAppData(String json){
        JsonParser parser = new JsonParser();
        JsonElement jsonElement = parser.parse(json);
        Log.d("SDK_INFO23",jsonElement.toString());

        JsonArray jResults = jsonElement.getAsJsonArray();
        JsonObject jsonObject = jResults.get(0).getAsJsonObject();
        String _id = jsonObject.get("_id").getAsString();
        int id = jsonObject.get("id").getAsInt();
        String nombre = jsonObject.get("nombre").getAsString();
        String user = jsonObject.get("user").getAsString();
        String version = jsonObject.get("version").getAsString();
        String plataforma = jsonObject.get("plataforma").getAsString();
        String variables_especiales;

        try {
            // A JSON null or missing value makes the accessor throw, and the catch turns that into
            // an empty string.
            variables_especiales = jsonObject.get("variables_especiales").getAsString();
        }catch (Exception e){
            e.printStackTrace();
            variables_especiales = "";
            Log.d("variablesEspeciales","Error al leer variables especiales");
        }


        // A required field: if it is missing, the resulting exception is not caught here and
        // reaches the caller.
        int tiempo_entre_inter = jsonObject.get("tiempo_entre_inter").getAsInt();

        ArrayList<Integer> array_tiempos = new ArrayList<>();
        // Only NumberFormatException is caught. A non-numeric entry stops the loop, keeping the
        // values read before it, and other failures such as a missing key propagate.
        try {

        JsonArray jTiemposEntreInters = jsonObject.get("tiempo_entre_inters").getAsJsonArray();

        for (JsonElement jTiempoEntreInter: jTiemposEntreInters
        ) {
            array_tiempos.add(jTiempoEntreInter.getAsInt());
        }
        }

        catch (NumberFormatException ignored){
        }


        ArrayList<String> array_category = new ArrayList<String>();

        JsonArray jCategory = jsonObject.get("categories").getAsJsonArray();

        for (JsonElement e_category:jCategory
        ) {
            array_category.add(e_category.getAsString());

        }

        ArrayList<AuxiliarUbicacion> array_ubicacion = new ArrayList<AuxiliarUbicacion>();

        JsonArray jUbicacion = jsonObject.get("ubicaciones").getAsJsonArray();

        for (JsonElement e_ubicacion : jUbicacion
        ) {

            JsonObject jEleUb = e_ubicacion.getAsJsonObject();

            JsonElement eId_ubicacion = jEleUb.get("id_ubicacion");
            String id_ubicacion = eId_ubicacion.getAsString();

            JsonElement eNombre_ubicacion = jEleUb.get("nombre_ubicacion");
            String nombre_ubicacion = eNombre_ubicacion.getAsString();

            JsonElement eResolucion_ubicacion = jEleUb.get("resolucion_ubicacion");
            String resolucion_ubicacion = eResolucion_ubicacion.getAsString();
            ArrayList<String> array_orden_red = new ArrayList<String>();

            JsonElement eOrden_redes = jEleUb.get("orden_redes");
            JsonArray orden_redes = eOrden_redes.getAsJsonArray();

            for (JsonElement e_ordenRedes: orden_redes
            ) {
                array_orden_red.add(e_ordenRedes.getAsString());

            }

            // Only placements named exactly "Interstitial" carry ignorarTiempos. getAsBoolean
            // accepts a JSON boolean or the strings "true" and "false", which is the form
            // defaultJson uses.
            if(nombre_ubicacion.compareTo("Interstitial") == 0) {
                boolean ignorarTiempos = jEleUb.get("ignorarTiempos").getAsBoolean();
                array_ubicacion.add(
                        new AuxiliarUbicacion(id_ubicacion, nombre_ubicacion,
                                resolucion_ubicacion, array_orden_red, ignorarTiempos));
            }else
                array_ubicacion.add(
                        new AuxiliarUbicacion(id_ubicacion,nombre_ubicacion,
                                resolucion_ubicacion,array_orden_red));

        }

        return  new AuxiliarApp(_id, id, nombre, user,
                version, plataforma, variables_especiales, tiempo_entre_inter,
                array_tiempos, array_category, array_ubicacion);
    }

    // Gson serializes AuxiliarApp by reflection, so the stored keys are its field names.
    // fileToObject reads keys such as "_id", "tiempo_entre_inters" and "ubicaciones", so saved
    // data reads back only while those field names match those keys.
    static void objectToFile(AuxiliarApp auxiliarApp,Context context) {
        Gson gson = new Gson();
        SharedPreferences preferences = context.getSharedPreferences("adsPrefs",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString("auxiliarApp",gson.toJson(auxiliarApp));

        // Uses the same pattern renewData parses. commit() writes synchronously, so recargar,
        // called right after, reads the new data.
        editor.putString("date",new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()));

        editor.commit();
    }

    // Reads the stored object under "auxiliarApp", or defaultJson when nothing is stored, and
    // builds AuxiliarApp the same way readJsonAppData does.
    static AuxiliarApp fileToObject(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("adsPrefs",
                Context.MODE_PRIVATE);
        JsonParser parser = new JsonParser();
        JsonElement jsonElement = parser.parse(preferences.getString("auxiliarApp", defaultJson));
        Log.d("SDK_INFO23", jsonElement.toString());

        JsonObject jsonObject = jsonElement.getAsJsonObject();

        // A missing required key here leads to an exception that reaches the caller; in
        // inicializar the IllegalStateException case starts the retry path.
        String _id = jsonObject.get("_id").getAsString();
        int id = jsonObject.get("id").getAsInt();
        String nombre = jsonObject.get("nombre").getAsString();
        String user = jsonObject.get("user").getAsString();
        String version = jsonObject.get("version").getAsString();
        String plataforma = jsonObject.get("plataforma").getAsString();
        String variables_especiales;

        try {
            variables_especiales = jsonObject.get("variables_especiales").getAsString();
        } catch (Exception e) {
            e.printStackTrace();
            variables_especiales = "";
            Log.d("variablesEspeciales", "Error al leer variables especiales");
        }


        int tiempo_entre_inter = jsonObject.get("tiempo_entre_inter").getAsInt();

        ArrayList<Integer> array_tiempos = new ArrayList<>();
        // Applied to defaultJson, the non-numeric entry throws NumberFormatException on the first
        // element, leaving this list empty, so tiempoCompletado falls back to tiempo_entre_inter.
        try {

            JsonArray jTiemposEntreInters = jsonObject.get("tiempo_entre_inters").getAsJsonArray();

            for (JsonElement jTiempoEntreInter : jTiemposEntreInters
            ) {
                array_tiempos.add(jTiempoEntreInter.getAsInt());
            }
        } catch (NumberFormatException ignored) {
        }

        ArrayList<String> array_category = new ArrayList<String>();

        JsonArray jCategory = jsonObject.get("categories").getAsJsonArray();

        for (JsonElement e_category : jCategory
        ) {
            array_category.add(e_category.getAsString());
        }

        ArrayList<AuxiliarUbicacion> array_ubicacion = new ArrayList<AuxiliarUbicacion>();

        JsonArray jUbicacion = jsonObject.get("ubicaciones").getAsJsonArray();

        for (JsonElement e_ubicacion : jUbicacion
        ) {

            JsonObject jEleUb = e_ubicacion.getAsJsonObject();

            JsonElement eId_ubicacion = jEleUb.get("id_ubicacion");
            String id_ubicacion = eId_ubicacion.getAsString();

            JsonElement eNombre_ubicacion = jEleUb.get("nombre_ubicacion");
            String nombre_ubicacion = eNombre_ubicacion.getAsString();

            JsonElement eResolucion_ubicacion = jEleUb.get("resolucion_ubicacion");
            String resolucion_ubicacion = eResolucion_ubicacion.getAsString();
            ArrayList<String> array_orden_red = new ArrayList<String>();

            JsonElement eOrden_redes = jEleUb.get("orden_redes");
            JsonArray orden_redes = eOrden_redes.getAsJsonArray();

            for (JsonElement e_ordenRedes : orden_redes
            ) {
                array_orden_red.add(e_ordenRedes.getAsString());

            }

            // ignorarTiempos is read only for "Interstitial" placements, as in readJsonAppData.
            if (nombre_ubicacion.compareTo("Interstitial") == 0) {
                boolean ignorarTiempos = jEleUb.get("ignorarTiempos").getAsBoolean();
                array_ubicacion.add(
                        new AuxiliarUbicacion(id_ubicacion, nombre_ubicacion,
                                resolucion_ubicacion, array_orden_red, ignorarTiempos));
            } else
                array_ubicacion.add(
                        new AuxiliarUbicacion(id_ubicacion, nombre_ubicacion,
                                resolucion_ubicacion, array_orden_red));

        }

        return new AuxiliarApp(_id, id, nombre, user,
                version, plataforma, variables_especiales, tiempo_entre_inter,
                array_tiempos, array_category, array_ubicacion);
    }

    // Decides whether to download a fresh configuration. With no saved date, the default is years
    // old, so a first run downloads. Example: saved at 10:00 and checked at 10:45 gives 0.75 h,
    // over 0.5, so true; checked at 10:20 gives 0.33 h, so false. A date that fails to parse gives
    // false. The date is written only after a successful download, so failed downloads are retried
    // at the next initialization.
    static boolean renewData(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("adsPrefs",
                Context.MODE_PRIVATE);

        String lastDate = preferences.getString("date","2012/01/01 10:31:48");

        SimpleDateFormat inFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

        Date date = new Date();

        try {
            Date lDate = inFormat.parse(lastDate);
            long diff = date.getTime() - lDate.getTime();
            // Float division converts milliseconds to hours: 2 700 000 ms / 3 600 000 = 0.75.
            float horas = diff/(1000f*60f*60f);
            Log.d(TAG,horas + " hours");
            if(horas > hoursToRenew)
                return true;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    // Records the reference time from which tiempoCompletado measures the gap to the next
    // interstitial.
    static void setLastTime() {
        tiempo_ultimo_anuncio = new Date().getTime();
    }

    static void setBlockTime() {
        tiempo_bloqueo = new Date().getTime();
    }

    static void eraseBlockTime() {
        tiempo_bloqueo = 0;
    }

    // Example with tiempo_entre_inters [30, 60] and tiempo_entre_inter 90. The first call always
    // passes. The second needs over 30 s since tiempo_ultimo_anuncio, and the third over 60 s.
    // From the fourth on, the index is past the list, so each needs over 90 s. The counter grows
    // only when a call passes.
    static boolean tiempoCompletado() {
        if (contador_de_anuncios == 0) {
            contador_de_anuncios++;
            return true;
        } else if (app_data.getTiempo_entre_inters().size()>contador_de_anuncios-1) {
            if (new Date().getTime() - tiempo_ultimo_anuncio >
                    app_data.getTiempo_entre_inters().get(contador_de_anuncios-1) * 1000){
                contador_de_anuncios++;
                return true;
            }
        } else {
            if(new Date().getTime() - tiempo_ultimo_anuncio >
                app_data.getTiempo_entre_inter() * 1000) {
                contador_de_anuncios++;
                return true;
            }
        }

        return false;
    }

    // Returns true for an attempt over 5 s old, still unfinished, with no open ad listed, and
    // zeroes tiempo_bloqueo as a side effect. While no attempt runs, the unfinished test fails, so
    // the zero timestamp never produces a false positive.
    public static boolean isInterstitialBlocked() {
        if (((new Date().getTime() - tiempo_bloqueo) > 5000) && !isInterstitialFinished() && openAdsList.isEmpty()) {
            tiempo_bloqueo = 0;
            return true;
        }
        return false;
    }

    // Same as isInterstitialBlocked but after 2 s and regardless of openAdsList, so it also lifts
    // attempts that have an ad listed as open.
    private static boolean isInterstitialSoftBlocked() {
        if (((new Date().getTime() - tiempo_bloqueo) > 2000) && !isInterstitialFinished()) {
            tiempo_bloqueo = 0;
            return true;
        }
        return false;
    }

    // Returns the value from the loaded configuration. Without one, it starts initialization at
    // most once and returns an empty string.
    public static String getVariableEspecial(String clave,Activity activity) {
        if(app_data != null)
            return app_data.getVariableEspecial(clave);
        else
            if(!inicializando) {
                inicializar(activity);
            }
        return "";
    }

    // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a non-Activity context,
    // and this intent does not set it, so pass an Activity.
    public static void privacy(Context context) {
        Intent privacityIntent = new Intent(context,Privacity.class);
        context.startActivity(privacityIntent);
    }

    // Setting the counter to 21 puts it above the window of 2 or less, so
    // showRateUsOrShowInterstitial goes straight to interstitials from then on. The market: link
    // is tried first; when no app handles it, the web store page opens instead.
    public static void rateUs(Context context) {
        setContadorRateUs(context,21);
        final String appPackageName = context.getPackageName();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    private static void getContadorRateUs(Activity activity){
        SharedPreferences preferences = activity.getSharedPreferences("adsPrefs",
                Context.MODE_PRIVATE);
        contador_de_anuncios_rateus = preferences.getInt("contador_de_anuncios_rateus",0);
    }

    // Updates the field and persists it in "adsPrefs" with a synchronous commit.
    static void setContadorRateUs(Context context,int contador){
        contador_de_anuncios_rateus = contador;
        SharedPreferences preferences = context.getSharedPreferences("adsPrefs",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("contador_de_anuncios_rateus",contador_de_anuncios_rateus);
        editor.commit();
    }

    // The counter persists across runs. Values 0 and 1 lead to an interstitial and then an
    // increment. At 2 the rate-us overlay replaces the interstitial and the counter becomes 3.
    // From 3 on, only interstitials follow and the counter is no longer written.
    public static void showRateUsOrShowInterstitial(String ubicacion, Activity activity){
        Log.d("contador_de_anuncios","contador_de_anuncios_rateus = " + contador_de_anuncios_rateus);
        if(contador_de_anuncios_rateus <=2){
            if(checkToShowRateUs())
                showRateUs(activity);
            else mostrarInterstitial(ubicacion,activity);

            // The pre-increment updates the field before it is passed in, so the stored value and
            // the field stay equal.
            setContadorRateUs(activity,++contador_de_anuncios_rateus);

        }else
            mostrarInterstitial(ubicacion,activity);

    }

    private static boolean checkToShowRateUs() {

        Log.d("contador_de_anuncios","contador_de_anuncios_rateus = " + contador_de_anuncios_rateus);

        return contador_de_anuncios_rateus == 2;
    }

    // Adds a full-screen overlay on top of the activity's content. hideRateUs only hides the most
    // recently created overlay and leaves it in the view hierarchy.
    static void showRateUs(Activity activity) {
        rateUs = new RateUs(activity,activity);
        activity.addContentView(rateUs, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    static void hideRateUs() {
        if(rateUs != null) {
            Log.d("rateUs", "rateUs = ");
            rateUs.setVisibility(View.GONE);
        }
    }

    // Same pattern as showRateUs, with the star count handed to the thanks view.
    static void thanksShowRateUs(Activity activity, int stars) {
        thanksForRate = new ThanksForRate(activity, stars);
        activity.addContentView(thanksForRate, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    static void thanksHideRateUs() {
        if (thanksForRate != null) {
            Log.d("rateUs", "rateUs = ");
            thanksForRate.setVisibility(View.GONE);
        }
    }


    // Sends the install ping as a GET by opening the URL's stream and closing it without reading
    // the body. The weak reference keeps the task from holding the Context alive.
    private static class installSender extends AsyncTask<String,Void,String> {

        private WeakReference<Context> contextRef;

        public installSender(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        protected String doInBackground(String... strings) {
            // MalformedURLException and ProtocolException are both IOException subclasses, so all
            // three catches give the same "no ok" result.
            try {
                URL url = new URL(strings[0]);
                InputStream in = url.openStream();
                in.close();
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return "no ok";
            } catch (ProtocolException e) {
                e.printStackTrace();
                return "no ok";
            } catch (IOException e) {
                e.printStackTrace();
                return "no ok";
            }
            return "ok";
        }

        @Override
        protected void onPostExecute(String s) {
            // Only a successful request, with the context still alive, sets "instalada"; otherwise
            // estaInstalada sends the ping again next time.
            if(s.compareTo("ok") == 0) {
                if(contextRef != null && contextRef.get() != null){
                    SharedPreferences preferencesInstall = contextRef.get().getSharedPreferences("insPrefs",
                            Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferencesInstall.edit();
                    editor.putBoolean("instalada",true);
                    editor.commit();
                }else
                    Log.d(TAG,"La referencia al contexto a muerto");

                Log.d(TAG, "Post realizado");
            } else {
                Log.d(TAG, "Fallo al realizar el post");
            }
        }
    }

    // Downloads the configuration text on a background thread, then saves and applies it on the
    // main thread.
    static class DownloadJsonFile extends AsyncTask<String,Void,String> {

        private WeakReference<Context> contextRef;

        DownloadJsonFile(Context context) {
            contextRef = new WeakReference<>(context);
        }
        @Override
        protected String doInBackground(String... strings) {
            String json = "";
            try {
                URL url = new URL(strings[0]);
                Scanner scanner = new Scanner(url.openStream(), "UTF8");
                // The "\\A" delimiter matches only the start of input, so a single next() returns
                // the whole response body.
                scanner.useDelimiter("\\A");
                if(scanner.hasNext())
                    json = scanner.next();
                scanner.close();

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }catch (Throwable e){
            }
            // Any failure, even a Throwable, leaves the body empty instead of propagating.
            return json;
        }

        @Override
        protected void onPostExecute(String s) {
            try {
                Log.d(TAG,s);
                try {
                    if (contextRef != null && contextRef.get() != null) {
                        // The order matters: objectToFile saves the parsed data before recargar
                        // reads it back from preferences. If parsing throws, nothing is saved, and
                        // the inner catch keeps the previous configuration and its date.
                        objectToFile(readJsonAppData(s), contextRef.get());
                        recargar(contextRef.get());
                    } else
                        Log.d(TAG, "La referencia al contexto a muerto");
                }catch (Exception e){
                    Log.d(TAG, "ERROR");
                }


            }catch (IllegalStateException e){
                Log.d(TAG,"Fallo al cargar el json");
            }
        }
    }

    // Calls onInicialize after the given delay, with -1 meaning 2000 ms. The Handler binds to the
    // calling thread's looper, so the callback runs on that thread. Nothing is scheduled without a
    // listener.
    private static void launchHandler(ICommonAdsListener listener, int millis) {
        if(listener != null){
            Handler handler = new Handler();
            if (millis==-1)
                millis = 2000;
            handler.postDelayed(listener::onInicialize,millis);
        }
    }
}
