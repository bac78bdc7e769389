package com.quavotix.paintingphoto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Holds the layers of an In_ViewPort and draws them in order, the last one on top, each bitmap
 * through its layer's matrix. A finger on a layer drags it; a double tap selects it.
 */
public class ViewPort extends View {
    Layer layer_seleccionada;
    ArrayList<Layer> layers = new ArrayList<>();
    boolean bringLayersToFront = false;
    /**
     * Filtering smooths bitmaps that a layer matrix scales or flips.
     */
    Paint pincel = new Paint(Paint.FILTER_BITMAP_FLAG);
    Paint pincel_resaltado = new Paint(Paint.ANTI_ALIAS_FLAG);
    GestureDetector detector;
    /**
     * The layer taken on ACTION_DOWN and the last finger position, read on every later
     * ACTION_MOVE of the same gesture.
     */
    Layer layer_tocada;
    float ultimo_x, ultimo_y;

    public ViewPort(Context context) {
        super(context);
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            // It arrives with the second ACTION_DOWN, after onTouchEvent has set layer_tocada to
            // the layer under that finger.
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (layer_tocada == null) {
                    return false;
                }
                Layer l = layer_tocada;
                setLayerSeleccionada(l);
                if (getParent() instanceof In_ViewPort) {
                    ((In_ViewPort) getParent()).onDoubleTapListener(l);
                }
                return true;
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Layer l : layers) {
            Path borde = null;
            if (l.seleccionada) {
                // The bitmap's rectangle is mapped by the matrix, so the outline keeps its width
                // in screen pixels whatever the layer's scale.
                borde = new Path();
                borde.addRect(0, 0, l.bitmap.getWidth(), l.bitmap.getHeight(), Path.Direction.CW);
                borde.transform(l.matrix);
                // The fill goes first, then the bitmap, then the outline. The fill shows only
                // through transparent pixels, and the bitmap never covers the outline.
                pincel_resaltado.setStyle(Paint.Style.FILL);
                pincel_resaltado.setColor(l.color_fondo);
                canvas.drawPath(borde, pincel_resaltado);
            }
            canvas.drawBitmap(l.bitmap, l.matrix, pincel);
            if (borde != null) {
                pincel_resaltado.setStyle(Paint.Style.STROKE);
                // A stroke is centred on the path, so half of grosor falls inside the bitmap's
                // edge.
                pincel_resaltado.setStrokeWidth(l.grosor);
                pincel_resaltado.setColor(l.color_linea);
                canvas.drawPath(borde, pincel_resaltado);
            }
        }
    }

    /**
     * ACTION_DOWN takes the topmost layer under the finger; with none the gesture is not consumed,
     * so it reaches the views below. ACTION_MOVE moves the taken layer by the finger's offset
     * since the previous event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // View coordinates, the same space the layer matrices map into.
        float x = event.getX();
        float y = event.getY();
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            layer_tocada = getLayerEn(x, y);
            ultimo_x = x;
            ultimo_y = y;
            if (layer_tocada == null) {
                // A touch off the layers also cancels a pending double tap.
                MotionEvent cancelar = MotionEvent.obtain(event);
                cancelar.setAction(MotionEvent.ACTION_CANCEL);
                detector.onTouchEvent(cancelar);
                cancelar.recycle();
                // Returning false on ACTION_DOWN means the rest of this gesture is not delivered
                // here.
                return false;
            }
        }
        if (layer_tocada == null) {
            return false;
        }
        Layer l = layer_tocada;
        // The detector gets every event of a gesture that took a layer, so it can recognise the
        // second tap.
        detector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // The offset is added in view space, so the layer follows the finger whatever its
                // scale or flip. A finger going from 100,200 to 110,195 moves the layer by 10,-5.
                l.matrix.postTranslate(x - ultimo_x, y - ultimo_y);
                ultimo_x = x;
                ultimo_y = y;
                // The parent's buttons follow only the selected layer.
                if (l == layer_seleccionada && getParent() instanceof In_ViewPort) {
                    ((In_ViewPort) getParent()).actualizarBotonesSeleccionado();
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Cleared, so only a new ACTION_DOWN can take a layer again.
                layer_tocada = null;
                break;
        }
        return true;
    }

    /**
     * Topmost layer whose bitmap contains the point, found by mapping the point back through the
     * inverse of each matrix. Layers whose matrix cannot be inverted are skipped.
     */
    private Layer getLayerEn(float x, float y) {
        Matrix inversa = new Matrix();
        float[] punto = new float[2];
        // Walks from the end because the last layer is drawn on top.
        for (int i = layers.size() - 1; i >= 0; i--) {
            Layer l = layers.get(i);
            if (!l.matrix.invert(inversa)) {
                continue;
            }
            punto[0] = x;
            punto[1] = y;
            inversa.mapPoints(punto);
            // The edges count as inside, so a point on the border is a hit.
            if (punto[0] >= 0 && punto[0] <= l.bitmap.getWidth() && punto[1] >= 0 && punto[1] <= l.bitmap.getHeight()) {
                return l;
            }
        }
        return null;
    }

    public void desseleccionar() {
        layer_seleccionada = null;
        // Clears the highlight of every layer, not only the selected one.
        for (Layer l : layers) {
            l.seleccionada = false;
        }
        invalidate();
    }

    /**
     * With bringLayersToFront the layer moves to the end of the list, which is drawn on top.
     */
    public void setLayerSeleccionada(Layer layer) {
        layer_seleccionada = layer;
        // remove returns false for a layer that is not in the list, so such a layer is never added
        // here.
        if (bringLayersToFront && layer != null && layers.remove(layer)) {
            layers.add(layer);
        }
        invalidate();
    }

    public boolean isLayerSelected(Layer layer) {
        // null is never reported as selected, even when nothing is selected.
        return layer != null && layer == layer_seleccionada;
    }

    public Layer getLayerAt(int index) {
        return layers.get(index);
    }

    public int getNumLayers() {
        return layers.size();
    }

    public void removeLayer(Layer layer) {
        layers.remove(layer);
        if (layer == layer_seleccionada) {
            layer_seleccionada = null;
        }
        invalidate();
    }

    public void setBringLayersToFront(Boolean bringLayersToFront) {
        // A null Boolean counts as false instead of failing on unboxing.
        this.bringLayersToFront = Boolean.TRUE.equals(bringLayersToFront);
    }

    /**
     * Mirrors the selected layer in its own bitmap space, about the vertical line through the
     * bitmap's centre, so the layer keeps its place.
     */
    public void voltear() {
        if (layer_seleccionada == null) {
            return;
        }
        Bitmap b = layer_seleccionada.bitmap;
        // preScale applies before the existing matrix, in bitmap coordinates. A 200x100 bitmap is
        // mirrored about x = 100.
        layer_seleccionada.matrix.preScale(-1, 1, b.getWidth() / 2f, b.getHeight() / 2f);
        invalidate();
    }

    /**
     * Adds a layer on top whose matrix scales the bitmap by escala_x, escala_y and then moves its
     * corner to x, y.
     */
    private Layer anyadir(Bitmap b, float x, float y, float escala_x, float escala_y) {
        Layer l = new Layer(this, b);
        // setScale and then postTranslate, so the offset is not scaled. At scale 0.5 and 10,20,
        // bitmap point 100,100 lands at 60,70.
        l.matrix.setScale(escala_x, escala_y);
        l.matrix.postTranslate(x, y);
        layers.add(l);
        invalidate();
        return l;
    }

    /**
     * Adds a layer whose matrix takes the nine saved values.
     */
    private Layer anyadirGuardada(Bitmap b, float[] values) {
        Layer l = anyadir(b, 0, 0, 1, 1);
        // values must hold nine floats in Matrix order; they replace the identity set just above.
        l.matrix.setValues(values);
        return l;
    }

    /**
     * Centred in this viewport at the bitmap's own size.
     */
    public Layer addLayer(Context context, Bitmap b) {
        // A 200x100 bitmap in a 1000x800 viewport goes to 400,350. Before layout the width and
        // height are 0, so the position is negative.
        return anyadir(b, (getWidth() - b.getWidth()) / 2f, (getHeight() - b.getHeight()) / 2f, 1, 1);
    }

    public void addLayer(Context context, Bitmap b, String name) {
        addLayer(context, b).name = name;
    }

    public void addLayer(Context context, Bitmap b, int x, int y) {
        anyadir(b, x, y, 1, 1);
    }

    public void addLayerUndeleteable(Context context, Bitmap b, int x, int y) {
        anyadir(b, x, y, 1, 1).undeleteable = true;
    }

    public void addLayer(Context context, Bitmap b, int x, int y, String name) {
        anyadir(b, x, y, 1, 1).name = name;
    }

    public void addLayer(Context context, Bitmap b, int x, int y, int immutableColor) {
        anyadir(b, x, y, 1, 1).immutableColor = immutableColor;
    }

    /**
     * Scales the bitmap down, keeping its proportions, until it fits screenWidth x screenHeight. A
     * bitmap that already fits keeps its size.
     */
    public void addLayer(Context context, Bitmap b, int x, int y, int screenWidth, int screenHeight) {
        // The float casts keep the ratios from truncating to 0. A 2000x1000 bitmap into 1000x1000
        // gets min(0.5, 1) = 0.5; a 500x500 bitmap gets 1.
        float escala = Math.min(1f, Math.min((float) screenWidth / b.getWidth(), (float) screenHeight / b.getHeight()));
        anyadir(b, x, y, escala, escala);
    }

    /**
     * Stretches the bitmap over this viewport's current size, so it is empty while the viewport
     * is not laid out yet.
     */
    public void addLayerFullScreen(Context context, Bitmap b) {
        // Each axis is scaled on its own, so proportions are not kept: a 500x250 bitmap in
        // 1000x1000 gets scales 2 and 4.
        anyadir(b, 0, 0, (float) getWidth() / b.getWidth(), (float) getHeight() / b.getHeight());
    }

    /**
     * Uses the parent's size, because a new ViewPort may still be 0x0. Example: a 2000x1000
     * bitmap in a 1000x1500 parent gets scale 0.5 and sits at 0, 500.
     */
    public void addLayerFillCenter(Context context, Bitmap b, ViewGroup parent) {
        float ancho = parent.getWidth();
        float alto = parent.getHeight();
        // The smaller ratio makes the whole bitmap fit, and the other axis gets equal margins.
        float escala = Math.min(ancho / b.getWidth(), alto / b.getHeight());
        anyadir(b, (ancho - b.getWidth() * escala) / 2f, (alto - b.getHeight() * escala) / 2f, escala, escala);
    }

    /**
     * In the addSavedLayer methods the saved values already hold the position, so x and y are not
     * used.
     */
    public void addSavedLayerSticker(Context context, Bitmap b, int x, int y, float[] values, int replaceColor) {
        anyadirGuardada(b, values).replaceColor = replaceColor;
    }

    public void addSavedLayerPhoto(Context context, Bitmap b, int x, int y, float[] values, String maskName) {
        anyadirGuardada(b, values).maskName = maskName;
    }

    public void addSavedLayerText(Context context, Bitmap b, float[] values, String text) {
        anyadirGuardada(b, values).text = text;
    }
}
