/*
 * Shows the privacy policy full screen in a WebView with JavaScript off, and closes when the close
 * button is tapped. When the device is offline and CommonAds sets urlPrivacyAssets, it loads that
 * file from the app's assets; otherwise it loads the privacy URL.
 */
package com.ads.server.toptrendingapps;

import static com.ads.server.toptrendingapps.CommonAds.isOnline;
import static com.ads.server.toptrendingapps.CommonAds.privacy;
import static com.ads.server.toptrendingapps.CommonAds.urlPrivacyAssets;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

public class Privacity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so this call comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.privacity);

        WebView wv = findViewById(R.id.wv);
        //WebView Options
        wv.getSettings().setJavaScriptEnabled(false);

        // Offline with no asset name set, the remote URL is still tried.
        if(!isOnline(this)) {
            if(urlPrivacyAssets != null) {
                wv.loadUrl("file:///android_asset/" + urlPrivacyAssets);
            }else {
                wv.loadUrl(privacy);
            }
        }else {
            wv.loadUrl(privacy);
        }


        findViewById(R.id.cerrar).setOnClickListener(v -> {
            finish();
        });

    }
}
