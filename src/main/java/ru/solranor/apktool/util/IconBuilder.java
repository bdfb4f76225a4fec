/*
 * Renders a drawable resource centred in a square ARGB bitmap whose dp sizes are converted with
 * the display density. The mode decides whether the drawable is recoloured first, and build only
 * calls createIcon.
 */
package ru.solranor.apktool.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

/**
 * Draws a drawable into a square icon bitmap, tinted with one colour.
 */
public class IconBuilder {
	private final Context context;
	private int mode = 0;

	public IconBuilder(Context context) {
		this.context = context;
	}

	/**
	 * Mode 0 tints the drawable; any other mode keeps its own colours.
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	/**
	 * A bitmap size dp square with the drawable drawn iconSize dp wide in its middle, over a
	 * background colour (0 for none).
	 */
	public Bitmap createIcon(int color, int drawableRes, int size, int iconSize, int background) {
		float density = context.getResources().getDisplayMetrics().density;
		// The side is at least one pixel. With density 2, size 48 and iconSize 24 give a 96-pixel
		// side, a 48-pixel icon and offset 24.
		int side = Math.max(1, Math.round(size * density));
		int icon = Math.round(iconSize * density);
		int offset = (side - icon) / 2;
		Bitmap bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(background);
		// mutate gives this drawable its own state, so the filter stays off other drawables from
		// the same resource. SRC_IN keeps the drawable's alpha and replaces its colour.
		Drawable drawable = context.getResources().getDrawable(drawableRes, null).mutate();
		if (mode == 0) {
			drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
		drawable.setBounds(offset, offset, offset + icon, offset + icon);
		drawable.draw(canvas);
		return bitmap;
	}

	public Bitmap build(int color, int drawableRes, int size, int iconSize, int background) {
		return createIcon(color, drawableRes, size, iconSize, background);
	}
}
