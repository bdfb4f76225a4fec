/*
 * Keeps one open document for an editor tab. It loads text from a file or content URI on a
 * background thread, hands it to an Editor view through posted tasks, and writes it back on save
 * or after an auto-save delay. A SHA-1 hash of the last applied or saved text lets a later load
 * tell an outside change apart from the editor's own write. For .smali files, a worker thread can
 * translate the text to Java, shown read-only in a separate document provider. The smali provider
 * is kept for the way back. Symbols from either view feed a filterable list dialog.
 */
package ru.solranor.apktool.fragment.editor;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.editor.core.common.DocumentProvider;
import com.editor.core.common.LexTask;

import jadx.api.JavaClass;
import jadx.api.JavaField;
import jadx.api.JavaMethod;
import jadx.api.JavaNode;
import jadx.core.dex.instructions.args.ArgType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

import ru.solranor.apktool.MainActivity;
import ru.solranor.apktool.editor.LexTaskFactory;
import ru.solranor.apktool.editor.JavaHighlighter;
import ru.solranor.apktool.editor.SmaliLexTask;
import ru.solranor.apktool.fragment.FilesFragment;
import ru.solranor.apktool.service.ReportSink;
import ru.solranor.apktool.util.AppPrefs;
import ru.solranor.apktool.util.FileUtils;
import ru.solranor.apktool.util.JavaTranslator;
import ru.solranor.apktool.util.Messages;
import ru.solranor.apktool.util.SmaliSymbol;
import ru.solranor.apktool.util.search.TextSearch;
import ru.solranor.apktool.util.xml.FileIO;
import ru.solranor.apktool.view.CustomListView;
import ru.solranor.apktool.view.Editor;
import ru.solranor.apktool.view.SymbolListAdapter;
import ru.solranor.apktoolX.R;

public class FileEditor 
implements 
Runnable, 
Editor.EditorListener {
	private ContentResolver resolver;
	private Uri uri;
	private Context context;
	private DocumentProvider documentProvider;
	private Editor.EditorListener editListener;
	/**
	 * ignoreChange forces the next load to replace unsaved text. caretPending turns true once
	 * content is applied, and from then on the live caret is read. smaliFile gates the Java
	 * translation menu item.
	 */
	private boolean 
	ignoreChange,
	editable,
	javaView = false,
	readOnly = false,
	caretPending = false,
	plainSyntax = false,
	smaliFile;
	/**
	 * caretPos is the caret to restore after a load or view switch. selStart and selLength hold a
	 * selection requested before the text arrived; a length of 0 means none is pending.
	 */
	private int 
	caretPos = 0,
	selStart = 0,
	selLength = 0;
	/**
	 * lastHash is the SHA-1 of the text last applied or saved. Null means the next load makes no
	 * comparison.
	 */
	private String charset, lastHash;
	private Editor editor;
	private LexTask lexTask;
	private JavaClass javaSource = null;
	private long lastEditTime = 0;
	/**
	 * One Runnable instance is posted again on each edit, so several copies can be queued at once;
	 * each copy checks the elapsed time itself.
	 */
	private Runnable autoSaveTask = new AutoSaveTask();
	/**
	 * Shared by every instance and used only for the read-only Java view.
	 */
	private final static JavaHighlighter JAVA_LEXER = new JavaHighlighter();
	
	public FileEditor(ContentResolver resolver, Uri uri, Context context, boolean editable, boolean readOnly, int caretPosition, Editor.EditorListener editListener) {
		this.resolver = resolver;
		this.uri = uri;
		this.editable = editable;
		this.ignoreChange = false;
		this.readOnly = readOnly;
		this.context = context;
		this.caretPos = caretPosition;
		this.charset = "UTF-8";
		// Created before the editor so createEditor can attach it, and kept as the smali text's
		// provider for the editor's whole life.
		documentProvider = new DocumentProvider();
	    String 
		displayName = getDisplayName(this.uri);
		// With highlighting off, the default lexer is used whatever the file name, and plainSyntax
		// records that.
		if (AppPrefs.noHighlight) {
			plainSyntax = true;
			lexTask = LexTaskFactory.createDefault();
		} else {
			lexTask = LexTaskFactory.forFileName(displayName, getFileHandler(this.uri));
			plainSyntax = false;
		}
		// The suffix is matched case-insensitively, so a name ending in .SMALI also enables the
		// Java view.
		smaliFile = (displayName != null && displayName.toLowerCase().endsWith(".smali"));
		createEditor(context, editListener);
		// Loading runs on a new thread, and run() posts its results back through the editor, so
		// the editor must already exist at this point.
		new Thread(this).start();
	}
	
	public void updateEditTime() {
		lastEditTime = System.currentTimeMillis();
	}
	
	/**
	 * Re-reads the preference and the file name, then swaps the lexer into the existing editor
	 * without reloading the text.
	 */
	public void reloadLexer() {
		String 
		displayName = getDisplayName(uri);
		if (AppPrefs.noHighlight) {
			plainSyntax = true;
			lexTask = LexTaskFactory.createDefault();
		} else {
			lexTask = LexTaskFactory.forFileName(displayName, getFileHandler(uri));
			plainSyntax = false;
		}
		smaliFile = (displayName != null && displayName.toLowerCase().endsWith(".smali"));
		editor.setLexTask(lexTask);
	}
	
	public void showSyntaxDialog() {
		int usedSyntax = LexTaskFactory.indexOf(lexTask);
		// This one-element array is a mutable holder shared by the item listener and the OK
		// listener. Cancel leaves the lexer unchanged.
		final int[] selectedSyntax = new int[] {usedSyntax};
		AlertDialog dialog = new AlertDialog.Builder(context)
			.setTitle(R.string.syntax)
			.setSingleChoiceItems(R.array.syntax_values, usedSyntax, new SyntaxSelectListener(selectedSyntax))
			.setPositiveButton(R.string.ok, new SyntaxConfirmListener(selectedSyntax))
			.setNegativeButton(R.string.cancel, null)
			.create();
		dialog.show();
	}
	
	public void setSyntax(int syntax) {
		String 
		displayName = getDisplayName(uri);
		// Index 0 of the syntax list counts as plain. The caret is read before the lexer swap and
		// moved back afterwards, and the loading flag is cleared after a short delay.
		lexTask = LexTaskFactory.forSyntax(syntax, getFileHandler(uri));
		caretPos = editor.getCaretPosition();
		plainSyntax = (syntax == 0);
		smaliFile = (displayName != null && displayName.toLowerCase().endsWith(".smali"));
		editor.setLexTask(lexTask);
		editor.setDocumentProvider(documentProvider);
		editor.setEditable(editable);
		editor.setCaretTracking(true);
		editor.moveCaret(caretPos);
		editor.postDelayed(new ResetEditTask(), 10);
	}
	
	public boolean fileExists() {
		File 
		file = toFile(uri);
		// Non-file URIs have no File to check, so they are reported as existing.
		if (file == null) {
			return true;
		} else {
			return file.exists();
		}
	}
	
	@Override
	public void onEditStateChanged() {
		editListener.onEditStateChanged();
		// Each edit records the time and posts another check. AutoSaveTask saves only once the
		// full delay has passed since the latest edit.
		if (canSave() && AppPrefs.autoSaveDelay > 0) {
			lastEditTime = System.currentTimeMillis();
			editor.postDelayed(autoSaveTask, AppPrefs.autoSaveDelay * 1000);
		}
	}
	
	/**
	 * Only file: URIs get a handler; an .xml or .smali file with no registered handler gets a new
	 * ReportSink. Other schemes return null.
	 */
	private ReportSink getFileHandler(Uri uri) {
		ReportSink handler = null;
		if (uri.getScheme().equals("file")) {
			handler = AppPrefs.fileHandlers.find(new File(uri.getPath()));
			if (handler == null && (uri.getPath().endsWith(".xml") || uri.getPath().endsWith(".smali"))) {
				handler = new ReportSink(new File(uri.getPath()));
			}
		}
		return handler;
	}
	
	private String getDisplayName(Uri uri) {
		return FileUtils.getFileName(context, uri);
	}
	
	public void showSymbolList(MenuItem item) {
		List<SmaliSymbol> 
		symbols = null;
		// Java view here includes read-only editors, whose symbols come from javaSource rather
		// than from the editor text.
		if (isJavaView()) {
			try {
				symbols = collectJavaSymbols();
			} catch (Exception e) {
				Messages.toast(context, R.string.error);
				return;
			} catch (Error e) {
				Messages.toastFormatted(context, R.string.errorf, new Object[] {e.toString()});
				return;
			}
		} else {
			try {
				symbols = findSmaliSymbols();
			} catch (Exception e) {
				Messages.toast(context, R.string.error);
				return;
			} catch (Error e) {
				Messages.toastFormatted(context, R.string.errorf, new Object[] {e.toString()});
				return;
			}
		}
		// Both the Exception path and the Error path return above, so symbols is set by this
		// point.
		if (symbols.isEmpty()) {
			Messages.toast(context, R.string.not_found);
		} else {
			View contentView = LayoutInflater.from(context).inflate(R.layout.smali_help, null);
			final SymbolListAdapter 
			adapter = new SymbolListAdapter(context, editor, symbols);
			// Symbol lines are counted from 1, so the editor's line index is shifted by one to
			// match.
			adapter.setCurrentLine(editor.getLineNumber() + 1);
			CustomListView view = (CustomListView) contentView.findViewById(R.id.smalihelpListView1);
			view.setDivider(null);
			view.setDividerHeight(0);
			view.setFastScrollEnabled(AppPrefs.fastScroll);
			view.setAdapter(adapter);
			ImageView clearText = (ImageView) contentView.findViewById(R.id.clearText1);
			final EditText editText = (EditText) contentView.findViewById(R.id.smalihelpEditText1);
			if (AppPrefs.lightTheme) {
				clearText.setImageResource(R.drawable.ic_close);
			} else {
				clearText.setImageResource(R.drawable.ic_close_dark);
			}
			clearText.setOnClickListener(new ClearTextListener(editText));
			// The search field starts out empty, so the clear button stays hidden until
			// FilterTextWatcher shows it.
			if (editText.getText().length() == 0) {
				clearText.setVisibility(View.GONE);
			}
			editText.addTextChangedListener(new FilterTextWatcher(clearText, adapter));
			final AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(R.string.list_methods)
				.setView(contentView)
				.setPositiveButton(R.string.close_cur, null)
				.setNeutralButton(R.string.list_strings, null)
				.create();
			// The neutral button gets its real click listener in onShow. A listener set on the
			// Button itself replaces the builder's handler, so pressing it switches lists without
			// dismissing the dialog.
			dialog.setOnShowListener(new ListDialogShowListener(dialog, adapter, editText, view));
			dialog.show();
			adapter.setDialog(dialog);
		}
	}
	
	private List<SmaliSymbol> findSmaliSymbols() {
		List<SmaliSymbol> list = new ArrayList<>();
		// Lines are split on LF or CRLF and tested against one pattern after another, and the
		// first match wins. Kind codes are 0 for class, 1 for field, 2 for method and 3 for string
		// constant; line numbers start at 1.
		String[] lines = editor.getText().toString().split("\\r?\\n");
		Pattern pClass = Pattern.compile("^\\.class.+?([^\\s#]+);.*$");
		Pattern pSuper = Pattern.compile("^\\.super.+?([^\\s#]+);.*$");
		Pattern pImpl = Pattern.compile("^\\.implements.+?([^\\s#]+);.*$");
		// Example: ".method public foo(I)V" captures "foo" and "I)V", and the symbol stores
		// "(I)V".
		Pattern pMeth = Pattern.compile("^\\.method.+?([^\\s]+)\\(([^\\s#]+).*$");
		// Example: ".field private count:I" captures the name "count" and the type "I".
		Pattern pField = Pattern.compile("^\\.field.+?([^\\s]+)\\:([^#]+).*$");
		// Example: `    const-string v0, "hello"` captures hello; the symbol re-adds the quotes
		// and keeps the trimmed line.
		Pattern pString = Pattern.compile("^\\s+?const-string(?:\\/jumbo)? [pv]{1}\\d+, \"(.+?)\".*$");
		String 
		current = null,
		className = null;
		String superName = null;
		List<String> implements_ = new ArrayList<>();
		for (int index = 0; index < lines.length; index++) {
			Matcher m;
			if (current == null && (m = pClass.matcher(lines[index])).find()) {
				// group(0) is the whole matched line, kept as the class line text.
				className = m.group(0);
				list.add(new SmaliSymbol(0, index + 1, m.group(1) + ";", null, null, superName, implements_, className));
				// current becomes the owner prefix, e.g. "Lcom/a/B;->", which is passed to later
				// method and field symbols.
				current = m.group(1) + ";->";
			} else if (superName == null && (m = pSuper.matcher(lines[index])).find()) {
				superName = m.group(1) + ";->";
				// substring(1) drops the leading type letter, so "Ljava/lang/Object" is looked up
				// as "java/lang/Object". The superclass's interfaces are added to this class's
				// list.
				implements_.addAll(findInterfaceMatches(m.group(1).substring(1)));
			} else if ((m = pImpl.matcher(lines[index])).find()) {
				// Stored in the same "X;->" form as superName.
				implements_.add(m.group(1) + ";->");
			} else if ((m = pMeth.matcher(lines[index])).find()) {
				list.add(new SmaliSymbol(2, index + 1, m.group(1), "(" + m.group(2), current, superName, implements_, className));
			} else if ((m = pField.matcher(lines[index])).find()) {
				list.add(new SmaliSymbol(1, index + 1, m.group(1), m.group(2), current, superName, implements_, className));
			} else if ((m = pString.matcher(lines[index])).find()) {
				list.add(new SmaliSymbol(3, index + 1, "\"" + m.group(1) + "\"", null, m.group(0).trim(), superName, implements_, className));
			}
		}
		return list;
	}
	
	private List<String> findInterfaceMatches(String className) {
		List<String> list = new ArrayList<>();
		// Searches every smali* directory of the open project for the class's file, and the first
		// hit wins. It returns that file's .implements types as "X;->". A missing activity,
		// fragment, project dir or file gives an empty list.
		MainActivity activity = MainActivity.getInstance();
		if (activity != null) {
			FilesFragment fragment = activity.getFilesFragment();
			String path = activity.getProjectDir();
			if (fragment != null && path != null) {
				File[] dirs = new File(path).listFiles(new SmaliDirFilter());
				if (dirs != null && dirs.length != 0) {
					File 
					searched = null,
					file = null;
					for (int index = 0; index < dirs.length; index++) {
						file = TextSearch.findSmaliFile(dirs[index], className, className);
						if (file != null && file.isFile()) {
							searched = file;
							break;
						}
					}
					file = searched;
					if (file != null) {
						Pattern pImpl = Pattern.compile("^\\.implements.+?([^\\s#]+);.*$");
						FileInputStream inputStream = null;
						BufferedReader reader = null;
						String line;
						Matcher m;
						int index = 0;
						try {
							inputStream = new FileInputStream(file);
							reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
							// Only the file header is scanned: stop after ten lines once no interface matches
							while ((line = reader.readLine()) != null) {
								if ((m = pImpl.matcher(line)).find()) {
									list.add(m.group(1) + ";->");
								} else if (index >= 10) {
									break;
								}
								index++;
							}
						} catch (Error | Exception e) {
						} finally {
							try {
								if (inputStream != null) {
									inputStream.close();
								}
								if (reader != null) {
									reader.close();
								}
							} catch (Exception e) {
							}
						}
					}
					return list;
				}
			}
		}
		return list;
	}
	
	private List<SmaliSymbol> collectJavaSymbols() {
		List<SmaliSymbol> list = new ArrayList<>();
		// javaSource is the last translation. It is null when no translation has run or the last
		// one failed, which yields an empty list.
		if (javaSource == null) {
			return list;
		}
		for (JavaField field : javaSource.getFields()) {
			ArgType type = field.getType();
			String typeName;
			// Primitive types use their long names; all other types use their toString.
			if (type.isPrimitive()) {
				typeName = type.getPrimitiveType().getLongName();
			} else {
				typeName = type.toString();
			}
			// Kind 1 marks a field, as in the smali scan.
			SmaliSymbol item = new SmaliSymbol(1, decompiledLine(field), field.getName(), typeName, null, null, null, null);
			item.setFromJava(true);
			list.add(item);
		}
		for (JavaMethod method : javaSource.getMethods()) {
			StringBuilder params = new StringBuilder();
			params.append("(");
			for (int index = 0; index < method.getArguments().size(); index++) {
				if (index > 0) {
					params.append(", ");
				}
				ArgType type = method.getArguments().get(index);
				String typeName;
				if (type.isPrimitive()) {
					typeName = type.getPrimitiveType().getLongName();
				} else {
					typeName = type.toString();
				}
				params.append(typeName);
			}
			ArgType type = method.getReturnType();
			String retName;
			if (type.isPrimitive()) {
				retName = type.getPrimitiveType().getLongName();
			} else {
				retName = type.toString();
			}
			// For arguments a and b with return type r, the text becomes "(a, b)r".
			params.append(")").append(retName);
			// Kind 2 marks a method.
			SmaliSymbol item = new SmaliSymbol(2, decompiledLine(method), method.getName(), params.toString(), null, null, null, null);
			item.setFromJava(true);
			list.add(item);
		}
		return list;
	}
	
	/**
	 * The line, from 1, where the translated code defines node.
	 */
	private int decompiledLine(JavaNode node) {
		String code = javaSource.getCode();
		int line = 1;
		for (int i = 0; i < Math.min(node.getDefPos(), code.length()); i++) {
			if (code.charAt(i) == '\n') {
				line++;
			}
		}
		return line;
	}
	
	public void toggleJavaView(MenuItem item) {
		// The menu item is hidden outright for non-smali files.
		if (!smaliFile) {
			item.setVisible(false);
			return;
		}
		// Leaving the Java view restores the smali lexer, provider, editable state and the caret
		// saved on entry.
		if (javaView) {
			item.setTitle(R.string.translate_java);
			editor.setLexTask(lexTask);
			editor.setDocumentProvider(documentProvider);
			editor.setEditable(editable);
			editor.setCaretTracking(true);
			editor.moveCaret(caretPos);
			editor.setCursorMode(0);
			javaView = false;
		} else {
			try {
				// The title changes before translation starts; javaView becomes true only later,
				// in TranslateHandler.
				item.setTitle(R.string.return_smali);
				caretPos = editor.getCaretPosition();
				translateToJava(item);
			} catch (Error | Exception e) {
				editor.setCursorMode(0);
				caretPos = 0;
				StringBuilder msg = new StringBuilder(e.getMessage());
				StackTraceElement[] elements = e.getStackTrace();
				for (int i1 = 0; i1 < elements.length; i1++) {
					msg.append('\n');
					msg.append(elements[i1]);
				}
				new AlertDialog.Builder(editor.getContext())
					.setTitle(R.string.error)
					.setMessage(msg)
					.show();
			}
		}
		// The loading flag is cleared on both paths after a short delay.
		editor.postDelayed(new ResetEditTaskOnToggle(), 10);
	}

	public boolean isSmaliFile() {
		return smaliFile;
	}
	
	public boolean isJavaSyntax() {
		// Returns true whenever the current lexer is a SmaliLexTask.
		return (lexTask instanceof SmaliLexTask);
	}
	
	public boolean isJavaView() {
		// Read-only editors count as Java view, so every edit-gating method below treats them the
		// same way.
		return (javaView || isReadOnly());
	}
	
	public boolean isReadOnly() {
		return readOnly;
	}
	
	public Uri getUri() {
		return uri;
	}
	
	public String getCharset() {
		return charset;
	}
	
	public void setCharset(String charset) {
		this.charset = charset;
		// Only later reads and writes use the new charset. Text already loaded is not re-decoded
		// until a reload.
		editor.setCharset(charset);
	}
	
	private void translateToJava(MenuItem item) {
		// A non-cancelable progress dialog stays up until TranslateHandler receives the worker's
		// message. The handler is created on the calling thread, so handleMessage runs there.
		View contentView = LayoutInflater.from(context).inflate(R.layout.search_progress, null);
        TextView progress = (TextView) contentView.findViewById(R.id.searchprogressTextView1);
        progress.setText(R.string.mplease_wait);
        AlertDialog dialog = new AlertDialog.Builder(context)
			.setView(contentView)
			.setCancelable(false)
			.create();
		dialog.show();
		Handler handler = new TranslateHandler(dialog, item);
		new Thread(new TranslateTask(handler)).start();
	}
	
	public File getFile() {
		// Only file: URIs map to a File. Content URIs give null and are read and written through
		// the resolver.
		return (uri.getScheme().equals("file") ? new File(uri.getPath()) : null);
	}
	
	private File toFile(Uri uri) {
		return (uri.getScheme().equals("file") ? new File(uri.getPath()) : null);
	}
	
	public Editor createEditor(Context context, Editor.EditorListener editListener) {
		editor = new Editor(context);
		// A fresh editor always starts on the smali provider, so the Java-view flag is reset with
		// it.
		javaView = false;
		ignoreChange = false;
		this.editListener = editListener;
		editor.setContentDescription(String.format("%s (%s)", context.getString(R.string.editor), getDisplayName(uri)));
		// Registering this object means edit-state events pass through onEditStateChanged, which
		// drives auto-save, before reaching the outer listener.
		editor.setOnEditStateChangedListener(this);
		editor.setLexTask(lexTask);
		editor.setDocumentProvider(documentProvider);
		editor.setLoading(false);
		editor.setCharset(charset);
		editor.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppPrefs.editorFontSize);
		// Edit mode off (EditorPagerAdapter.setEditable) holds for new tabs too.
		editor.setEditable(editable);
		return editor;
	}
	
	public boolean canSave() {
		// Nothing can be saved from the Java view, whose text is not the file's content.
		return (isJavaView() ? false : editor.isEdited());
	}
	
	public boolean isEditable() {
		return (isJavaView() ? false : editable);
	}
	
	public boolean canUndo() {
		return (isJavaView() ? false : editor.canUndo());
	}
	
	public boolean canRedo() {
		return (isJavaView() ? false : editor.canRedo());
	}
	
	public boolean canPaste() {
		return (isJavaView() ? false : editor.canPaste());
	}
	
	public void focusEditor() {
		editor.requestFocus();
	}
	
	public int getCaretPosition() {
		// Until content is applied, or after a reload starts, the stored caret is returned so a
		// pending restore position is not replaced by an empty editor's caret.
		if (!isJavaView() && caretPending) {
			caretPos = editor.getCaretPosition();
		}
		return caretPos;
	}
	
	public void selectRange(int start, int end) {
		// The end is inclusive: start 10 and end 14 give a length of 5.
		int length = end - start + 1;
		if (documentProvider.length() > 0) {
			editor.setCaretTracking(true);
			editor.setSelectionRange(start, length);
		} else {
			// Text not loaded yet: the selection is applied once the content arrives
			selStart = start;
			selLength = length;
		}
	}
	
	protected void setContent(CharSequence text) {
		documentProvider.setText(text);
		editor.respan();
		editor.refreshLayout();
		editor.invalidate();
		// A selection stored by selectRange before loading is applied 100 ms after the text is
		// set.
		if (selLength > 0) {
			editor.postDelayed(new SelectRangeTask(), 100);
		}
	}
	
	public void setEditableState(boolean state) {
		// In the Java view only the field is cleared, so after returning the smali editor is shown
		// as not editable. Cursor mode 0 goes with editable and 1 with not editable, matching
		// ApplyContentTask.
		if (!isJavaView()) {
			editor.setEditable(state);
			if (state) {
				editor.setCursorMode(0);
			} else {
				editor.setCursorMode(1);
			}
			editable = state;
		} else {
			editable = false;
		}
	}
	
	public void undo() {
		if (!isJavaView()) {
			editor.undo();
		}
	}
	
	public void redo() {
		if (!isJavaView()) {
			editor.redo();
		}
	}
	
	public void deselect() {
		if (!isJavaView()) {
			editor.deselect();
		}
	}
	
	public Editor getEditor() {
		return editor;
	}
	
	public CharSequence getTitle() {
		// String.valueOf turns a null name into "null".
		return String.valueOf(getDisplayName(uri));
	}
	
	public void setModified(boolean state) {
		editor.setEdited(state);
	}

	public void save() {
		// Saving runs only outside the Java view and only when the editor holds unsaved edits.
		if (canSave()) {
			try {
				String text = editor.getText().toString();
				File file = toFile(uri);
				if (file == null) {
					// "wt" truncates, so a shorter text leaves no old bytes behind; closing the
					// stream closes the descriptor too.
					try (BufferedOutputStream os = new BufferedOutputStream(new ParcelFileDescriptor.AutoCloseOutputStream(resolver.openFileDescriptor(uri, "wt")))) {
						IOUtils.write(text, os, charset);
					}
				} else {
					// file: URIs are written through FileIO with the chosen charset.
					FileIO.write(file, text, charset);
				}
				editor.setEdited(false);
				// Storing the saved text's hash lets the next load recognise this write as the
				// editor's own rather than an outside change.
				lastHash = Messages.hash(text, "SHA-1");
				// Tabs are refreshed after the edited flag has been cleared.
				editor.postDelayed(new ChangedFileNoticeReset(), 10);
			} catch (Error | Exception e) {
				Messages.toastText(context, context.getString(R.string.err_save, String.valueOf(getDisplayName(uri))));
			}
		}
	}
	
	public boolean isSameUri(Uri uri) {
		return this.uri.equals(uri);
	}

	@Override
	public void run() {
		try {
			File file = toFile(uri);
			String text;
			// Content URIs are read through a descriptor using the same charset that save uses.
			if (file == null) {
				try (BufferedInputStream is = new BufferedInputStream(new ParcelFileDescriptor.AutoCloseInputStream(resolver.openFileDescriptor(uri, "r")))) {
					text = IOUtils.toString(is, charset);
				}
			} else {
				text = FileIO.read(file, charset);
			}
			String hash = Messages.hash(text, "SHA-1");
			// A different hash than the last saved one means the file was changed outside the editor
			if (lastHash != null && !lastHash.equalsIgnoreCase(hash)) {
				editor.postDelayed(new ChangedFileNotice(), 10);
			} else if (ignoreChange || (!editor.isEdited() && !editor.canUndo() && !editor.canRedo())) {
				editor.postDelayed(new ApplyContentTask(text, hash), 100);
			}
		} catch (Error | Exception e) {
			// Any failure, including an Error, becomes a toast.
			Messages.toastText(context, context.getString(R.string.errorf, e.getMessage()));
		}
	}
	
	public void reload(boolean full) {
		if (full) {
			// A full reload clears the hash so no outside-change notice can fire, and ignoreChange
			// forces the text in over unsaved edits.
			ignoreChange = true;
			lastHash = null;
		}
		// caretPending is cleared so getCaretPosition returns the captured caret until the new
		// text is applied.
		caretPending = false;
		caretPos = editor.getCaretPosition();
		new Thread(this).start();
	}

	public void insertText(String text) {
		if (!isJavaView()) {
			editor.insert(text);
		}
	}
	
	class AutoSaveTask implements Runnable {
		
		@Override
		public void run() {
			// A delay of 0 disables auto-save. With a delay of 5 and edits at 0 s and 3 s, the
			// copy run at 5 s sees 2 s elapsed and skips; the one at 8 s sees 5 s and saves.
			if (AppPrefs.autoSaveDelay != 0 
				&& System.currentTimeMillis() - lastEditTime >= AppPrefs.autoSaveDelay * 1000
				&& canSave()) {
				save();
			}
		}
	}
	
	class SyntaxSelectListener implements DialogInterface.OnClickListener {
		private final int[] selectedSyntax;
		
		SyntaxSelectListener(int[] selectedSyntax) {
			this.selectedSyntax = selectedSyntax;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
				// Records the choice only; it is applied when OK is pressed.
				selectedSyntax[0] = which;
		}
	}
	
	class SyntaxConfirmListener implements DialogInterface.OnClickListener {
		private final int[] selectedSyntax;
		
		SyntaxConfirmListener(int[] selectedSyntax) {
			this.selectedSyntax = selectedSyntax;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.cancel();
			setSyntax(selectedSyntax[0]);
		}
	}
	
	class ResetEditTask implements Runnable {
		
		@Override
		public void run() {
			editor.setLoading(false);
		}
	}
	
	class ClearTextListener implements View.OnClickListener {
		private final EditText editText; 
		
		ClearTextListener(EditText editText) {
			this.editText = editText;
		}
		
		@Override
		public void onClick(View v) {
			editText.requestFocus();
			editText.setText("");
		}
	}
	
	class FilterTextWatcher implements TextWatcher {
		private final ImageView clearButton;
		private final SymbolListAdapter adapter;
		
		FilterTextWatcher(ImageView clearButton, SymbolListAdapter adapter) {
			this.clearButton = clearButton;
			this.adapter = adapter;
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}

		@Override
		public void afterTextChanged(Editable s) {
			// The clear button is visible only while there is text, and every change refilters the
			// list.
			if (s.length() == 0) {
				clearButton.setVisibility(View.GONE);
			} else {
				clearButton.setVisibility(View.VISIBLE);
			}
			adapter.filter(s.toString());
		}
	}
	
	class ListDialogShowListener implements DialogInterface.OnShowListener {
		private final SymbolListAdapter adapter;
		private final EditText input;
		private final CustomListView listView;
		private final AlertDialog dialog;
		
		ListDialogShowListener(AlertDialog dialog, SymbolListAdapter adapter, EditText input, CustomListView listView) {
			this.dialog = dialog;
			this.adapter = adapter;
			this.input = input;
			this.listView = listView;
		}
		
		@Override
		public void onShow(DialogInterface di) {
			Button button = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
			button.setOnClickListener(new FilterClickListener(adapter, button, input, listView));
			// When the adapter has a selected row, a one-shot listener scrolls to it once the list
			// rebuilds.
			final int position = adapter.getSelectedPosition();
			if (position >= 0) {
				listView.setHandleDataChangedListener(new ScrollRestoreOnChangeListener(listView, position));
				adapter.notifyDataSetChanged();
			}
		}
		
		class FilterClickListener implements View.OnClickListener {
			private final SymbolListAdapter adapter;
			private final Button button;
			private final EditText input;
			private final CustomListView listView;
			
			FilterClickListener(SymbolListAdapter adapter, Button button, EditText input, CustomListView listView) {
				this.adapter = adapter;
				this.button = button;
				this.input = input;
				this.listView = listView;
			}
			
			@Override
			public void onClick(View v) {
				// The button label always names the other list, so it shows methods while strings
				// are listed.
				if (adapter.toggleStrings()) {
					button.setText(R.string.list_methods);
				} else {
					button.setText(R.string.list_strings);
				}
				// The current filter text is reapplied to the newly chosen list.
				if (input.getText().length() > 0) {
					adapter.filter(input.getText().toString());
				}
				final int position = adapter.getSelectedPosition();
				if (position >= 0) {
					listView.setHandleDataChangedListener(new ScrollRestoreListener(listView, position));
					adapter.notifyDataSetChanged();
				}
			}
			
			class ScrollRestoreListener implements CustomListView.OnHandleDataChangedListener {
				private final CustomListView listView;
				private final int position;
				
				ScrollRestoreListener(CustomListView listView, int position) {
					this.listView = listView;
					this.position = position;
				}
				
				@Override
				public void onHandleDataChanged() {
					// The listener removes itself first, so later data changes do not scroll
					// again.
					listView.setHandleDataChangedListener(null);
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
						View first = listView.getChildAt(0);
						// Keeps the current top row's pixel offset below the padding; older
						// versions just jump to the row.
						int top = (first == null ? 0 : first.getTop() - listView.getPaddingTop());
						listView.setSelectionFromTop(position, top);
					} else {
						listView.setSelection(position);
					}
				}
			}
		}
		
		class ScrollRestoreOnChangeListener implements CustomListView.OnHandleDataChangedListener {
			private final CustomListView listView;
			private final int position;
			
			ScrollRestoreOnChangeListener(CustomListView listView, int position) {
				this.listView = listView;
				this.position = position;
			}
			
			@Override
			public void onHandleDataChanged() {
				listView.setHandleDataChangedListener(null);
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
					View first = listView.getChildAt(0);
					int top = (first == null ? 0 : first.getTop() - listView.getPaddingTop());
					listView.setSelectionFromTop(position, top);
				} else {
					listView.setSelection(position);
				}
			}
		}
	}
	
	class SmaliDirFilter implements FileFilter {
		
		@Override
		public boolean accept(File file) {
			// Accepts directories such as smali and smali_classes2.
			return (file.isDirectory() && file.getName().startsWith("smali"));
		}
	}
	
	class ResetEditTaskOnToggle implements Runnable {
		
		@Override
		public void run() {
			editor.setLoading(false);
		}
	}
	
	class TranslateHandler extends Handler {
		private final AlertDialog progressDialog;
		private final MenuItem menuItem;
		
		TranslateHandler(AlertDialog progressDialog, MenuItem menuItem) {
			this.progressDialog = progressDialog;
			this.menuItem = menuItem;
		}
		
		@Override
		public void handleMessage(Message msg) {
			// The progress dialog is closed for every message received.
			progressDialog.cancel();
			if (msg.what == 1) {
				Bundle extras = msg.getData();
				String javaCode = extras.getString("javaCode");
				if (javaCode != null) {
					// A separate provider holds the Java text, so the smali provider in
					// documentProvider is restored unchanged on the way back.
					DocumentProvider 
					documentProvider = new DocumentProvider();
					documentProvider.setText(javaCode);
					editor.setLexTask(JAVA_LEXER);
					editor.setDocumentProvider(documentProvider);
					editor.setEditable(false);
					editor.setCaretTracking(true);
					editor.moveCaret(0);
					// Not editable and cursor mode 1, the same as a read-only load.
					editor.setCursorMode(1);
					javaView = true;
				} else {
					menuItem.setTitle(R.string.translate_java);
					editor.setLexTask(lexTask);
					editor.setDocumentProvider(documentProvider);
					editor.setEditable(editable);
					editor.setCaretTracking(true);
					editor.moveCaret(caretPos);
					editor.setCursorMode(0);
					javaView = false;
					Messages.toastText(editor.getContext(), "Translate to java failed!");
				}
				editor.postDelayed(new ResetEditRunnable(), 10);
			}
		}
		
		class ResetEditRunnable implements Runnable {
			
			@Override
			public void run() {
				editor.setLoading(false);
			}
		}
	}
	
	class TranslateTask implements Runnable {
		private final Handler handler;
		
		TranslateTask(Handler handler) {
			this.handler = handler;
		}
		
		@Override
		public void run() {
			String result;
			try {
				// Any lexer that is not a SmaliLexTask throws ClassCastException here, which the
				// Exception branch handles.
				SmaliLexTask smaliLexer = (SmaliLexTask) lexTask;
				javaSource = JavaTranslator.translate(context, smaliLexer.getSource(), toFile(uri), smaliLexer.getClassName());
				result = javaSource.getCode();
			} catch (Error err) {
				javaSource = null;
				// Failures become Java comment text. Each newline in the message gets "//" after
				// it, so a multi-line message stays commented out.
				result = new StringBuffer().append("// Error: ").append(err.toString().replaceAll("\n", "\n//")).toString();
			} catch (Exception e) {
				javaSource = null;
				result = new StringBuffer().append("// Translate to java failed: ").append(e.toString().replaceAll("\n", "\n//")).toString();
			} 
			Bundle data = new Bundle();
			data.putString("javaCode", result);
			Message msg = Message.obtain();
			msg.what = 1;
			msg.setData(data);
			// The message reaches TranslateHandler on the thread that created it, which then shows
			// the text.
			handler.sendMessage(msg);
		}
	}
	
	class SelectRangeTask implements Runnable {
		
		@Override
		public void run() {
			// Runs once; clearing the pending range stops later setContent calls from selecting it
			// again.
			editor.setSelectionRange(selStart, selLength);
			selStart = 0;
			selLength = 0;
		}
	}
	
	class ChangedFileNoticeReset implements Runnable {
		
		@Override
		public void run() {
			MainActivity.getInstance().updateTabs();
		}
	}
	
	class ChangedFileNotice implements Runnable {
		
		@Override
		public void run() {
			MainActivity activity = MainActivity.getInstance();
			// The notice shows only while the activity is alive and in front. context is switched
			// to that activity so the dialog gets a live window.
			if (activity != null && !activity.isFinishing() && !activity.isDestroyed() && !activity.isPaused()) {
				context = activity;
				AlertDialog dialog = new AlertDialog.Builder(context)
					.setTitle(getTitle())
					.setMessage(context.getString(R.string.file_is_changed, getTitle()))
					.setPositiveButton(R.string.ok, new ReloadConfirmListener())
					.setNegativeButton(R.string.cancel, null)
					.create();
				dialog.show();
			}
		}
		
		class ReloadConfirmListener implements DialogInterface.OnClickListener {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Confirming reloads fully, replacing any unsaved edits with the file's current
				// text.
				reload(true);
				dialog.dismiss();
			}
		}
	}
	
	class ApplyContentTask implements Runnable {
		private final String text, hash;
		
		ApplyContentTask(String text, String hash) {
			this.text = text;
			this.hash = hash;
		}
		
		@Override
		public void run() {
			setContent(text);
			// History is cleared so undo cannot bring back the text from before the load.
			editor.clearHistory();
			editor.setEdited(false);
			editor.setCaretTracking(true);
			editor.moveCaret(caretPos);
			// The hash of the applied text becomes the reference for spotting outside changes on
			// the next load.
			lastHash = hash;
			ignoreChange = false;
			// readOnly overrides the editable setting every time content is applied.
			if (readOnly) {
				editor.setEditable(false);
				editor.setCursorMode(1);
				editable = false;
			} else {
				editor.setCursorMode(0);
			}
			editor.invalidate();
			// From here on, getCaretPosition follows the live caret.
			caretPending = true;
		}
	}
}
