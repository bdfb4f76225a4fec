/*
 * Reads an archive's package info, points it at the archive file so the package manager can load
 * resources from it, then turns the icon drawable into a scaled bitmap.
 */
package ru.solranor.apktool.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import java.io.File;

/**
 * Loads the launcher icon of an APK file that is not installed.
 */
public class ApkBitmapLoader {

	private final Context context;
	private final File file;

	public ApkBitmapLoader(Context context, File file) {
		this.context = context;
		this.file = file;
	}

	/**
	 * Returns the icon scaled to 512 px on its longer side, or null when the file is no readable
	 * APK.
	 */
	public Bitmap getIcon() {
		PackageManager pm = context.getPackageManager();
		// A null result here means the package manager could not parse the file.
		PackageInfo info = pm.getPackageArchiveInfo(file.getAbsolutePath(), 0);
		if (info == null || info.applicationInfo == null)
			return null;
		ApplicationInfo app = info.applicationInfo;
		// the icon is read from the archive itself
		app.sourceDir = file.getAbsolutePath();
		app.publicSourceDir = file.getAbsolutePath();
		Bitmap icon = ImageUtils.drawableToBitmap(app.loadIcon(pm));
		// A 1024 by 512 icon, for example, comes back as 512 by 256.
		return icon != null ? ImageUtils.scaleToMaxSize(icon, 512) : null;
	}
}
