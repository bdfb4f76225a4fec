/*
 * Clears, through reflection on FileProvider's private sCache map, the cached roots so the next
 * URI is built from this test's folders.
 */
package ru.solranor.apktool.util;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * FileProvider keeps the folders of the first test it served for the whole run, while each test
 * gets folders of its own: tests that hand out file URIs forget them first.
 */
public class FileProviderRoots {

	public static void forget() throws Exception {
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
	}

}
