/*
 * Drives the editor through its whole window with Robolectric and checks the layers it builds,
 * where their buttons sit and what they render. startWithPhoto opens the editor with a background,
 * adds a split red and blue photo as a layer, and records the start time t. touch, drag and
 * doubleTap then send timed MotionEvents in picture-area coordinates, shifting them down by TOP.
 * After each event the main looper is idled, so posted layout work is done before layer matrices,
 * button positions or pixels are read. Every gesture helper needs startWithPhoto, or another
 * assignment of editor and t, to have run first.
 */
package com.quavotix.paintingphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ads.server.toptrendingapps.CommonAdsRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Layers of the editor and its move and text jobs. The screen is 320x470: the picture
 * area (contenedor_guardar) is 320x300 at y 50 of the window, its buttons 30 px (10% of 300).
 */
@RunWith(RobolectricTestRunner.class)
public class EditorLayersTest {
    @Rule
    public CommonAdsRule ads = new CommonAdsRule();

    /**
     * Window y of the picture area's top edge. touch adds it to each event, so a point given as
     * (100, 150) in the picture area is dispatched at window y 200.
     */
    private static final int TOP = 50;
    private Editor editor;
    /**
     * Down time shared by the events of one gesture. drag and doubleTap move it past their last
     * event, so the next gesture starts later in time than the one before.
     */
    private long t;

    private static void idle() {
        // Runs every task posted to the main looper. The helpers call it after each step so that
        // layout passes and posted work are finished before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Editor with a photo of w x h, left half red and right half blue, added as Editor adds picks. */
    private In_ViewPort startWithPhoto(int w, int h) {
        // Mode "fondo" with background 1 gives a blank drawing over a background, so the only
        // picture layer is the one added below.
        editor = Robolectric.buildActivity(Editor.class,
                new Intent().putExtra("modo", "fondo").putExtra("fondo", 1)).setup().get();
        idle();
        Bitmap foto = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Blue everywhere, then red over the left half, so a horizontal mirror can be checked by
        // colour alone.
        foto.eraseColor(Color.BLUE);
        Paint rojo = new Paint();
        rojo.setColor(Color.RED);
        new Canvas(foto).drawRect(0, 0, w / 2f, h, rojo);
        editor.dvp_foto.addLayerFillCenter(foto);
        idle();
        // Taken after setup, so the gestures' event times never fall before the moment the views
        // were laid out.
        t = SystemClock.uptimeMillis();
        // The viewport just added sits last among dvp_foto's children, and the photo is its layer
        // 0.
        return (In_ViewPort) editor.dvp_foto.getChildAt(editor.dvp_foto.getChildCount() - 1);
    }

    /** Dispatches one event to the window at viewport coordinates (x, y) at time t + dt. */
    private void touch(int action, long dt, float x, float y) {
        // The arguments are down time, event time, action, x, y and meta state. Only y is shifted,
        // because the picture area spans the full 320 px width.
        MotionEvent e = MotionEvent.obtain(t, t + dt, action, x, y + TOP, 0);
        // Sent through the activity rather than to one view, so the event reaches whichever view
        // is on top at that point, as a real touch would.
        editor.dispatchTouchEvent(e);
        e.recycle();
        idle();
    }

    /**
     * Moves in three steps 10 ms apart. drag(40, 20, 200, 30) goes down at (40, 20), moves to
     * (120, 25) and then to (200, 30), and lifts there at 30 ms.
     */
    private void drag(float x0, float y0, float x1, float y1) {
        touch(MotionEvent.ACTION_DOWN, 0, x0, y0);
        touch(MotionEvent.ACTION_MOVE, 10, (x0 + x1) / 2, (y0 + y1) / 2);
        touch(MotionEvent.ACTION_MOVE, 20, x1, y1);
        touch(MotionEvent.ACTION_UP, 30, x1, y1);
        // The UP was at t + 30, so the next gesture starts 10 ms after it.
        t += 40;
    }

    private void doubleTap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, 0, x, y);
        touch(MotionEvent.ACTION_UP, 30, x, y);
        // The second tap comes 70 ms after the first lift and 3 px right and 2 px down. That keeps
        // it inside Android's default 300 ms double-tap timeout and near enough to count as the
        // same spot.
        touch(MotionEvent.ACTION_DOWN, 100, x + 3, y + 2);
        touch(MotionEvent.ACTION_UP, 130, x + 3, y + 2);
        t += 140;
    }

    /**
     * Sends a bitmap point through a layer's matrix and returns where it lands in the picture
     * area, for example a corner of the photo.
     */
    private static float[] map(Matrix m, float x, float y) {
        float[] p = {x, y};
        m.mapPoints(p);
        return p;
    }

    private static void assertPoint(float x, float y, float[] p) {
        // Positions may be off by up to 1 px from float rounding in the matrix and layout.
        assertEquals(x, p[0], 1f);
        assertEquals(y, p[1], 1f);
    }

    /**
     * Each button is 30 px square, so its top-left corner is 15 px up and left of its centre.
     * assertAt(-20, 80, b) therefore expects b at x -35 and y 65.
     */
    private static void assertAt(float x, float y, View button) {
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(x - 15, button.getX(), 1f);
        assertEquals(y - 15, button.getY(), 1f);
    }

    private static Bitmap render(View v) {
        // Needs a laid-out view, because createBitmap rejects a width or height of zero.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    @Test
    public void moveModeStopsDrawingDragsAndDoubleTapSelects() {
        // A 200x100 photo fitted to the 320 px width is scaled by 1.6 to 320x160. Centred in the
        // 300 px height, it spans y 70 to 230, with corner (0, 0) at (0, 70).
        In_ViewPort ivp = startWithPhoto(200, 100);
        editor.findViewById(R.id.mover).performClick();
        drag(40, 20, 200, 30);
        // (120, 25) is the middle of the drag. In move mode the drag leaves no ink, so the drawing
        // stack stays transparent there.
        assertEquals(0, Color.alpha(render(editor.dvp).getPixel(120, 25)));

        Layer foto = ivp.getLayerAt(0);
        // Starts inside the photo and moves it by (-20, +10), so its corner goes from (0, 70) to
        // (-20, 80).
        drag(160, 150, 140, 160);
        assertPoint(-20, 80, map(foto.matrix, 0, 0));

        doubleTap(100, 150);
        assertTrue(ivp.isLayerSelected(foto));
        // The layer now covers x -20 to 300 and y 80 to 240. cerrar takes the top-left corner, ok
        // the top-right, rotar the bottom-right and flip the bottom-left.
        assertAt(-20, 80, ivp.cerrar);
        assertAt(300, 80, ivp.ok);
        assertAt(300, 240, ivp.rotar);
        assertAt(-20, 240, ivp.flip);
        // Dragging the selected layer takes its buttons along.
        drag(100, 150, 110, 150);
        // The 10 px drag moved the bounds to x -10 to 310, and every corner button moved with
        // them.
        assertAt(-10, 80, ivp.cerrar);
        assertAt(310, 240, ivp.rotar);
    }

    @Test
    public void rotateButtonTurnsAndScalesAboutTheCentre() {
        // A 400x300 photo fitted to 320 px width is scaled by 0.8 to 320x240, at y 30 to 270.
        In_ViewPort ivp = startWithPhoto(400, 300);
        editor.findViewById(R.id.mover).performClick();
        doubleTap(160, 150);
        Layer foto = ivp.getLayerSeleccionada();
        // 320x240 at y 30: centre (160, 150), rotar around (320, 270). The finger goes a quarter
        // turn clockwise about the centre and twice as far from it.
        touch(MotionEvent.ACTION_DOWN, 0, 312, 262);
        // The down point is (152, 112) from the centre. A clockwise quarter turn on screen, where
        // y points down, maps (x, y) to (-y, x), which gives (-112, 152). Doubling that puts the
        // finger at (-64, 454), so the layer should turn 90° and grow twofold.
        touch(MotionEvent.ACTION_MOVE, 20, 160 - 2 * 112, 150 + 2 * 152);
        touch(MotionEvent.ACTION_UP, 30, 160 - 2 * 112, 150 + 2 * 152);
        // The bitmap's centre (200, 150) stays fixed at the picture area's centre.
        assertPoint(160, 150, map(foto.matrix, 200, 150));
        // Corner (400, 300) is (200, 150) from the bitmap centre, which the first fit scaled by
        // 0.8 to (160, 120). The quarter turn makes that (-120, 160), and doubling gives (-240,
        // 320) from the centre (160, 150).
        assertPoint(160 - 2 * 120, 150 + 2 * 160, map(foto.matrix, 400, 300));
    }

    @Test
    public void deleteRemovesTheLayerButNeverShowsForAnUndeleteableOne() {
        In_ViewPort ivp = startWithPhoto(200, 100);
        editor.findViewById(R.id.mover).performClick();
        doubleTap(160, 150);
        // (160, 150) lies inside the photo's 70 to 230 band, so the double tap selected it and
        // cerrar is showing.
        ivp.cerrar.performClick();
        idle();
        assertEquals(0, ivp.getNumLayers());
        assertEquals(View.GONE, ivp.cerrar.getVisibility());
        // Nothing is drawn where the photo was once its layer is removed.
        assertEquals(0, Color.alpha(render(ivp).getPixel(160, 150)));

        ivp.addLayerUndeleteable(editor, Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888), 50, 50);
        doubleTap(100, 100);
        assertEquals(View.VISIBLE, ivp.rotar.getVisibility());
        // An undeleteable layer gets the other selection buttons but keeps cerrar hidden.
        assertEquals(View.GONE, ivp.cerrar.getVisibility());
    }

    @Test
    public void vaciarDropsTheLayersAndKeepsTheButtonsOnTop() {
        In_ViewPort ivp = startWithPhoto(200, 100);
        ivp.vaciar(editor);
        idle();
        assertEquals(0, ivp.getNumLayers());
        // After vaciar, vp is still the bottom child and limbo the top one, with no layer left
        // between them.
        assertEquals(ivp.vp, ivp.getChildAt(0));
        assertEquals(ivp.limbo, ivp.getChildAt(ivp.getChildCount() - 1));
    }

    @Test
    public void voltearMirrorsTheSelectedLayerInPlace() {
        In_ViewPort ivp = startWithPhoto(200, 100);
        editor.findViewById(R.id.mover).performClick();
        doubleTap(160, 150);
        // voltear acts on the layer chosen by the double tap just before it.
        ivp.voltear();
        idle();
        Bitmap b = render(ivp);
        assertEquals(Color.BLUE, b.getPixel(60, 150));
        assertEquals(Color.RED, b.getPixel(260, 150));
        // The photo is mirrored about its own centre line x = 160. Its left edge goes to x 320,
        // its top stays at 70, and the red half moves to the right.
        assertPoint(320, 70, map(ivp.getLayerAt(0).matrix, 0, 0));
    }

    @Test
    public void textPanelOffersFontsAndColoursAndTurnsTextIntoALayer() throws Exception {
        editor = Robolectric.buildActivity(Editor.class,
                new Intent().putExtra("modo", "fondo").putExtra("fondo", 1)).setup().get();
        idle();
        // The text button puts a new In_ViewPort with the text panel on top of dvp.
        editor.findViewById(R.id.texto).performClick();
        idle();
        In_ViewPort ivp = (In_ViewPort) editor.dvp.getChildAt(editor.dvp.getChildCount() - 1);
        assertEquals(View.VISIBLE, ivp.ll_texto.getVisibility());

        // Reads Typeface's private map of system fonts by reflection, because the panel lists one
        // entry per system font after the 8 bundled ones.
        Field f = Typeface.class.getDeclaredField("sSystemFontMap");
        f.setAccessible(true);
        int sistema = ((Map<?, ?>) f.get(null)).size();
        assertEquals(8 + sistema, ivp.ll_tipografias.getChildCount());
        Set<Typeface> fuentes = new HashSet<>();
        for (int i = 1; i <= 8; i++) {
            fuentes.add(Typeface.createFromAsset(editor.getAssets(), "fuente" + i + ".otf"));
        }
        for (int i = 0; i < 8; i++) {
            // The first 8 entries must use the 8 asset fonts. A matched font is removed from the
            // set, so none can be counted twice.
            assertTrue(fuentes.remove(((TextView) ivp.ll_tipografias.getChildAt(i)).getTypeface()));
        }
        assertEquals(37, ivp.ll_colores.getChildCount());

        ivp.edittext.setText("Hola");
        // Accepting hides the panel and turns the typed text into a bitmap layer.
        ivp.boton_aceptar.performClick();
        idle();
        assertEquals(View.GONE, ivp.ll_texto.getVisibility());
        assertEquals(1, ivp.getNumLayers());
        Bitmap texto = ivp.getLayerAt(0).bitmap;
        int tinta = 0;
        for (int x = 0; x < texto.getWidth(); x++) {
            for (int y = 0; y < texto.getHeight(); y++) {
                int p = texto.getPixel(x, y);
                // Counts nearly opaque pixels with a low red channel. More than 20 shows that the
                // word was rendered into the layer's bitmap.
                tinta += Color.alpha(p) > 200 && Color.red(p) < 60 ? 1 : 0;
            }
        }
        assertTrue(tinta > 20);
    }
}
