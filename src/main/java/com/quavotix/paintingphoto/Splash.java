package com.quavotix.paintingphoto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ads.server.toptrendingapps.CommonAds;

/**
 * Launcher screen: starts the ad SDK and offers a gallery photo or one of three backgrounds to
 * paint on, the privacy policy and the ads settings. Editor returns here on exit.
 */
public class Splash extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        // Started on the launcher before any button can open the editor or the consent form.
        CommonAds.inicializar(this);

        findViewById(R.id.galeria).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Fondo 0 here because the photo comes from the gallery and no background is used.
                abrirEditor("mediapicker", 0);
            }
        });

        // Background N opens Editor with fondo N, which it turns into drawable "image" + N.
        int[] fondos = new int[]{R.id.fondo1, R.id.fondo2, R.id.fondo3};
        for (int i = 0; i < fondos.length; i++)
        {
            // A final copy per iteration, so each listener keeps its own number from 1 to 3 and
            // not the loop index.
            final int fondo = i + 1;
            findViewById(fondos[i]).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    abrirEditor("fondo", fondo);
                }
            });
        }

        findViewById(R.id.privacidad).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                CommonAds.privacy(Splash.this);
            }
        });
        findViewById(R.id.ajustes_anuncios).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                CommonAds.loadConsent(Splash.this, Splash.this);
            }
        });
    }

    private void abrirEditor(String modo, int fondo)
    {
        Intent intent = new Intent(this, Editor.class);
        intent.putExtra("modo", modo);
        // Always put, so Editor finds the extra in every mode; it is 0 outside fondo mode.
        intent.putExtra("fondo", fondo);
        startActivity(intent);
    }
}
