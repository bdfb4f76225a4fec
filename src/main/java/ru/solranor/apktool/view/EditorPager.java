/*
 * A ViewPager with only the two standard view constructors, so it can be built in code or inflated
 * from a layout; it adds no behaviour of its own.
 */
package ru.solranor.apktool.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The pager of the editor tabs; its pages are the tabs' Editor views.
 */
public class EditorPager extends ViewPager {

	public EditorPager(Context context) {
		super(context);
	}

	public EditorPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
