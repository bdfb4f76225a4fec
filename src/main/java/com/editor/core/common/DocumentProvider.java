package com.editor.core.common;

import android.text.SpannableStringBuilder;

/**
 * The text of one document. The Editor showing it edits this very object, so the document
 * always holds the current text and keeps its colour spans while another document is shown.
 */
public class DocumentProvider extends SpannableStringBuilder {

	public void setText(CharSequence text) {
		replace(0, length(), text);
	}
}
