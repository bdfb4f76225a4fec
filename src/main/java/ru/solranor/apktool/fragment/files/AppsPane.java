/*
 * Shows the installed applications in a ListView that this adapter creates and serves itself,
 * sorted by label in the device locale's collation order. load fills the list once, when the pane
 * is constructed, so apps installed later appear only in a new pane. Tapping a row opens a popup
 * whose two items hand the row's package name to AppDialogs, either to list its activities or to
 * show its permissions. FilesPagerAdapter takes the ListView through getView and shows it as its
 * third page.
 */
package ru.solranor.apktool.fragment.files;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.solranor.apktool.util.activities.AppDialogs;
import ru.solranor.apktoolX.R;

/**
 * The apps page of the files screen: installed apps with icon, label and package, by label.
 */
public class AppsPane extends BaseAdapter implements AdapterView.OnItemClickListener {

	private final AppCompatActivity activity;
	private final PackageManager pm;
	private final ListView listView;
	/**
	 * Rows in display order; positions index straight into this list.
	 */
	private final List<ApplicationInfo> apps = new ArrayList<>();

	public AppsPane(AppCompatActivity activity) {
		this.activity = activity;
		pm = activity.getPackageManager();
		listView = new ListView(activity);
		// The adapter is attached before load, so the notifyDataSetChanged at the end of load
		// reaches the list.
		listView.setAdapter(this);
		listView.setOnItemClickListener(this);
		load();
	}

	public View getView() {
		return listView;
	}

	private void load() {
		apps.clear();
		// Flag 0 asks for no extra metadata.
		apps.addAll(pm.getInstalledApplications(0));
		final Collator collator = Collator.getInstance();
		// Labels are loaded from PackageManager on every comparison, so sorting costs a label
		// lookup for each compared pair.
		Collections.sort(apps, new Comparator<ApplicationInfo>() {
			@Override
			public int compare(ApplicationInfo a, ApplicationInfo b) {
				return collator.compare(String.valueOf(a.loadLabel(pm)), String.valueOf(b.loadLabel(pm)));
			}
		});
		notifyDataSetChanged();
	}

	/**
	 * A tap offers the app's activities and its permissions.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
		// Captured here, because the menu listener runs after the tap and must still know which
		// app the row showed.
		final String packageName = apps.get(position).packageName;
		PopupMenu menu = new PopupMenu(activity, row);
		// The menu reuses resource ids as its item ids, which the listener below compares against.
		menu.getMenu().add(0, R.id.act_list, 0, R.string.act_list);
		menu.getMenu().add(0, R.id.permissions, 0, R.string.permissions);
		menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (item.getItemId() == R.id.act_list) {
					AppDialogs.showActivities(activity, packageName);
				} else {
					AppDialogs.showPermissions(activity, packageName);
				}
				return true;
			}
		});
		menu.show();
	}

	@Override
	public int getCount() {
		return apps.size();
	}

	@Override
	public Object getItem(int position) {
		return apps.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		// A recycled row is reused; all three of its views are set again below, so no old app
		// shows through.
		if (row == null) {
			row = LayoutInflater.from(activity).inflate(R.layout.files_entry, parent, false);
		}
		ApplicationInfo app = apps.get(position);
		((TextView) row.findViewById(R.id.name)).setText(app.loadLabel(pm));
		((TextView) row.findViewById(R.id.details)).setText(app.packageName);
		((ImageView) row.findViewById(R.id.icon)).setImageDrawable(app.loadIcon(pm));
		return row;
	}

}
