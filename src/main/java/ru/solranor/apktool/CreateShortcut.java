package ru.solranor.apktool;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;

import ru.solranor.apktool.util.Messages;
import ru.solranor.apktoolX.R;

/**
 * Asks the launcher to pin a shortcut to another app's activity, with the name and PNG icon the
 * activity list passes, then closes.
 */
public class CreateShortcut extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent source = getIntent();
		String pkg = source.getStringExtra("shortcutPackage");
		String cls = source.getStringExtra("shortcutClass");
		String name = source.getStringExtra("shortcutName");
		byte[] icon = source.getByteArrayExtra("shortcutIcon");
		ShortcutManager manager = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? getSystemService(ShortcutManager.class) : null;
		if (pkg == null || cls == null || name == null || manager == null || !manager.isRequestPinShortcutSupported()) {
			Messages.showMessage(this, R.string.error);
			finish();
			return;
		}
		Intent launch = new Intent(Intent.ACTION_MAIN).setClassName(pkg, cls).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ShortcutInfo.Builder builder = new ShortcutInfo.Builder(this, pkg + "/" + cls)
			.setShortLabel(name)
			.setIntent(launch);
		if (icon != null) {
			builder.setIcon(Icon.createWithBitmap(BitmapFactory.decodeByteArray(icon, 0, icon.length)));
		}
		manager.requestPinShortcut(builder.build(), null);
		finish();
	}

}
