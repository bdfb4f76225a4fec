/*
 * Wraps an ActivityInfo for the activity list. The label and icon are loaded from PackageManager
 * once, in the constructor, and cached; the other getters read the wrapped info directly. launch
 * starts the component by its explicit class name in a new task.
 */
package ru.solranor.apktool.util.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

/**
 * One activity of an installed package, as the activity list shows it.
 */
public class ActItem {

	private final ActivityInfo info;
	private final String label;
	private final Drawable icon;

	public ActItem(PackageManager pm, ActivityInfo info) {
		this.info = info;
		label = String.valueOf(info.loadLabel(pm));
		icon = info.loadIcon(pm);
	}

	public String getLabel() {
		return label;
	}

	public String getPackageName() {
		return info.packageName;
	}

	public String getClassName() {
		return info.name;
	}

	/**
	 * The component as "package/class", the form other tools take.
	 */
	public String getCopyText() {
		// flattenToShortString writes a class inside the package with a leading dot instead of
		// repeating the package name.
		return new ComponentName(info.packageName, info.name).flattenToShortString();
	}

	/**
	 * Shown under the name in the shortcut dialog: the component and whether others may start it.
	 */
	public String getSummary() {
		return getCopyText() + (info.exported ? " (exported)" : "");
	}

	public Drawable getIcon() {
		return icon;
	}

	/**
	 * Only holders of a permission may start it.
	 */
	public boolean isProtected() {
		return info.permission != null;
	}

	public boolean isDisabled() {
		return !info.enabled;
	}

	public void launch(Context context) throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setClassName(info.packageName, info.name);
		// FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start it, in a task of its own.
		// Failures such as a SecurityException for a protected or unexported activity reach the
		// caller.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

}
