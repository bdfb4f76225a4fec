/*
 * The callbacks a file task uses to update the listing that started it.
 */
package ru.solranor.apktool.fragment.files;

import java.io.File;
import java.util.List;

/**
 * What a file task reports back to the file list that started it.
 */
public interface FileActionListener {

	void refresh();

	void openDirectory(File dir);

	/**
	 * Marks the files with these absolute paths as selected.
	 */
	void select(List<String> paths);

	/**
	 * Delegates to select, so implementers need to write only select.
	 */
	default void selectFiles(List<String> paths) {
		select(paths);
	}

	/**
	 * The decompiled project open in the list, null when none.
	 */
	File getProjectDir();

}
