package com.ads.server.toptrendingapps;

import android.content.Context;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Thanks the user for a low rating, laid over the whole activity by CommonAds.thanksShowRateUs.
 * The "Close" button is public so it can be reached directly.
 */
public class ThanksForRate extends FrameLayout {

    public Button cerrar;

    public ThanksForRate(Context context, int stars) {
        super(context);
        // Reuses the rate prompt's dimmed, click-absorbing layer and card; 2 stars reads "Thank
        // you for your 2-star rating!".
        LinearLayout tarjeta = RateUs.tarjeta(this, "Thank you for your " + stars + "-star rating!");

        cerrar = new Button(context);
        cerrar.setText("Close");
        cerrar.setOnClickListener(v -> CommonAds.thanksHideRateUs());
        tarjeta.addView(cerrar);
    }
}
