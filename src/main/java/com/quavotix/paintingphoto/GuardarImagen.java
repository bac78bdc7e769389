/*
 * Saves what a view shows as an image file and can hand that file to a share chooser. The static
 * guardar path first adds an overlay, inflated from a given layout, over the activity's content so
 * taps don't reach the screen while saving. It then captures the view on the UI thread and crops
 * away its fully transparent margins. A background thread writes the file into a folder named
 * after the app and registers it with the media scanner. It then posts the caller's callback with
 * the file path, and after that removes the overlay and shows a toast. compartir chains onto that
 * callback to build the share intent.
 */
package com.quavotix.paintingphoto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class GuardarImagen {
    public static final int TYPE_JPEG = 1;
    public static final int TYPE_PNG = 0;
    String RUTA_FOTOS = null;
    CharSequence textOK = "Saved";
    CharSequence textKO = "Error";
    Toast toastOK;
    Toast toastKO;
    Activity mContext;
    Bitmap imagenGuardar;
    View vistaGuardar;
    static boolean fondoBlanco;
    GuardadoCompletado gc;


    public GuardarImagen(Bitmap imagenGuardar, String rutaFotos, Activity context)
    {
        this.imagenGuardar=imagenGuardar;
        this.mContext = context;
        // The path is the external storage root plus the given folder name; mkdir creates only
        // that last folder, so it needs its parent to exist.
        RUTA_FOTOS =  Environment.getExternalStorageDirectory().getPath() + "/" + rutaFotos;
        File f = new File(RUTA_FOTOS);
        if(!f.exists())
            f.mkdir();
    }

    /**
     * The flag is static, so setting it through any instance changes it for every instance.
     */
    public void setFondoBlanco(boolean nuevoValor)
    {
        GuardarImagen.fondoBlanco=nuevoValor;
    }

    public Bitmap getFinalBitmap()
    {
        return imagenGuardar;
    }

    /**
     * An empty name makes the save use a timestamped file name.
     */
    public static void guardar(View vista, int layout_n, Activity activity, GuardadoCompletado gc)
    {
        guardar(vista,  "",  layout_n,activity,  gc);
    }

    public static void guardar(View vista, String nombre_imagen, int layout_n, Activity activity, GuardadoCompletado gc)
    {
        // A call without a format saves as JPEG.
        guardar(vista, nombre_imagen, TYPE_JPEG, layout_n, activity,  gc);
    }

    public static void guardar(View vista, String nombre_imagen, int formato, int layout_n, Activity activity, GuardadoCompletado gc)
    {

        //siempre hay que poner una vista superior para que este clic no se quede "enganchado"
        ViewGroup r= activity.findViewById(android.R.id.content);
        LayoutInflater li = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false, so the overlay gets layout params from the content frame but is
        // only added by the explicit addView below.
        View nuevaVista=li.inflate(layout_n,r, false);
        // The empty click listener makes the overlay clickable, so it takes the taps that would
        // otherwise reach the views beneath it.
        nuevaVista.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        nuevaVista.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View vTouch, MotionEvent event) {
                // Returning false leaves the event to the view's normal handling, so the click
                // listener above still consumes it.
                return false;
            }
        });

        r.addView(nuevaVista);
        r.postInvalidate();

        // The view is drawn here, on the UI thread, which the view's own drawing must not race.
        final Bitmap captura = getBitmapFromView(vista);

        // The cropping, file writing and media scan run off the UI thread; the callback and
        // overlay removal are posted back to it.
        new Thread(new Runnable() {
            // An anonymous Runnable cannot take constructor arguments, so these fields are filled
            // by sets before start.
            String nombre;
            int formato;
            View vista_padre;
            View vista_guardar;
            GuardadoCompletado gc;
            @Override
            public void run() {
                boolean error=true;
                try {
                    // If the capture is entirely transparent this gives null; compress then
                    // throws, and the generic catch turns that into the error toast.
                    Bitmap finalBitmap = cropBitmapTransparency(captura);


                    // The folder comes from the app_name string and the captured view's activity,
                    // not from the constructor's path.
                    Activity mContext=(Activity) vista_guardar.getContext();
                    String rutaFotos=Environment.getExternalStorageDirectory().getPath() + "/" + mContext.getString(R.string.app_name);
                    File f = new File(rutaFotos);
                    if(!f.exists())
                        f.mkdir();

                    File imagenPrivada=null;
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    // Only TYPE_PNG gives PNG, and any other value gives JPEG; the file's extension
                    // and the scan's type follow it.
                    String extension = formato==TYPE_PNG ? ".png" : ".jpg";
                    if(formato==TYPE_PNG)
                        finalBitmap.compress(Bitmap.CompressFormat.PNG, 95, bytes);
                    else
                        finalBitmap.compress(Bitmap.CompressFormat.JPEG, 95, bytes);
                    String rutaCompleta;
                    // An empty name gives a name like saved_<current millis>.jpg; a null name
                    // throws and ends in the error branch.
                    if(nombre.equals(""))
                        rutaCompleta=rutaFotos + File.separator + "saved_"+ System.currentTimeMillis() + extension;
                    else
                        rutaCompleta=rutaFotos + File.separator + nombre + extension;

                    imagenPrivada=new File(rutaCompleta);
                    // If the file already exists, createNewFile returns false and the stream below
                    // overwrites it, so a repeated name replaces the old image.
                    imagenPrivada.createNewFile();

                    //escribir en memoria
                    try (FileOutputStream fos = new FileOutputStream(imagenPrivada)) {
                        fos.write(bytes.toByteArray());
                    }

                    // The scan adds the file to the media store so galleries can list it; nothing
                    // waits for it to finish.
                    MediaScannerConnection.scanFile(mContext, new String[]{rutaCompleta}, new String[]{formato==TYPE_PNG ? "image/png" : "image/jpeg"},
                            new MediaScannerConnection.OnScanCompletedListener() {
                                public void onScanCompleted(String path, Uri uri) {
                                }
                            });

                    // This is posted before the overlay removal below, so on the UI thread the
                    // callback runs before the overlay goes and the toast appears.
                    if(this.gc!=null) {
                        mContext.runOnUiThread(new Runnable() {
                            String res;
                            @Override
                            public void run() {
                                gc.guardadoCompletado(res);
                            }
                            public Runnable setRes(String res)
                            {
                                this.res=res;
                                return this;
                            }
                        }.setRes(rutaCompleta));
                    }

                    error = false;

                } catch (IOException e) {
                    e.printStackTrace();
                }
                catch(Exception e) {
                    e.printStackTrace();
                }

                // On both outcomes the overlay is removed from its parent; only the toast text
                // differs.
                if(!error) {
                    ((Activity) vista_padre.getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((ViewGroup)vista_padre.getParent()).removeView(vista_padre);
                            Toast.makeText(vista_padre.getContext(), "Image Saved!", Toast.LENGTH_LONG).show();
                        }
                    });
                }else {
                    ((Activity) vista_padre.getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((ViewGroup)vista_padre.getParent()).removeView(vista_padre);
                            Toast.makeText(vista_padre.getContext(), "Error saving the image.", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }

            // Returns this so the filled Runnable can be passed straight to the Thread
            // constructor.
            public Runnable sets(int formato, String nombre, View vista_padre, View vista_guardar, GuardadoCompletado gc) {
                this.formato=formato;
                this.nombre=nombre;
                this.vista_padre=vista_padre;
                this.vista_guardar=vista_guardar;
                this.gc=gc;
                return this;
            }
        }.sets(formato, nombre_imagen,  nuevaVista,vista, gc)).start();
    }

    /**
     * Its int is passed to the overload whose int is the overlay layout, so the share goes through
     * that overload's JPEG default.
     */
    public static void compartir(View vista, String nombre_imagen, int type, Activity activity, GuardadoCompletado gc)
    {

    // This callback is posted to the UI thread by guardar, which lets it start the chooser
    // activity directly.
    guardar(vista, nombre_imagen, type, activity, new GuardadoCompletado(){

        Activity activity;
        GuardadoCompletado guardComp;
        @Override
        public void guardadoCompletado(String ruta) {

            try
            {
                Uri photoURI;
                // From Android N on, a content URI from FileProvider is used; it needs a provider
                // declared with this authority, otherwise getUriForFile throws and the catch shows
                // the error toast.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    File f=new File(ruta);
                    photoURI = FileProvider.getUriForFile(activity,
                            "com.quavotix.paintingphoto.provider",
                            f);
                }else
                {
                    photoURI=Uri.parse("file://"+ruta);
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/jpeg");
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                share.putExtra(Intent.EXTRA_STREAM, photoURI);
                activity.startActivity(Intent.createChooser(share, "Share"));

                if(guardComp!=null)
                {
                    // The caller gets the saved file's path, on every version.
                    guardComp.guardadoCompletado(ruta);
                }
            }catch(Exception ex)
            {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, "Error 47", Toast.LENGTH_LONG).show();
                    }
                });
            }

        }
        // Stores the activity and the caller's callback, then returns this so the object can be
        // passed inline to guardar.
        public GuardadoCompletado setActivity(Activity activity, GuardadoCompletado gc)
        {
            this.guardComp=gc;
            this.activity = activity;
            return this;
        }
    }.setActivity(activity, gc));

    }

    /**
     * Turns on the view's drawing cache, builds it, copies it into a new bitmap, then turns the
     * cache off again.
     */
    public static Bitmap getBitmapFromView(View view) {

        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache(true);
        // The copy is made while the cache is still enabled, because disabling it drops the cached
        // bitmap.
        Bitmap b = Bitmap.createBitmap(view.getDrawingCache());
        view.setDrawingCacheEnabled(false);

        return b;
    }

    /**
     * Scans every pixel for the tightest box around non-transparent ones and returns that region
     * as a new bitmap, or null if none is found.
     */
    public static Bitmap cropBitmapTransparency(Bitmap sourceBitmap)
    {
        // Min starts past the last index and max at -1, so with no visible pixel max stays below
        // min.
        int minX = sourceBitmap.getWidth();
        int minY = sourceBitmap.getHeight();
        int maxX = -1;
        int maxY = -1;
        for(int y = 0; y < sourceBitmap.getHeight(); y++)
        {
            for(int x = 0; x < sourceBitmap.getWidth(); x++)
            {
                // The top byte of the ARGB int is the alpha.
                int alpha = (sourceBitmap.getPixel(x, y) >> 24) & 255;
                if(alpha > 0)
                {
                    if(x < minX)
                        minX = x;
                    if(x > maxX)
                        maxX = x;
                    if(y < minY)
                        minY = y;
                    if(y > maxY)
                        maxY = y;
                }
            }
        }
        if((maxX < minX) || (maxY < minY))
            return null; //Bitmap is entirely transparent

        // Bounds are inclusive, hence the +1: visible pixels only at (3,5) and (7,9) give a 5×5
        // bitmap starting at (3,5).
        return Bitmap.createBitmap(sourceBitmap, minX, minY, (maxX - minX) + 1, (maxY - minY) + 1);
    }

}
