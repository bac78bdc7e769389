/*
 * Shows an interstitial ad page in a full-screen WebView loaded from the "url" intent extra. While
 * the screen is open, "Nuestra" is recorded in CommonAds.openAdsList. Closing by button or back
 * key removes that entry and the one in ignoreModuleList, marks the interstitial finished and,
 * unless the "ignorarTiempos" extra is true, calls CommonAds.setLastTime. A tapped link is
 * reported in the background by PostSender, using ids copied from the extras into the fields, and
 * is then opened outside the app.
 */
package com.ads.server.toptrendingapps;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class InInterstitial extends Activity {

    /**
     * These are filled from the intent extras on each link tap and then read on PostSender's
     * background thread, so they must be assigned before execute is called.
     */
    String idUbicacion;
    String idCampana;
    String idRecurso;
    int id_app;
    int app;
    String country;
    String language;
    String device;
    String version;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.webview);

        //Indicar la pantalla de Interstitial Abierto
        CommonAds.openAdsList.add("Nuestra");

        Log.d("InterInter", "Estoy in");
        WebView web = findViewById(R.id.wb);
        web.getSettings().setAppCacheMaxSize(0);
        web.getSettings().setAllowFileAccess(false);
        web.getSettings().setAppCacheEnabled(false);

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view,
                                                    String url) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } catch (ActivityNotFoundException exception) {
                }

                return true;
            }
        });


        // The launching intent must carry extras, and the ad page address comes from "url".
        Bundle inInterstitialIntent = getIntent().getExtras();
        String url = inInterstitialIntent.getString("url");

        web.getSettings().setJavaScriptEnabled(true);
        web.loadUrl(url);

        //Al pulsar un enlace se registra el clic y se abre fuera de la aplicación
        web.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view,
                                                    String url) {
                try {
                    //Hacemos la llamada POST
                    Log.d("SDK_INFO", "CLICK");
                    // id_block and version are read through String.valueOf(get(...)), so any extra
                    // type is accepted, and a missing one becomes the text "null"; missing int
                    // extras read as 0.
                    idUbicacion = String.valueOf(getIntent().getExtras().get("id_block"));
                    idCampana = getIntent().getExtras().getString("id_camp");
                    idRecurso = getIntent().getExtras().getString("id_res");
                    id_app = getIntent().getExtras().getInt("id_app");
                    app = getIntent().getExtras().getInt("app");
                    country = getIntent().getExtras().getString("country");
                    language = getIntent().getExtras().getString("language");
                    device = getIntent().getExtras().getString("device");
                    version = String.valueOf(getIntent().getExtras().get("version"));
                    // The report runs asynchronously, so opening the link below does not wait for
                    // it to finish.
                    new PostSender().execute(url);

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    // If anything above throws, including startActivity finding no app for the
                    // link, returning false lets the WebView load the link itself.
                    return false;
                }
            }
        });


        // Controlar el evento del botón de cierre
        findViewById(R.id.cerrar).setOnClickListener((view)-> InInterstitial.this.onBackPressed());
    }

    @Override
    public void onBackPressed(){
        // This cleanup must run before finish(), or the "Nuestra" entries stay in the CommonAds
        // lists after the screen is gone.
        CommonAds.setInterstitialFinished(true);
        //Dejar de ignorar el módulo de Nuestra
        CommonAds.ignoreModuleList.remove("Nuestra");

        //Indicar la pantalla de Interstitial Cerrado
        CommonAds.openAdsList.remove("Nuestra");
        //Guardar variable de último tiempo si no se ignora el tiempo
        if(!getIntent().getExtras().getBoolean("ignorarTiempos", false)) {
            CommonAds.setLastTime();
        }
        finish();
    }

    /**
     * Sends one click report as a GET request whose query holds the outer fields and the tapped
     * URL.
     */
    private class PostSender extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... uri) {
            try {
                Log.d("SDK_INFO_KEY", "ID---: "+device);
                //Comprobar si id_recurso es null
                String res = idRecurso;
                if(res == null){
                    res = "default";
                }
                // Each parameter is URL-encoded. Opening the stream sends the request; it is closed
                // unread.
                new URL(Uri.parse("https://stats.example/analytic-click").buildUpon()
                        .appendQueryParameter("block_id", idUbicacion).appendQueryParameter("campaign_id", idCampana)
                        .appendQueryParameter("resource_id", res).appendQueryParameter("app_r", String.valueOf(id_app))
                        .appendQueryParameter("url_link", uri[0]).appendQueryParameter("app", String.valueOf(app))
                        .appendQueryParameter("country", country).appendQueryParameter("language", language)
                        .appendQueryParameter("version", version).appendQueryParameter("device", device)
                        .build().toString()).openStream().close();
            }catch (MalformedURLException e) {
                e.printStackTrace();
            }catch(ProtocolException e){
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Because it returns from finally, the task always ends with the tapped URL. Any
                // exception thrown in the try is discarded too, not only the three caught above.
                return uri[0];
            }
        }


        @Override
        protected void onPostExecute(String result) {

            try {
                Log.d("SDK_INFO", "Post realizado");
            } catch (IllegalStateException e) {
                Log.d("SDK_INFO", "Fallo al realizar el post");
            }
        }

    }
}
