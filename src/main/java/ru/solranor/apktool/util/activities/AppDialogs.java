/*
 * Builds three dialogs: the activities of an installed package with a live filter, the permissions
 * an installed package requests, and the uses-permission names of a decoded text manifest, which
 * can be edited and saved. The manifest path reads the file once, collects the names with
 * USES_PERMISSION and hands that same list to the adapter. On OK, replaceNames reads the list
 * again, so whatever the adapter has put into it by then is what gets written. showList builds the
 * shared permission dialog.
 */
package ru.solranor.apktool.util.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.solranor.apktool.fragment.files.FileActionListener;
import ru.solranor.apktool.util.Messages;
import ru.solranor.apktool.util.StringUtils;
import ru.solranor.apktool.util.xml.FileIO;
import ru.solranor.apktool.view.PermissionAdapter;
import ru.solranor.apktoolX.R;

/**
 * The dialogs of the apps page: a package's activities and its permissions, and the permissions of
 * a decoded project's AndroidManifest.xml, which can be switched off and on.
 */
public class AppDialogs {

	/**
	 * Group 1 is everything from the tag start through the opening quote of android:name, group 2
	 * the name itself, group 3 the closing quote. The lazy [^>]* keeps a match inside one tag;
	 * e.g. <uses-permission android:name="android.permission.INTERNET"/> gives group 2
	 * android.permission.INTERNET.
	 */
	private static final Pattern USES_PERMISSION = Pattern.compile("(<uses-permission[^>]*?android:name=\")([^\"]*)(\")");

	public static void showActivities(Context context, String packageName) {
		View view = LayoutInflater.from(context).inflate(R.layout.act_list, null);
		final MActList list = (MActList) view.findViewById(R.id.actlistListView1);
		EditText filter = (EditText) view.findViewById(R.id.actlistEditText1);
		// Any failure while listing the activities shows not_found, and no dialog is built.
		try {
			list.addItems(StringUtils.getActivities(context, packageName));
		} catch (Exception e) {
			Messages.showMessage(context, R.string.not_found);
			return;
		}
		list.setAboutEnabled(true);
		// The count in the title is taken once, after the items are added; filtering later does
		// not change it.
		AlertDialog dialog = new AlertDialog.Builder(context)
			.setTitle(context.getString(R.string.act_list) + " (" + list.getArray().size() + ")")
			.setView(view)
			.setPositiveButton(R.string.close_cur, null)
			.create();
		list.setDialog(dialog);
		filter.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				// Every change passes the whole field text to the filter, so deleting characters
				// widens the list again.
				list.setFilter(s.toString());
			}
		});
		dialog.show();
	}

	public static void showPermissions(Context context, String packageName) {
		List<String> names = new ArrayList<>();
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
			// requestedPermissions is null for a package that requests none; the dialog then opens
			// with a count of 0.
			if (info.requestedPermissions != null) {
				names.addAll(Arrays.asList(info.requestedPermissions));
			}
		} catch (PackageManager.NameNotFoundException e) {
			Messages.showMessage(context, R.string.not_found);
			return;
		}
		// A read-only adapter and no OK handler give a dialog with just a close button.
		showList(context, new PermissionAdapter(context, names, false), null);
	}

	/**
	 * Lists the uses-permission names of a text manifest; OK writes them back in order, an entry
	 * switched off carrying the adapter's "disabled_" prefix.
	 */
	public static void editManifestPermissions(final Context context, final File manifest, final FileActionListener listener) {
		final String text;
		try {
			// The text is final because the OK handler rewrites the file from this snapshot;
			// anything written to the file in between is overwritten.
			text = FileIO.readText(manifest, "UTF-8");
		} catch (Exception e) {
			Messages.showMessage(context, context.getString(R.string.errorf, e.getMessage()));
			return;
		}
		final List<String> names = new ArrayList<>();
		Matcher m = USES_PERMISSION.matcher(text);
		// Names are kept in document order, and a permission declared twice appears twice.
		while (m.find()) {
			names.add(m.group(2));
		}
		showList(context, new PermissionAdapter(context, names, true), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					// The file is rewritten first and the listener refreshed only after that
					// succeeds; on failure the error is shown and nothing is refreshed.
					FileIO.writeText(manifest, replaceNames(text, names), "UTF-8");
					listener.refresh();
				} catch (Exception e) {
					Messages.showMessage(context, context.getString(R.string.errorf, e.getMessage()));
				}
			}
		});
	}

	/**
	 * Pairs the i-th USES_PERMISSION match with names[i] and keeps the tag around it. names must
	 * hold at least as many entries as there are matches; that holds when the list came from the
	 * same text through the same pattern. quoteReplacement makes a $ or \ in a name literal text
	 * rather than a group reference.
	 */
	static String replaceNames(String text, List<String> names) {
		Matcher m = USES_PERMISSION.matcher(text);
		StringBuffer out = new StringBuffer();
		int i = 0;
		while (m.find()) {
			m.appendReplacement(out, Matcher.quoteReplacement(m.group(1) + names.get(i++) + m.group(3)));
		}
		m.appendTail(out);
		return out.toString();
	}

	private static void showList(Context context, PermissionAdapter adapter, DialogInterface.OnClickListener onOk) {
		ListView list = new ListView(context);
		list.setAdapter(adapter);
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
			.setTitle(context.getString(R.string.permissions) + " (" + adapter.getCount() + ")")
			.setView(list);
		// Without an OK handler the dialog is view-only; with one, OK saves and Cancel drops the
		// changes.
		if (onOk == null) {
			builder.setPositiveButton(R.string.close_cur, null);
		} else {
			builder.setPositiveButton(R.string.ok, onOk).setNegativeButton(R.string.cancel, null);
		}
		builder.show();
	}

}
