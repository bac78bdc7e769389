package com.ads.server.toptrendingapps;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Rate prompt that CommonAds.showRateUs lays over the whole activity. Four or five stars open the
 * store page; one to three stars show ThanksForRate instead. The stars and the "Not now" button
 * are public so they can be reached directly.
 */
public class RateUs extends FrameLayout {

    public ImageView[] estrellas = new ImageView[5];
    public Button ahoraNo;

    public RateUs(Context context, final Activity activity) {
        super(context);
        // The dim background is clickable so touches never reach the screen below.
        setBackgroundColor(0x99000000);
        setClickable(true);

        int p = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout tarjeta = new LinearLayout(context);
        tarjeta.setOrientation(LinearLayout.VERTICAL);
        tarjeta.setGravity(Gravity.CENTER_HORIZONTAL);
        tarjeta.setBackgroundColor(Color.WHITE);
        tarjeta.setPadding(p, p, p, p);

        TextView texto = new TextView(context);
        texto.setText("Do you like this app? Rate us!");
        texto.setTextColor(0xFF212121);
        texto.setTextSize(18);
        tarjeta.addView(texto);

        LinearLayout fila = new LinearLayout(context);
        for (int i = 0; i < 5; i++) {
            final int stars = i + 1;
            estrellas[i] = new ImageView(context);
            estrellas[i].setImageResource(R.drawable.estrella_vacia);
            estrellas[i].setOnClickListener(v -> elegir(stars, context, activity));
            fila.addView(estrellas[i]);
        }
        tarjeta.addView(fila);

        ahoraNo = new Button(context);
        ahoraNo.setText("Not now");
        ahoraNo.setOnClickListener(v -> CommonAds.hideRateUs());
        tarjeta.addView(ahoraNo);

        addView(tarjeta, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    private void elegir(int stars, Context context, Activity activity) {
        for (int i = 0; i < 5; i++) {
            estrellas[i].setImageResource(i < stars ? R.drawable.estrella_llena : R.drawable.estrella_vacia);
        }
        if (stars >= 4) {
            CommonAds.rateUs(context);
            CommonAds.hideRateUs();
        } else {
            CommonAds.hideRateUs();
            CommonAds.thanksShowRateUs(activity, stars);
        }
    }
}
