/*
 * Builds the update and links preference screen and gives each entry a click action. onCreate
 * reads the installed versionCode, which the update-check and changelog tasks receive. Plugin
 * entries check once whether their package is installed; if it is, they change title and summary
 * and open or launch it on click, and otherwise they open a download URL. The UnApkm entry exists
 * only on KitKat and newer. Background tasks run on the AsyncTask thread pool, and a rejected
 * start shows a retry message.
 */
package ru.solranor.apktool.fragment;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;

import java.util.concurrent.RejectedExecutionException;

import ru.solranor.apktool.util.StringUtils;
import ru.solranor.apktool.util.Messages;
import ru.solranor.apktool.util.FileUtils;
import ru.solranor.apktool.util.download.ChangelogTask;
import ru.solranor.apktool.util.download.UpdateCheckTask;
import ru.solranor.apktoolX.R;

public class UpdaterFragment extends BaseFragment {
	
	/**
	 * Set in onCreate and handed to both UpdateCheckTask and ChangelogTask.
	 */
	private int versionCode;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preference_updater);
		Context context = getActivity();
		// Stays 1 if the package lookup throws NameNotFoundException.
		versionCode = 1;
		try {
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		// Each key must be present in R.xml.preference_updater, since the result is used without a
		// null check.
		findPreference("check_update").setOnPreferenceClickListener(new CheckUpdateListener(context));
		findPreference("get_changelog").setOnPreferenceClickListener(new ChangelogListener(context));
		findPreference("open_site").setOnPreferenceClickListener(new OpenSiteListener(context));
		findPreference("topic_4pda").setOnPreferenceClickListener(new Topic4pdaListener(context));
		findPreference("telegram").setOnPreferenceClickListener(new TelegramListener(context));
		findPreference("github").setOnPreferenceClickListener(new GithubListener(context));
		Preference plugin = findPreference("plugin_key");
		// Below KitKat the plugin entry is removed, and no listener is attached to it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Checks for this app's package name plus ".unapkm", so package "a.b" looks for
			// "a.b.unapkm".
			boolean installed = FileUtils.isInstalled(
				new StringBuffer().append(context.getPackageName()).append(".unapkm").toString(),
				context.getPackageManager()
			);
			if (installed) {
				plugin.setTitle(R.string.mplugin_installed);
				plugin.setSummary(R.string.mplugin_installed_summary);
			}
			plugin.setOnPreferenceClickListener(new UnApkmPluginListener(installed, context));
		} else {
			getPreferenceScreen().removePreference(plugin);
		}
		Preference aeplugin = findPreference("aeplugin_key");
		// installed is reused for three checks. Each listener copies the value when it is built,
		// so reassigning it later does not change earlier listeners. Each state is also fixed
		// until the fragment is recreated.
		boolean installed = FileUtils.isInstalled("com.example.aepatcher", context.getPackageManager());
		if (installed) {
			aeplugin.setTitle(R.string.aeplugin_installed);
			// Shares its summary string with the UnApkm entry.
			aeplugin.setSummary(R.string.mplugin_installed_summary);
		}
		aeplugin.setOnPreferenceClickListener(new AePatcherPluginListener(installed, context));
		Preference mpatcher = findPreference("mpatcher_down");
		installed = FileUtils.isInstalled("com.example.sheller", context.getPackageManager());
		if (installed) {
			mpatcher.setTitle(R.string.mpatcher_run);
			mpatcher.setSummary(R.string.mpatcher_down_summary);
		}
		// The package name is passed in, and the listener launches that same name.
		mpatcher.setOnPreferenceClickListener(new MPatcherPluginListener(installed, context, "com.example.sheller"));
	}
	
	class CheckUpdateListener implements Preference.OnPreferenceClickListener {
		
		private final Context context;
		
		CheckUpdateListener(Context c) {
			context = c;
		}
		
		@Override
		public boolean onPreferenceClick(Preference preference) {
			// The wait message appears before the task is started.
			Messages.showMessage(context, context.getString(R.string.mplease_wait));
			// Uses getActivity() at click time, not the context captured when the listener was
			// built.
			UpdateCheckTask updater = new UpdateCheckTask(getActivity(), versionCode, false);
			try {
				// Runs on the shared thread pool rather than the default serial executor, and a
				// saturated pool throws RejectedExecutionException.
				updater.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} catch (RejectedExecutionException e) {
				Messages.showMessageRes(context, R.string.error_try_again);
			}
			// Returns false, so the preference's default click handling still runs, as it does for
			// every listener here.
			return false;
		}
		
	}
	
	class ChangelogListener implements Preference.OnPreferenceClickListener {
		
		private final Context context;
		
		ChangelogListener(Context c) {
			context = c;
		}
		
		@Override
		public boolean onPreferenceClick(Preference preference) {
			Messages.showMessage(context, context.getString(R.string.mplease_wait));
			ChangelogTask changelog = new ChangelogTask(getActivity(), versionCode);
			try {
				changelog.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} catch (RejectedExecutionException e) {
				Messages.showMessageRes(context, R.string.error_try_again);
			}
			return false;
		}
		
	}
	
	class OpenSiteListener implements Preference.OnPreferenceClickListener {
		
		private final Context context;
		
		OpenSiteListener(Context c) {
			context = c;
		}
		
		@Override
		public boolean onPreferenceClick(Preference preference) {
			// Appends the app language, for example "...?lang=de".
			StringUtils.openUrl(context, "https://site.example/apktool/?lang=" + StringUtils.getLanguage(context));
			return false;
		}
		
	}
	
	class Topic4pdaListener implements Preference.OnPreferenceClickListener {
		
		private final Context context;
		
		Topic4pdaListener(Context c) {
			context = c;
		}
		
		@Override
		public boolean onPreferenceClick(Preference preference) {
			// Opens a fixed external link with no parameters.
			StringUtils.openUrl(context, "https://4pda.to/forum/index.php?showtopic=1002506");
			return false;
		}
		
	}
	
	class TelegramListener implements Preference.OnPreferenceClickListener {
		
		private final Context context;
		
		TelegramListener(Context c) {
			context = c;
		}
		
		@Override
		public boolean onPreferenceClick(Preference preference) {
			// Opens a fixed external link with no parameters.
			StringUtils.openUrl(context, "https://t.me/apktool_m");
			return false;
		}
		
	}
	
	class GithubListener implements Preference.OnPreferenceClickListener {
		
		private final Context context;
		
		GithubListener(Context c) {
			context = c;
		}
		
		@Override
		public boolean onPreferenceClick(Preference preference) {
			// Opens a fixed external link with no parameters.
			StringUtils.openUrl(context, "https://github.com/example-user/Apktool-M-translations");
			return false;
		}
		
	}
	
	class UnApkmPluginListener implements Preference.OnPreferenceClickListener {
		
		private final Context context;
		private final boolean installed;
		
		UnApkmPluginListener(boolean installed, Context c) {
			this.installed = installed;
			context = c;
		}
		
		@Override
		public boolean onPreferenceClick(Preference preference) {
			// installed was fixed in onCreate, so a plugin installed later still goes to the
			// download URL until the screen is rebuilt.
			if (installed) {
				StringUtils.openInstalledPlugin(context, new StringBuffer().append(context.getPackageName()).append(".unapkm").toString());
			} else {
				// The lang and the current millisecond time give each click a distinct query
				// string.
				StringUtils.openUrl(context, 
					new StringBuffer().append("https://site.example/apktool/UnApkm.apk?lang=").append(StringUtils.getLanguage(context))
					.append("&ts=").append(System.currentTimeMillis()).toString()
				);
			}
			return false;
		}
		
	}
	
	class AePatcherPluginListener implements Preference.OnPreferenceClickListener {
		
		private final Context context;
		private final boolean installed;
		
		AePatcherPluginListener(boolean installed, Context c) {
			this.installed = installed;
			context = c;
		}
		
		@Override
		public boolean onPreferenceClick(Preference preference) {
			if (installed) {
				StringUtils.openInstalledPlugin(context, "com.example.aepatcher");
			} else {
				// The download URL gets lang and a millisecond timestamp, as in the UnApkm entry.
				StringUtils.openUrl(context, 
					new StringBuffer().append("https://site.example/apktool/AEPatcher.apk?lang=").append(StringUtils.getLanguage(context))
					.append("&ts=").append(System.currentTimeMillis()).toString()
				);
			}
			return false;
		}
		
	}
	
	class MPatcherPluginListener implements Preference.OnPreferenceClickListener {
		
		private final Context context;
		private final boolean installed;
		private final String packageName;
		
		MPatcherPluginListener(boolean installed, Context c, String packageName) {
			this.installed = installed;
			context = c;
			this.packageName = packageName;
		}
		
		@Override
		public boolean onPreferenceClick(Preference preference) {
			if (installed) {
				// Launches the package directly, whereas the other plugin entries use
				// openInstalledPlugin.
				StringUtils.launchPackage(context, packageName);
			} else {
				StringUtils.openUrl(context, 
					new StringBuffer().append("https://site.example/files/MPatcher.apk?lang=").append(StringUtils.getLanguage(context))
					.append("&ts=").append(System.currentTimeMillis()).toString()
				);
			}
			return false;
		}
		
	}
	
	@Override
	public int getTitleResId() {
		// The title resource this fragment reports.
		return R.string.mupdate_pref;
	}
	
}
