/*
 * A mutable record shared by the loaders and EmbedProvider.save. save treats a changed translation
 * as work to do and writes value and sourceLine back once the file has been written. An entry
 * without a file is skipped by save. sourceLine and lineIndex are only used for embedded entries,
 * to find and check their line.
 */
package ru.solranor.apktool.util.translate;

import java.io.File;

/**
 * One text to translate: a string resource paired with its translation, or a hard-coded
 * attribute value found in a layout or the manifest (embedded). Values are kept as written in the
 * XML, escapes included.
 */
public class StringEntry {

	private String name;
	private String value;
	private String translation;
	private boolean embedded;
	private File file;
	private String sourceLine;
	/**
	 * -1 means no line has been recorded; replaceLine treats an index out of range as a changed
	 * line.
	 */
	private int lineIndex = -1;

	/**
	 * A hard-coded text; the translation starts as the value itself.
	 */
	public StringEntry(String name, String value, boolean embedded) {
		this.name = name;
		this.value = value;
		this.embedded = embedded;
		// A translation equal to the value is what save treats as unchanged.
		translation = value;
	}

	/**
	 * Always a string resource: embedded stays false.
	 */
	public StringEntry(String name, String value, String translation) {
		this.name = name;
		this.value = value;
		this.translation = translation;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getTranslation() {
		return translation;
	}

	public void setTranslation(String translation) {
		this.translation = translation;
	}

	public boolean isEmbedded() {
		return embedded;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public String getSourceLine() {
		return sourceLine;
	}

	public void setSourceLine(String sourceLine) {
		this.sourceLine = sourceLine;
	}

	public int getLineIndex() {
		return lineIndex;
	}

	public void setLineIndex(int lineIndex) {
		this.lineIndex = lineIndex;
	}

}
