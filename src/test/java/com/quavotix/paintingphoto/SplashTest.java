/*
 * Checks that each choice on the Splash screen starts the right activity. The gallery opens Editor
 * in "mediapicker" mode, the three backgrounds open Editor in "fondo" mode numbered 1 to 3, and
 * privacy opens Privacity. Each click is checked by itself.
 */
package com.quavotix.paintingphoto;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.ads.server.toptrendingapps.CommonAdsRule;
import com.ads.server.toptrendingapps.Privacity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashTest
{
    @Rule
    public CommonAdsRule ads = new CommonAdsRule();

    @Test
    public void choicesStartEditorOrPrivacy()
    {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Intent editor = click(splash, R.id.galeria);
        assertEquals(Editor.class.getName(), editor.getComponent().getClassName());
        assertEquals("mediapicker", editor.getStringExtra("modo"));

        int[] fondos = {R.id.fondo1, R.id.fondo2, R.id.fondo3};
        for (int i = 0; i < fondos.length; i++)
        {
            Intent fondo = click(splash, fondos[i]);
            assertEquals(Editor.class.getName(), fondo.getComponent().getClassName());
            assertEquals("fondo", fondo.getStringExtra("modo"));
            // The number is the array index plus one, so fondo2 at i = 1 must send 2. The default
            // of -1 makes a missing extra fail.
            assertEquals(i + 1, fondo.getIntExtra("fondo", -1));
        }

        Intent privacy = click(splash, R.id.privacidad);
        assertEquals(Privacity.class.getName(), privacy.getComponent().getClassName());
    }

    private static Intent click(Splash splash, int id)
    {
        // Clearing first makes the returned intent come from this click, not from one an earlier
        // click started.
        shadowOf(splash).clearNextStartedActivities();
        splash.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // This is null if the click started nothing, and the caller's getComponent() then fails
        // with a NullPointerException instead of an assertion.
        return shadowOf(splash).getNextStartedActivity();
    }
}
