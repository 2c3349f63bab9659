/*
 * A pinch sets one zoom factor, relative to the fitted size, and applyZoom rebuilds the image
 * matrix from it when the bitmap, the view's size or the pinch changes: first fit and centre, then
 * scale about the view's centre.
 */
package com.minelin.ru;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Shows a bitmap fitted to the view. Two fingers zoom it about the view's centre, from the fitted
 * size up to the max zoom.
 */
public class ImageViewer extends ImageView {

	/**
	 * Defaults to 1, so zoom stays clamped at 1 and pinching does nothing until setMaxZoom raises
	 * it.
	 */
	private float maxZoom = 1f;
	private float zoom = 1f;
	private float startZoom;
	private float startSpan;

	public ImageViewer(Context context) {
		super(context);
		// The matrix set in applyZoom is used only under the MATRIX scale type.
		setScaleType(ScaleType.MATRIX);
	}

	public void setMaxZoom(float maxZoom) {
		this.maxZoom = maxZoom;
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		// A new bitmap always starts at the fitted size.
		zoom = 1f;
		applyZoom();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Before layout the size is 0 and applyZoom returns early, so the first fit happens here.
		applyZoom();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getPointerCount() < 2)
			return true;
		float span = (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
		if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
			startSpan = span;
			startZoom = zoom;
		} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && startSpan > 0) {
			// Example: a pinch starting at 100 px that spreads to 250 px from zoom 1 gives 2.5,
			// cut to maxZoom if lower; startSpan above 0 keeps fingers that started together from
			// dividing by zero.
			zoom = Math.max(1f, Math.min(maxZoom, startZoom * span / startSpan));
			applyZoom();
		}
		return true;
	}

	private void applyZoom() {
		Drawable drawable = getDrawable();
		if (drawable == null || getWidth() == 0 || getHeight() == 0)
			return;
		Matrix matrix = new Matrix();
		matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
				new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		matrix.postScale(zoom, zoom, getWidth() / 2f, getHeight() / 2f);
		setImageMatrix(matrix);
	}
}
