/*
 * Builds the three pages of the files screen once setup has run: two FilePanes and one AppsPane,
 * each holding a view that is created once and reused. Each pane starts in the folder saved with
 * the instance state, else in its stored path. saveState writes the folders back under the same
 * pane_path_<i> keys. onPageSelected remembers the last storage page shown and reloads it. Editor
 * tab changes arrive through onTabsChanged after setup registers this adapter with the host.
 */
package ru.solranor.apktool.fragment.files;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;

import java.io.File;

import ru.solranor.apktool.fragment.FilesFragment;
import ru.solranor.apktool.util.AppPrefs;
import ru.solranor.apktool.util.FileUtils;
import ru.solranor.apktoolX.R;

/**
 * The pages of the files screen: 0 and 1 are storage panes, 2 lists the installed apps. These are
 * the start_tab values of the launcher shortcuts.
 */
public class FilesPagerAdapter extends PagerAdapter implements FileSelectionListener {

	private final AppCompatActivity activity;
	private FilePane[] panes;
	private AppsPane apps;
	private int current = 0;

	public FilesPagerAdapter(AppCompatActivity activity) {
		this.activity = activity;
	}

	/**
	 * Opens each pane in the folder saved with the instance state, else in its stored start path.
	 */
	public void setup(Bundle savedState, FilesFragment host) {
		// Storage roots are passed to AppPrefs, which supplies a path when none was stored.
		String[] storages = FileUtils.getStorageRoots(activity);
		panes = new FilePane[2];
		for (int i = 0; i < panes.length; i++) {
			// The key matches the one saveState writes.
			String path = savedState != null ? savedState.getString("pane_path_" + i) : null;
			if (path == null) {
				path = AppPrefs.getStoragePath(activity, i, storages);
			}
			panes[i] = new FilePane(activity, host, i, new File(path));
		}
		apps = new AppsPane(activity);
		host.setSelectionListener(this);
	}

	public FilePane getPane(int position) {
		// Gives null for the apps page (position 2) and before setup.
		return panes != null && position < panes.length ? panes[position] : null;
	}

	/**
	 * The storage pane in front, or the last one shown while the apps page is in front.
	 */
	public FilePane getCurrentPane() {
		return getPane(current);
	}

	public void onPageSelected(int position) {
		// Selecting the apps page leaves current as it was; a storage page reloads so files
		// changed elsewhere appear.
		if (position < 2) {
			current = position;
			panes[position].refresh();
		}
	}

	public void saveState(Bundle outState) {
		if (panes != null) {
			for (int i = 0; i < panes.length; i++) {
				outState.putString("pane_path_" + i, panes[i].getDirectory().getAbsolutePath());
			}
		}
	}

	/**
	 * Editor tabs changed (may come from a worker thread): the panes mark the files open in tabs.
	 */
	@Override
	public void onTabsChanged() {
		if (panes != null) {
			for (FilePane pane : panes) {
				pane.onTabsChanged();
			}
		}
	}

	@Override
	public int getCount() {
		// Zero pages before setup, so the pager shows nothing until the panes exist.
		return panes == null ? 0 : 3;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		if (position == 2) {
			return activity.getString(R.string.apps);
		}
		File dir = panes[position].getDirectory();
		// The root folder "/" has an empty name, so its title is its path, "/".
		return dir.getName().isEmpty() ? dir.getAbsolutePath() : dir.getName();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The same views come back on every instantiateItem; destroyItem only detaches them.
		View view = position == 2 ? apps.getView() : panes[position].getView();
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

}
