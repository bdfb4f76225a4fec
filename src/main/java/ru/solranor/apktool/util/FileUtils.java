/*
 * Static file helpers that mostly stand alone; sharing and opening hand out FileProvider content
 * URIs under AUTHORITY, and the type checks compare leading bytes with the magic numbers in
 * AppConstants. Many methods are second names that forward to one another; the Context parameter
 * is not used by several of them.
 */
package ru.solranor.apktool.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import ru.solranor.apktool.fragment.files.FileActionListener;
import ru.solranor.apktool.util.detectors.ProtectorDetector;
import ru.solranor.apktool.util.files.ArchiveTree;
import ru.solranor.apktool.util.files.FileItem;
import ru.solranor.apktoolX.R;

/**
 * File helpers: opening and sharing through the app's FileProvider, names, copies, hashes,
 * counts and file-type checks.
 */
public class FileUtils {

	/**
	 * FileProvider resolves URIs only for an authority declared for it, so this must match that
	 * declaration.
	 */
	public static final String AUTHORITY = "ru.solranor.apktoolX.fileprovider";

	/**
	 * Opens the file in another app, an APK in the installer.
	 */
	public static void openFile(Context context, File file) {
		String ext = splitName(file.getName())[1].toLowerCase(Locale.ROOT);
		String type = ext.equals("apk") ? "application/vnd.android.package-archive" : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(getUri(context, file), type == null ? "*/*" : type);
		// The read grant lets the receiving app open the content URI; NEW_TASK allows a context
		// that is not an activity.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			Messages.showMessage(context, context.getString(R.string.failed_open, file.getName()));
		}
	}

	public static void shareFiles(Context context, File[] files) {
		Intent intent;
		// One file goes as a single stream extra, several as a list under ACTION_SEND_MULTIPLE.
		if (files.length == 1) {
			intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_STREAM, getUri(context, files[0]));
		} else {
			ArrayList<Uri> uris = new ArrayList<>();
			for (File file : files) {
				uris.add(getUri(context, file));
			}
			intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		}
		intent.setType("*/*");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		Intent chooser = Intent.createChooser(intent, context.getString(R.string.sharing_file));
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(chooser);
	}

	/**
	 * The content URI of the app's FileProvider for the file.
	 */
	public static Uri getUri(Context context, File file) {
		// FileProvider throws IllegalArgumentException for a file outside its configured paths.
		return FileProvider.getUriForFile(context, AUTHORITY, file);
	}

	public static Uri getUriForFile(Context context, File file) {
		return getUri(context, file);
	}

	/**
	 * The display name of a content URI, else the last path segment; null when neither is known.
	 */
	public static String getFileName(Context context, Uri uri) {
		if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			Cursor cursor = null;
			try {
				// Any failure of the query falls through to the last path segment below.
				cursor = context.getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null);
				if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
					return cursor.getString(0);
				}
			} catch (Exception e) {
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return uri.getLastPathSegment();
	}

	/**
	 * True when results may be written beside the file, i.e. its folder is writable.
	 */
	public static boolean canWrite(Context context, File file) {
		// Made absolute first so that a bare name still gets a parent folder.
		File dir = file.getAbsoluteFile().getParentFile();
		return dir != null && dir.canWrite();
	}

	public static boolean isWritable(Context context, File file) {
		return canWrite(context, file);
	}

	public static boolean isInternalPath(Context context, File file) {
		return canWrite(context, file);
	}

	public static boolean isInstalled(String pkg, PackageManager pm) {
		try {
			pm.getPackageInfo(pkg, 0);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The roots of the mounted storages, the primary one first.
	 */
	public static String[] getStorages(Context context) {
		// The set keeps insertion order and drops repeats, so the primary storage comes first and
		// appears once.
		Set<String> roots = new LinkedHashSet<>();
		roots.add(Environment.getExternalStorageDirectory().getAbsolutePath());
		File[] dirs = context.getExternalFilesDirs(null);
		if (dirs != null) {
			for (File dir : dirs) {
				if (dir == null) {
					continue;
				}
				String path = dir.getAbsolutePath();
				int i = path.indexOf(AppConstants.androidDataPath);
				// The part of the path before AppConstants.androidDataPath is taken as the root;
				// when the marker is missing or at index 0 the whole path is kept.
				roots.add(i > 0 ? path.substring(0, i) : path);
			}
		}
		return roots.toArray(new String[0]);
	}

	public static String[] getStorageRoots(Context context) {
		return getStorages(context);
	}

	/**
	 * The first name "base" + ext, "base_1" + ext, ... from start on that is free in dir.
	 */
	public static String getUniqueName(Context context, String dir, String base, String ext, int start) {
		for (int i = start; ; i++) {
			// With start 0 and "app.apk" taken, the loop tries "app_1.apk" next; start 1 skips the
			// plain name, and the loop has no upper bound.
			String name = i == 0 ? base + ext : base + "_" + i + ext;
			if (!new File(dir, name).exists()) {
				return name;
			}
		}
	}

	public static String uniqueFileName(Context context, String dir, String base, String ext, int start) {
		return getUniqueName(context, dir, base, ext, start);
	}

	public static String uniqueName(Context context, String dir, String base, String ext, int start) {
		return getUniqueName(context, dir, base, ext, start);
	}

	/**
	 * Splits at the last dot: "btn.9.png" gives {"btn.9", "png"}, "README" {"README", ""}.
	 */
	public static String[] splitName(String name) {
		int dot = name.lastIndexOf('.');
		// dot 0 covers names such as ".gitignore", which keep the whole name and get an empty
		// extension.
		if (dot <= 0) {
			return new String[] {name, ""};
		}
		return new String[] {name.substring(0, dot), name.substring(dot + 1)};
	}

	public static String[] splitFileName(String name) {
		return splitName(name);
	}

	public static void copy(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		try {
			// An existing destination is overwritten.
			OutputStream out = new FileOutputStream(dst);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	public static void copyFile(File src, File dst) throws IOException {
		copy(src, dst);
	}

	/**
	 * Hex digest of the file, null on any error.
	 */
	public static String computeHash(String path, String algorithm) {
		try {
			// An unknown algorithm name throws here and so yields null.
			MessageDigest digest = MessageDigest.getInstance(algorithm);
			InputStream in = new FileInputStream(path);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0) {
					digest.update(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			return Messages.bytesToHex(digest.digest());
		} catch (Exception e) {
			return null;
		}
	}

	public static String getFileHash(String path, String algorithm) {
		return computeHash(path, algorithm);
	}

	/**
	 * Counts the folders (dirs) or the files inside dir, in the whole tree when recursive.
	 */
	public static int count(Context context, File dir, boolean dirs, boolean recursive) {
		int n = 0;
		File[] list = dir.listFiles();
		if (list != null) {
			for (File file : list) {
				// Every folder is descended into whatever is counted; a folder with sub-folders a
				// and a/b and one file x counts 2 folders or 1 file recursively.
				if (file.isDirectory() == dirs) {
					n++;
				}
				if (recursive && file.isDirectory()) {
					n += count(context, file, dirs, true);
				}
			}
		}
		return n;
	}

	public static int countFiles(Context context, File dir, boolean dirs, boolean recursive) {
		return count(context, dir, dirs, recursive);
	}

	/**
	 * The size of a file, or of everything inside a folder.
	 */
	public static long getSize(Context context, File file) {
		if (!file.isDirectory()) {
			// A folder that cannot be listed adds 0.
			return file.length();
		}
		long size = 0;
		File[] list = file.listFiles();
		if (list != null) {
			for (File child : list) {
				size += getSize(context, child);
			}
		}
		return size;
	}

	private static boolean startsWith(File file, byte[] magic) {
		try {
			InputStream in = new FileInputStream(file);
			try {
				return startsWith(in, magic);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return false;
		}
	}

	private static boolean startsWith(InputStream in, byte[] magic) throws IOException {
		byte[] head = new byte[magic.length];
		int n = 0, r;
		// Repeats read until the buffer is full, since one read may return fewer bytes; a shorter
		// file gives false.
		while (n < head.length && (r = in.read(head, n, head.length - n)) > 0) {
			n += r;
		}
		return n == head.length && Arrays.equals(head, magic);
	}

	/**
	 * True when the file holds PNG data, whatever its name.
	 */
	public static boolean isPng(File file) {
		return startsWith(file, AppConstants.pngMagic);
	}

	public static boolean isImageFile(File file) {
		return isPng(file);
	}

	public static boolean needsPngQuant(File file) {
		return isPng(file);
	}

	/**
	 * True ("locked") when the XML is compiled binary XML rather than text. The stream is closed.
	 */
	public static boolean checkXml(InputStream in) {
		try {
			return startsWith(in, AppConstants.binaryXmlMagic);
		} catch (IOException e) {
			return false;
		} finally {
			try {
				in.close();
			} catch (IOException e) {}
		}
	}

	/**
	 * The index in StringUtils.apiLevels named by the marker file SmaliTask leaves in a smali
	 * folder, 0 without one.
	 */
	public static int getApiIndex(File smaliDir) {
		for (int i = 0; i < StringUtils.apiNames.length; i++) {
			// Whitespace is removed from the name, and the first marker found wins.
			if (new File(smaliDir, "." + StringUtils.apiNames[i].replaceAll("\\s", "")).exists()) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * The index in StringUtils.apiLevels of the lowest API level that the dex version needs, -1
	 * for an unknown version.
	 */
	public static int getDexVersionIndex(File dex) {
		int api;
		// Version 035 maps to the lowest listed level; the newer versions map to fixed levels.
		if (startsWith(dex, AppConstants.dex035Magic)) {
			api = StringUtils.apiLevels[0];
		} else if (startsWith(dex, AppConstants.dex037Magic)) {
			api = 24;
		} else if (startsWith(dex, AppConstants.dex038Magic)) {
			api = 26;
		} else if (startsWith(dex, AppConstants.dex039Magic)) {
			api = 28;
		} else {
			return -1;
		}
		// A level missing from StringUtils.apiLevels also gives -1.
		for (int i = 0; i < StringUtils.apiLevels.length; i++) {
			if (StringUtils.apiLevels[i] == api) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * True when the folder lists the file under exactly this name (case-insensitive storage
	 * finds it under other spellings too).
	 */
	public static boolean nameEquals(File file, String name) {
		String[] names = file.getAbsoluteFile().getParentFile().list();
		// An exact, case-sensitive match against the folder listing, unlike File.exists.
		return names != null && Arrays.asList(names).contains(name);
	}


	/**
	 * Shows the entries ZipLoadTask read from an archive as a tree, with the archive's SHA-1.
	 */
	public static void showArchiveList(Context context, File archive, FileActionListener listener, List<FileItem> items, String name, String sha1) {
		new ArchiveTree(context, items).show(name, sha1);
	}

	/**
	 * Details that depend on the file type: for an APK its package and version name and the
	 * protectors found in it.
	 */
	public static Map<String, String> getFileInfo(Context context, String path) {
		Map<String, String> info = new HashMap<String, String>();
		// The extension test ignores case; a file the package manager cannot parse still gets the
		// protector entry.
		if (path.toLowerCase().endsWith(".apk")) {
			PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(path, 0);
			if (packageInfo != null) {
				info.put("package", packageInfo.packageName);
				info.put("version", packageInfo.versionName);
			}
			try {
				List<String> protectors = ProtectorDetector.detect(new File(path));
				// An IOException leaves out the "protector" key rather than reporting "no".
				info.put("protector", protectors.isEmpty() ? context.getString(R.string.no) : StringUtils.join(protectors, ", "));
			} catch (IOException e) {
			}
		}
		return info;
	}

}
