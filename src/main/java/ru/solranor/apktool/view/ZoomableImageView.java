package ru.solranor.apktool.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.File;
import java.io.IOException;

/**
 * An image view that zooms with a pinch or a double tap and pans while zoomed, and plays an
 * animated GIF in place of its bitmap once loaded.
 */
public class ZoomableImageView extends ImageView {

	private final ScaleGestureDetector scaleDetector;
	private final GestureDetector gestureDetector;
	private boolean zoomable = true;
	private float maximumScale = 3f;
	private float scale = 1f;
	private Movie movie;
	private long movieStart;

	public ZoomableImageView(Context context) {
		super(context);
		scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		gestureDetector = new GestureDetector(context, new GestureListener());
	}

	public void setZoomable(boolean zoomable) {
		this.zoomable = zoomable;
		if (!zoomable) {
			setScale(1f);
		}
	}

	public void setMaximumScale(float maximumScale) {
		this.maximumScale = maximumScale;
	}


	public boolean isGifLoaded() {
		return movie != null;
	}

	/**
	 * Decodes the GIF and starts playing it; the progress bar is hidden once it is loaded.
	 */
	public void loadGif(File file, ProgressBar progressBar) throws IOException {
		Movie decoded = Movie.decodeFile(file.getAbsolutePath());
		if (decoded == null || decoded.width() <= 0 || decoded.height() <= 0) {
			throw new IOException("Cannot decode " + file);
		}
		movie = decoded;
		movieStart = SystemClock.uptimeMillis();
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
		invalidate();
	}

	private void setScale(float value) {
		scale = Math.max(1f, Math.min(maximumScale, value));
		setScaleX(scale);
		setScaleY(scale);
		if (scale == 1f) {
			setTranslationX(0);
			setTranslationY(0);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!zoomable) {
			return super.onTouchEvent(event);
		}
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		// While zoomed the pager must not take the drag.
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(scale > 1f);
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (movie == null) {
			super.onDraw(canvas);
			return;
		}
		int duration = movie.duration() > 0 ? movie.duration() : 1000;
		movie.setTime((int) ((SystemClock.uptimeMillis() - movieStart) % duration));
		float fit = Math.min((float) getWidth() / movie.width(), (float) getHeight() / movie.height());
		canvas.save();
		canvas.translate((getWidth() - movie.width() * fit) / 2, (getHeight() - movie.height() * fit) / 2);
		canvas.scale(fit, fit);
		movie.draw(canvas, 0, 0);
		canvas.restore();
		postInvalidateOnAnimation();
	}

	class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			setScale(scale * detector.getScaleFactor());
			return true;
		}

	}

	class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return performClick();
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			setScale(scale > 1f ? 1f : Math.min(3f, maximumScale));
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
			if (scale > 1f) {
				float maxX = getWidth() * (scale - 1) / 2;
				float maxY = getHeight() * (scale - 1) / 2;
				setTranslationX(Math.max(-maxX, Math.min(maxX, getTranslationX() - dx)));
				setTranslationY(Math.max(-maxY, Math.min(maxY, getTranslationY() - dy)));
			}
			return scale > 1f;
		}

	}

}
