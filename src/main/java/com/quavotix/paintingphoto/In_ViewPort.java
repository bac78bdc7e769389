/*
 * A FrameLayout that stacks a ViewPort of bitmap layers under an overlay FrameLayout, limbo, which
 * holds four handle buttons and a hidden text-entry panel. Double-tapping or seleccionar records a
 * selected Layer, highlights it and places the handles on corners of its transformed bitmap.
 * Dragging the rotate handle rotates and scales that layer's matrix about its centre, and the
 * accept handle clears the selection. Handle size and the text panel depend on limbo's measured
 * size, so they are built on its first layout pass, and the texto_* setters defer their work
 * through layout listeners. Most layer operations are passed straight to the ViewPort.
 */
package com.quavotix.paintingphoto;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Map;

public class In_ViewPort extends FrameLayout {
    /**
     * Static, so each constructor overwrites the ones it receives, and the change holds for every
     * instance in the process.
     */
    public static int id_drawable_aceptar = android.R.drawable.ic_media_play,
            id_drawable_cerrar = android.R.drawable.ic_menu_close_clear_cancel,
            id_drawable_flip = android.R.drawable.ic_menu_close_clear_cancel,
            id_drawable_rotar = android.R.drawable.ic_menu_rotate;
    /**
     * color_linea and color_fondo are passed to Layer.seleccionar when a layer is selected.
     */
    public static int color_linea = Color.parseColor("#26cee5");
    public static int color_fondo = Color.argb(50, 255, 255, 255);
    /**
     * Handle size as a percentage of limbo's smaller side; for example, 10 on a 1080 x 1920
     * overlay gives 108 px handles.
     */
    public static float tam_botones = 10;

    /**
     * The overlay is added after vp, so its children draw above the layers and get touches first.
     * It holds the handles, the text panel and the temporary TextViews that are rendered into
     * layers.
     */
    FrameLayout limbo;
    ViewPort vp;
    ImageView cerrar, rotar, ok, flip;
    /**
     * Pixel side of each handle. It is 50 until limbo's first layout replaces it with the
     * percentage from tam_botones.
     */
    private int tam_final_botones = 50;
    /**
     * State captured on ACTION_DOWN of the rotate handle and read on each ACTION_MOVE: the layer
     * centre mapped through its matrix, the finger's raw start point and the three handles'
     * starting positions.
     */
    float[] punto_central = {0, 0};
    float[] punto_esquina = {0, 0};
    float[] punto_inicial = {0, 0};
    float[] pos_inicial_rotar = {0, 0};
    float[] pos_inicial_ok = {0, 0};
    float[] pos_inicial_flip = {0, 0};
    double distancia_centro;
    double grados_iniciales = 0;
    /**
     * Angle in degrees of the finger around the centre at ACTION_DOWN. Together with
     * rotacion_inicial, the layer's rotation at that moment, it lets each move apply only the
     * rotation still missing.
     */
    double grados_iniciales_evento = 0;
    /**
     * Finger-to-centre distance at the previous touch event; the scale of each move is the new
     * distance divided by this one.
     */
    double separacion_anterior;
    double rotacion_inicial;
    /**
     * The selection as this view tracks it. The ViewPort keeps its own selection, which is what
     * getLayerSeleccionada returns.
     */
    Layer layer_seleccionada;
    /**
     * seleccionable gates onDoubleTapListener, and eliminable gates the close handle's click.
     */
    boolean seleccionable = true;
    boolean eliminable = true;
    OnLayerSelected onLayerSelected;
    boolean bloqueado = false;
    /**
     * ll_texto fills limbo and is toggled by texto_mostrarOcultar, and contenedor_texto is its
     * lower panel. Both stay null until limbo's first layout pass runs crearLayoutTexto.
     */
    LinearLayout ll_texto, contenedor_texto;
    LinearLayout ll_colores, ll_tipografias;
    EditText edittext;
    ImageView boton_aceptar;
    /**
     * Swatches for the text colour row, shown in this order; each becomes a clickable rounded
     * view.
     */
    int[] colores_texto_disponibles = new int[]{
            //negro, blanco
            Color.BLACK, Color.WHITE, Color.parseColor("#f7f6f6"),
            Color.parseColor("#ffebc0"), Color.parseColor("#f6de64"), Color.parseColor("#ffca27"), Color.parseColor("#ffb538"), Color.parseColor("#f99a5f"),
            Color.parseColor("#ff824d"), Color.parseColor("#cd6e2e"), Color.parseColor("#ffae8d"), Color.parseColor("#ec8561"), Color.parseColor("#ef3100"),
            Color.parseColor("#a22010"), Color.parseColor("#ae6a2c"), Color.parseColor("#924b17"), Color.parseColor("#6c6056"),
            Color.parseColor("#442c22"), Color.parseColor("#381f13"), Color.parseColor("#2f2d2a"),
            Color.parseColor("#416531"), Color.parseColor("#91b810"), Color.parseColor("#b4de38"), Color.parseColor("#adffa0"),
            Color.parseColor("#adf4ec"), Color.parseColor("#99c4bd"), Color.parseColor("#70a49c"), Color.parseColor("#74e1ca"),
            Color.parseColor("#1bbbc8"), Color.parseColor("#4a7283"), Color.parseColor("#61477a"), Color.parseColor("#b884d1"),
            Color.parseColor("#e8c3f4"), Color.parseColor("#ffdfdc"), Color.parseColor("#faebdb"),
            Color.parseColor("#cc9d8d"), Color.parseColor("#eefab8")
    };
    /**
     * Default panel background, which texto_setBackgroundColor or texto_setBackgroundResource can
     * replace.
     */
    int color_fondo_menu_texto =Color.parseColor("#d8d8d8");
    Activity actividad;

    /**
     * Two-drawable constructor. The close and flip handles get no image and no listener, and
     * eliminable is false, so only the accept and rotate handles act.
     */
    public In_ViewPort(Activity context, int resource_aceptar, int resource_rotar) {
        super(context);
        this.actividad = context;
        id_drawable_aceptar = resource_aceptar;
        id_drawable_rotar = resource_rotar;
        eliminable = false;
        vp = new ViewPort(context);
        addView(vp);

        limbo = new FrameLayout(actividad);
        addView(limbo);

        cerrar = new ImageView(actividad);

        limbo.addView(cerrar);

        rotar = new ImageView(actividad);
        rotar.setImageResource(resource_rotar);
        limbo.addView(rotar);

        ok = new ImageView(actividad);
        ok.setImageResource(resource_aceptar);
        limbo.addView(ok);

        flip = new ImageView(actividad);

        limbo.addView(flip);

        // Handles start hidden and far outside the overlay until actualizarBotonesSeleccionado
        // places them.
        rotar.setVisibility(GONE);
        ok.setVisibility(GONE);

        rotar.setX(-1000);
        rotar.setY(-1000);
        ok.setX(-1000);
        ok.setY(-1000);

        // Handle size and the text panel depend on limbo's measured size, which is zero before
        // layout, so this work waits for the first global layout. Removing the listener first
        // makes it run only once.
        limbo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // removeGlobalOnLayoutListener is the method name before API 16; both branches
                // remove the same listener.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    limbo.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    limbo.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                int min = Math.min(limbo.getWidth(), limbo.getHeight());
                // The cast truncates: a 1080-px-wide overlay with tam_botones 10 gives 1080 * 10 /
                // 100 = 108.
                tam_final_botones = (int) (min * tam_botones / 100);
                rotar.setLayoutParams(new FrameLayout.LayoutParams(tam_final_botones, tam_final_botones));
                ok.setLayoutParams(new FrameLayout.LayoutParams(tam_final_botones, tam_final_botones));
                crearLayoutTexto();
            }
        });


        //Eventos de los botones
        // ACEPTAR
        ok.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch phase on the accept handle, not only a completed tap, clears the
                // selection, and the event is consumed.
                desseleccionar();
                return true;
            }
        });


        // ROTAR Y ESCALAR
        rotar.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Delegates the drag so that rotation and scaling share one state machine built on
                // the fields above.
                return rotarTouch(event);
            }
        });
    }

    /**
     * Three-drawable constructor. It adds the close handle with delete behaviour; the flip handle
     * has no image or listener.
     */
    public In_ViewPort(Activity context, int resource_aceptar, int resource_eliminar, int resource_rotar) {
        super(context);
        this.actividad = context;
        id_drawable_aceptar = resource_aceptar;
        id_drawable_cerrar = resource_eliminar;
        id_drawable_rotar = resource_rotar;
        vp = new ViewPort(context);
        addView(vp);

        limbo = new FrameLayout(actividad);
        addView(limbo);

        cerrar = new ImageView(actividad);
        cerrar.setImageResource(resource_eliminar);
        limbo.addView(cerrar);

        rotar = new ImageView(actividad);
        rotar.setImageResource(resource_rotar);
        limbo.addView(rotar);

        ok = new ImageView(actividad);
        ok.setImageResource(resource_aceptar);
        limbo.addView(ok);

        flip = new ImageView(actividad);

        limbo.addView(flip);

        // Unlike the two-drawable constructor, this one also hides the close handle at the start.
        cerrar.setVisibility(GONE);
        rotar.setVisibility(GONE);
        ok.setVisibility(GONE);

        cerrar.setX(-1000);
        cerrar.setY(-1000);
        rotar.setX(-1000);
        rotar.setY(-1000);
        ok.setX(-1000);
        ok.setY(-1000);

        limbo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    limbo.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    limbo.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                int min = Math.min(limbo.getWidth(), limbo.getHeight());
                tam_final_botones = (int) (min * tam_botones / 100);
                cerrar.setLayoutParams(new FrameLayout.LayoutParams(tam_final_botones, tam_final_botones));
                rotar.setLayoutParams(new FrameLayout.LayoutParams(tam_final_botones, tam_final_botones));
                ok.setLayoutParams(new FrameLayout.LayoutParams(tam_final_botones, tam_final_botones));

                crearLayoutTexto();
            }
        });


        //Eventos de los botones
        // CERRAR
        cerrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In non-removable mode the press is ignored, and the selection and handles stay
                // as they are.
                if (!eliminable) {
                    return;
                }
                if (layer_seleccionada != null) {
                    layer_seleccionada.remove();
                }
                // The selection is cleared and the handles are hidden even when nothing was
                // selected.
                layer_seleccionada = null;
                quitarBotonesSeleccionado();
            }
        });

        // ACEPTAR
        ok.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                desseleccionar();
                return true;
            }
        });


        // ROTAR Y ESCALAR
        rotar.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return rotarTouch(event);
            }
        });
    }

    /**
     * Four-drawable constructor. Every handle gets an image, and the flip handle calls voltear,
     * which the ViewPort carries out.
     */
    public In_ViewPort(Activity context, int resource_aceptar, int resource_eliminar, int resource_rotar, int resource_flip) {
        super(context);
        this.actividad = context;
        id_drawable_aceptar = resource_aceptar;
        id_drawable_cerrar = resource_eliminar;
        id_drawable_rotar = resource_rotar;
        id_drawable_flip = resource_flip;
        vp = new ViewPort(context);
        addView(vp);

        limbo = new FrameLayout(actividad);
        addView(limbo);

        cerrar = new ImageView(actividad);
        cerrar.setImageResource(resource_eliminar);
        limbo.addView(cerrar);

        rotar = new ImageView(actividad);
        rotar.setImageResource(resource_rotar);
        limbo.addView(rotar);

        ok = new ImageView(actividad);
        ok.setImageResource(resource_aceptar);
        limbo.addView(ok);

        flip = new ImageView(actividad);
        flip.setImageResource(resource_flip);
        limbo.addView(flip);

        cerrar.setVisibility(GONE);
        rotar.setVisibility(GONE);
        ok.setVisibility(GONE);
        flip.setVisibility(GONE);

        cerrar.setX(-1000);
        cerrar.setY(-1000);
        rotar.setX(-1000);
        rotar.setY(-1000);
        ok.setX(-1000);
        ok.setY(-1000);
        flip.setX(-1000);
        flip.setY(-1000);

        limbo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    limbo.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    limbo.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                int min = Math.min(limbo.getWidth(), limbo.getHeight());
                tam_final_botones = (int) (min * tam_botones / 100);
                cerrar.setLayoutParams(new FrameLayout.LayoutParams(tam_final_botones, tam_final_botones));
                rotar.setLayoutParams(new FrameLayout.LayoutParams(tam_final_botones, tam_final_botones));
                ok.setLayoutParams(new FrameLayout.LayoutParams(tam_final_botones, tam_final_botones));
                flip.setLayoutParams(new FrameLayout.LayoutParams(tam_final_botones, tam_final_botones));

                crearLayoutTexto();
            }
        });

        //Eventos de los botones
        // CERRAR
        cerrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!eliminable) {
                    return;
                }
                if (layer_seleccionada != null) {
                    layer_seleccionada.remove();
                }
                layer_seleccionada = null;
                quitarBotonesSeleccionado();
            }
        });

        // ACEPTAR
        ok.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                desseleccionar();
                return true;
            }
        });


        // ROTAR Y ESCALAR
        rotar.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return rotarTouch(event);
            }
        });

        // FLIP
        flip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                voltear();
            }
        });
    }

    /**
     * Discards every layer by replacing the ViewPort. This view and the old one are deselected
     * first so no selection state or button remains.
     */
    public void vaciar(Activity context) {
        desseleccionar();
        removeView(vp);
        vp = new ViewPort(context);
        // Back at the bottom, under the buttons and the text panel.
        addView(vp, 0);
    }

    public void setBloqueado(boolean set) {
        bloqueado = set;
    }

    public boolean getBloqueado() {
        return bloqueado;
    }

    /**
     * Builds the text panel inside limbo as a 70/30 vertical split whose lower part holds a font
     * row, a colour row and an input row. Sizes are fractions of limbo's measured width and
     * height, so this must run after layout. The panel ends up hidden.
     */
    private void crearLayoutTexto() {

        Context c = getContext();

        ll_texto = new LinearLayout(c);
        ll_texto.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ll_texto.setOrientation(LinearLayout.VERTICAL);
        limbo.addView(ll_texto);

        View vista_blanca = new View(c);
        // Weights 70 and 30 leave the top 70 % of limbo empty and give the panel the bottom 30 %.
        vista_blanca.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 70));
        contenedor_texto = new LinearLayout(c);
        contenedor_texto.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 30));
        contenedor_texto.setOrientation(LinearLayout.VERTICAL);
        contenedor_texto.setBackgroundColor(color_fondo_menu_texto);
        ll_texto.addView(vista_blanca);
        ll_texto.addView(contenedor_texto);

        HorizontalScrollView tipografia = new HorizontalScrollView(c);
        HorizontalScrollView colores = new HorizontalScrollView(c);

        ll_tipografias = new LinearLayout(c);
        ll_colores = new LinearLayout(c);
        ll_tipografias.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ll_colores.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

        tipografia.addView(ll_tipografias);
        colores.addView(ll_colores);

        tipografia.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 30));
        colores.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 30));

        // Spacers of weight 3 sit between rows of weight 30. The panel's weights sum to 99, so
        // each row gets 30/99 of the height.
        View vista_transparente1 = new View(getContext());
        vista_transparente1.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 3));

        View vista_transparente2 = new View(getContext());
        vista_transparente2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 3));

        View vista_transparente3 = new View(getContext());
        vista_transparente3.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 3));

        contenedor_texto.addView(vista_transparente1);
        contenedor_texto.addView(tipografia);
        contenedor_texto.addView(vista_transparente2);
        contenedor_texto.addView(colores);
        contenedor_texto.addView(vista_transparente3);

        LinearLayout edicion = new LinearLayout(c);
        edicion.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 30));
        contenedor_texto.addView(edicion);

        edittext = new EditText(getContext());
        LinearLayout.LayoutParams params_e = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 85);
        // Margins are width/75 in integer division, which is 14 px on a 1080-px overlay. The
        // corner radius below is width/100, or 10 px.
        params_e.setMargins(limbo.getWidth() / 75, limbo.getWidth() / 75, limbo.getWidth() / 75, limbo.getWidth() / 75);
        edittext.setLayoutParams(params_e);
        edittext.setPadding(0, 0, 0, 0);
        GradientDrawable d = new GradientDrawable();
        d.setCornerRadius(limbo.getWidth() / 100);
        d.setColor(Color.WHITE);
        edittext.setBackground(d);

        edittext.setTextColor(Color.BLACK);
        edittext.setHint("Text");
        edittext.setGravity(Gravity.CENTER);
        // setTextSize(float) takes scaled pixels, so width/30 gives 36 sp on a 1080-px overlay.
        // The font chips below pass COMPLEX_UNIT_PX instead.
        edittext.setTextSize(limbo.getWidth() / 30);
        edicion.addView(edittext);


        boton_aceptar = new ImageView(getContext());
        boton_aceptar.setImageResource(android.R.drawable.ic_input_add);
        boton_aceptar.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 15));
        edicion.addView(boton_aceptar);

        // Turns the typed text into a layer. A temporary single-line TextView with the field's
        // colour and typeface is laid out in limbo, drawn into a bitmap, handed to vp.addLayer and
        // then removed.
        boton_aceptar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                TextView t = new TextView(getContext());
                // The TextView is added to limbo so it gets measured. The bitmap can only be taken
                // once layout has given it a width and height.
                limbo.addView(t);
                t.setText(edittext.getText().toString());
                t.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                t.setTextColor(edittext.getCurrentTextColor());
                t.setTypeface(edittext.getTypeface());
                // width/20 sp is larger than the field's width/30, so on a 1080-px overlay the
                // layer is rendered from 54 sp text.
                t.setTextSize(limbo.getWidth() / 20);
                t.setSingleLine();
                // Because a background is set, getBitmapFromView draws that background instead of
                // filling the bitmap white.
                t.setBackgroundColor(Color.parseColor("#01000001"));
                // The TextView is passed through setTextView because the anonymous class stores it
                // in its own field. The listener removes itself first, so the capture happens only
                // once.
                t.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    TextView t;

                    @Override
                    public void onGlobalLayout() {
                        t.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        Bitmap b = getBitmapFromView(t);
                        // getBitmapFromView returns null for a zero width or height. In that case
                        // no layer is added, but the TextView is still removed.
                        if (b != null) {
                            vp.addLayer(getContext(), b);
                        }

                        limbo.removeView(t);
                    }

                    public ViewTreeObserver.OnGlobalLayoutListener setTextView(TextView t) {
                        this.t = t;
                        return this;
                    }
                }.setTextView(t));

                // The panel is hidden at once, before the bitmap is made on the next layout pass.
                ll_texto.setVisibility(GONE);
                // A failure to hide the keyboard is only logged.
                try {
                    InputMethodManager imm = (InputMethodManager) actividad.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getWindowToken(), 0);
                } catch (Exception e) {
                    Log.d("", e.toString());
                }
            }
        });

        //RELLENAR LAS TIPOGRAFIAS
        try {
            // If getSSystemFontMap returns null, this loop throws and the empty catch leaves the
            // font row empty. The colour row below is still built.
            for (Map.Entry<String, Typeface> e : getSSystemFontMap().entrySet()) {
                Typeface tf = e.getValue();

                TextView tipo_texto = new TextView(c);
                GradientDrawable dd = new GradientDrawable();
                dd.setCornerRadius(limbo.getWidth() / 100);
                dd.setColor(Color.WHITE);
                tipo_texto.setBackground(dd);
                // Chip width is 9 % of limbo's height, for example 172 px on a 1920-px-tall
                // overlay; the chip's height matches the row.
                LinearLayout.LayoutParams params_t = new LinearLayout.LayoutParams((int) (limbo.getHeight() * 0.09f), ViewGroup.LayoutParams.MATCH_PARENT);
                params_t.gravity = Gravity.CENTER;
                tipo_texto.setSingleLine();
                params_t.setMargins(limbo.getWidth() / 75, limbo.getWidth() / 75, limbo.getWidth() / 75, limbo.getWidth() / 75);
                tipo_texto.setGravity(Gravity.CENTER);
                tipo_texto.setLayoutParams(params_t);
                tipo_texto.setText("Aa");

                tipo_texto.setTypeface(tf);
                tipo_texto.setTextColor(Color.BLACK);
                tipo_texto.setTextSize(TypedValue.COMPLEX_UNIT_PX, limbo.getWidth() / 20);
                ll_tipografias.addView(tipo_texto);


                // Each chip's listener keeps its own Typeface, set through setTipografia, and
                // applies it only to the input field. The field's typeface is copied into the
                // rendered text later.
                tipo_texto.setOnClickListener(new OnClickListener() {
                    Typeface tipografia;

                    @Override
                    public void onClick(View view) {
                        edittext.setTypeface(tipografia);
                    }

                    public OnClickListener setTipografia(Typeface tipografia) {
                        this.tipografia = tipografia;
                        return this;
                    }
                }.setTipografia(tf));
            }
        } catch (Exception ex) {

        }


        //RELLENAR LOS COLORES
        for (int i = 0; i < colores_texto_disponibles.length; i++) {
            View color = new View(c);
            LinearLayout.LayoutParams params_c = new LinearLayout.LayoutParams((int) (limbo.getHeight() * 0.09f), ViewGroup.LayoutParams.MATCH_PARENT);
            params_c.setMargins(limbo.getWidth() / 75, limbo.getWidth() / 75, limbo.getWidth() / 75, limbo.getWidth() / 75);
            color.setLayoutParams(params_c);
            int e = colores_texto_disponibles[i];
            GradientDrawable dd = new GradientDrawable();
            dd.setCornerRadius(limbo.getWidth() / 100);
            dd.setColor(e);
            color.setBackground(dd);
            ll_colores.addView(color);

            // Each swatch sets the field's text colour and picks a contrasting field background
            // through isColorDark. setBackgroundColor replaces the rounded drawable with a flat
            // colour.
            color.setOnClickListener(new OnClickListener() {

                int color_id;

                @Override
                public void onClick(View view) {
                    edittext.setTextColor(color_id);
                    if (isColorDark(color_id)) {
                        edittext.setBackgroundColor(Color.WHITE);
                    } else {
                        edittext.setBackgroundColor(Color.parseColor("#aaaaaa"));
                    }

                }

                public OnClickListener setColor(int color_id) {

                    this.color_id = color_id;
                    return this;
                }
            }.setColor(e));

        }

        // The panel is built hidden; texto_mostrarOcultar shows it.
        ll_texto.setVisibility(GONE);
    }

    /**
     * Darkness is one minus the weighted luma divided by 255, and anything at or above 0.06 counts
     * as dark. Black gives 1 and white gives 0. #f7f6f6 gives about 0.034 and counts as light,
     * while #ffebc0 gives about 0.074 and counts as dark.
     */
    private boolean isColorDark(int color) {
        double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        if (darkness < 0.06) {
            return false; // It's a light color
        } else {
            return true; // It's a dark color
        }
    }


    /**
     * Renders a laid-out view into a new ARGB_8888 bitmap of the same size. The background
     * drawable is drawn first, or white when there is none, and then the view draws itself. It
     * returns null for a zero width or height, which Bitmap.createBitmap rejects.
     */
    private static Bitmap getBitmapFromView(View view) {
        if (view.getWidth() > 0 && view.getHeight() > 0) {
            Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(returnedBitmap);
            Drawable bgDrawable = view.getBackground();
            if (bgDrawable != null)
                bgDrawable.draw(canvas);
            else
                canvas.drawColor(Color.WHITE);
            view.draw(canvas);
            return returnedBitmap;
        } else {
            return null;
        }

    }

    /**
     * Reads Typeface's private static sSystemFontMap by reflection and logs each entry. Any
     * exception is printed, and null is then returned.
     */
    private Map<String, Typeface> getSSystemFontMap() {
        Map<String, Typeface> tipografias = null;
        try {
            Typeface tt = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
            Field field = Typeface.class.getDeclaredField("sSystemFontMap");

            field.setAccessible(true);
            // The field is static, so the instance passed to get has no effect on the result.
            tipografias = (Map<String, Typeface>) field.get(tt);

            for (Map.Entry<String, Typeface> e : tipografias.entrySet()) {
                Log.d("FontMap", e.getKey() + " ---> " + e.getValue() + "\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return tipografias;
    }

    /**
     * Does nothing until crearLayoutTexto has run, because ll_texto is null before the first
     * layout.
     */
    public void texto_mostrarOcultar() {
        if (ll_texto == null) {
            return;
        }
        if (ll_texto.getVisibility() == VISIBLE) {
            ll_texto.setVisibility(GONE);
        } else {
            ll_texto.setVisibility(VISIBLE);
        }
    }

    /**
     * Returns false both while the panel is hidden and before it exists.
     */
    public boolean texto_isVisible() {
        if (ll_texto == null) {
            return false;
        } else {
            return ll_texto.getVisibility() == VISIBLE;
        }
    }

    /**
     * Defers setting the input row's button image until boton_aceptar exists. On passes where it
     * is still null, the listener stays registered and retries on the next layout.
     */
    public void texto_setResourceAceptar(int res) {
        limbo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (boton_aceptar != null) {
                    limbo.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    boton_aceptar.setImageResource(res);
                }
            }

            int res;

            public ViewTreeObserver.OnGlobalLayoutListener setRes(int res) {
                this.res = res;
                return this;
            }
        }.setRes(res));
    }

    /**
     * This listener never removes itself, so the resource is reapplied on every layout pass of
     * limbo. Between this and texto_setBackgroundColor, whichever listener runs later in a pass
     * sets the final background.
     */
    public void texto_setBackgroundResource(int res) {
        limbo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (contenedor_texto != null) {
                    contenedor_texto.setBackgroundResource(resid);
                }
            }

            int resid;

            public ViewTreeObserver.OnGlobalLayoutListener setResID(int res) {
                resid = res;
                return this;
            }
        }.setResID(res));

    }

    /**
     * Uses the same deferred, never-removed pattern as texto_setBackgroundResource, but applies a
     * colour instead.
     */
    public void texto_setBackgroundColor(int color) {
        limbo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (contenedor_texto != null) {
                    contenedor_texto.setBackgroundColor(col);
                }
            }

            int col;

            public ViewTreeObserver.OnGlobalLayoutListener setColor(int color) {
                col = color;
                return this;
            }
        }.setColor(color));

    }

    /**
     * Loads a font from the app's assets and adds it as a chip at the front of the font row once
     * the row exists. The listener removes itself only after the row is present, so calling this
     * before layout still works.
     */
    public void texto_addTipografia(String assets_path) {
        limbo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (ll_tipografias == null) {
                    return;
                }
                limbo.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                Typeface tf = Typeface.createFromAsset(getContext().getAssets(), assets_path);


                TextView tipo_texto = new TextView(getContext());
                GradientDrawable dd = new GradientDrawable();
                dd.setCornerRadius(limbo.getWidth() / 100);
                dd.setColor(Color.WHITE);
                tipo_texto.setBackground(dd);
                LinearLayout.LayoutParams params_t = new LinearLayout.LayoutParams((int) (limbo.getHeight() * 0.09f), ViewGroup.LayoutParams.MATCH_PARENT);
                params_t.gravity = Gravity.CENTER;
                tipo_texto.setSingleLine();
                params_t.setMargins(limbo.getWidth() / 75, limbo.getWidth() / 75, limbo.getWidth() / 75, limbo.getWidth() / 75);
                tipo_texto.setGravity(Gravity.CENTER);
                tipo_texto.setLayoutParams(params_t);
                tipo_texto.setText("Aa");

                tipo_texto.setTypeface(tf);
                tipo_texto.setTextColor(Color.BLACK);
                tipo_texto.setTextSize(TypedValue.COMPLEX_UNIT_PX, limbo.getWidth() / 20);

                // Index 0 places asset fonts ahead of the system fonts. A font whose listener runs
                // later lands before fonts added earlier.
                ll_tipografias.addView(tipo_texto, 0);

                tipo_texto.setOnClickListener(new OnClickListener() {
                    Typeface tipografia;

                    @Override
                    public void onClick(View view) {
                        edittext.setTypeface(tipografia);
                    }

                    public OnClickListener setTipografia(Typeface tipografia) {
                        this.tipografia = tipografia;
                        return this;
                    }
                }.setTipografia(tf));
            }

            String assets_path;

            public ViewTreeObserver.OnGlobalLayoutListener setAssetsPath(String assets_path) {
                this.assets_path = assets_path;
                return this;
            }
        }.setAssetsPath(assets_path));
    }

    /**
     * Clears both this view's selection and the ViewPort's, hides the handles and the text panel,
     * and redraws both views through the invalidate override.
     */
    public void desseleccionar() {
        layer_seleccionada = null;
        vp.desseleccionar();
        quitarBotonesSeleccionado();
        if (ll_texto != null) {
            ll_texto.setVisibility(GONE);
        }
        invalidate();
    }


    /**
     * Places the handles around the selected layer's transformed bitmap: close on the mapped
     * top-left, taken from the matrix translation; rotate on the mapped bottom-right; accept on
     * the top-right; flip on the bottom-left. Each is offset by half its size so it is centred on
     * its corner.
     */
    public void actualizarBotonesSeleccionado() {

        if (layer_seleccionada == null) {
            return;
        }
        Matrix m = layer_seleccionada.matrix;


        float[] vals = new float[9];
        m.getValues(vals);


        if (!layer_seleccionada.undeleteable) {
            //Posicionamos los botones
            cerrar.setVisibility(VISIBLE);
            // vals[2] and vals[5] are the translation terms, which is where bitmap point (0,0)
            // lands. With 108-px handles, a translation of (200, 300) puts the close handle at
            // (146, 246).
            cerrar.setX(vals[2] - tam_final_botones / 2);
            cerrar.setY(vals[5] - tam_final_botones / 2);
        }


        float[] abajo_derecha = {layer_seleccionada.bitmap.getWidth(), layer_seleccionada.bitmap.getHeight()};//Esquina inferior derecha y derecha inferior
        float[] punto_rotar = new float[]{0, 0};//el punto donde saldra el boton de rotar
        float[] punto_ok = new float[]{layer_seleccionada.bitmap.getWidth(), 0};//el punto donde saldra el boton de aceptar
        float[] punto_flip = new float[]{0, layer_seleccionada.bitmap.getHeight()};//el punto donde saldra el boton de flip

        //Mapear los puntos con la matriz
        m.mapPoints(punto_rotar, abajo_derecha);
        // mapPoints accepts the same array as source and destination and transforms the corner in
        // place.
        m.mapPoints(punto_ok, punto_ok);
        m.mapPoints(punto_flip, punto_flip);

        rotar.setVisibility(VISIBLE);
        rotar.setX(punto_rotar[0] - tam_final_botones / 2);
        rotar.setY(punto_rotar[1] - tam_final_botones / 2);

        ok.setVisibility(VISIBLE);
        ok.setX(punto_ok[0] - tam_final_botones / 2);
        ok.setY(punto_ok[1] - tam_final_botones / 2);

        flip.setVisibility(VISIBLE);
        flip.setX(punto_flip[0] - tam_final_botones / 2);
        flip.setY(punto_flip[1] - tam_final_botones / 2);

        Log.d("", "aaa: " + vals[0] + " " + vals[1] + " " + vals[2] + " " + vals[3] + " " + vals[4] + " " + vals[5] + " " + vals[6] + " " + vals[7] + " " + vals[8]);
    }

    /**
     * Drives rotation and scaling from the rotate handle. ACTION_DOWN records the mapped centre,
     * the start positions and the angles. ACTION_MOVE moves the three handles with the finger,
     * rotates the matrix about the centre by the finger's angular travel, and scales it by the
     * change in finger distance. It returns false when nothing is selected or on ACTION_UP, so
     * those events are not consumed.
     */
    private boolean rotarTouch(MotionEvent event) {

        if (layer_seleccionada == null) {
            return false;
        }

        // m refers to the layer's own matrix object, so the postRotate and postScale below change
        // the layer directly.
        Matrix m = layer_seleccionada.matrix;
        float[] vals = new float[9];
        m.getValues(vals);

        //Obtener las coordenadas del evento en este view
        int[] contenedor = new int[]{0, 0};
        limbo.getLocationOnScreen(contenedor);

        // Raw screen coordinates minus limbo's screen position give the touch in limbo's
        // coordinates, and the mapped centre is compared with it in that frame.
        float x = event.getRawX() - contenedor[0];
        float y = event.getRawY() - contenedor[1];

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            //obtenemos el centro de la photo (mejor dicho la matriz)
            float[] centro_foto = new float[]{layer_seleccionada.bitmap.getWidth() / 2, layer_seleccionada.bitmap.getHeight() / 2};

            //obtenemos el punto central de la photo y le aplicamos las transformaciones de la matriz
            m.mapPoints(punto_central, centro_foto);//transformar las coordenadas del centro de la imagen para trabajar con el evento


            //comprobar la distancia del centro de la imagen a la esquina inferior derecha
            float[] esquina_foto = new float[]{layer_seleccionada.bitmap.getWidth(), layer_seleccionada.bitmap.getHeight()};//Esquina inferior derecha y derecha inferior

            m.mapPoints(punto_esquina, esquina_foto);//transformar las coordenadas de la esquina de la imagen para trabajar con el evento

            // This distance is stored but never read.
            distancia_centro = Math.sqrt(Math.pow(punto_central[0] - punto_esquina[0], 2) + Math.pow(punto_central[1] - punto_esquina[1], 2));


            // Raw coordinates are enough here because only differences from this point are used.
            punto_inicial[0] = event.getRawX();
            punto_inicial[1] = event.getRawY();

            pos_inicial_rotar[0] = rotar.getX();
            pos_inicial_rotar[1] = rotar.getY();

            pos_inicial_ok[0] = ok.getX();
            pos_inicial_ok[1] = ok.getY();

            pos_inicial_flip[0] = flip.getX();
            pos_inicial_flip[1] = flip.getY();


            grados_iniciales = -getAngle(layer_seleccionada.matrix);

            // On the down event these offsets are zero, so the handles keep their current
            // positions.
            float difX = event.getRawX() - punto_inicial[0];
            float difY = event.getRawY() - punto_inicial[1];


            rotar.setX(pos_inicial_rotar[0] + difX);
            rotar.setY(pos_inicial_rotar[1] + difY);

            ok.setX(pos_inicial_ok[0] + difX);
            ok.setY(pos_inicial_ok[1] + difY);

            flip.setX(pos_inicial_flip[0] + difX);
            flip.setY(pos_inicial_flip[1] + difY);

            // The touch angle around the mapped centre comes from atan2, taking y before x, and is
            // converted to degrees below.
            float x_1 = x - punto_central[0];
            float y_1 = y - punto_central[1];

            grados_iniciales_evento = Math.toDegrees(Math.atan2(y_1, x_1));

            // getAngle returns the negated rotation, so negating it stores the layer's rotation in
            // degrees at touch-down.
            rotacion_inicial = -getAngle(layer_seleccionada.matrix);


            // Starting distance for the incremental scale applied on ACTION_MOVE.
            separacion_anterior = Math.sqrt(Math.pow(punto_central[0] - x, 2) + Math.pow(punto_central[1] - y, 2));

        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {

            float difX = event.getRawX() - punto_inicial[0];
            float difY = event.getRawY() - punto_inicial[1];


            rotar.setX(pos_inicial_rotar[0] + difX);
            rotar.setY(pos_inicial_rotar[1] + difY);

            ok.setX(pos_inicial_ok[0] + difX);
            ok.setY(pos_inicial_ok[1] + difY);

            flip.setX(pos_inicial_flip[0] + difX);
            flip.setY(pos_inicial_flip[1] + difY);

            float x_1 = x - punto_central[0];
            float y_1 = y - punto_central[1];

            //atan2 nos devuelve en radianes el angulo donde se encuentra el punto, mientras que la rotacion de la matriz usa grados, entonces lo pasamos
            double grados = Math.toDegrees(Math.atan2(y_1, x_1));


            // This value is still negated: grados_actuales is minus the layer's current rotation.
            double grados_actuales = getAngle(layer_seleccionada.matrix);

            //sumamos a los grados actuales de la matriz los grados que se ha movido el touch desde el primer toque
            double grados_aplicar = grados_actuales - (grados_iniciales_evento - grados);


            // The angle applied is the finger's travel since touch-down minus the rotation already
            // added since then. For example, with the layer at 30° and the finger starting at 0°
            // and reaching 20°, 20 is applied. When the finger reaches 25° with the layer now at
            // 50°, 25 − 20 = 5 is applied. getAngle rounds to whole degrees.
            layer_seleccionada.matrix.postRotate((float) (grados_aplicar + rotacion_inicial), punto_central[0], punto_central[1]);

            //Segun la trigonometria, al agrandar el lado del triangulo (catetos),
            //ambos catetos aumentan respecto a su hipotenusa
            //Pitagoras:
            // Sqrt(a^2 + b^2) = c;
            double distancia_i = Math.sqrt(Math.pow(punto_central[0] - x, 2) + Math.pow(punto_central[1] - y, 2));

            // The ratio is to the previous event, not to touch-down: moving from 100 px to 110 px
            // from the centre scales by 1.1, and the next event measures from 110.
            double escala = distancia_i / separacion_anterior;


            // Updating the stored distance makes each scale incremental, so the product over a
            // drag equals the final distance divided by the starting distance.
            separacion_anterior = distancia_i;

            //por cierto, con esta escala trabajaremos el valor absoluto, es decir
            //si partimos con un valor de escala de 1, que equivale a 0 estamos en modo posicion neutra
            // si pasamos a 1.1 significa que la nueva distancia es un 10% mayor que la distancia anterior, es decir se ha agrandado un 10%
            //si pasamos del 1.2 equivale a un aumento del 20% de la distancia
            //por tanto si al 1.2 le quitamos el 1 comprobamos que el valor absoluto del aumento en porcentaje


            layer_seleccionada.matrix.postScale((float) escala, (float) escala, punto_central[0], punto_central[1]);

            // Only the ViewPort is invalidated here; the handles were moved through setX and setY.
            vp.invalidate();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            return false;
        }
        return true;
    }

    public void setSeleccionable(boolean seleccionable) {
        this.seleccionable = seleccionable;
    }

    public void setEliminable(boolean eliminable) {
        this.eliminable = eliminable;
        // Whatever the value, the close handle's image is cleared.
        cerrar.setImageDrawable(null);
    }


    /**
     * Selects l and shows its handles when selection is allowed. A previous selection first has
     * its highlight removed, on both it and l, and the callback hears of l before it is stored.
     * Passing null clears the selection and leaves the handles hidden.
     */
    public void onDoubleTapListener(Layer l) {
        if (!seleccionable) {
            return;
        }
        quitarBotonesSeleccionado();

        if (layer_seleccionada != null) {
            layer_seleccionada.desSeleccionar();
            l.desSeleccionar();
            vp.postInvalidate();
        }

        if (onLayerSelected != null) {
            onLayerSelected.onLayerSelected(l);
        }

        layer_seleccionada = l;

        if (layer_seleccionada != null) {
            // The static colours and 5f are handed to Layer.seleccionar.
            layer_seleccionada.seleccionar(color_fondo, 5f, color_linea);
        }
        actualizarBotonesSeleccionado();

    }

    public Layer getLayerAt(int index) {
        return vp.getLayerAt(index);
    }

    public int getNumLayers() {
        return vp.getNumLayers();
    }

    public boolean isLayerSelected(Layer layer) {
        return vp.isLayerSelected(layer);
    }

    public Layer getLayerSeleccionada() {
        // Reads the ViewPort's field, which is separate from the layer_seleccionada kept by this
        // view.
        return vp.layer_seleccionada;
    }


    public void setOnLayerSelected(OnLayerSelected onLayerSelected) {
        this.onLayerSelected = onLayerSelected;
    }

    /**
     * For a matrix made of a rotation θ and a positive uniform scale s, MSCALE_X is s·cos θ and
     * MSKEW_X is −s·sin θ. atan2 therefore yields −θ, which is converted to degrees and rounded;
     * for example, a 30° rotation returns −30.
     */
    private double getAngle(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        return Math.round(Math.atan2(values[Matrix.MSKEW_X], values[Matrix.MSCALE_X]) * (180 / Math.PI));
    }

    /**
     * Hides all four handles and parks them at (−100, −100); the constructors used −1000.
     */
    public void quitarBotonesSeleccionado() {
        cerrar.setVisibility(GONE);
        rotar.setVisibility(GONE);
        ok.setVisibility(GONE);
        flip.setVisibility(GONE);

        cerrar.setY(-100);
        cerrar.setX(-100);

        rotar.setY(-100);
        rotar.setX(-100);

        ok.setX(-100);
        ok.setY(-100);

        flip.setX(-100);
        flip.setY(-100);
    }


    public void setLayerSeleccionada(Layer layer) {
        // Sets only the ViewPort's selection; this view's layer_seleccionada and its handles are
        // unchanged.
        vp.setLayerSeleccionada(layer);
    }

    public void setBringLayersToFront(Boolean bringLayersToFront) {
        vp.setBringLayersToFront(bringLayersToFront);
    }

    public void voltear() {
        vp.voltear();
    }

    public void addLayer(Context context, Bitmap b, int x, int y) {
        vp.addLayer(context, b, x, y);
    }

    public void addLayerUndeleteable(Context context, Bitmap b, int x, int y) {
        vp.addLayerUndeleteable(context, b, x, y);
    }

    public void addLayer(Context context, Bitmap b, int x, int y, String name) {
        vp.addLayer(context, b, x, y, name);
    }

    public void addLayer(Context context, Bitmap b, String name) {
        vp.addLayer(context, b, name);
    }

    public void addLayer(Context context, Bitmap b, int x, int y, int immutableColor) {
        vp.addLayer(context, b, x, y, immutableColor);
    }

    public void addSavedLayerSticker(Context context, Bitmap b, int x, int y, float[] values, int replaceColor) {
        vp.addSavedLayerSticker(context, b, x, y, values, replaceColor);
    }

    public void addSavedLayerPhoto(Context context, Bitmap b, int x, int y, float[] values, String maskName) {
        vp.addSavedLayerPhoto(context, b, x, y, values, maskName);
    }

    public void addSavedLayerText(Context context, Bitmap b, float[] values, String text) {
        vp.addSavedLayerText(context, b, values, text);
    }

    public void addLayer(Context context, Bitmap b, int x, int y, int screenWidth, int screenHeight) {
        vp.addLayer(context, b, x, y, screenWidth, screenHeight);
    }

    public void addLayerFullScreen(Context context, Bitmap b) {
        vp.addLayerFullScreen(context, b);
    }

    public void addLayerFillCenter(Context context, Bitmap b, ViewGroup parent) {
        vp.addLayerFillCenter(context, b, parent);
    }

    public Layer addLayer(Context context, Bitmap b) {
        // The only addLayer overload here that returns the created Layer.
        return vp.addLayer(context, b);
    }


    public void removeLayer(Layer l) {
        vp.removeLayer(l);
    }

    @Override
    public void invalidate() {
        // Invalidating this view also invalidates vp so the layers redraw; desseleccionar relies
        // on this.
        super.invalidate();
        vp.invalidate();
    }

    public void seleccionar(Layer layer) {
        // Follows the same path as a double tap, including the seleccionable check and the
        // callback.
        onDoubleTapListener(layer);
    }

    @Override
    public void invalidate(int l, int t, int r, int b) {
        // The region form forwards the same rectangle to vp.
        super.invalidate(l, t, r, b);
        vp.invalidate(l, t, r, b);
    }
}
