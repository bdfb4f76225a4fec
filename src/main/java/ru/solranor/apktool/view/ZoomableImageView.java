/*
 * Pinch and double-tap gestures go through setScale, which clamps the view's own scaleX and scaleY
 * between 1 and maximumScale and recentres the view at 1. Drags while zoomed move its translation
 * within bounds. A GIF is read whole into memory, decoded by Glide's StandardGifDecoder and played
 * by a NextFrame runnable that reposts itself after each frame's delay. setZoomable(false) resets
 * the scale and hands touches back to ImageView.
 */
package ru.solranor.apktool.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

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
	/**
	 * Set only after a successful decode, so isGifLoaded stays false when loadGif throws.
	 */
	private StandardGifDecoder gif;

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
		return gif != null;
	}

	/**
	 * Decodes the GIF and starts playing its frames; the progress bar is hidden once it is loaded.
	 */
	public void loadGif(File file, ProgressBar progressBar) throws IOException {
		StandardGifDecoder decoder = new StandardGifDecoder(new FrameProvider());
		byte[] data;
		try (InputStream in = new FileInputStream(file)) {
			data = IOUtils.toByteArray(in);
		}
		// A bad status or zero frames fails the load before gif is set, leaving the progress bar
		// as it was.
		if (decoder.read(data) != GifDecoder.STATUS_OK || decoder.getFrameCount() == 0) {
			throw new IOException("Cannot decode " + file);
		}
		gif = decoder;
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
		post(new NextFrame());
	}

	/**
	 * Shows the next frame and schedules the one after it, while the view is attached.
	 */
	class NextFrame implements Runnable {

		@Override
		public void run() {
			gif.advance();
			Bitmap frame = gif.getNextFrame();
			if (frame != null) {
				setImageBitmap(frame);
			}
			if (gif.getFrameCount() > 1) {
				// A zero delay from the decoder becomes 20 ms, so the loop never spins; a
				// single-frame GIF is drawn once and not rescheduled.
				postDelayed(this, Math.max(20, gif.getNextDelay()));
			}
		}

	}

	static class FrameProvider implements GifDecoder.BitmapProvider {

		@Override
		public Bitmap obtain(int width, int height, Bitmap.Config config) {
			return Bitmap.createBitmap(width, height, config);
		}

		@Override
		public void release(Bitmap bitmap) {
		}

		@Override
		public byte[] obtainByteArray(int size) {
			return new byte[size];
		}

		@Override
		public void release(byte[] bytes) {
		}

		@Override
		public int[] obtainIntArray(int size) {
			return new int[size];
		}

		@Override
		public void release(int[] array) {
		}

	}

	private void setScale(float value) {
		// E.g. with maximumScale 3, a pinch to 4.2 stays at 3 and one to 0.6 stays at 1.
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
		// Returning true claims every event, so both detectors see the whole gesture, including
		// the later moves and the second tap.
		return true;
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
			// Toggles the zoom: any zoom goes back to 1, and otherwise the view zooms to 3, or to
			// maximumScale if that is lower.
			setScale(scale > 1f ? 1f : Math.min(3f, maximumScale));
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
			if (scale > 1f) {
				// Scaling is about the centre, so the view overhangs each side by half the extra
				// size. Width 400 at scale 2 allows translation from -200 to 200, and no blank
				// edge shows.
				float maxX = getWidth() * (scale - 1) / 2;
				float maxY = getHeight() * (scale - 1) / 2;
				// The scroll distance runs opposite to the finger's movement, so it is subtracted.
				setTranslationX(Math.max(-maxX, Math.min(maxX, getTranslationX() - dx)));
				setTranslationY(Math.max(-maxY, Math.min(maxY, getTranslationY() - dy)));
			}
			return scale > 1f;
		}

	}

}
