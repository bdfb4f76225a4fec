/*
 * Tests the apps page of the files screen against one fake package. That package has two exported
 * activities and a signature-level permission defined by itself, installed into the shadow package
 * manager. MainActivity starts on tab 2, and the apps list is found by its AppsPane adapter.
 * Tapping the package row opens a popup whose item leads either to the act_list dialog or to the
 * permissions dialog. Long-pressing an activity row opens another popup for a shortcut or an about
 * dialog.
 */
package ru.solranor.apktool.fragment.files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import ru.solranor.apktool.CreateShortcut;
import ru.solranor.apktool.MainActivity;
import ru.solranor.apktool.util.AppPrefs;
import ru.solranor.apktool.util.activities.MActList;
import ru.solranor.apktoolX.R;

/**
 * The apps page: installed packages, their activities in the act_list dialog and their permissions.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppsPageTest {
	private static final String PKG = "com.example.demo";
	private final Application app = RuntimeEnvironment.getApplication();
	private MainActivity activity;
	private ListView apps;

	@Before
	public void start() {
		// The package has a non-localized label and two activities, Main in single-task mode and
		// Other. It requests one permission that it also declares.
		ApplicationInfo appInfo = new ApplicationInfo();
		appInfo.packageName = PKG;
		appInfo.nonLocalizedLabel = "Demo";
		PackageInfo info = new PackageInfo();
		info.packageName = PKG;
		info.applicationInfo = appInfo;
		info.activities = new ActivityInfo[] {activity("Main", ActivityInfo.LAUNCH_SINGLE_TASK), activity("Other", 0)};
		info.requestedPermissions = new String[] {"com.example.demo.READ"};
		PermissionInfo permission = new PermissionInfo();
		permission.name = "com.example.demo.READ";
		permission.packageName = PKG;
		permission.nonLocalizedLabel = "read demo data";
		permission.protectionLevel = PermissionInfo.PROTECTION_SIGNATURE;
		info.permissions = new PermissionInfo[] {permission};
		shadowOf(app.getPackageManager()).installPackage(info);
		// The permission is registered on its own as well, so it can be found by name.
		shadowOf(app.getPackageManager()).addPermissionInfo(permission);

		AppPrefs.putInt(app, "license_version", 1);
		shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
		// The start_tab extra makes the files pager open at position 2, as the first test asserts.
		activity = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("start_tab", 2)).setup().get();
		apps = find(activity.getWindow().getDecorView(), AppsPane.class);
	}

	/**
	 * Every activity made here is exported and portrait. Only the name, label and launch mode
	 * differ.
	 */
	private static ActivityInfo activity(String name, int launchMode) {
		ActivityInfo info = new ActivityInfo();
		info.packageName = PKG;
		info.name = PKG + "." + name;
		info.nonLocalizedLabel = name;
		info.launchMode = launchMode;
		info.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		info.exported = true;
		return info;
	}

	/** The ListView under root whose adapter is of the given class. */
	static ListView find(View root, Class<?> adapter) {
		// A ListView whose adapter is null never matches, since isInstance(null) is false. Passing
		// Object.class therefore picks the first ListView that has an adapter.
		if (root instanceof ListView && adapter.isInstance(((ListView) root).getAdapter())) {
			return (ListView) root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				ListView found = find(((ViewGroup) root).getChildAt(i), adapter);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Taps the item with this title in the popup menu shown last. */
	static void popup(Activity activity, int title) {
		// The last view added to the window manager is taken as the popup. Items are matched by
		// the text of the string resource, and every match is clicked.
		List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
		ListView list = find(views.get(views.size() - 1), Object.class);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i).toString().equals(activity.getString(title))) {
				list.performItemClick(null, i, i);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int demo() {
		// The loop has no end condition, so it relies on the demo package being in the list.
		for (int i = 0; ; i++) {
			if (((ApplicationInfo) apps.getAdapter().getItem(i)).packageName.equals(PKG)) {
				return i;
			}
		}
	}

	private void tapDemo(int item) {
		// A row view is built for the position before the click. The popup item is chosen
		// afterwards.
		apps.performItemClick(apps.getAdapter().getView(demo(), null, apps), demo(), demo());
		popup(activity, item);
	}

	private MActList activities() {
		return (MActList) ShadowDialog.getLatestDialog().findViewById(R.id.actlistListView1);
	}

	private View row(MActList list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void appsListedAndActivityLaunches() {
		assertEquals(2, activity.getFilesFragment().getPagerPosition());
		View row = apps.getAdapter().getView(demo(), null, apps);
		assertEquals("Demo", ((TextView) row.findViewById(R.id.name)).getText().toString());
		assertEquals(PKG, ((TextView) row.findViewById(R.id.details)).getText().toString());
		tapDemo(R.string.act_list);
		MActList list = activities();
		assertEquals(2, list.getAdapter().getCount());
		// Row 0 is Main. Clicking it starts an activity whose component names that class.
		row(list, 0).performClick();
		Intent launched = shadowOf(app).getNextStartedActivity();
		assertEquals(PKG + ".Main", launched.getComponent().getClassName());

		// A filter that matches nothing empties the list and the title's count.
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.actlistEditText1)).setText("zzz");
		assertEquals(0, list.getAdapter().getCount());
		TextView title = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
		assertEquals(app.getString(R.string.act_list) + " (0)", title.getText().toString());
	}

	@Test
	public void shortcutCarriesNamePackageClassAndIcon() {
		tapDemo(R.string.act_list);
		MActList list = activities();
		// Row 1 is Other. After the shortcut is confirmed, the started CreateShortcut finishes at
		// once. Before finishing it pins a shortcut with Other's label, component and an icon.
		row(list, 1).performLongClick();
		popup(activity, R.string.create_shortcut);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(CreateShortcut.class.getName(), intent.getComponent().getClassName());
		assertTrue(Robolectric.buildActivity(CreateShortcut.class, intent).setup().get().isFinishing());
		ShortcutInfo pinned = app.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0);
		assertEquals("Other", pinned.getShortLabel());
		assertEquals(PKG, pinned.getIntent().getComponent().getPackageName());
		assertEquals(PKG + ".Other", pinned.getIntent().getComponent().getClassName());
		assertNotNull(pinned.getIcon());
	}

	@Test
	public void aboutShowsManifestNames() {
		tapDemo(R.string.act_list);
		row(activities(), 0).performLongClick();
		popup(activity, R.string.about);
		String text = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
		// The numeric launch mode, orientation and protection level set in start must appear by
		// their manifest names.
		assertTrue(text, text.contains("launchMode: singleTask"));
		assertTrue(text, text.contains("screenOrientation: portrait"));
		assertTrue(text, text.contains("protectionLevel: signature"));
	}

	@Test
	public void permissionsShowLabels() {
		tapDemo(R.string.permissions);
		ListView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Object.class);
		View row = list.getAdapter().getView(0, null, list);
		// The row shows the permission name and the label from its PermissionInfo.
		assertEquals("com.example.demo.READ", ((TextView) row.findViewById(R.id.permentryTextView1)).getText().toString());
		assertEquals("read demo data", ((TextView) row.findViewById(R.id.permentryTextView2)).getText().toString());
	}

}
