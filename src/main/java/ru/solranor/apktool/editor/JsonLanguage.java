/*
 * Supplies true, false and null as the only completion words for JSON.
 */
package ru.solranor.apktool.editor;

import com.editor.core.common.Language;

/**
 * Completion words for JSON: its three literal names.
 */
public class JsonLanguage extends Language {

	public JsonLanguage() {
		setKeywords(new String[] {"true", "false", "null"});
	}

}
