package com.quavotix.paintingphoto;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * One bitmap of a ViewPort. The matrix maps bitmap coordinates into the ViewPort, which is also
 * the space of In_ViewPort's buttons.
 */
public class Layer {
    public Bitmap bitmap;
    /**
     * Starts as identity. ViewPort sets scale and position when adding the layer and translates it
     * while it is dragged.
     */
    public Matrix matrix = new Matrix();
    public boolean undeleteable = false;
    /**
     * Extra values kept by the addLayer and addSavedLayer methods. Nothing in the ViewPort reads
     * them.
     */
    public String name;
    public int immutableColor;
    public int replaceColor;
    public String maskName;
    public String text;

    /**
     * Owner used by remove and both highlight methods, so it must not be null.
     */
    ViewPort viewPort;
    /**
     * Highlight asked for by seleccionar; the ViewPort draws it while seleccionada is true.
     */
    boolean seleccionada = false;
    int color_fondo;
    float grosor;
    int color_linea;

    Layer(ViewPort viewPort, Bitmap bitmap) {
        this.viewPort = viewPort;
        this.bitmap = bitmap;
    }

    public void remove() {
        viewPort.removeLayer(this);
    }

    /**
     * Turns on the highlight: colorFondo under the bitmap and an outline of grosor pixels in
     * colorLinea around it.
     */
    public void seleccionar(int colorFondo, float grosor, int colorLinea) {
        this.seleccionada = true;
        this.color_fondo = colorFondo;
        this.grosor = grosor;
        this.color_linea = colorLinea;
        // Redraw, because ViewPort reads these fields only in onDraw.
        viewPort.invalidate();
    }

    public void desSeleccionar() {
        seleccionada = false;
        viewPort.invalidate();
    }
}
