package ru.solranor.apktool.editor;

import com.g.a.b.k;

/**
 * Completion words for JSON: its three literal names.
 */
public class JsonLanguage extends k {

	public JsonLanguage() {
		a(new String[] {"true", "false", "null"});
	}

}
