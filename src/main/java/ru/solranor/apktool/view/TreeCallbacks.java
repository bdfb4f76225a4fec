/*
 * The adapter registers itself through setAdapter and walks the values from getRoot through
 * getChildCount and getChild. It has bindView fill each row's views and passes clicks on to
 * onItemClick.
 */
package ru.solranor.apktool.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The data source of a FileTreeAdapter: the tree's values and how a row shows one.
 */
public interface TreeCallbacks<T> {

	void setAdapter(FileTreeAdapter<T> adapter);

	T getRoot();

	int getChildCount(T parent);

	T getChild(T parent, int index);

	/**
	 * False lists every value flat, with no expanding.
	 */
	boolean isTreeMode();

	void onItemClick(T value, View view);

	void bindView(TextView name, TextView details, ImageView icon, T value);

}
