/*
 * Checks the editor's frame popup and its save and share buttons, using Robolectric. start opens
 * the editor from the gallery and can add a plain red 200x100 layer. Clicking guardar or compartir
 * makes GuardarImagen save on another thread and report back with a toast, so clickAndWaitForToast
 * polls the main looper until the toast appears. saved() then lists what landed in the "Painting
 * Photo" folder on external storage. The tests check the file's name, format and crop, how sharing
 * passes the file through the content provider, and that drawing happens on the main thread.
 */
package com.quavotix.paintingphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.ads.server.toptrendingapps.CommonAdsRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** The editor's frames, save and share jobs. */
@RunWith(RobolectricTestRunner.class)
public class EditorSaveTest {
    @Rule
    public CommonAdsRule ads = new CommonAdsRule();

    private Editor editor;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Editor opened from the gallery (no background); with a photo it holds a 200x100 red
     * picture, fitted to 320x160 in the 320x300 picture area, the rest transparent.
     */
    private void start(boolean foto) {
        // In mode "mediapicker" there is no background, and the editor starts the picker for a
        // result. No result is ever delivered here, so the picture area holds only what start
        // adds.
        editor = Robolectric.buildActivity(Editor.class,
                new Intent().putExtra("modo", "mediapicker")).setup().get();
        idle();
        if (foto) {
            Bitmap b = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
            b.eraseColor(Color.RED);
            // Fitted at scale 1.6, the 200x100 picture becomes 320x160 and sits centred in the
            // 320x300 area.
            editor.dvp_foto.addLayerFillCenter(b);
            idle();
        }
    }

    /** Clicks the button and waits for GuardarImagen's thread to post its toast. */
    private String clickAndWaitForToast(int boton) throws InterruptedException {
        editor.findViewById(boton).performClick();
        // GuardarImagen reports from its own thread, so the click returns before the result
        // exists. The latest toast starts out null in each test.
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Idles the main looper for up to 5 s until the condition holds. */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // 250 rounds of 20 ms add up to 5 s. On timeout the loop just ends, and the caller's next
        // assertion fails instead.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
    }

    private static File[] saved() {
        File[] f = new File(Environment.getExternalStorageDirectory(), "Painting Photo").listFiles();
        // listFiles returns null when the folder does not exist yet, so a count of 0 can be
        // asserted without a null check.
        return f == null ? new File[0] : f;
    }

    private static void assertRedPicture(Bitmap b) {
        // The file holds only the picture's 320x160 band, not the whole 320x300 area.
        assertEquals(320, b.getWidth());
        assertEquals(160, b.getHeight());
        int c = b.getPixel(160, 80);
        // Thresholds instead of exact values, because JPEG compression shifts the colour a little.
        assertTrue(Color.red(c) > 240 && Color.green(c) < 20 && Color.blue(c) < 20);
    }

    @Test
    public void framesPopupPutsTheChosenFrameOverThePicture() {
        editor = Robolectric.buildActivity(Editor.class,
                new Intent().putExtra("modo", "fondo").putExtra("fondo", 1)).setup().get();
        idle();
        View popup = editor.findViewById(R.id.popup_marcos);
        editor.findViewById(R.id.marcos).performClick();
        idle();
        assertEquals(View.VISIBLE, popup.getVisibility());

        RecyclerView rv = editor.findViewById(R.id.rv_marcos);
        // 31 frames. Position 30 is scrolled into view so its view holder is bound, since
        // findViewHolderForAdapterPosition returns null for rows that are not bound.
        assertEquals(31, rv.getAdapter().getItemCount());
        rv.scrollToPosition(30);
        idle();
        // Each row's first child is the clickable FrameLayout, and its first child is the
        // thumbnail.
        ViewGroup fl = (ViewGroup) ((ViewGroup) rv.findViewHolderForAdapterPosition(30).itemView).getChildAt(0);
        assertTrue(sameImage(R.drawable.minimarco30, ((ImageView) fl.getChildAt(0))));
        fl.performClick();
        // Picking thumbnail 30 puts the full-size frame 30 into the marco view over the picture.
        assertTrue(sameImage(R.drawable.marco30, editor.findViewById(R.id.marco)));

        // Tapping the popup's backdrop closes it.
        popup.performClick();
        assertEquals(View.GONE, popup.getVisibility());
    }

    private boolean sameImage(int id, ImageView v) {
        // Compares pixels with a fresh decode of the resource. It only works when the view holds a
        // BitmapDrawable.
        return ((BitmapDrawable) v.getDrawable()).getBitmap()
                .sameAs(BitmapFactory.decodeResource(editor.getResources(), id));
    }

    @Test
    public void saveWritesTheCroppedPictureAsJpegThenAsksForRating() throws Exception {
        start(true);
        assertEquals("Image Saved!", clickAndWaitForToast(R.id.guardar));
        File[] f = saved();
        assertEquals(1, f.length);
        assertTrue(f[0].getName().matches("saved_\\d+\\.jpg"));
        BitmapFactory.Options o = new BitmapFactory.Options();
        // The Options object receives the decoded file's MIME type, so the check below is on the
        // real content, not the .jpg name.
        assertRedPicture(BitmapFactory.decodeFile(f[0].getPath(), o));
        assertEquals("image/jpeg", o.outMimeType);
        // CommonAds.showRateUsOrShowInterstitial counts each call.
        assertEquals(1, editor.getSharedPreferences("adsPrefs", 0).getInt("contador_de_anuncios_rateus", 0));
    }

    @Test
    public void savingAnEmptyPictureReportsAnErrorAndSharesNothing() throws Exception {
        start(false);
        // With no layer there is nothing to save. Sharing reports the error and leaves the folder
        // empty.
        assertEquals("Error saving the image.", clickAndWaitForToast(R.id.compartir));
        assertEquals(0, saved().length);
        // Drains every activity started so far; none of them may be a share chooser.
        for (Intent i; (i = shadowOf(editor).getNextStartedActivity()) != null; ) {
            assertFalse(Intent.ACTION_CHOOSER.equals(i.getAction()));
        }
    }

    @Test
    public void shareSavesThenOffersTheFileThroughTheProvider() throws Exception {
        start(true);
        // A synchronized set, because the probe view could be drawn by the saving thread as well
        // as the main one.
        Set<Thread> dibujan = Collections.synchronizedSet(new HashSet<>());
        ViewGroup guardar = editor.findViewById(R.id.contenedor_guardar);
        // A probe view added to the saved container records every thread that draws it during the
        // save.
        guardar.addView(new View(editor) {
            @Override
            protected void onDraw(Canvas canvas) {
                dibujan.add(Thread.currentThread());
            }
        });
        idle();
        assertEquals("Image Saved!", clickAndWaitForToast(R.id.compartir));
        // The picture is drawn on the UI thread only.
        assertEquals(Collections.singleton(Looper.getMainLooper().getThread()), dibujan);
        Intent chooser = shadowOf(editor).getNextStartedActivity();
        // Skips any activity started before the chooser.
        while (chooser != null && !Intent.ACTION_CHOOSER.equals(chooser.getAction())) {
            chooser = shadowOf(editor).getNextStartedActivity();
        }
        assertNotNull(chooser);
        // The chooser wraps an ACTION_SEND intent whose stream is a content URI from the app's own
        // provider.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.quavotix.paintingphoto.provider", uri.getAuthority());
        File[] f = saved();
        assertEquals(1, f.length);
        // The URI's last segment matches the saved file's name.
        assertEquals(f[0].getName(), uri.getLastPathSegment());
        // The provider resolves the URI to the saved file.
        try (Cursor c = editor.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(f[0].getName(), c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // The provider reports the same name and byte size as the file on disk.
            assertEquals(f[0].length(), c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }

        // A caller of compartir is handed the saved file's path.
        String[] ruta = new String[1];
        // Saves the same container under the name "compartida" and hands the path to the callback
        // from the save's thread, so the array is polled until it is set.
        GuardarImagen.compartir(guardar, "compartida", R.layout.cargando, editor, archivo -> ruta[0] = archivo);
        waitUntil(() -> ruta[0] != null);
        // The given name gets ".jpg" added and lands in the same folder as the earlier save.
        assertEquals(new File(f[0].getParentFile(), "compartida.jpg").getPath(), ruta[0]);
    }
}
