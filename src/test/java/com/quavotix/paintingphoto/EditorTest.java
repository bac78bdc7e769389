/*
 * Checks how the editor starts, loads photos, draws, undoes, clears and exits, using Robolectric.
 * start builds the activity from a mode and a background number and idles the main looper. pick
 * writes a picture file, or a file that is not a picture, into Pictures, chooses it in the
 * PickerActivity the editor started, and feeds the picker's result back to the editor. stroke
 * sends DOWN, four MOVEs and UP straight to one view, and render draws a view into a new bitmap,
 * so the tests can check layer contents, matrices and pixels. pick needs a picker started by the
 * editor that is still waiting, so it comes after start or a click on anyadirFoto.
 */
package com.quavotix.paintingphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.ads.server.toptrendingapps.CommonAdsRule;
import com.dmcbig.mediapicker.PickerActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class EditorTest
{
    @Rule
    public CommonAdsRule ads = new CommonAdsRule();

    @Test
    public void backgroundGoesBehindTheCanvas()
    {
        Editor editor = start("fondo", 3);

        View guardar = editor.findViewById(R.id.contenedor_guardar);
        // Background 3 becomes image3 on the saved container, so the exported picture includes it.
        assertEquals(R.drawable.image3, shadowOf(guardar.getBackground()).getCreatedFromResId());
        // Mode "fondo" starts no picker.
        assertNull(shadowOf(editor).getNextStartedActivity());
    }

    @Test
    public void galleryPhotoBecomesAFittedCentredLayer() throws Exception
    {
        Editor editor = start("mediapicker", 0);
        Intent started = shadowOf(editor).peekNextStartedActivityForResult().intent;
        // Select mode 100 is the first pick. A later click on anyadirFoto asks for 101.
        assertEquals(100, started.getIntExtra("select_mode", 0));

        Bitmap foto = pick(editor, 200, 100);

        In_ViewPort photos = (In_ViewPort) editor.dvp_foto.getChildAt(0);
        assertEquals(1, photos.getNumLayers());
        Layer layer = photos.getLayerAt(0);
        // Equal pixels show that a small photo is kept at full size.
        assertTrue(foto.sameAs(layer.bitmap));
        RectF r = new RectF(0, 0, 200, 100);
        // Maps the bitmap's bounds through the layer matrix into container coordinates. In a
        // 320-wide area, 200x100 becomes 320x160, centred and fully inside the height.
        layer.matrix.mapRect(r);
        float w = editor.contenedor_foto.getWidth(), h = editor.contenedor_foto.getHeight();
        assertEquals(w, r.width(), 0.5f);
        assertEquals(w / 2, r.left + r.width() / 2, 0.5f);
        assertEquals(h / 2, r.top + r.height() / 2, 0.5f);
        assertTrue(r.top >= 0 && r.bottom <= h);
    }

    @Test
    public void bigPhotoIsDecodedNoLargerThanNeededAndAnUnreadableOneToastsError() throws Exception
    {
        Editor editor = start("mediapicker", 0);
        pick(editor, 2000, 1000);
        Layer layer = ((In_ViewPort) editor.dvp_foto.getChildAt(0)).getLayerAt(0);
        int w = editor.dvp_foto.getWidth();
        // Allows any decoded width from w up to 2w - 1. With w 320, a width of 500, a quarter of
        // 2000, would pass.
        assertTrue(layer.bitmap.getWidth() >= w && layer.bitmap.getWidth() < 2 * w);
        RectF r = new RectF(0, 0, layer.bitmap.getWidth(), layer.bitmap.getHeight());
        layer.matrix.mapRect(r);
        // Whatever size was decoded, the matrix still fits the layer to the viewport width.
        assertEquals(w, r.width(), 0.5f);

        editor.findViewById(R.id.anyadirFoto).performClick();
        // Width 0 writes text instead of an image, so decoding fails.
        pick(editor, 0, 0);
        assertEquals("Error loading image", ShadowToast.getTextOfLatestToast());
        // The failed load adds nothing and leaves the earlier layer in place.
        assertEquals(1, ((In_ViewPort) editor.dvp_foto.getChildAt(0)).getNumLayers());
    }

    @Test
    public void cancelledPickToastsError()
    {
        Editor editor = start("mediapicker", 0);
        ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        PickerActivity picker = Robolectric.buildActivity(PickerActivity.class, started.intent).setup().get();
        // Backing out of the picker gives a cancel result, which is then forwarded to the editor.
        picker.onBackPressed();
        shadowOf(editor).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();

        assertEquals("Error loading image", ShadowToast.getTextOfLatestToast());
        // In gallery mode a cancelled first pick leaves no photo viewport at all.
        assertEquals(0, editor.dvp_foto.getChildCount());
    }

    @Test
    public void addPhotoAddsAnotherLayer() throws Exception
    {
        Editor editor = start("mediapicker", 0);
        pick(editor, 200, 100);

        editor.findViewById(R.id.anyadirFoto).performClick();
        assertEquals(101, shadowOf(editor).peekNextStartedActivityForResult().intent.getIntExtra("select_mode", 0));
        pick(editor, 50, 80);

        In_ViewPort photos = (In_ViewPort) editor.dvp_foto.getChildAt(0);
        assertEquals(2, photos.getNumLayers());
        // The second layer is added after the first, with its bitmap kept at 50 px wide.
        assertEquals(50, photos.getLayerAt(1).bitmap.getWidth());
    }

    @Test
    public void chosenPencilLosesItsCapAndColoursNewStrokes()
    {
        Editor editor = start("fondo", 1);
        RecyclerView palette = editor.findViewById(R.id.rv_colores);
        // The chosen pencil, position 0 at start, has one child fewer than the others. The extra
        // child is the cap the test name refers to.
        assertEquals(2, pencil(palette, 0).getChildCount());
        assertEquals(3, pencil(palette, 7).getChildCount());

        // Choosing pencil 7 moves the two-child state from pencil 0 to pencil 7.
        pencil(palette, 7).performClick();
        idle();
        assertEquals(3, pencil(palette, 0).getChildCount());
        assertEquals(2, pencil(palette, 7).getChildCount());

        stroke(editor.contenedor, 50, 100, 200, 100);
        // (120, 100) lies on the stroke, which is painted in pencil 7's colour.
        assertEquals(Color.parseColor("#bb0035"), render(editor.contenedor).getPixel(120, 100));
    }

    @Test
    public void fingerStrokesStayOnTheDrawing()
    {
        Editor editor = start("fondo", 1);
        // The top child of dvp is the DrawView that receives the strokes.
        DrawView top = (DrawView) editor.dvp.getChildAt(editor.dvp.getChildCount() - 1);

        stroke(top, 50, 60, 200, 60);
        // Draws the first stroke before the second one starts, so the check below shows that the
        // first stroke is still there after later drawing.
        render(editor.contenedor);
        stroke(top, 50, 140, 200, 140);
        Bitmap out = render(editor.contenedor);

        for (int x = 60; x <= 170; x += 10)
        {
            assertEquals(Color.BLACK, out.getPixel(x, 60));
            assertEquals(Color.BLACK, out.getPixel(x, 140));
        }
        // The gap between the two lines stays empty.
        assertEquals(Color.TRANSPARENT, out.getPixel(120, 100));
    }

    @Test
    public void inkStrokesAreDrawnToo()
    {
        Editor editor = start("fondo", 1);
        DrawView top = (DrawView) editor.dvp.getChildAt(editor.dvp.getChildCount() - 1);
        top.cambiarHerramienta(DrawView.HERRAMIENTA_TINTA);

        stroke(editor.contenedor, 50, 100, 200, 100);
        Bitmap out = render(editor.contenedor);
        assertEquals(Color.BLACK, out.getPixel(120, 100));
        // deshacer returns true, which shows the ink stroke was recorded as an undo step.
        assertTrue(top.deshacer());
    }

    @Test
    public void widthBarSetsStrokeSizeWhenTheFingerLifts()
    {
        Editor editor = start("fondo", 1);
        View popup = editor.findViewById(R.id.popup_barras);
        editor.findViewById(R.id.trazo).performClick();
        idle();
        assertEquals(View.VISIBLE, popup.getVisibility());

        View barra = editor.findViewById(R.id.barra_padre);
        long t = SystemClock.uptimeMillis();
        // Down at x 150, then moved to 90 on the width bar.
        barra.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, 10, 0));
        barra.dispatchTouchEvent(MotionEvent.obtain(t, t + 1, MotionEvent.ACTION_MOVE, 90, 10, 0));
        // While the finger is down the width stays at the default 10.
        assertEquals(10f, editor.dvp.tamanyoTrazo, 0f);
        barra.dispatchTouchEvent(MotionEvent.obtain(t, t + 2, MotionEvent.ACTION_UP, 90, 10, 0));
        // The new width takes effect only when the finger lifts.
        assertEquals(3f, editor.dvp.tamanyoTrazo, 0f);

        // The same button toggles the popup closed.
        editor.findViewById(R.id.trazo).performClick();
        idle();
        assertEquals(View.GONE, popup.getVisibility());

        // Width 3 gives a stroke about 2 px wide, where the default 10 gave 8 px.
        stroke(editor.contenedor, 50, 100, 200, 100);
        Bitmap out = render(editor.contenedor);
        assertEquals(Color.BLACK, out.getPixel(120, 100));
        // 3 px below the line centre is already outside the thinner stroke.
        assertEquals(Color.TRANSPARENT, out.getPixel(120, 103));
    }

    @Test
    public void undoTakesBackStrokesThenEmptyLayersThenViewports()
    {
        Editor editor = start("fondo", 1);
        RecyclerView palette = editor.findViewById(R.id.rv_colores);
        editor.findViewById(R.id.texto).performClick();
        idle();
        pencil(palette, 0).performClick();
        idle();
        // After the text viewport and a new pencil, dvp holds three children, with the text
        // In_ViewPort in the middle.
        assertEquals(3, editor.dvp.getChildCount());
        assertTrue(editor.dvp.getChildAt(1) instanceof In_ViewPort);

        stroke(editor.contenedor, 50, 60, 200, 60);
        render(editor.contenedor);
        // Switching pencils between the strokes gives two separate undo steps.
        pencil(palette, 7).performClick();
        idle();
        stroke(editor.contenedor, 50, 140, 200, 140);
        render(editor.contenedor);

        View deshacer = editor.findViewById(R.id.deshacer);
        deshacer.performClick();
        Bitmap out = render(editor.contenedor);
        assertEquals(Color.BLACK, out.getPixel(120, 60));
        // The first undo removes only the later stroke.
        assertEquals(Color.TRANSPARENT, out.getPixel(120, 140));

        deshacer.performClick();
        assertEquals(Color.TRANSPARENT, render(editor.contenedor).getPixel(120, 60));
        // After removing the second stroke, the drawing layers themselves are still in place.
        assertEquals(3, editor.dvp.getChildCount());

        // The emptied drawing layer goes, and with it the text viewport beneath it.
        deshacer.performClick();
        assertEquals(1, editor.dvp.getChildCount());
        assertTrue(editor.dvp.getChildAt(0) instanceof DrawView);

        // The remaining layers go, one per undo, until dvp is empty.
        deshacer.performClick();
        deshacer.performClick();
        assertEquals(0, editor.dvp.getChildCount());

        // Under an empty drawing layer, one undo takes one of two stacked viewports.
        editor.findViewById(R.id.texto).performClick();
        // Stacks a second viewport directly on the one the text button just added.
        editor.dvp.addView(new In_ViewPort(editor, R.drawable.edit_aceptar, R.drawable.edit_rotar));
        pencil(palette, 0).performClick();
        idle();
        deshacer.performClick();
        assertEquals(1, editor.dvp.getChildCount());
        assertTrue(editor.dvp.getChildAt(0) instanceof In_ViewPort);
    }

    @Test
    public void clearEmptiesTheDrawingAndPutsThePhotoBack() throws Exception
    {
        Editor editor = start("mediapicker", 0);
        Bitmap foto = pick(editor, 200, 100);
        stroke(editor.contenedor, 50, 100, 200, 100);

        editor.findViewById(R.id.papelera).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirms the clear dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(0, editor.dvp.getChildCount());
        In_ViewPort photo = (In_ViewPort) editor.dvp_foto.getChildAt(0);
        assertEquals(1, photo.getNumLayers());
        // Clearing keeps the photo layer with its original pixels and removes every drawing layer.
        assertTrue(foto.sameAs(photo.getLayerAt(0).bitmap));
    }

    @Test
    public void backAsksThenReturnsToSplash()
    {
        Editor editor = start("fondo", 1);
        editor.onBackPressed();
        idle();
        // Back only opens a confirmation and leaves the editor running.
        assertFalse(editor.isFinishing());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // Confirming starts Splash and finishes the editor.
        assertEquals(Splash.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        assertTrue(editor.isFinishing());
    }

    /**
     * Puts a w x h picture in Pictures (0 x 0: a file that is no picture), picks it in the picker
     * Editor started and hands it back.
     */
    private static Bitmap pick(Editor editor, int w, int h) throws Exception
    {
        // The picker lists Pictures, so the file has to be there. mkdirs creates the folder the
        // first time.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        Bitmap foto = w == 0 ? null : Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // The file is always named foto.png, so each call overwrites the last.
        try (FileOutputStream out = new FileOutputStream(new File(dir, "foto.png")))
        {
            if (foto == null)
            {
                // Bytes that no image decoder accepts. Only w is checked, so h is ignored in this
                // case.
                out.write("no picture".getBytes());
            }
            else
            {
                foto.eraseColor(Color.RED);
                foto.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }

        // Takes the pending picker request, which also removes it, so the next call finds the next
        // request.
        ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        PickerActivity picker = Robolectric.buildActivity(PickerActivity.class, started.intent).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        // The list is the first child of the picker's content root. Its row 0 is taken to be the
        // file just written.
        ListView list = (ListView) root.getChildAt(0);
        idle();
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Hands the picker's result code and data to the editor as a result for the same request.
        shadowOf(editor).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
        return foto;
    }

    /** The FrameLayout of the pencil at the given palette position. */
    private static ViewGroup pencil(RecyclerView palette, int position)
    {
        // The palette row must already be bound, or findViewHolderForAdapterPosition returns null.
        return (ViewGroup) ((ViewGroup) palette.findViewHolderForAdapterPosition(position).itemView).getChildAt(0);
    }

    private static Editor start(String modo, int fondo)
    {
        Intent intent = new Intent().putExtra("modo", modo).putExtra("fondo", fondo);
        // setup takes the activity through create, start and resume before the looper is idled.
        Editor editor = Robolectric.buildActivity(Editor.class, intent).setup().get();
        idle();
        return editor;
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger stroke from (x0, y0) to (x1, y1): DOWN, four MOVEs, UP. */
    private static void stroke(View target, float x0, float y0, float x1, float y1)
    {
        long t = SystemClock.uptimeMillis();
        target.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 4; i++)
        {
            // Quarter points along the line. From (50, 100) to (200, 100) the moves are at x 87.5,
            // 125, 162.5 and 200.
            float x = x0 + (x1 - x0) * i / 4, y = y0 + (y1 - y0) * i / 4;
            target.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        target.dispatchTouchEvent(MotionEvent.obtain(t, t + 5, MotionEvent.ACTION_UP, x1, y1, 0));
        // Lets any drawing or state change posted by the stroke run before the caller checks it.
        idle();
    }

    private static Bitmap render(View view)
    {
        // The view must be laid out, because a zero width or height makes createBitmap throw.
        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));
        return b;
    }
}
