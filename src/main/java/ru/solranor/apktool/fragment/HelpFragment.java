/*
 * Shows the about page from the app's assets in a WebView that forms the fragment's entire view.
 * onViewCreated first looks for a localized about page and falls back to English. It sets the
 * background and a theme query value from the theme mode. It then exposes a JsBridge to page
 * scripts as "apktool" and loads the page with AppPrefs version, arch and fs values plus the
 * language in the query string.
 */
package ru.solranor.apktool.fragment;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.InputStream;

import ru.solranor.apktool.util.StringUtils;
import ru.solranor.apktool.util.AppPrefs;
import ru.solranor.apktool.view.JsBridge;
import ru.solranor.apktoolX.R;

public class HelpFragment extends BaseFragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// onViewCreated casts this view to WebView, so it must remain one.
		return new WebView(inflater.getContext());
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		final Activity activity = getActivity();
		int theme = StringUtils.getThemeMode(activity);
		String lang = StringUtils.getLanguage(activity);
		// "iw" is the legacy ISO code for Hebrew. Matched in any case, it is turned into "he" so
		// the asset name and the query agree.
		if (lang.equalsIgnoreCase("iw")) {
			lang = "he";
		}
		AssetManager am = getResources().getAssets();
		InputStream stream = null;
		// Falls back to the English page when no localized one exists
		String langSuffix = "_en";
		try {
			// Opening the localized asset only checks that it exists, and the stream is closed at
			// once. Any failure keeps langSuffix at "_en". Here the page sits at the asset root, so
			// lang "de" checks "about_de.html".
			stream = am.open(new StringBuffer().append("about_").append(lang).append(".html").toString());
			langSuffix = "_" + lang;
		} catch (Exception e) {
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception e) {}
			}
		}
		WebView webView = (WebView) view;
		String bodyClass = "";
		// A theme mode outside 0 to 2 keeps the default background and sends an empty theme value.
		switch (theme) {
			case 0:
				webView.setBackgroundColor(Color.WHITE);
				bodyClass = "light";
				break;
			case 1:
				webView.setBackgroundColor(Color.parseColor("#303030"));
				bodyClass = "dark";
				break;
			case 2:
				webView.setBackgroundColor(Color.BLACK);
				bodyClass = "black";
				break;
		}
		// Set before loadUrl so scripts see the bridge and JavaScript on the first page load.
		webView.addJavascriptInterface(new JsBridge(activity), "apktool");
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		webView.loadUrl(
			new StringBuffer().append("file:///android_asset/about").append(langSuffix)
			.append(".html?theme=").append(bodyClass)
			.append("&version=").append(AppPrefs.versionName)
			.append("-").append(lang)
			.append("&arch=").append(AppPrefs.arch)
			.append("&lang=").append(lang)
			.append("&fs=").append(AppPrefs.fs)
			.toString()
		);
	}

	@Override
	public int getTitleResId() {
		return R.string.about;
	}
	
}
