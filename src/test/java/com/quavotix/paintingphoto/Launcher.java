/*
 * Starts Splash under Robolectric, lets the main looper run what setup posted, then prints the
 * window's visible text and id-named images as an indented tree and saves a PNG of the whole
 * window. The printing walk and the screenshot both start from the decor view, so they cover the
 * same window.
 */
package com.quavotix.paintingphoto;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ads.server.toptrendingapps.CommonAdsRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric, its host here: Splash, as the launcher would. Prints what it
 * shows and writes target/splash.png. Run by name:
 * mvn -B test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher
{
    // The SDK's network probe answers "online" through a listener of our own on 127.0.0.1.
    @Rule
    public CommonAdsRule ads = new CommonAdsRule();

    @Test
    public void start() throws Exception
    {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // Runs the tasks posted to the main looper during setup, so the dump and the picture show
        // the screen after those callbacks rather than before.
        shadowOf(Looper.getMainLooper()).idle();

        View pantalla = splash.getWindow().getDecorView();
        imprimir(pantalla, "");
        // The bitmap takes the decor view's laid-out size, and createBitmap throws if that width
        // or height is zero.
        Bitmap captura = Bitmap.createBitmap(pantalla.getWidth(), pantalla.getHeight(), Bitmap.Config.ARGB_8888);
        pantalla.draw(new Canvas(captura));
        // The relative path resolves against the working directory, and the target folder must
        // already exist or this throws FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/splash.png"))
        {
            // PNG is lossless, so the quality argument of 100 is ignored.
            captura.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/splash.png");
    }

    /**
     * Walks the tree depth-first and adds two spaces of indent per level. TextView subclasses such
     * as Button print under their own class name. An ImageView with no id prints nothing.
     */
    private static void imprimir(View vista, String sangria)
    {
        // The return comes before the child loop, so an INVISIBLE or GONE group hides its whole
        // subtree.
        if (vista.getVisibility() != View.VISIBLE)
        {
            return;
        }
        if (vista instanceof TextView)
        {
            System.out.println(sangria + vista.getClass().getSimpleName() + ": " + ((TextView) vista).getText());
        }
        else if (vista instanceof ImageView && vista.getId() != View.NO_ID)
        {
            System.out.println(sangria + "ImageView " + vista.getResources().getResourceEntryName(vista.getId()));
        }
        if (vista instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++)
            {
                imprimir(((ViewGroup) vista).getChildAt(i), sangria + "  ");
            }
        }
    }
}
