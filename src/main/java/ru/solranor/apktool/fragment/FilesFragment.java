/*
 * Hosts a tabbed ViewPager of file pages and delays wiring it until licence and storage-permission
 * steps finish. onActivityCreated keeps the saved state and calls AppPrefs.showLicense. Its
 * LicenseRunnable records the licence version and starts checkPermissions, while FinishRunnable
 * closes MainActivity. Once permissions are granted, or on Android below M, setupPager attaches
 * the adapter, notifies the EditorFragment and AppPrefs, and finally tells MainActivity the pager
 * is ready. File-open requests and the selection listener pass straight through to the
 * EditorFragment given by setEditorFragment.
 */
package ru.solranor.apktool.fragment;

import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import com.google.android.material.tabs.TabLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.util.ArrayList;

import ru.solranor.apktool.MainActivity;
import ru.solranor.apktool.fragment.files.FileSelectionListener;
import ru.solranor.apktool.fragment.files.FilesPagerAdapter;
import ru.solranor.apktool.util.StringUtils;
import ru.solranor.apktool.util.AppPrefs;
import ru.solranor.apktool.util.Messages;
import ru.solranor.apktoolX.R;

public class FilesFragment extends Fragment {
	
	/**
	 * Set in onCreateView, so the methods that use it need the view to exist first.
	 */
	private ViewPager pager;
	/**
	 * Created in onCreate, but only attached to the pager inside setupPager.
	 */
	private FilesPagerAdapter pagerAdapter;
	/**
	 * Kept from onActivityCreated because setupPager runs later, from the licence or permission
	 * callbacks, and restores the adapter from this bundle.
	 */
	private Bundle savedState;
	private EditorFragment editorFragment;
	/**
	 * Used as a switch case label, which compiles because it is a final field set to a constant
	 * expression.
	 */
	private final int permissionRequestCode = 1010;
	/**
	 * Only positions 0 and 1 are stored. After the pager moves to page 3, this still holds
	 * whichever of 0 or 1 was selected last, while getPagerPosition returns 3.
	 */
	private int currentPage = 0;

	public void setCurrentPage(int currentPage) {
		// Does not write currentPage directly; that field changes only through PageChangeListener.
		pager.setCurrentItem(currentPage);
	}
	
	public void setSelectionListener(FileSelectionListener selectionListener) {
		editorFragment.setSelectionListener(selectionListener);
	}
	
	/**
	 * Must be called before setSelectionListener, setupPager or any open call, since they all
	 * dereference editorFragment.
	 */
	public void setEditorFragment(EditorFragment editorFragment) {
		this.editorFragment = editorFragment;
	}
	
	public void focusPager() {
		pager.requestFocus();
	}
	
	public int getCurrentPage() {
		return currentPage;
	}
	
	public int getPagerPosition() {
		return pager.getCurrentItem();
	}
	
	@Override
	public void onCreate(Bundle sis) {
		super.onCreate(sis);
		// Built before any view exists so that onSaveInstanceState and getPagerAdapter have an
		// adapter even when setupPager has not run.
		pagerAdapter = new FilesPagerAdapter((AppCompatActivity) getActivity());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.files_pager, container, false);
		pager = (ViewPager) view.findViewById(R.id.files_pager);
		((TabLayout) view.findViewById(R.id.tab)).setupWithViewPager(pager, true);
		// Tabs are bound before any adapter is set. With autoRefresh true, TabLayout rebuilds them
		// when setupPager sets the adapter.
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		savedState = savedInstanceState;
		LicenseRunnable runnable = new LicenseRunnable();
		FinishRunnable finish = new FinishRunnable();
		// setupPager is reached only through the runnables passed here: LicenseRunnable leads into
		// checkPermissions, and FinishRunnable closes the activity.
		AppPrefs.showLicense((AppCompatActivity) getActivity(), runnable, finish, false);
	}
	
	class LicenseRunnable implements Runnable {
		
		@Override
		public void run() {
			AppPrefs.putInt((AppCompatActivity) getActivity(), "license_version", 1);
			// Names are given without the "android.permission." prefix, which checkPermissions
			// adds.
			checkPermissions(new String[] {"READ_EXTERNAL_STORAGE", "WRITE_EXTERNAL_STORAGE"});
		}
		
	}
	
	class FinishRunnable implements Runnable {
		
		@Override
		public void run() {
			((MainActivity) getActivity()).finish();
		}
		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	private void setupPager(Bundle savedInstanceState) {
		// The adapter restores its state before it is set on the pager. The EditorFragment,
		// AppPrefs and MainActivity are notified only after the adapter is attached, with
		// MainActivity last.
		pagerAdapter.setup(savedInstanceState, this);
		pager.setAdapter(pagerAdapter);
		pager.addOnPageChangeListener(new PageChangeListener());
		editorFragment.onPagerAttached();
		AppPrefs.afterFilesSetup((AppCompatActivity) getActivity());
		((MainActivity) getActivity()).onPagerReady();
	}
	
	public void openFile(File file) {
		editorFragment.openFile(file);
	}
	
	public void openFileWithMode(File file, boolean edit, int position) {
		editorFragment.openFileWithMode(file, edit, position);
	}
	
	public void openFileAt(File file, int edit, int position) {
		editorFragment.openFileAt(file, edit, position);
	}
	
	class PageChangeListener implements ViewPager.OnPageChangeListener {
		
		@Override
		public void onPageScrollStateChanged(int state) {}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

		@Override
		public void onPageSelected(int position) {
			pagerAdapter.onPageSelected(position);
			if (position < 2) {
				currentPage = position;
			}
		}		
		
	}
	
	public FilesPagerAdapter getPagerAdapter() {
		return pagerAdapter;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Writes the adapter state into outState, and setupPager later reads it back through
		// savedState.
		pagerAdapter.saveState(outState);
	}
	
	private void checkPermissions(String[] permissions) {
		// Below Android M, storage permissions are granted at install time, so setup proceeds
		// without asking.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			ArrayList<String> permissionsToRequest = new ArrayList<>();
			for (int i = 0; i < permissions.length; i++) {
				// "READ_EXTERNAL_STORAGE" becomes "android.permission.READ_EXTERNAL_STORAGE".
				String permission = new StringBuffer().append("android.permission.").append(permissions[i]).toString();
				if (androidx.core.content.ContextCompat.checkSelfPermission((AppCompatActivity) getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
					permissionsToRequest.add(permission);
				}
			}
			// When every permission is already granted, no dialog is shown and setup runs
			// directly. Otherwise the outcome arrives in onRequestPermissionsResult.
			if (permissionsToRequest.size() == 0) {
				setupPager(savedState);
			} else {
				requestPermissions(permissionsToRequest.toArray(new String[permissionsToRequest.size()]), permissionRequestCode);
			}
		} else {
			setupPager(savedState);
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		AppCompatActivity context = (AppCompatActivity) getActivity();
		switch (requestCode) {
			case permissionRequestCode:
				// Android reports empty arrays when the request is interrupted, and that case
				// still proceeds to setupPager.
				if ((permissions == null) || (permissions.length == 0)) { 
					setupPager(savedState);
				} else {
					// Only the first result is checked. If READ was requested first and granted
					// while WRITE was denied, setup still proceeds.
					if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
						setupPager(savedState);
					} else {
						// When shouldShowRequestPermissionRationale is true, the request is made again after the
						// error. Otherwise the app details screen opens and MainActivity finishes.
						if (shouldShowRequestPermissionRationale(permissions[0])) {
							Messages.showMessage(context, context.getString(R.string.storage_error));
							checkPermissions(new String[] {"READ_EXTERNAL_STORAGE", "WRITE_EXTERNAL_STORAGE"});
						} else {
							Messages.showMessage(context, context.getString(R.string.storage_error));
							StringUtils.openAppDetails(context, context.getPackageName());
							((MainActivity) getActivity()).finish();
						}
					}
				}
				break;
			default:
				// Other request codes are passed on unchanged.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}
	
}
