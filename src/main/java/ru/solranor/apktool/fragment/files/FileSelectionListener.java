/*
 * A single callback; FilesPagerAdapter implements it and forwards it to each storage pane.
 */
package ru.solranor.apktool.fragment.files;

/**
 * Told when the editor's tabs change; may be called from a background thread.
 */
public interface FileSelectionListener {

	void onTabsChanged();

}
