// Stand-in for the Google Mobile Ads SDK (not the real SDK): initialization has nothing to set up.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationCode) {
        // Nothing to start: the stand-in never contacts an ad server.
    }
}
