/*
 * Drives the settings screen under Robolectric the way a user does. Each test builds the activity,
 * taps a header, lets the main looper run, then clicks preferences and dialog buttons. It then
 * checks what AppPrefs stored, what the theme resolves to, or which intent was started. The static
 * helpers openPage, page, click, press and find are shared with UpdaterFragmentTest. Every step
 * that posts work is followed by idling the main looper, because the page fragment and the dialogs
 * only appear after that. A test that reads a value back through AppPrefs' static fields first
 * calls AppPrefs.load.
 */
package ru.solranor.apktool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.solranor.apktool.preference.HeaderAdapter;
import ru.solranor.apktool.util.AppPrefs;
import ru.solranor.apktool.util.FileBrowser;
import ru.solranor.apktool.view.JsBridge;
import ru.solranor.apktoolX.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	/**
	 * The application of the Robolectric run. AppPrefs is read through it, so each assertion sees
	 * what the activity's widgets wrote.
	 */
	final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Opens header number index the way a tap does.
	 */
	static SettingsActivity openPage(int index) {
		// setup runs create, start, resume and visible, so the header list exists before a header
		// is clicked.
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// onHeaderClick takes both the header and its position, and the same index serves as both.
		activity.onHeaderClick(activity.getHeaders().get(index), index);
		// The page's fragment transaction is posted to the main looper. Without idling, page would
		// find no PreferenceFragment.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	static PreferenceFragment page(SettingsActivity activity) {
		// Returns the first PreferenceFragment the fragment manager holds, which after openPage is
		// the page that was opened.
		for (Fragment fragment : activity.getFragmentManager().getFragments()) {
			if (fragment instanceof PreferenceFragment) {
				return (PreferenceFragment) fragment;
			}
		}
		// The failure message carries the intent extras, the fragment list and the pane mode, so a
		// failed lookup shows what state the activity was in.
		throw new AssertionError("no page " + activity.getIntent().getExtras() + " " + activity.getFragmentManager().getFragments() + " multi=" + activity.onIsMultiPane() + " " + activity.hasHeaders());
	}

	static Dialog click(PreferenceFragment page, String key) {
		// performClick needs the screen that owns the preference. Idling afterwards lets any
		// dialog the click opens be shown before the latest dialog is read.
		page.findPreference(key).performClick(page.getPreferenceScreen());
		shadowOf(Looper.getMainLooper()).idle();
		// If the preference opens no dialog, this is whatever dialog was shown last, so callers
		// only use the result for keys that show one.
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * This only works for androidx AlertDialog. That is why the auto_save dialog, a framework
	 * AlertDialog, is driven through its list view instead.
	 */
	static void press(Dialog dialog, int button) {
		((AlertDialog) dialog).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Depth-first search in child order. The view itself counts, and null is returned when nothing
	 * of the type is found.
	 */
	static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void headersUseAppRowsAndThreeLongPressesToggleAmdm() {
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		ListAdapter adapter = activity.getListAdapter();
		assertTrue(adapter instanceof HeaderAdapter);
		// Seven header rows, the last of which, at position 6, is the About row whose icon is
		// long-pressed.
		assertEquals(7, adapter.getCount());
		View about = adapter.getView(6, null, activity.getListView());
		View icon = about.findViewById(R.id.icon);
		icon.performLongClick();
		icon.performLongClick();
		// Two long presses leave the flag off. Only the third turns it on and shows the toast.
		assertFalse(AppPrefs.getBoolean(app, "amdm", false));
		icon.performLongClick();
		assertTrue(AppPrefs.getBoolean(app, "amdm", false));
		assertEquals("DM ON", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void themeChangeRecreatesWithNewTheme() {
		// A Converter is created and stopped first, so it sits behind the settings screen and can
		// be checked for the new theme when it comes back.
		ActivityController<Converter> behind = Robolectric.buildActivity(Converter.class).setup().pause().stop();
		ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		SettingsActivity before = controller.get();
		assertTrue(isLight(before));
		// openPage builds a second SettingsActivity. Setting the value "1" on it must still make
		// the instance held by controller dark and a new object.
		SettingsActivity activity = openPage(0);
		((ListPreference) page(activity).findPreference("app_theme")).setValue("1");
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(isLight(controller.get()));
		assertNotSame(before, controller.get());

		Converter converter = behind.get();
		// Restarting and resuming the stopped Converter, then idling for 100 ms, lets delayed work
		// posted on resume run before it is checked to be a new, dark instance.
		behind.restart().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertNotSame(converter, behind.get());
		assertFalse(isLight(behind.get()));
		// The themeChanged flag must be cleared once the activity behind has been recreated.
		assertFalse(AppPrefs.themeChanged);
	}

	static boolean isLight(Activity activity) {
		// A new TypedValue has data 0, so an attribute that does not resolve counts as dark.
		TypedValue value = new TypedValue();
		// resolveAttribute follows references because of the true argument. Any nonzero data word
		// is then taken as a light theme.
		activity.getTheme().resolveAttribute(R.attr.isLightTheme, value, true);
		return value.data != 0;
	}

	@Test
	public void widgetsStoreWhatAppPrefsReads() throws Exception {
		PreferenceFragment editor = page(openPage(1));
		// The flag is reset first, so the later assertion shows that this click set it.
		AppPrefs.editorTabsChanged = false;
		click(editor, "editor_rem_tabs");
		assertTrue(AppPrefs.getBoolean(app, "editor_rem_tabs", false));
		assertTrue(AppPrefs.editorTabsChanged);

		Dialog dialog = click(editor, "quick_panel_symbols");
		EditText text = dialog.findViewById(R.id.mdialogEditText1);
		// The dialog shows the stored symbols one per line. The default list begins with a tab and
		// a slash.
		assertTrue(text.getText().toString().startsWith("\t\n/\n"));
		// Each line becomes one JSON array element. The empty middle line is kept as "", and the
		// trailing newline adds no element, giving three elements.
		text.setText("(\n\n)\n");
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(new JSONArray("[\"(\",\"\",\")\"]").toString(), AppPrefs.getString(app, "quick_panel_symbols", null));
		// The neutral button removes the key, so the null default comes back.
		press(click(editor, "quick_panel_symbols"), DialogInterface.BUTTON_NEUTRAL);
		assertEquals(null, AppPrefs.getString(app, "quick_panel_symbols", null));
		press(click(editor, "jadx_settings"), DialogInterface.BUTTON_NEUTRAL);
		assertTrue(AppPrefs.getBoolean(app, "jadx_show_bad_code", false));
		assertFalse(AppPrefs.getBoolean(app, "jadx_deobfuscation", true));
		((android.app.AlertDialog) click(editor, "auto_save")).getListView().performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		// AppPrefs keeps its values in static fields. load re-reads them from the store the dialog
		// wrote to.
		AppPrefs.load(app);
		assertEquals(5, AppPrefs.autoSaveDelay);

		PreferenceFragment general = page(openPage(0));
		click(general, "app_theme");
		dialog = click(general, "napp_fontsz");
		NumberPicker picker = find(dialog.getWindow().getDecorView(), NumberPicker.class);
		// The picker starts at the stored font size of 16.
		assertEquals(16, picker.getValue());
		picker.setValue(20);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		AppPrefs.load(app);
		assertEquals(20, AppPrefs.fontSize);

		PreferenceFragment build = page(openPage(2));
		Dialog output = click(build, "output_directory");
		// The image button opens a second dialog holding a FileBrowser. Its OK copies the
		// browser's path into the first dialog's text field.
		output.findViewById(R.id.selectdirImageButton1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		FileBrowser browser = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), FileBrowser.class);
		press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		text = output.findViewById(R.id.selectdirEditText1);
		assertEquals(browser.getPath(), text.getText().toString());
		// A typed path overrides the browsed one and is what outputDir holds after the positive
		// button.
		text.setText("/sdcard/out");
		press(output, DialogInterface.BUTTON_POSITIVE);
		AppPrefs.load(app);
		assertEquals("/sdcard/out", AppPrefs.outputDir);
		dialog = click(build, "threads_count");
		((AlertDialog) dialog).getListView().performItemClick(null, 3, 3);
		shadowOf(Looper.getMainLooper()).idle();
		dialog = ShadowDialog.getLatestDialog();
		find(dialog.getWindow().getDecorView(), NumberPicker.class).setValue(1);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		AppPrefs.load(app);
		assertEquals(1, AppPrefs.threadCount);

		PreferenceFragment sign = page(openPage(3));
		dialog = click(sign, "v1_cert_name");
		((EditText) dialog.findViewById(R.id.mdialogEditText1)).setText("my cert.1");
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("MY_CERT_1", AppPrefs.getString(app, "v1_cert_name", "CERT"));
		dialog = click(sign, "checksum_format");
		((AlertDialog) dialog).getListView().performItemClick(null, 0, 0);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(AppPrefs.getBoolean(app, "checksum_upper", false));
		assertFalse(AppPrefs.getBoolean(app, "checksum_separate", true));
		((ListPreference) sign.findPreference("key_type")).setValue("3");
		assertEquals(3, AppPrefs.getInt(app, "key_type", 0));
	}

	@Test
	public void faqLoadsItsAssetWithTheQueryAndBridge() throws Exception {
		SettingsActivity activity = openPage(5);
		WebView web = (WebView) page(activity).getView();
		// The asset URL carries the theme, the version name with a language suffix, the
		// architecture, the language and the font size 16 as query parameters.
		assertEquals("file:///android_asset/faq/faq_en.html?theme=light&version=" + AppPrefs.versionName + "-en&arch="
			+ AppPrefs.arch + "&lang=en&fs=16", shadowOf(web).getLastLoadedUrl());
		// open throws if the asset is missing, so this proves the page the URL names exists.
		app.getAssets().open("faq/faq_en.html").close();
		assertEquals(activity.getString(R.string.faq), activity.getTitle().toString());
		((JsBridge) shadowOf(web).getJavascriptInterface("apktool")).openUrl("https://site.example/");
		shadowOf(Looper.getMainLooper()).idle();
		Intent link = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("https://site.example/", link.getDataString());
	}

}
