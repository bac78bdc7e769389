package com.quavotix.paintingphoto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;

public class DrawView extends View {
	int herramienta = 0;
	public final static int HERRAMIENTA_DIBUJO = 0;
	public final static int HERRAMIENTA_TINTA = 1;
	int color;
	float size;
	boolean texture = false;
	boolean touchDeactivated = false;

	MotionEvent lastEvent;
	// Coordinates of the current touch event.
	float pointX, pointY;

	// The scaled float value of the size (for paint stroke width).
	float sizeFloat;

	// Canvas drawing onto bmReturn.
	Canvas canvasReturn;
	// untouched copy of the background, used to reset the replicant layer.
	Bitmap bmFixed;
	// layer which is returned (on which the user can draw).
	Bitmap bmReturn;
	// layer onto which the remaining paths are redrawn when undoing.
	Bitmap bmReplicant;
	// the Canvas of the replicant Bitmap
	Canvas replicant;

	Boolean eraseMode = false;

	// size the background was scaled to in setBitmap.
	int height = 0;
	int width = 0;

	// When false, touch events are ignored for drawing.
	boolean enabled = true;

	// Sets default values for drawing parameters.
	public void inicializar() {
		this.color = Color.BLACK;
		this.size = 5F;
	}

	// Puts the DrawView into EraserMode.
	public void eraserMode() {
		this.eraseMode = true;
		this.texture = false;
		// A fully transparent color; actual erasing comes from the CLEAR mode set in nuevoPath.
		this.color = Color.TRANSPARENT;
	}

	public void enable() {
		this.enabled = true;
	}

	public void disable() {
		this.enabled = false;

	}

	/***
	 * Sets the background Bitmap. You can load an image from the assets folder
	 * or anywhere else on the device and set it, to make it resize to the given
	 * size and hold the free hand drawings.
	 */
	public void setBitmap(Bitmap background, int width, int height) {
		this.width = width;
		this.height = height;
		Bitmap bitmap;

		// All three layers share the same scaled size, so copies between them line up pixel for
		// pixel.
		bitmap = Bitmap.createScaledBitmap(background, width, height, false);
		bmFixed = bitmap.copy(bitmap.getConfig(), true);
		bmReturn = bitmap.copy(bitmap.getConfig(), true);
		bmReplicant = bitmap.copy(bitmap.getConfig(), true);

		// Without alpha, erased pixels could not become transparent.
		bmReturn.setHasAlpha(true);
		bmFixed.setHasAlpha(true);
		bmReplicant.setHasAlpha(true);

		canvasReturn = new Canvas(bmReturn);
		replicant = new Canvas(bmReplicant);
	}

	// Sets the relative size of the brush (percent value).
	public void setTamanyo(float tamanyo) {
		this.size = tamanyo;
	}

	// Sets the path's Paint Color (use #...) to the given color.
	public void setColor(String color) {
		this.texture = false;
		this.eraseMode = false;
		this.color = Color.parseColor(color);
	}

	// Activates "magical coloring", which means the drawn paths get filled with
	// a texture instead of a Color.
	public void setColorMagico() {
		// Si usamos setColorMagico se activa la pintura mágica
		this.texture = true;
		this.eraseMode = false;
	}

	// Clears the DrawView's paths.
	public void borrar() {
		// The undo lists are replaced, but layers already drawn on bmReturn are left as they are.
		this.paths = new ArrayList<Path>();
		this.paints = new ArrayList<Paint>();
		this.path = null;

		this.postInvalidate();
	}

	// The active Path.
	private Path path;

	// Lists for saving paths and their Paints, so they can be reused
	// (undo-function etc.).
	private ArrayList<Path> paths = new ArrayList<Path>();
	private ArrayList<Paint> paints = new ArrayList<Paint>();
	private ArrayList<Boolean> auxiliares = new ArrayList<Boolean>();

	// The active Paint.
	private Paint paint;

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		return super.dispatchTouchEvent(event);
	}

	private float mX, mY, xant, yant;

	@Override
	protected void onDraw(Canvas canvas) {
		if (bmReturn != null) {
			canvas.drawBitmap(bmReturn, 0, 0, null);
		}

		if (this.path != null && this.paint != null) {
			canvas.drawPath(this.path, this.paint);

			// Each redraw also stamps the active path onto bmReturn, so the visible layer
			// accumulates strokes and only deshacer can take them back out.
			canvasReturn.drawPath(this.path, paint);
		}
	}

	// The active shader, which is added to a Paint as texture.
	BitmapShader textureShader;

	/***
	 * Sets the magic texture to the given Bitmap. Unless magic coloring is
	 * active, strokes are filled with Color instead.
	 */
	public void setTexture(Bitmap checker) {
		try {
			// Escala la textura a un tamaño adecuado.
			checker = Bitmap.createScaledBitmap(checker, this.width != 0 ? this.width
					: this.getBitmap().getWidth(),
					this.height != 0 ? this.height : this.getBitmap().getHeight(), false);
			// Instancia con textura.
			textureShader = new BitmapShader(checker, Shader.TileMode.CLAMP,
					Shader.TileMode.CLAMP);
		} catch (IllegalArgumentException e) {
			Toast.makeText(getContext(), "Error: DrawView has no dimensions yet. "
					+ "Please set texture after the DrawView will be placed on Layout.",
					Toast.LENGTH_LONG).show();
		}
	}

	public DrawView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		inicializar();
	}

	public DrawView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inicializar();
	}

	public DrawView(Context context) {
		super(context);

		inicializar();
	}

	public void cambiarHerramienta(int herramienta) {
		this.herramienta = herramienta;
	}

	// Removes the last stroke and rebuilds the drawing from the remaining ones.
	public boolean deshacer() {
		if (this.paths.size() == 0) {
			return false;
		}

		// Dropping the active path stops onDraw from stamping it onto the rebuilt layer again.
		if (this.path != null && this.paint != null) {
			this.path = null;
		}
		this.paths.remove(this.paths.size() - 1);
		this.paints.remove(this.paints.size() - 1);
		// Paths and paints are parallel lists; index i of one must always match index i of the
		// other, or strokes are redrawn with the wrong paint.
		for (int i = 0; i < this.paths.size(); i++) {
			try {
				replicant.drawPath(this.paths.get(i), this.paints.get(i));
			} catch (Exception e) {
			}
		}

		// The rebuilt replicant becomes the visible layer, and a fresh copy of bmFixed becomes the
		// next replicant, so the next undo starts from the untouched background.
		bmReturn = bmReplicant.copy(bmReplicant.getConfig(), true);
		bmReplicant = bmFixed.copy(bmFixed.getConfig(), true);
		canvasReturn = new Canvas(bmReturn);
		replicant = new Canvas(bmReplicant);

		postInvalidate();

		return true;
	}

	public Bitmap getBitmap() {
		return bmReturn;
	}

	private static final float TOUCH_TOLERANCE = 4;

	// Smooths the stroke with a quadratic curve towards the midpoint.
	private void touch_move(float x, float y) {
		// The curve ends at the midpoint between the previous and current points, using the
		// previous point as control, which rounds corners between samples.
		path.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
		mX = x;
		mY = y;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!enabled) {
			return false;
		}

		pointX = event.getX();
		pointY = event.getY();
		// Only the two tool constants are handled; any other value ignores drawing but still
		// invalidates.
		if (herramienta == HERRAMIENTA_DIBUJO) {
			switch (event.getAction()) {
				case (MotionEvent.ACTION_DOWN):
					this.nuevoPath();

					path.moveTo(pointX, pointY);
					this.mX = this.pointX;
					this.mY = this.pointY;
					// Returning true on DOWN keeps MOVE and UP events coming to this view.
					return true;
				case (MotionEvent.ACTION_MOVE):
					Log.d("urlFoto", "event.getX() " + event.getX() + "  -  event.getY() " + event.getY());
					if (path != null) {
						touch_move(pointX, pointY);
					}
					break;
				case (MotionEvent.ACTION_UP):
					if (path != null) {
						paths.add(path);
						paints.add(paint);
						auxiliares.add(false);
					}
					// Returning false on UP leaves the finished path in place without a final
					// invalidate.
					return false;
			}
		}

		if (herramienta == HERRAMIENTA_TINTA) {
			switch (event.getAction()) {
				case (MotionEvent.ACTION_DOWN):
					this.nuevoPath();
					this.path.moveTo(this.pointX, this.pointY);
					this.mX = this.pointX;
					this.mY = this.pointY;
					// As with the drawing tool, true on DOWN keeps MOVE and UP coming.
					return true;
				case (MotionEvent.ACTION_MOVE):
					this.touch_move(this.pointX, this.pointY);

					break;
				case (MotionEvent.ACTION_UP):
					// Unlike the drawing tool, this branch has no null check, so UP or MOVE
					// without a prior DOWN on this view would fail.
					paths.add(path);
					paints.add(paint);
					auxiliares.add(false);
					path.lineTo(this.pointX, this.pointY);
					return false;
			}
			this.xant = this.pointX;
			this.yant = this.pointY;
		}

		this.postInvalidate();
		return false;
	}

	/**
	 * Each stroke gets its own Path and Paint so later color or size changes never alter strokes
	 * kept for undo.
	 */
	public void nuevoPath() {
		path = new Path();
		paint = new Paint();
		paint.reset();
		path.reset();

		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(color);

		// Stroke width is size percent of a quarter of the view width; with size 5 and a 1080 px
		// wide view this gives 5 * 1080 * 0.25 * 0.01 = 13.5 px.
		sizeFloat = size * this.getWidth() * 0.25f * 0.01f;
		paint.setStrokeWidth(sizeFloat);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);

		// Texture is drawn through the shader, replacing the plain color for this stroke.
		if (this.texture) {
			this.paint.setAlpha(255);
			this.paint.setXfermode(null);
			this.paint.setShader(textureShader);
		}
		if (eraseMode) {
			this.paint.setAlpha(255);

			// CLEAR turns drawn pixels transparent on bmReturn, which relies on the alpha channel
			// enabled in setBitmap.
			this.paint.setXfermode(
					new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			this.paint.setColor(Color.BLACK);
		} else {
			this.paint.setXfermode(null);
		}
	}
}
