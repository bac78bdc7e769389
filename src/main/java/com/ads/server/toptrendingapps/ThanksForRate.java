package com.ads.server.toptrendingapps;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Thanks the user for a low rating, laid over the whole activity by CommonAds.thanksShowRateUs.
 * The "Close" button is public so it can be reached directly.
 */
public class ThanksForRate extends FrameLayout {

    public Button cerrar;

    public ThanksForRate(Context context, int stars) {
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
        texto.setText("Thank you for your " + stars + "-star rating!");
        texto.setTextColor(0xFF212121);
        texto.setTextSize(18);
        tarjeta.addView(texto);

        cerrar = new Button(context);
        cerrar.setText("Close");
        cerrar.setOnClickListener(v -> CommonAds.thanksHideRateUs());
        tarjeta.addView(cerrar);

        addView(tarjeta, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }
}
