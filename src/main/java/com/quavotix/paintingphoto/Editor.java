/*
 * Runs the photo-painting editor screen. After the first layout, two In_DrawViewPort layers are
 * created: dvp, for drawing, moving and text, inside contenedor, and dvp_foto, for a picked photo,
 * inside contenedor_foto. The launching intent either sets a drawable background or opens the
 * media picker at once, and onActivityResult decodes the chosen file into dvp_foto. Two horizontal
 * RecyclerViews offer pencil colours and frames, a touch bar sets the stroke size, and the toolbar
 * buttons forward to dvp. Save and share pass contenedor_guardar to GuardarImagen. Both viewports
 * are null until inicializar runs, so every handler that touches dvp depends on that first layout.
 */
package com.quavotix.paintingphoto;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ads.server.toptrendingapps.CommonAds;
import com.dmcbig.mediapicker.PickerActivity;
import com.dmcbig.mediapicker.entity.Media;

import java.util.ArrayList;

public class Editor extends Activity
{
    /**
     * Holds dvp once inicializar has run; its width also drives getTamanyoTrazo.
     */
    FrameLayout contenedor;
    /**
     * Holds dvp_foto, the layer where picked photos are placed.
     */
    FrameLayout contenedor_foto;

    /**
     * Drawing layer; null until inicializar runs, so any handler using it needs the layout pass to
     * have finished first.
     */
    In_DrawViewPort dvp;
    In_DrawViewPort dvp_foto;
    /**
     * Count of frame thumbnails listed; drawables minimarco0 to minimarco30 and marco0 to marco30
     * must exist for every position.
     */
    private final int NUM_MARCOS = 31;

    /**
     * Activities need a public no-argument constructor so the system can create them.
     */
    public Editor()
    {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        /* CONFIGURAR LA ACTIVIDAD PARA QUE SE PONGA A PANTALLA COMPLETA */
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);     //<--- FULL SCREEN

        /* CARGAR LA ACTIVIDAD CON EL LAYOUT CORRESPONDIENTE */
        super.onCreate(savedInstanceState);
        // The window features above come before setContentView, because requestWindowFeature may
        // not be called once content has been added.
        setContentView(R.layout.editor_nuevo);

        CommonAds.mostrarInterstitial("1", this);
        CommonAds.mostrarBanner(findViewById(R.id.banner), "1", this, this);

        /* ASIGNACIÓN DE COMPONENTES A SUS VARIABLES CORRESPONDIENTES */
        contenedor = findViewById(R.id.contenedor);
        // The viewports cannot be built yet, because their containers have no size until layout
        // completes.
        contenedor_foto = findViewById(R.id.contenedor_foto);

        /* PARA INICIALIZAR LA ACTIVIDAD ESPERAMOS A QUE EL LAYOUT ESTÉ COMPLETADO */
        contenedor.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // Global layout fires on every layout pass, so the listener removes itself first;
                // otherwise each pass would build and add another pair of viewports.
                contenedor.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                inicializar();
            }
        });

        /* CARGAR LA FUNCIONALIDAD DE LOS COMPONENTES */
        cargarFuncionalidadColores();
        // Registers its own layout listener that reads dvp, which relies on inicializar having run
        // before it.
        cargarFuncionalidadBarraGrosor();
        findViewById(R.id.mover).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Switches dvp to moving layers instead of drawing.
                dvp.activarModoMover();
            }
        });
        findViewById(R.id.deshacer).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dvp.deshacer();
            }
        });
        findViewById(R.id.trazo).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                View popup_barras = findViewById(R.id.popup_barras);
                // Reapplies the selected colour to dvp every time the stroke popup is toggled,
                // whether it opens or closes.
                dvp.setColor(colores[indice_color_seleccionado]);
                if(popup_barras.getVisibility() == View.VISIBLE)
                {
                    popup_barras.setVisibility(View.GONE);
                }
                else
                {
                    popup_barras.setVisibility(View.VISIBLE);
                }
            }
        });
        findViewById(R.id.texto).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dvp.texto_mostrarOcultar();
            }
        });
        findViewById(R.id.papelera).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Clearing is destructive, so it waits for a yes in this dialog; no simply
                // dismisses it.
                AlertDialog.Builder builder = new AlertDialog.Builder(Editor.this, R.style.Theme_AppCompat_Dialog);
                builder.setMessage(R.string.borrar)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialogo1, int id)
                            {
                                // Clearing removes every layer of dvp and dvp_foto, so the last
                                // picked photo is added back to dvp_foto, where photos live.
                                dvp.papelera();
                                // foto_cargada stays null in background mode or when no photo
                                // decoded, and then dvp_foto is left as it is.
                                if(foto_cargada != null)
                                {
                                    dvp_foto.papelera();
                                    dvp_foto.addLayerFillCenter(foto_cargada);
                                }
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialogo1, int id)
                            {

                            }
                        })
                ;
                builder.create().show();

            }
        });

        // Fills the frame list once; the marcos button below only shows its popup.
        cargarFuncionalidadMarcos();

        findViewById(R.id.marcos).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                findViewById(R.id.popup_marcos).setVisibility(View.VISIBLE);
                // Opening the frame list also leaves drawing mode, so touches on dvp move layers
                // instead of painting.
                dvp.activarModoMover();
            }
        });

        findViewById(R.id.guardar).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Both layers are deselected before contenedor_guardar is handed over, so no layer
                // remains selected when the view is captured.
                dvp.desseleccionarViewPorts();
                dvp_foto.desseleccionarViewPorts();
                GuardarImagen.guardar(findViewById(R.id.contenedor_guardar), R.layout.cargando, Editor.this, new GuardadoCompletado()
                {
                    @Override
                    public void guardadoCompletado(String archivo)
                    {
                        // Runs only after GuardarImagen reports the saved file; the path itself is
                        // not used here.
                        CommonAds.showRateUsOrShowInterstitial("1", Editor.this);
                    }
                });
            }
        });


        /* FUNCIONALIDAD DEL BOTÓN DE COMPARTIR IMAGEN */
        findViewById(R.id.compartir).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Same deselection as in save, for the same reason, before the image is shared.
                dvp.desseleccionarViewPorts();
                dvp_foto.desseleccionarViewPorts();
                GuardarImagen.compartir(findViewById(R.id.contenedor_guardar), getString(R.string.app_name), R.layout.cargando, Editor.this, new GuardadoCompletado()
                {
                    @Override
                    public void guardadoCompletado(String archivo)
                    {
                        CommonAds.showRateUsOrShowInterstitial("1", Editor.this);
                    }
                });
            }
        });

        // Tapping the popup's own area closes it.
        findViewById(R.id.popup_marcos).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                findViewById(R.id.popup_marcos).setVisibility(View.GONE);
                restaurarMenu();
            }
        });

        findViewById(R.id.anyadirFoto).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // An empty default list means the picker opens with nothing preselected.
                ArrayList<Media> select = new ArrayList<>();

                Intent intent = new Intent(Editor.this, PickerActivity.class);
                // Differs from the select_mode 100 used when the editor opens in mediapicker mode;
                // both results arrive under the same request code.
                intent.putExtra("select_mode", 101);
                // 188743680 equals 180 × 1024 × 1024.
                long maxSize = 188743680L;
                intent.putExtra("max_select_size", maxSize);
                // One item at a time, so the loop in onActivityResult normally sees a single
                // photo.
                intent.putExtra("max_select_count", 1);
                intent.putExtra("default_list", select);
                // Request code 200 is the one onActivityResult checks.
                startActivityForResult(intent, 200);
            }
        });

    }

    /**
     * Written to and read from the instance-state bundle under the key ci.
     */
    CargarImagen ci;
    RecyclerView.Adapter mAdapter_marcos;

    /**
     * Hides the frame popup; also called when any activity result arrives.
     */
    public void restaurarMenu()
    {
        findViewById(R.id.popup_marcos).setVisibility(View.GONE);
    }

    public void cargarFuncionalidadMarcos()
    {
        /* -- ESTO ES PARA EL RECYCLER VIEW -- */
        RecyclerView recyclerView;
        RecyclerView.LayoutManager layoutManager;

        /* ASIGNAMOS A LA VARIABLE recyclerView el recycler que hay en NUESTRO LAYOUT */
        recyclerView = findViewById(R.id.rv_marcos);
        // Item content changes never resize the RecyclerView, so it can skip relayout on adapter
        // updates.
        recyclerView.setHasFixedSize(true);

        /* ASIGNAMOS EL MODO DE MANEJADOR DE LAYOUT SE TRATA DE UNA LISTA ASÍ QUE LE DAMOS UN LinearLayoutManager */
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);

        mAdapter_marcos = new RecyclerView.Adapter()
        {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int tipo)
            {
                FrameLayout padre = new FrameLayout(Editor.this);
                // Every holder wraps a FrameLayout, which the cast in MyViewHolder depends on.
                return new MyViewHolder(padre);
            }

            @Override
            public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder viewHolder, final int posicion)
            {
                MyViewHolder miHolder = (MyViewHolder) viewHolder;
                // Holders are recycled, so the old thumbnail is removed before a new one is built;
                // otherwise thumbnails would stack up.
                miHolder.padre.removeAllViews();

                FrameLayout fl = new FrameLayout(Editor.this);

                ImageView imagen = new ImageView(Editor.this);
                FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
                int tam = getResources().getDimensionPixelSize(R.dimen.tam4);
                flp.setMargins(tam, tam, tam, tam);
                imagen.setLayoutParams(flp);

                // The thumbnail is found by name: position 7 loads drawable minimarco7.
                final int id = getResources().getIdentifier("minimarco" + posicion, "drawable", getPackageName());
                imagen.setImageResource(id);
                imagen.setAdjustViewBounds(true);
                fl.addView(imagen);

                miHolder.padre.addView(fl);

                // A click sets the full frame for this position on the R.id.marco ImageView.
                fl.setOnClickListener(new View.OnClickListener()
                {
                    // Copy of the bound position, set through setIndice, because posicion cannot
                    // be read from the anonymous class at click time.
                    int indice;

                    @Override
                    public void onClick(View v)
                    {
                        ImageView marco = Editor.this.findViewById(R.id.marco);
                        // Looked up at click time: indice 7 shows drawable marco7.
                        int id = getResources().getIdentifier("marco" + indice, "drawable", getPackageName());
                        marco.setImageResource(id);
                    }

                    // Returns the listener itself so it can be set up and passed to
                    // setOnClickListener in one expression.
                    public View.OnClickListener setIndice(int indice)
                    {
                        this.indice = indice;
                        return this;
                    }
                }.setIndice(posicion));
            }

            @Override
            public int getItemCount()
            {
                return NUM_MARCOS;
            }
        };

        recyclerView.setAdapter(mAdapter_marcos);

    }

    /**
     * Integer division first, so the width is truncated to a step of 200 px. For example, width
     * 1080 gives 1080 / 200 = 5, and with tamanyo 1 the result is 5 × 2 = 10. Any width under 200
     * gives 0.
     */
    public float getTamanyoTrazo()
    {
        return ( contenedor.getWidth() / 200 ) * (tamanyo+1);
    }

    /**
     * Multiplier input for getTamanyoTrazo; starts at 1.
     */
    int tamanyo = 1;

    public void cargarFuncionalidadBarraGrosor()
    {
        // Bar that sets the stroke size at 30 px per unit of dvp's stroke size, in both
        // directions.
        final View barra = findViewById(R.id.barra_padre);

        barra.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {

                // Runs once, because the bar only needs to be measured the first time.
                barra.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(barra.getWidth(), FrameLayout.LayoutParams.MATCH_PARENT);
                // The track background is sized to the bar's measured width.
                findViewById(R.id.barra_relleno).setLayoutParams(flp);


                // Truncates dvp's current stroke size to a whole number: 4.7 becomes 4, so the
                // fill starts at 4 × 30 = 120 px.
                int tamanyo_userData = (int) dvp.tamanyoTrazo;

                int x = tamanyo_userData * 30;
                FrameLayout.LayoutParams flp1 = new FrameLayout.LayoutParams(x, FrameLayout.LayoutParams.MATCH_PARENT);
                findViewById(R.id.contenedor_relleno).setLayoutParams(flp1);

                View bola = findViewById(R.id.barra_bola);
                // Centres the knob on the end of the fill.
                bola.setX(x - bola.getWidth() / 2);

                barra.setOnTouchListener(new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        // The touch x is clamped to the bar, for the fill and the stroke size;
                        // the knob is also kept inside the bar.
                        int x = Math.min(Math.max(0, (int) event.getX()), barra.getWidth());
                        FrameLayout.LayoutParams flp1 = new FrameLayout.LayoutParams(x, FrameLayout.LayoutParams.MATCH_PARENT);
                        // The fill follows the finger on every touch event, not only on release.
                        findViewById(R.id.contenedor_relleno).setLayoutParams(flp1);

                        View bola = findViewById(R.id.barra_bola);
                        bola.setX(Math.min(Math.max(0, x - bola.getWidth() / 2), barra.getWidth() - bola.getWidth()));

                        // The stroke size is committed only when the finger lifts, so dragging
                        // changes only the bar. For example, x = 150 gives 150 / 30 = 5.0.
                        if(event.getAction() == MotionEvent.ACTION_UP)
                        {
                            dvp.setTamanyoTrazo(x * 1f / 30);
                        }

                        // Consuming the down event keeps the move and up events coming to this
                        // listener.
                        return true;
                    }
                });

                // The popup stays visible until the bar's width has been read here; after that the
                // trazo button toggles it.
                findViewById(R.id.popup_barras).setVisibility(View.GONE);
            }
        });

    }

    /**
     * Colours as "#rrggbb" strings, which Color.parseColor accepts; the array index is the list
     * position and the value of indice_color_seleccionado. Index 0 is black, the starting colour.
     */
    String colores[] = new String[]{
            "#000000", "#ffffff", "#d2d2d2", "#878787", "#545454",
            "#541747", "#87003e", "#bb0035", "#f34621", "#f34621",
            "#d0df26", "#a0df26", "#4fcc3e", "#2bd0a3", "#2bb7d0",
            "#137fcb", "#293b94", "#441bad", "#7d45ef", "#b35ffa",
            "#e65ffa", "#f350a1", "#f42853",
            "#f1eedf", "#fff5c2", "#ffec8a", "#f3d952", "#f0cb0e",
            "#c7a700",
            "#f1e0cd", "#f1d3b4", "#f4c697", "#edab67", "#f69e44",
            "#f47b00",
            "#fce5e0", "#f8cac0", "#f6a695", "#f97f65", "#ff5f3d",
            "#e03a17",
            "#f5ccd3", "#f8b6c1", "#ed91a0", "#e16d80", "#e24a63",
            "#d12541",
            "#f3cbe3", "#eda5d0", "#d978b2", "#cc529b", "#b83684",
            "#a50666",
            "#decee4", "#d3b5de", "#b997c5", "#b07dc2", "#9454aa",
            "#712d89",
            "#d8d0e9", "#c1b4dd", "#a28fcc", "#7d62bb", "#5b3f9d",
            "#35235e",
            "#d0d9e9", "#b2c3e2", "#85a0d0", "#4b72b7", "#2a549e",
            "#1a315b",
            "#d0e9e5", "#b4ded7", "#84bab1", "#5c9c91", "#317f72",
            "#14564b",
            "#d1e9d0", "#b8e2b7", "#8bc789", "#60a55d", "#3b7c38",
            "#1d421c",
            "#ede7de", "#d4cdc2", "#bbaf9c", "#8b8070", "#675b4b",
            "#352e26",
            "#541747", "#87003e", "#bb0035", "#f34621", "#f34621", "#d0df26", "#a0df26", "#4fcc3e", "#2bd0a3", "#2bb7d0", "#137fcb", "#293b94", "#441bad", "#7d45ef", "#b35ffa", "#e65ffa", "#f350a1", "#f42853"
    };

    RecyclerView.Adapter mAdapter;
    /**
     * Position of the active pencil in colores; 0 until a pencil is tapped.
     */
    int indice_color_seleccionado = 0;
    public void cargarFuncionalidadColores()
    {
        /* -- ESTO ES PARA EL RECYCLER VIEW -- */
        RecyclerView recyclerView;
        RecyclerView.LayoutManager layoutManager;

        /* ASIGNAMOS A LA VARIABLE recyclerView EL RECYCLER QUE HAY EN NUESTRO LAYOUT */
        recyclerView = findViewById(R.id.rv_colores);
        recyclerView.setHasFixedSize(true);

        /* ASIGNAMOS EL MODO DE MANEJADOR DE LAYOUT SE TRATA DE UNA LISTA ASÍ QUE LE DAMOS UN LinearLayoutManager */
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);

        mAdapter = new RecyclerView.Adapter()
        {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int tipo)
            {
                FrameLayout padre = new FrameLayout(Editor.this);
                return new MyViewHolder(padre);
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int posicion)
            {
                MyViewHolder miHolder = (MyViewHolder) viewHolder;
                // Recycled holders are emptied before the pencil layers are rebuilt.
                miHolder.padre.removeAllViews();

                FrameLayout fl = new FrameLayout(Editor.this);

                ImageView lapiz = new ImageView(Editor.this);
                FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
                lapiz.setLayoutParams(flp);
                lapiz.setImageResource(R.drawable.lapiz_base);
                // The same grey pencil drawable is tinted per position, so one image serves every
                // colour.
                int color = Color.parseColor(colores[posicion]);
                lapiz.setColorFilter(color);
                lapiz.setAdjustViewBounds(true);
                fl.addView(lapiz);

                ImageView sombra = new ImageView(Editor.this);
                sombra.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
                sombra.setImageResource(R.drawable.lapiz_sombra);
                sombra.setAdjustViewBounds(true);
                // The shadow is added after the tinted base, so it draws on top without being
                // tinted.
                fl.addView(sombra);



                // Every pencil except the selected one gets a cap on top, so the selected one
                // stands out by being uncapped.
                if(indice_color_seleccionado != posicion)
                {
                    ImageView tapa = new ImageView(Editor.this);
                    tapa.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    tapa.setAdjustViewBounds(true);
                    tapa.setImageResource(R.drawable.tapa_lapiz_completa);
                    fl.addView(tapa);
                }


                miHolder.padre.addView(fl);

                fl.setOnClickListener(new View.OnClickListener()
                {
                    int indice;

                    @Override
                    public void onClick(View v)
                    {
                        // The index changes before notifyDataSetChanged, so every item rebinds and
                        // the cap moves from the old pencil to the new one.
                        indice_color_seleccionado = indice;
                        mAdapter.notifyDataSetChanged();

                        // Sends the same colour string that the list shows to dvp.
                        dvp.setColor(colores[indice]);
                    }

                    public View.OnClickListener setIndice(int indice)
                    {
                        this.indice = indice;
                        return this;
                    }
                }.setIndice(posicion));

            }

            @Override
            public int getItemCount()
            {
                // The list length follows the array, so adding a colour needs no other change.
                return colores.length;
            }
        };

        recyclerView.setAdapter(mAdapter);
    }

    /**
     * Last photo that decoded successfully; the delete action adds it back to dvp_foto after
     * clearing.
     */
    Bitmap foto_cargada = null;

    /**
     * Called once from the first layout pass, after the containers have sizes; later code divides
     * by dvp_foto's width and height.
     */
    public void inicializar()
    {
        // Both layers get the same three drawable resources.
        dvp_foto = new In_DrawViewPort(this, R.drawable.edit_aceptar, R.drawable.edit_rotar, R.drawable.edit_borrar);
        dvp = new In_DrawViewPort(this, R.drawable.edit_aceptar, R.drawable.edit_rotar, R.drawable.edit_borrar);

        dvp.setDrawableAnyadirTexto(R.drawable.edit_aceptar);

        // Only dvp gets fonts; the text button works on dvp.
        dvp.addFuente("fuente1.otf");
        dvp.addFuente("fuente2.otf");
        dvp.addFuente("fuente3.otf");
        dvp.addFuente("fuente4.otf");
        dvp.addFuente("fuente5.otf");
        dvp.addFuente("fuente6.otf");
        dvp.addFuente("fuente7.otf");
        dvp.addFuente("fuente8.otf");

        contenedor.addView(dvp);
        contenedor_foto.addView(dvp_foto);

        // The launching intent must carry extras with a non-null modo string; otherwise this line
        // throws.
        String modo = getIntent().getExtras().getString("modo");
        if(!modo.equals("mediapicker"))
        {
            int fondo = getIntent().getExtras().getInt("fondo");
            // A background is chosen by number: fondo 3 loads drawable image3 as the background of
            // contenedor_guardar.
            findViewById(R.id.contenedor_guardar).setBackgroundResource(getResources().getIdentifier("image" + fondo, "drawable", getPackageName()));
        }
        else
        {
            ArrayList<Media> select = new ArrayList<>();

            Intent intent = new Intent(Editor.this, PickerActivity.class);
            intent.putExtra("select_mode", 100);
            long maxSize = 188743680L;
            intent.putExtra("max_select_size", maxSize);
            intent.putExtra("max_select_count", 1);
            intent.putExtra("default_list", select);
            // Uses the same request code as the add-photo button, so both results go through the
            // same path in onActivityResult.
            startActivityForResult(intent, 200);
        }

        // ASIGNACIÓN EL COLOR SELECCIONADO
        dvp.setColor(colores[indice_color_seleccionado]);


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Any return from another activity also closes the frame popup.
        restaurarMenu();

        // Only request 200 with this picker result code counts as a pick; a cancel or anything
        // else shows the error toast.
        if (requestCode == 200 && resultCode == 19901026)
        {
            ArrayList<Media> select = data.getParcelableArrayListExtra("select_result");
            if (select != null)
            {
                for (Media media : select)
                {
                    // The photo is decoded no larger than needed to fill the viewport, in steps
                    // of whole sample sizes, so a camera photo does not run out of memory.
                    BitmapFactory.Options opciones = new BitmapFactory.Options();
                    opciones.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(media.path, opciones);
                    // Integer ratio of photo size to viewport size, rounded down. A 4000×3000
                    // photo in a 1000×800 viewport gives max(4, 3) = 4. A photo smaller than the
                    // viewport gives 0, which the decoder treats as 1. dvp_foto must already have
                    // a non-zero size here.
                    opciones.inSampleSize = Math.max(opciones.outWidth / dvp_foto.getWidth(), opciones.outHeight / dvp_foto.getHeight());
                    opciones.inJustDecodeBounds = false;
                    Bitmap foto = BitmapFactory.decodeFile(media.path, opciones);
                    // A file the decoder cannot read returns null; it is reported and skipped, and
                    // the previous foto_cargada is kept.
                    if (foto == null)
                    {
                        Toast.makeText(Editor.this, "Error loading image", Toast.LENGTH_LONG).show();
                        continue;
                    }
                    // Each new photo is added as another layer, and foto_cargada tracks only the
                    // latest one.
                    foto_cargada = foto;
                    dvp_foto.addLayerFillCenter(foto_cargada);
                }
            }
        }
        else
        {
            Toast.makeText(Editor.this, "Error loading image", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed()
    {
        // Leaving needs confirmation; no just closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(Editor.this, R.style.Theme_AppCompat_Dialog);
        builder.setMessage(R.string.salir)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialogo1, int id)
                    {
                        /* VUELVO A LA ACTIVIDAD SPLASH */
                        Intent intent = new Intent(Editor.this, Splash.class);
                        // Opens Splash before finishing, so the user lands there instead of on the
                        // previous screen.
                        startActivity(intent);

                        /* FINALIZAR */
                        Editor.this.finish();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialogo1, int id)
                    {

                    }
                });


        builder.create().show();
    }
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // ci is written only when it is set, so the restore below checks for the key first.
        if (ci != null)
            outState.putParcelable("ci", ci);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        // Without a saved ci, the field keeps its current value.
        if (savedInstanceState.containsKey("ci"))
            ci = savedInstanceState.getParcelable("ci");
    }

    /**
     * Shared by both adapters; each holder keeps its root FrameLayout as padre, which is refilled
     * on every bind.
     */
    class MyViewHolder extends RecyclerView.ViewHolder
    {
        FrameLayout padre;

        public MyViewHolder(@NonNull View itemView)
        {
            super(itemView);
            // The cast holds because both onCreateViewHolder methods pass a FrameLayout.
            padre = (FrameLayout) itemView;
        }
    }
}
