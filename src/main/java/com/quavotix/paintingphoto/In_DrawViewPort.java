/*
 * Stacks the editor's layers as children of a FrameLayout. Freehand DrawView layers and
 * In_ViewPort layers are mixed, with the last child as the top layer. Drawing, text and image
 * calls act on that top layer, reusing it when it has the right type and otherwise adding a new
 * one. Undo removes strokes from the top DrawView and then whole layers. The stroke size,
 * background bitmap, button drawables and extra fonts are kept here and applied to each layer as
 * it is created or reused.
 */
package com.quavotix.paintingphoto;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import java.util.ArrayList;

public class In_DrawViewPort extends FrameLayout {
    float tamanyoTrazo=10;
    Bitmap fondo=null;
    int drawableAceptar=0;
    int drawableAnyadirTexto=0;
    int drawableBorrar=0;
    int drawableRotar=0;
    ArrayList<String> fuentesAdicionales=new ArrayList<>();
    public In_DrawViewPort(@NonNull Context context) {
        super(context);
    }
    /**
     * The ids come in as accept, rotate, delete; getUpperViewPort passes them on as accept,
     * delete, rotate.
     */
    public In_DrawViewPort(Context context, int drawableAceptar, int drawableRotar, int drawableBorrar) {
        super(context);
    this.drawableAceptar=drawableAceptar;
    this.drawableRotar=drawableRotar;
    this.drawableBorrar=drawableBorrar;
    }

    /**
     * Adds a new DrawView on top and returns it; its bitmap is set only after the first layout,
     * when its size is known.
     */
    public DrawView activarModoPintar()
    {
        desseleccionarViewPorts();
        if(this.getChildCount()>0 && this.getChildAt(this.getChildCount()-1) instanceof In_ViewPort) {
            ((In_ViewPort) this.getChildAt(this.getChildCount() - 1)).desseleccionar();
        }
        final DrawView nDV=new DrawView(this.getContext());
        nDV.setTamanyo(tamanyoTrazo);
        this.addView(nDV);
        nDV.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            DrawView dv;
            public void onGlobalLayout() {
                // Removing the listener first makes it run once, since global layout fires again
                // on later layout passes.
                dv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // With a background, the canvas uses this container's size; without one, it uses a
                // 1×1 ARGB bitmap and the DrawView's own size.
                if(fondo!=null)
                    dv.setBitmap(fondo,In_DrawViewPort.this.getWidth(),In_DrawViewPort.this.getHeight());
                else
                    dv.setBitmap(Bitmap.createBitmap(1,1, Bitmap.Config.ARGB_8888),dv.getWidth(),dv.getHeight());
            }
            public ViewTreeObserver.OnGlobalLayoutListener setDV(DrawView dv)
            {
                this.dv=dv;
                return this;
            }
        }.setDV(nDV));
        return nDV;
    }

    public void setFondo(Bitmap fondo)
    {
        this.fondo=fondo;
    }

    public void desseleccionarViewPorts(){
        for(int i=0; i<this.getChildCount();i++)
        {
            if(this.getChildAt(i) instanceof In_ViewPort) {
                In_ViewPort viewportAux=(In_ViewPort)this.getChildAt(i);
                viewportAux.desseleccionar();
                if(viewportAux.texto_isVisible())
                    viewportAux.texto_mostrarOcultar();
            }

        }
    }

    /**
     * With no children, getChildAt(-1) gives null, which fails the instanceof test, so a new
     * DrawView is created just as when the top layer is a viewport.
     */
    public void setColor(String color){
        DrawView ultimaVista;
        View vista_usuario=this.getChildAt(this.getChildCount()-1);
        if(!(vista_usuario instanceof DrawView)) {
            ultimaVista=activarModoPintar();
        }else {
            ultimaVista = (DrawView) vista_usuario;
            ultimaVista.enable();
        }
        ultimaVista.setColor(color);
    }


    /**
     * Disables every DrawView so touches pass through to the viewports for moving.
     */
    public void activarModoMover(){
        for(int i=0; i<this.getChildCount();i++)
        {
            if(this.getChildAt(i) instanceof DrawView) {
                DrawView dvAux=(DrawView)this.getChildAt(i);
                dvAux.disable();
            }
        }
    }

    public void deshacer(){
        //si no hay más views en pantalla
        if(this.getChildCount()==0) return;

        //si la última es DrawView
        if(this.getChildAt(this.getChildCount()-1) instanceof DrawView) {
            DrawView ultimaView = (DrawView) this.getChildAt(this.getChildCount() - 1);
            // When the top DrawView has no stroke left to undo it is removed, and the recursion
            // applies the undo to the next layer down.
            if(!ultimaView.deshacer())
            {
                this.removeView(ultimaView);
                deshacer();
            }
        }
        // A top viewport is removed only when no DrawView was handled above, so one undo never
        // takes a second viewport after the recursion; an empty layout gives null here.
        else if(this.getChildAt(this.getChildCount()-1) instanceof In_ViewPort) {
            In_ViewPort ivpAux = (In_ViewPort) this.getChildAt(this.getChildCount() - 1);
            this.removeView(ivpAux);
        }
    }

    /**
     * A null size keeps the stored size, but the argument itself, not the stored size, is passed
     * to each existing DrawView.
     */
    public void setTamanyoTrazo(Float tamanyo)
    {
        if(tamanyo!=null)
            tamanyoTrazo=tamanyo;
        for(int i=0; i<this.getChildCount();i++)
        {
            if(this.getChildAt(i) instanceof DrawView) {
                DrawView dvAux=(DrawView)this.getChildAt(i);
                dvAux.setTamanyo(tamanyo);
            }
        }
    }

    public void texto_mostrarOcultar()
    {
        if(this.getChildCount()>0 && this.getChildAt(this.getChildCount()-1) instanceof In_ViewPort) {
            In_ViewPort childUsuario=(In_ViewPort) this.getChildAt(this.getChildCount() - 1);
            childUsuario.texto_mostrarOcultar();
        }
        else{
            // When the top layer is not a viewport, a new one is added; toggling its text waits
            // for its first layout.
            final In_ViewPort viewPort = this.getUpperViewPort();

            viewPort.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    viewPort.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    viewPort.texto_mostrarOcultar();
                }
            });
        }
        // Drawing layers are disabled after each text toggle, so touches go to the viewports.
        this.activarModoMover();
    }

    public void setDrawableAnyadirTexto(int drawable_n)
    {
        this.drawableAnyadirTexto=drawable_n;
    }

    public void addLayerFillCenter(Bitmap b)
    {
        this.getUpperViewPort().addLayerFillCenter(this.getContext(),b, this);

    }

    public void addFuente(String ruta_asset)
    {
        fuentesAdicionales.add(ruta_asset);
    }
    /**
     * Removes every layer; the background, stroke size, drawables and fonts stay set.
     */
    public void papelera()
    {
        this.removeAllViews();


    }

    /**
     * Returns the top viewport, or adds a new one when the top layer is missing or not a viewport.
     */
    private In_ViewPort getUpperViewPort()
    {
        In_ViewPort res;
        if(this.getChildCount()>0 && this.getChildAt(this.getChildCount()-1) instanceof In_ViewPort) {
            res=(In_ViewPort) this.getChildAt(this.getChildCount() - 1);
            res.desseleccionar();
        }
        else{

            res=new In_ViewPort((Activity)this.getContext(),drawableAceptar, drawableBorrar,drawableRotar);
            this.addView(res);
        }
        // Every registered font is passed on each call, to a reused viewport as well as a new one.
        for(int i =0; i<fuentesAdicionales.size(); i++)
        {
            res.texto_addTipografia(fuentesAdicionales.get(i));
        }

        // Zero means no drawable was set, so the viewport keeps its own accept resource.
        if(drawableAnyadirTexto>0)
            res.texto_setResourceAceptar(drawableAnyadirTexto);

        // This deselects all viewports, the returned one included, and hides any visible text
        // panel.
        this.desseleccionarViewPorts();

        return res;
    }
}
