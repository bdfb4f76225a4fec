/*
 * Rebuilds the launcher's dynamic shortcuts: one for each configured storage root and one for the
 * apps list, each opening SplashActivity with the tab to start on. refreshShortcuts collects the
 * shortcuts from createShortcut and hands the whole list to ShortcutManager.
 */
package ru.solranor.apktool.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.solranor.apktool.SplashActivity;
import ru.solranor.apktoolX.R;

public class ShortcutHelper {

    private Context context;
    private ShortcutManager shortcutManager;

    public ShortcutHelper(Context context) {
        this.context = context;
        shortcutManager = (ShortcutManager) this.context.getSystemService(Context.SHORTCUT_SERVICE);
    }

    /**
     * The second storage is skipped when it points to the same path as the first, so the result is
     * two or three shortcuts.
     */
    public void refreshShortcuts() {
        shortcutManager.removeAllDynamicShortcuts();
        List<ShortcutInfo> siList = new ArrayList<ShortcutInfo>();
        String[] storages = FileUtils.getStorages(context);
        File sd0 = new File(AppPrefs.getStoragePath(context, 0, storages));
        File sd1 = new File(AppPrefs.getStoragePath(context, 1, storages));
        // A root such as / has an empty name, so its full path is used as the label instead.
        siList.add(createShortcut(sd0.getName().isEmpty() ? sd0.getAbsolutePath() : sd0.getName(), sd0.getAbsolutePath(),
          0, R.mipmap.ic_shortcut_storage));
        if (!sd0.equals(sd1))
            siList.add(createShortcut(sd1.getName().isEmpty() ? sd1.getAbsolutePath() : sd1.getName(), sd1.getAbsolutePath(),
              1, R.mipmap.ic_shortcut_storage));
        String apps = context.getString(R.string.apps);
        // The apps shortcut uses tab 2, with the same text for both labels.
        siList.add(createShortcut(apps, apps, 2, R.mipmap.ic_shortcut_apps));
        shortcutManager.setDynamicShortcuts(siList);
    }

    public ShortcutInfo createShortcut(String shortLabel, String longLabel, int tab, int iconRes) {
        // Empty labels fall back to the files string, since ShortcutInfo rejects empty labels.
        if (shortLabel.isEmpty())
            shortLabel = context.getString(R.string.files);
        if (longLabel.isEmpty())
            longLabel = context.getString(R.string.files);
        // The id is tab + 2, so tabs 0, 1 and 2 give ids "2", "3" and "4"; the tab index itself
        // travels in the start_tab extra.
        return new ShortcutInfo.Builder(context, String.valueOf(tab + 2))
          .setIntent(new Intent(Intent.ACTION_MAIN, null, context, SplashActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("start_tab", tab))
          .setShortLabel(shortLabel)
          .setLongLabel(longLabel)
          .setIcon(Icon.createWithResource(context, iconRes))
          .build();
    }
}
