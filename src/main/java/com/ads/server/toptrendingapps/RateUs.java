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
        LinearLayout tarjeta = tarjeta(this, "Do you like this app? Rate us!");

        LinearLayout fila = new LinearLayout(context);
        for (int i = 0; i < 5; i++) {
            // A final copy per iteration, so each listener keeps its own count from 1 to 5 and not
            // the loop index.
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
    }

    /**
     * Dims the whole of capa, clickable so touches never reach the screen below, and centres on
     * it a light card that starts with the message. ThanksForRate is built the same way.
     */
    static LinearLayout tarjeta(FrameLayout capa, String mensaje) {
        Context context = capa.getContext();
        // Translucent black in ARGB, so the activity stays visible but dimmed behind the card.
        capa.setBackgroundColor(0x99000000);
        capa.setClickable(true);

        // 16 dp turned into pixels, so a density of 2.0 gives 32 px of padding.
        int p = (int) (16 * capa.getResources().getDisplayMetrics().density);
        LinearLayout tarjeta = new LinearLayout(context);
        tarjeta.setOrientation(LinearLayout.VERTICAL);
        tarjeta.setGravity(Gravity.CENTER_HORIZONTAL);
        tarjeta.setBackgroundColor(Color.WHITE);
        tarjeta.setPadding(p, p, p, p);

        TextView texto = new TextView(context);
        texto.setText(mensaje);
        texto.setTextColor(0xFF212121);
        texto.setTextSize(18);
        tarjeta.addView(texto);

        capa.addView(tarjeta, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return tarjeta;
    }

    private void elegir(int stars, Context context, Activity activity) {
        for (int i = 0; i < 5; i++) {
            // Fills the chosen star and every star to its left, so 3 fills indices 0 to 2.
            estrellas[i].setImageResource(i < stars ? R.drawable.estrella_llena : R.drawable.estrella_vacia);
        }
        if (stars >= 4) {
            // The store page opens first and the prompt is removed afterwards.
            CommonAds.rateUs(context);
            CommonAds.hideRateUs();
        } else {
            // The prompt is hidden before ThanksForRate is shown with the same star count.
            CommonAds.hideRateUs();
            CommonAds.thanksShowRateUs(activity, stars);
        }
    }
}
