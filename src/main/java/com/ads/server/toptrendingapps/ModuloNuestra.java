/*
 * Serves house-ad campaigns as banners and interstitials. A campaign list is downloaded as a JSON
 * array, filtered on the server by country, language and categories; it is parsed into
 * campanasNuestras, or failMode is set on error. Banners load a campaign page or a default page
 * into a WebView. Impressions and clicks are reported with GET requests, and a click opens its
 * link outside the app. Interstitials are handed to InInterstitial through an Intent whose extras
 * also feed the impression report. The banner and interstitial counters rotate through campaigns
 * and are advanced by the report tasks. inicializarAct must run before any ad is shown, because it
 * alone sets activity and context.
 */
package com.ads.server.toptrendingapps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;

public class ModuloNuestra implements IRedAnuncios {


    /**
     * Set only by inicializarAct; inicializar leaves it and activity untouched.
     */
    Context context;
    InterstitialAd mInterstitialAd;
    /**
     * Both codes are overwritten with upper-cased locale values at initialisation and sent in
     * every request and report.
     */
    String languageCode = "EN";
    String countryCode = "US";

    /**
     * Sent as repeated categorias[] query parameters and attached to every parsed campaign.
     */
    ArrayList<String> categorias = new ArrayList<>();

    /**
     * null while the download is pending or after it failed; an empty list means the server
     * returned no campaigns. Banner code treats these two states differently.
     */
    ArrayList<AuxiliarCampana> campanasNuestras;

    /**
     * Kept so esperarAInicializacion can redraw the banner with the same argument.
     */
    int siguiente = 0;

    String app_id;

    /**
     * Rotation counters: the campaign in use is counter % campanasNuestras.size(), e.g. 3
     * campaigns and contadorDeBanners 7 gives index 1. Each counter moves on after an impression
     * report and whenever a campaign lacking the wanted type is skipped.
     */
    int contadorDeAnuncios = 0;
    int contadorDeBanners = 0;

    /**
     * Set when the download or parsing fails; masApps also resets and sets it.
     */
    boolean failMode =false;

    Activity activity;

    /**
     * Saved by mostrarBanner so a later redraw can reuse the same container.
     */
    ViewGroup viewActual;
    String urlActual;

    String defaultBannerWeb = "https://static-host.example/publi/htmls/defaultBannerAndroid.html";
    String defaultInterWeb = "https://static-host.example/publi/htmls/defaultInterAndroid.html";

    /**
     * Resource id of the last randomly chosen resource, written by both selectors and read by the
     * report URLs.
     */
    String _idActual;

    /**
     * Block name that getIdUbicacion("Banner", …) turns into the block_id of banner reports.
     */
    String id_banner_cargado;

    // The campaign of the banner on show; null while a default banner is shown.
    AuxiliarCampana campanaBanner;

    @Override
    public void inicializar(Context c, String appid, String premium, String version) {

        languageCode = Locale.getDefault().getLanguage().toUpperCase();
        // The country comes from the resources' configuration, while the language comes from
        // Locale.getDefault().
        countryCode = c.getResources().getConfiguration().locale.getCountry().toUpperCase();
        categorias = CommonAds.app_data.getCategories();

        // Starts the asynchronous download; campanasNuestras stays null until it completes.
        getJsonAppData();


    }

    /**
     * The only initialiser that stores the activity; mostrarBanner, masApps and the report tasks
     * all read it.
     */
    public void inicializarAct(Activity activity, Context c)
    {
        this.context = c;
        this.activity = activity;

        languageCode = Locale.getDefault().getLanguage().toUpperCase();
        countryCode = c.getResources().getConfiguration().locale.getCountry().toUpperCase();
        categorias = CommonAds.app_data.getCategories();

        Log.d("SDK_INFO_N", languageCode);
        Log.d("SDK_INFO_N", countryCode);
        Log.d("SDK_INFO_N", categorias.toString());

        getJsonAppData();
    }

    @Override
    public void mostrarBanner(final ViewGroup ad, int s, String idBanner) {
        Log.d("SDK_INFO_N", "Cargando nuestro banner "+s+"   "+idBanner);

        // Stored before anything else so the wait task can call this method again with the same
        // arguments.
        siguiente = s;
        id_banner_cargado = idBanner;


        viewActual = ad;
        // Cleared so a click is reported as default unless a campaign banner is chosen further
        // down.
        campanaBanner = null;

        // Each call replaces whatever banner the container held before.
        ad.removeAllViews();

        WebView bannerWebView = new WebView(activity);
        // App cache and file access are turned off for every banner WebView.
        bannerWebView.getSettings().setAppCacheMaxSize(0);
        bannerWebView.getSettings().setAllowFileAccess(false);
        bannerWebView.getSettings().setAppCacheEnabled(false);

        bannerWebView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));


        //Create the layout
        FrameLayout placeHolder = new FrameLayout(activity);
        placeHolder.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        placeHolder.addView(bannerWebView);

        /**
         * CORRECCIÓN DE ESCALADO
         */
        final ViewTreeObserver vto = placeHolder.getViewTreeObserver();
        // Resizes the WebView once, after the first layout, to a width of 6.4 times the container
        // height, centred horizontally.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            private FrameLayout vg;
            private WebView wv;

            // Hands the container and WebView to the anonymous listener and returns it, so both
            // can be bound in one expression.
            public ViewTreeObserver.OnGlobalLayoutListener setView(FrameLayout vg, WebView wv) {
                this.vg = vg;
                this.wv = wv;
                return this;
            }

            @Override
            public void onGlobalLayout() {
                // removeOnGlobalLayoutListener exists from API 16; older devices use the older
                // removeGlobalOnLayoutListener name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    vg.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    vg.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                // Example: a height of 50 gives a width of (int)(50*6.4)=320.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (vg.getHeight() * 6.4f), vg.getHeight());
                wv.setLayoutParams(params);
                // With a container 400 wide and a banner 320 wide, x=(400-320)/2=40; a narrower
                // container gives a negative x, so the banner overflows equally on both sides.
                wv.setX((vg.getWidth() - (int) (vg.getHeight() * 6.4f)) / 2);
            }
        }.setView(placeHolder, bannerWebView));

        bannerWebView.getSettings().setJavaScriptEnabled(true);

        try {
            // failMode or an empty list shows the default banner at once; a null list shows it
            // while the wait task polls for campaigns.
            if (failMode || (campanasNuestras != null && campanasNuestras.size()==0)) {


                bannerWebView.loadUrl(defaultBannerWeb);
                // The impression report's onPostExecute advances contadorDeBanners even for the
                // default page.
                new PreSenderBanner().execute(defaultBannerWeb);


                bannerWebView.setWebViewClient(new WebViewClient() {
                    // Any navigation inside the banner counts as a click: it is reported and
                    // opened in an ACTION_VIEW activity. Returning true keeps the WebView from
                    // loading the link; after an exception, false lets it load there.
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        try {
                            Log.d("SDK_INFO", "CLICK");

                            new PostSenderBanner().execute(url);

                        Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
                        activity.startActivity(intent);

                        return true;
                    } catch(Exception e){
                        e.printStackTrace();
                    }
                    return false;
                }
                });
            }else{
                if(campanasNuestras==null){
                    // Polls until the download fills the list, then redraws this banner with a
                    // campaign.
                    new esperarAInicializacion().execute(new String[]{"Banner"});
                    bannerWebView.loadUrl(defaultBannerWeb);
                    new PreSenderBanner().execute(defaultBannerWeb);

                    bannerWebView.setWebViewClient(new WebViewClient() {
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            try {
                                Log.d("SDK_INFO", "CLICK");

                                new PostSenderBanner().execute(url);

                                Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
                                activity.startActivity(intent);

                                return true;
                            } catch(Exception e){
                                e.printStackTrace();
                            }
                            return false;
                        }
                    });
                }
                else if (campanasDisponibles()) {
                    // urlToLoad moves contadorDeBanners past campaigns without Banner resources;
                    // _idToLoad starts from where it stopped, so the id list is read from the same
                    // campaign when that campaign yields ids as well as URLs.
                    ArrayList<String> url = urlToLoad("Banner", 0);
                    ArrayList<String> _id = _idToLoad("Banner", 0);



                        // Picks one index for both lists, so they must match in order and length;
                        // an empty URL list gives the default page.
                        urlActual = selectorDeRecursosBanner(url, _id);

                        // Kept for the click report: the impression moves the counter on first.
                        if(url.size() > 0) {
                            campanaBanner = campanasNuestras.get(contadorDeBanners % campanasNuestras.size());
                        }

                    bannerWebView.loadUrl(urlActual);
                    // PreSenderBanner compares this URL with defaultBannerWeb to choose between
                    // the default and campaign forms of the report.
                    new PreSenderBanner().execute(urlActual);


                    bannerWebView.setWebViewClient(new WebViewClient() {
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            try {
                                Log.d("SDK_INFO", "CLICK");

                                new PostSenderBanner().execute(url);

                                Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
                                activity.startActivity(intent);

                                return true;
                            } catch(Exception e){
                                e.printStackTrace();
                            }
                            return false;
                        }
                    });
                }else{
                    Log.d("SDK_INFO", "Error, no campañas");
                    bannerWebView.loadUrl(defaultBannerWeb);
                    new PreSenderBanner().execute(defaultBannerWeb);

                    bannerWebView.setWebViewClient(new WebViewClient() {
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            try {
                                Log.d("SDK_INFO", "CLICK");

                                new PostSenderBanner().execute(url);

                                Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
                                activity.startActivity(intent);

                                return true;
                            } catch(Exception e){
                                e.printStackTrace();
                            }
                            return false;
                        }
                    });
                }
            }
        } catch (Exception ex) {
            // Any exception while choosing a campaign ends with the default banner and a default
            // impression report.
            ex.printStackTrace(System.out);
            Log.d("SDK_INFO_ERROR", "Error banner "+ex.getStackTrace());
                Log.d("SDK_INFO_ERROR", "Error absoluto, cargando el por defecto");
            bannerWebView.loadUrl(defaultBannerWeb);
            new PreSenderBanner().execute(defaultBannerWeb);


            bannerWebView.setWebViewClient(new WebViewClient() {
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    try {
                        Log.d("SDK_INFO", "CLICK");

                        new PostSenderBanner().execute(url);

                        Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
                        activity.startActivity(intent);
                        return true;
                    } catch(Exception e){
                        e.printStackTrace();
                    }
                    return false;
                }
            });
        }


        // The container is attached only after the WebView, its sizing listener and its click
        // handling are all set up.
        ad.addView(placeHolder);
    }

    /**
     * Polls every 5 seconds until the campaign download has filled campanasNuestras. Then it
     * redraws the banner with the view, position and block stored by mostrarBanner. Until then a
     * new wait task is queued each round; a failed download ends the polling.
     */
    private class esperarAInicializacion extends AsyncTask<String, Void, String[]> {
        @Override
        protected String[] doInBackground(String... params) {
            Log.d("SDK_INFO", "esperando");

            try {
                // The wait runs on the background thread; an interruption only ends it early.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Log.d("SDK_INFO", "esperando 2");
            return params;
        }
        @Override
        protected void onPostExecute(String[] result) {
            // A failed download leaves the list null for good, and the default banner stays.
            if(failMode) {
                return;
            }
            if(campanasNuestras==null){
                new esperarAInicializacion().execute(new String[]{"Banner"});
            }else {
                mostrarBanner(viewActual, siguiente, id_banner_cargado);
            }
        }
    }

    /**
     * Only tests for an empty list; callers check for null before calling it.
     */
    public boolean campanasDisponibles(){
        return campanasNuestras.size() != 0;
    }

    /**
     * Walks from the current campaign until one has resources of the given type, counting tries in
     * i. "Banner" uses contadorDeBanners; "Interstitial" and any other type use
     * contadorDeAnuncios. Example with 3 campaigns and none matching: calls with i=0..3 each
     * advance the counter, then i=4 exceeds 3 and an empty list comes back. The list must be
     * non-empty, since the index is taken modulo its size.
     */
    public ArrayList<String> urlToLoad(String banner, int i) {

        if(i>campanasNuestras.size()){
            return new ArrayList<String>();

        }

        ArrayList<String> url = new ArrayList<String>();
        if (banner.compareTo("Banner") == 0) {
            url.addAll(campanasNuestras.get(contadorDeBanners % campanasNuestras.size()).getUrlsByType(banner));
            if(url.size()==0) {
                contadorDeBanners++;
                return urlToLoad(banner, i + 1);
            }
        }else if (banner.compareTo("Interstitial") == 0) {
            url.addAll(campanasNuestras.get(contadorDeAnuncios % campanasNuestras.size()).getUrlsByType(banner));
            if(url.size()==0) {
                contadorDeAnuncios++;
                return urlToLoad(banner, i + 1);
            }
        }else{
            url.addAll(campanasNuestras.get( contadorDeAnuncios %  campanasNuestras.size()).getUrlsByType(banner));
            if(url.size()==0) {
                contadorDeAnuncios++;
                return urlToLoad(banner, i + 1);
            }
        }

        return url;

    }

    /**
     * Same walk as urlToLoad but collects resource ids; it advances the same counters when a
     * campaign has none.
     */
    public ArrayList<String> _idToLoad(String banner, int i) {

        if(i>campanasNuestras.size()){
            return new ArrayList<String>();

        }
        ArrayList<String> _id = new ArrayList<String>();
        if (banner.compareTo("Banner") == 0) {
            _id.addAll(campanasNuestras.get(contadorDeBanners % campanasNuestras.size()).get_idByType(banner));
            if(_id.size()==0) {
                contadorDeBanners++;
                return _idToLoad(banner, i + 1);
            }
        }else if (banner.compareTo("Interstitial") == 0) {
            _id.addAll(campanasNuestras.get(contadorDeAnuncios % campanasNuestras.size()).get_idByType(banner));
            if(_id.size()==0) {
                contadorDeAnuncios++;
                return _idToLoad(banner, i + 1);
            }
        }else{
            _id.addAll(campanasNuestras.get( contadorDeAnuncios %  campanasNuestras.size()).get_idByType(banner));
            if(_id.size()==0) {
                contadorDeAnuncios++;
                return _idToLoad(banner, i + 1);
            }
        }
        return _id;
    }


    /**
     * Math.random() in [0,1) times the size, floored, gives 0..size-1; e.g. size 3 and 0.7 give
     * floor(2.1)=2. Also writes _idActual and urlActual; an empty list leaves _idActual as it was.
     */
    public String selectorDeRecursosBanner(ArrayList<String> array, ArrayList<String> array_id){
        if(array.size()==0){
            return defaultBannerWeb;
        }else{
            int random = (int) Math.floor(Math.random() * array.size());
            _idActual = array_id.get(random);
            urlActual = array.get(random);
            return array.get(random);
        }
    }

    /**
     * Same choice as selectorDeRecursosBanner, with the interstitial default page as fallback.
     */
    public String selectorDeRecursosInterstitial(ArrayList<String> array, ArrayList<String> array_id){
        if(array.size()==0){
            return defaultInterWeb;
        }else{
            int random = (int) Math.floor(Math.random() * array.size());
            _idActual = array_id.get(random);
            urlActual = array.get(random);
            return array.get(random);
        }
    }


    @Override
    public void cargarInterstitial(Activity activity) {

    }

    /**
     * PreSenderInter reads its report fields from this shared Intent in the background, so it must
     * still hold the intent for that impression when the task runs.
     */
    Intent intent;

    @Override
    public void mostrarInterstitial(int s, final String tipo, boolean ignorarTiempo, Activity activity) {
        siguiente = s;
        String url = "";

        Log.d("asd-asd-asd-asd", "asdasd-asd-asd-asd");

        try {
            // A null list means the download is pending or has failed; the default page is used.
            if (campanasNuestras == null) {
                url = defaultInterWeb;
            }else {
                if (campanasDisponibles()) {
                    Log.d("SDK_INFO", urlToLoad("Interstitial", 0).toString());

                    // urlToLoad runs once for the log line and again here; each run can move
                    // contadorDeAnuncios past campaigns lacking interstitial resources.
                    url = selectorDeRecursosInterstitial(urlToLoad("Interstitial", 0), _idToLoad("Interstitial", 0));
                } else {
                    Log.d("SDK_INFO", "Error, no campañas, default");
                    url = defaultInterWeb;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
                Log.d("SDK_INFO", "Error absoluto, cargando el por defecto");
            url = defaultInterWeb;
        }
        Log.d("SDK_INFO", "Enviar impresion");

        Log.d("InterInter", "Enviar impresion "+url);


        this.intent = new Intent(activity.getApplicationContext(), InInterstitial.class);

        // Default extras are used when failMode is set, when the default page was chosen or when
        // there are no campaigns: id_camp "default", block -1, and app and version taken from
        // CommonAds.
        if(failMode || url.compareTo(defaultInterWeb) == 0 || campanasNuestras==null || campanasNuestras.size() == 0){
            intent.putExtra("url", defaultInterWeb);
            intent.putExtra("id_camp", "default");
            intent.putExtra("id_app", 0);
            intent.putExtra("id_block", -1);
            intent.putExtra("version", CommonAds.version_app);
            intent.putExtra("app", CommonAds.id_app);
        }else {
            intent.putExtra("url", url);

            // contadorDeAnuncios is still where urlToLoad left it, because only the report's
            // onPostExecute advances it after a shown impression.
            intent.putExtra("id_camp", campanasNuestras.get(contadorDeAnuncios % campanasNuestras.size()).get_id());
            intent.putExtra("id_app", campanasNuestras.get(contadorDeAnuncios % campanasNuestras.size()).getId_app());
            intent.putExtra("id_block", CommonAds.app_data.getIdUbicacion("Interstitial", tipo));
            intent.putExtra("version", CommonAds.app_data.getVersion());
            intent.putExtra("app", CommonAds.app_data.getId());
        }


        intent.putExtra("id_res", _idActual);
        intent.putExtra("country", countryCode);
        intent.putExtra("language", languageCode);
        intent.putExtra("ignorarTiempos", ignorarTiempo);
        // The device is identified in reports by Settings.Secure.ANDROID_ID.
        intent.putExtra("device", Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));

        Log.d("InterInter", "Sending impresion "+url);

        // The report task reads this.intent, and its completion advances contadorDeAnuncios so the
        // next interstitial rotates to another campaign.
        new PreSenderInter().execute(intent.getStringExtra("url"));



        activity.startActivity(intent);

        Log.d("InterInter", "Sended impresion "+url);

    }



    public void masApps(final String tipo){
        // Clears any earlier failure flag shared with mostrarBanner and the wait task; it is set
        // again only if the list is still null.
        failMode =false;

        String url = "";
        try {
            if (campanasNuestras == null) {
                failMode = true;
            } else {
                if (campanasDisponibles()) {
                    Log.d("SDK_INFO", urlToLoad("Interstitial", 0).toString());

                    url = selectorDeRecursosInterstitial(urlToLoad("Interstitial", 0), _idToLoad("Interstitial", 0));
                } else {
                    Log.d("SDK_INFO", "Error, no campañas, default");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d("SDK_INFO", "Error absoluto, cargando el por defecto");
        }
        Log.d("SDK_INFO", "Enviar impresion");

        this.intent = new Intent(activity, InInterstitial.class);

        // url stays "" when there are no campaigns or an exception occurs; a null list is caught
        // here by failMode and an empty one by the size test.
        if(failMode || url.compareTo(defaultInterWeb) == 0 || campanasNuestras.size() == 0){
            intent.putExtra("url", defaultInterWeb);
            intent.putExtra("id_camp", "default");
            intent.putExtra("id_app", 0);
            intent.putExtra("id_block", -1);
            // Unlike mostrarInterstitial, the default case here sends -1 for version and app.
            intent.putExtra("version", -1);
            intent.putExtra("app", -1);
        }else {
            intent.putExtra("url", url);

            intent.putExtra("id_camp", campanasNuestras.get(contadorDeAnuncios % campanasNuestras.size()).get_id());
            intent.putExtra("id_app", campanasNuestras.get(contadorDeAnuncios % campanasNuestras.size()).getId_app());
            intent.putExtra("id_block", CommonAds.app_data.getIdUbicacion("Interstitial", tipo));
            intent.putExtra("version", CommonAds.app_data.getVersion());
            intent.putExtra("app", CommonAds.app_data.getId());
        }
        intent.putExtra("id_res", _idActual);
        intent.putExtra("country", countryCode);
        intent.putExtra("language", languageCode);
        intent.putExtra("device", Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));


        new PreSenderInter().execute(intent.getStringExtra("url"));

        // Launched with request code 1, so the result arrives in the calling activity's
        // onActivityResult.
        activity.startActivityForResult(intent, 1);

    }


    private class PreSenderInter extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                // id_block and version are read with get() because they may hold an int or another
                // type; app is read with getIntExtra, which yields -1 when it is missing or not
                // stored as an int. The url_link value is URL-encoded as UTF-8.
                URL url = new URL("https://metrics-host.example/analytic-print?block_id="+intent.getExtras().get("id_block")+"&campaign_id="+intent.getStringExtra("id_camp")+"&resource_id="+(intent.getStringExtra("id_res")==null ? "default" : intent.getStringExtra("id_res"))+"&url_link="+URLEncoder.encode(intent.getStringExtra("url"), "UTF-8")+"&app="+intent.getIntExtra("app", -1)+"&country="+intent.getStringExtra("country")+"&language="+intent.getStringExtra("language")+"&version="+intent.getExtras().get("version")+"&device="+intent.getStringExtra("device"));
                Log.d("StringString", ""+url);
                // Opening and closing the stream sends the GET request; the response body is
                // ignored.
                url.openStream().close();

            } catch (MalformedURLException e) {
                e.printStackTrace();
            }catch (ProtocolException e) {
                e.printStackTrace();
            }catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }finally {
                // Returning in finally ends every path, including uncaught throwables, with the
                // input URL, so onPostExecute always runs.
                return params[0];
            }
        }
        @Override
        protected void onPostExecute(String result) {
            try{

                // The counter advances whether or not the report reached the server.
                contadorDeAnuncios++;

                Log.d("SDK_INFO", "Post realizado");
            }catch(IllegalStateException e){
                Log.d("SDK_INFO", "Fallo al realizar el post");
            }
        }

    }

    private class PreSenderBanner extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            try {

                    URL ur = null;

                    // The default page is reported with campaign and resource "default"; CommonAds
                    // fields stand in when app_data is null.
                    if(params[0].compareTo(defaultBannerWeb)==0) {
                        ur = new URL("https://metrics-host.example/analytic-print?block_id="+(CommonAds.app_data==null ? "-1" : CommonAds.app_data.getIdUbicacion("Banner", id_banner_cargado))+"&campaign_id=default&resource_id=default&url_link="+URLEncoder.encode(params[0], "UTF-8")+"&app=" + (CommonAds.app_data==null ? CommonAds.id_app : CommonAds.app_data.getId()) + "&country=" + countryCode + "&language=" + languageCode + "&version=" + (CommonAds.app_data==null ? CommonAds.version_app : CommonAds.app_data.getVersion()) + "&device=" + Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
                    }else{
                        // Reads the campaign at contadorDeBanners before onPostExecute increments
                        // it, so the credited campaign is the one whose banner was chosen.
                        ur = new URL("https://metrics-host.example/analytic-print?block_id="+CommonAds.app_data.getIdUbicacion("Banner", id_banner_cargado)+"&campaign_id="+campanasNuestras.get(contadorDeBanners % campanasNuestras.size()).get_id()+"&resource_id="+_idActual+"&url_link="+URLEncoder.encode(params[0], "UTF-8")+"&app=" + CommonAds.app_data.getId() + "&country=" + countryCode + "&language=" + languageCode + "&version=" + CommonAds.app_data.getVersion() + "&device=" + Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
                    }
                    Log.d("SDK_INFO",""+ur);
                ur.openStream().close();

            } catch (MalformedURLException e) {
                e.printStackTrace();
            }catch (ProtocolException e) {
                e.printStackTrace();
            }catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }finally {
                return params[0];
            }
        }
        @Override
        protected void onPostExecute(String result) {
            try{

                // Moves banner rotation to the next campaign after every impression, default or
                // not.
                contadorDeBanners++;

                Log.d("SDK_INFO", "Post realizado");
            }catch(IllegalStateException e){
                Log.d("SDK_INFO", "Fallo al realizar el post");
            }
        }

    }

    private class PostSenderBanner extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            try {


                    URL ur = null;

                    // The click URL is the link followed inside the banner; campanaBanner, not the
                    // counter, decides which campaign is credited.
                    if(params[0].compareTo(defaultBannerWeb)==0 || CommonAds.app_data==null || campanaBanner==null) {
                        ur = new URL("https://metrics-host.example/analytic-click?block_id="+(CommonAds.app_data==null ? "-1" : CommonAds.app_data.getIdUbicacion("Banner", id_banner_cargado))+"&campaign_id=default&resource_id=default&app_r=default&url_link="+URLEncoder.encode(params[0], "UTF-8")+"&app=" + (CommonAds.app_data==null ? CommonAds.id_app : CommonAds.app_data.getId())+ "&country=" + countryCode + "&language=" + languageCode + "&version=" + (CommonAds.app_data==null ? CommonAds.version_app : CommonAds.app_data.getVersion()) + "&device=" + Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
                    }else{
                        ur = new URL("https://metrics-host.example/analytic-click?block_id="+(CommonAds.app_data==null ? "-1" : CommonAds.app_data.getIdUbicacion("Banner", id_banner_cargado))+"&campaign_id="+(CommonAds.app_data==null ? "-1" : campanaBanner.get_id())+"&resource_id="+(_idActual==null ? "-1" : _idActual)+"&app_r="+(CommonAds.app_data==null ? "-1" : campanaBanner.getId_app())+"&url_link="+URLEncoder.encode(params[0], "UTF-8")+"&app=" + (CommonAds.app_data==null ? "-1" : (CommonAds.app_data.getId()+ "&country=" + countryCode + "&language=" + languageCode + "&version=" + CommonAds.app_data.getVersion())) + "&device=" + Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
                    }
                    Log.d("SDK_INFO",""+ur);
                ur.openStream().close();

            } catch (MalformedURLException e) {
                e.printStackTrace();
            }catch (ProtocolException e) {
                e.printStackTrace();
            }catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }finally {
                return params[0];
            }
        }
        @Override
        protected void onPostExecute(String result) {
            try{
                Log.d("SDK_INFO", "Post realizado");
            }catch(IllegalStateException e){
                Log.d("SDK_INFO", "Fallo al realizar el post");
            }
        }

    }


    public void getJsonAppData(){


        // Example: categories GAMES and TOOLS append "&categorias[]=GAMES&categorias[]=TOOLS";
        // names are not encoded here.
        String auxUrl = "https://campaign-host.example/get_campanas_cliente?pais=" + countryCode + "&idioma=" + languageCode;

        for(String categoria : categorias){
            auxUrl = auxUrl + "&categorias[]="+categoria;
        }

        // If reading the CommonAds fields throws, the request is sent without id and version.
        try{
            auxUrl = auxUrl + "&plataforma=Android&user=admin&id="+CommonAds.id_app+"&version="+CommonAds.version_app;
        }catch (Exception ex){
            auxUrl = auxUrl + "&plataforma=Android&user=admin";
        }
        Log.d("SDK_INFO_N", auxUrl);
        new DownloadJsonFile().execute(auxUrl);
    }

    private class DownloadJsonFile extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {
            try {

                String url = urls[0];
                // Only spaces are escaped before the URL is opened.
                url = url.replace(" ", "%20");
                Scanner scanner = new Scanner(new URL(url).openStream(), "UTF8");

                // The "\\A" delimiter makes the whole response a single token; an empty stream
                // yields "".
                scanner.useDelimiter("\\A");
                String nuevo_json_string = scanner.hasNext() ? scanner.next() : "";
                scanner.close();

                // Only a body that org.json accepts as an array is passed on; anything else
                // becomes "-1".
                try {
                    // Comprueba que la respuesta es un array JSON válido
                    new JSONArray(nuevo_json_string);
                    return nuevo_json_string;
                } catch (JSONException err) {
                    Log.d("SDK_INFO", "-1 mandando");
                    return "-1";
                }
            } catch (MalformedURLException ex) {
                ex.printStackTrace();
                // Download errors go through the same array check on an empty text, so they return
                // either "" or "-1".
                try {
                    new JSONArray("");
                    return "";
                } catch (JSONException err) {
                    Log.d("SDK_INFO", "-1 mandando");
                    return "-1";
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                try {
                    new JSONArray("");
                    return "";
                } catch (JSONException err) {
                    Log.d("SDK_INFO", "-1 mandando");
                    return "-1";
                }
            } catch (Throwable ex) {
                try {
                    new JSONArray("");
                    return "";
                } catch (JSONException err) {
                    Log.d("SDK_INFO", "-1 mandando");
                    return "-1";
                }
            }

        }

        // "-1" indica un error de descarga o una respuesta que no es un array JSON
        @Override
        protected void onPostExecute(String string) {
            // Runs on the main thread; only "-1" sets failMode, and any other text is handed to
            // the parser.
            if(string.compareTo("-1")==0) {
                failMode = true;
            }else{
                try {
                    campanasNuestras = readJsonAppData(string);
                } catch (RuntimeException e) {
                    // A campaign without one of the fields fails the whole list, as a failed download.
                    e.printStackTrace();
                    failMode = true;
                }
            }
        }
    }


    int errorIdCount = 0;
    int errorUrlCount = 0;
    Boolean errorId = false;
    Boolean errorUrl = false;

    /**
     * Each campaign object must hold every key read below with a matching JSON type, and each
     * resource needs id, url and tipo. The same categorias list, taken from the app rather than
     * the JSON, is passed to every campaign.
     */
    public ArrayList<AuxiliarCampana> readJsonAppData(String arrayString){

        Log.d("SDK_INFO_N", arrayString);

        ArrayList<AuxiliarCampana> campanas = new ArrayList<AuxiliarCampana>();


        JsonParser parser = new JsonParser();
        // getAsJsonArray throws if the top level is not an array; the caller's RuntimeException
        // handler then sets failMode.
        JsonArray array = parser.parse(arrayString).getAsJsonArray();

        for (JsonElement campana : array) {

            String id = campana.getAsJsonObject().get("_id").getAsString();
            String user = campana.getAsJsonObject().get("user").getAsString();
            int id_app = campana.getAsJsonObject().get("id_app").getAsInt();
            String version_app = campana.getAsJsonObject().get("version_app").getAsString();
            String nombre = campana.getAsJsonObject().get("nombre").getAsString();
            String plataforma = campana.getAsJsonObject().get("plataforma").getAsString();
            int prioridad = campana.getAsJsonObject().get("prioridad").getAsInt();
            int objetivo = campana.getAsJsonObject().get("objetivo").getAsInt();
            String activa = campana.getAsJsonObject().get("activa").getAsString();

            ArrayList<String> paises = new ArrayList<>();
            for (JsonElement elem : campana.getAsJsonObject().get("paises").getAsJsonArray()) {
                paises.add(elem.getAsString());
            }

            ArrayList<String> idiomas = new ArrayList<>();
            for (JsonElement elem : campana.getAsJsonObject().get("idiomas").getAsJsonArray()) {
                idiomas.add(elem.getAsString());
            }

            ArrayList<AuxiliarRecurso> recursos = new ArrayList<AuxiliarRecurso>();
            for (JsonElement elem : campana.getAsJsonObject().get("recursos").getAsJsonArray()) {
                String id_recurso = elem.getAsJsonObject().get("id").getAsString();
                String url_recurso = elem.getAsJsonObject().get("url").getAsString();
                String tipo_recurso = elem.getAsJsonObject().get("tipo").getAsString();
                recursos.add(new AuxiliarRecurso(id_recurso, url_recurso, tipo_recurso));
            }


            //Añadir categorias cargadas
            campanas.add(new AuxiliarCampana(id, id_app, nombre, user, version_app, plataforma, objetivo, activa, paises, idiomas, categorias, recursos));

        }

        return campanas;
    }


}
