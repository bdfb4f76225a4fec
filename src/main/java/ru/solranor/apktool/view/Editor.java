/*
 * Each text change passes through EditWatcher. It records an undo step, bumps changes, offers
 * completions, restarts the delayed colouring and notifies the listener. respan hands a snapshot
 * of the text to one worker thread shared by every Editor, and the runs it returns are applied on
 * the main thread only if nothing has changed since. paint turns runs into colour spans and then
 * error spans. Undo and redo replay Edit records with undoing set, so replaying is not recorded
 * again. Search and replace compile a new pattern over the whole text on every call.
 */
package ru.solranor.apktool.view;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.NoCopySpan;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;

import com.editor.core.common.ColorScheme.TokenType;
import com.editor.core.common.DocumentProvider;
import com.editor.core.common.FormatWriter;
import com.editor.core.common.LexTask;
import com.editor.core.common.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import ru.solranor.apktoolX.R;

/**
 * The text view of one editor tab. It shows a DocumentProvider and edits it in place, colours it
 * with a LexTask on a worker thread, and keeps its own undo history and edited flag. Changes made
 * while loading (a document being swapped in) are neither recorded nor count as edits.
 */
public class Editor extends EditText {
	/**
	 * Multi-line plain text without suggestions; setEditable sets it again after a key listener
	 * change.
	 */
	private static final int INPUT_TYPE = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
	/** Colouring after an edit waits this long for the next one. */
	private static final int RESPAN_DELAY = 300;
	/**
	 * Static, so the colouring of all editor tabs runs one task after another on a single thread.
	 */
	private static final ExecutorService lexExecutor = Executors.newSingleThreadExecutor();
	/**
	 * Posts to the main thread: the delayed respan and the runs coming back from the worker.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Kept so setEditable(true) can restore typing after it was set to null.
	 */
	private final KeyListener keyListener;
	private final List<Edit> undoList = new ArrayList<>();
	private final List<Edit> redoList = new ArrayList<>();
	private final Runnable respanTask = new RespanTask();
	/**
	 * Each pair's first is the offset of the run's last character and second its token type; paint
	 * makes each run end at first + 1.
	 */
	private List<Pair<TokenType>> runs = new ArrayList<>();
	private EditorListener listener;
	private LexTask lexTask;
	private String charset;
	/** The completions offered while typing; completionEnd is where the replaced word ends. */
	private ListPopupWindow completions;
	/**
	 * completionLength is the length of the part a chosen completion replaces, ending at
	 * completionEnd.
	 */
	private int completionEnd, completionLength;
	private boolean 
	editable = true,
	loading = false,
	edited = false,
	caretTracking = false,
	undoing = false;
	/** Counts text changes, so a colouring of an older text is dropped. */
	private int changes = 0;

	public interface EditorListener {
		void onEditStateChanged();
	}

	public Editor(Context context) {
		super(context);
		// Must be set before any text, so a DocumentProvider given to setText is kept as it is.
		setEditableFactory(new DocumentFactory());
		setInputType(INPUT_TYPE);
		// Read after setInputType, so this is the key listener that matches INPUT_TYPE.
		keyListener = getKeyListener();
		setGravity(Gravity.TOP | Gravity.START);
		setTypeface(Typeface.MONOSPACE);
		// Added once here, so every later change passes through the watcher, loading included.
		addTextChangedListener(new EditWatcher());
	}

	public void setOnEditStateChangedListener(EditorListener listener) {
		this.listener = listener;
	}

	private void notifyState() {
		if (listener != null) {
			listener.onEditStateChanged();
		}
	}

	public void setLexTask(LexTask lexTask) {
		this.lexTask = lexTask;
		respan();
	}

	/**
	 * Shows document, which this view then edits. Sets loading, so the swap is no edit; the
	 * caller clears it. The spans this view had put on the previous document are removed.
	 */
	public void setDocumentProvider(DocumentProvider document) {
		// Until setLoading(false) is called, typing adds no undo steps and does not set edited.
		loading = true;
		Editable previous = getText();
		setText(document);
		if (previous != document) {
			for (NoCopySpan span : previous.getSpans(0, previous.length(), NoCopySpan.class)) {
				previous.removeSpan(span);
			}
		}
		// setText has already bumped changes, so a colouring still running for the old document is
		// dropped.
		respan();
	}

	public void setLoading(boolean loading) {
		this.loading = loading;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
		if (editable) {
			setKeyListener(keyListener);
			// setKeyListener also resets the input type, so INPUT_TYPE is set again after it.
			setRawInputType(INPUT_TYPE);
		} else {
			setKeyListener(null);
		}
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	/**
	 * 0 is edit mode, 1 view mode: no caret and no soft keyboard.
	 */
	public void setCursorMode(int mode) {
		setCursorVisible(mode == 0);
		setShowSoftInputOnFocus(mode == 0);
	}

	/** With tracking on, moving the caret scrolls it into view. */
	public void setCaretTracking(boolean tracking) {
		caretTracking = tracking;
	}

	private int clamp(int offset) {
		return Math.max(0, Math.min(offset, getText().length()));
	}

	public void moveCaret(int offset) {
		setSelectionRange(offset, 0);
	}

	public void setSelectionRange(int start, int length) {
		// start and end are clamped separately: with a text of length 10, start 8 and length 5
		// select 8..10.
		int end = clamp(start + length);
		setSelection(clamp(start), end);
		// There is no layout before the first measure, so nothing is scrolled then.
		if (caretTracking && getLayout() != null) {
			bringPointIntoView(end);
		}
	}

	public int getCaretPosition() {
		// getSelectionEnd can be -1 when there is no selection; that maps to 0.
		return Math.max(0, getSelectionEnd());
	}

	public CharSequence getSelection() {
		// The selection can run backwards, so the bounds are ordered before the slice is taken.
		int start = Math.max(0, Math.min(getSelectionStart(), getSelectionEnd()));
		return getText().subSequence(start, Math.max(start, Math.max(getSelectionStart(), getSelectionEnd())));
	}

	public void deselect() {
		moveCaret(getCaretPosition());
	}

	/** The caret's line, from 0. */
	public int getLineNumber() {
		CharSequence text = getText();
		int line = 0;
		// Counts the line breaks before the caret, walking the text on every call.
		for (int i = getCaretPosition() - 1; i >= 0; i--) {
			if (text.charAt(i) == '\n') {
				line++;
			}
		}
		return line;
	}

	/** Puts the caret at the start of a line, counted from 1. */
	public void goToLine(int line) {
		CharSequence text = getText();
		int offset = 0;
		for (int n = 1; n < line && offset < text.length(); offset++) {
			if (text.charAt(offset) == '\n') {
				n++;
			}
		}
		requestFocus();
		setCaretTracking(true);
		moveCaret(offset);
	}

	/** Replaces the selection with text; refused in view mode. */
	public void insert(String text) {
		if (editable) {
			int start = Math.max(0, Math.min(getSelectionStart(), getSelectionEnd()));
			// Goes through the Editable, so EditWatcher records it as an undo step.
			getText().replace(start, Math.max(start, Math.max(getSelectionStart(), getSelectionEnd())), text);
		}
	}

	public void insertText(String text) {
		insert(text);
	}

	public void undo() {
		if (!undoList.isEmpty()) {
			Edit edit = undoList.remove(undoList.size() - 1);
			// Undo puts before back over after at start, which needs the text there to still read
			// as after.
			apply(edit.start, edit.after, edit.before);
			// apply sets undoing, so the watcher leaves redoList alone here.
			redoList.add(edit);
		}
	}

	public void redo() {
		if (!redoList.isEmpty()) {
			Edit edit = redoList.remove(redoList.size() - 1);
			apply(edit.start, edit.before, edit.after);
			undoList.add(edit);
		}
	}

	private void apply(int start, String from, String to) {
		undoing = true;
		getText().replace(start, start + from.length(), to);
		undoing = false;
		// The caret goes after the text that was put back.
		moveCaret(start + to.length());
	}

	public boolean canUndo() {
		return !undoList.isEmpty();
	}

	public boolean canRedo() {
		return !redoList.isEmpty();
	}

	public boolean canPaste() {
		ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
		return editable && clipboard != null && clipboard.hasPrimaryClip();
	}

	public void clearHistory() {
		undoList.clear();
		redoList.clear();
		// canUndo and canRedo have changed, so the listener hears of it.
		notifyState();
	}

	public boolean isEdited() {
		return edited;
	}

	public void setEdited(boolean edited) {
		if (this.edited != edited) {
			this.edited = edited;
			notifyState();
		}
	}

	/**
	 * Colours the whole text on the worker thread; the result is applied only if the text has
	 * not changed meanwhile.
	 */
	public void respan() {
		// A pending delayed colouring is cancelled, as this one starts now.
		handler.removeCallbacks(respanTask);
		if (lexTask != null) {
			// The current change count goes along as the version, so an out-of-date result can be
			// dropped.
			lexExecutor.execute(new LexRun(lexTask, getText(), changes));
		}
	}

	public boolean canFormat() {
		return editable && lexTask != null && lexTask.canFormat();
	}

	/**
	 * Reformats the text through the LexTask, as one undo step; the caret keeps its place in the
	 * new text.
	 */
	public void format() {
		if (canFormat()) {
			try {
				FormatWriter writer = new FormatWriter();
				// 4 is passed as the indent; the return value is the caret offset in the formatted
				// text.
				int caret = lexTask.format(writer, getText().toString(), 4, getCaretPosition());
				// A single replace of the whole text gives one undo step.
				getText().replace(0, getText().length(), writer.toString());
				moveCaret(caret);
			} catch (Error | Exception e) {
				toast(getContext().getString(R.string.errorf, String.valueOf(e.getMessage())));
			}
		}
	}

	/**
	 * Widens the selection to the smallest range of the syntax that holds it, as the LexTask
	 * finds it; each call widens further.
	 */
	public void expandSelection() {
		if (lexTask != null) {
			int start = Math.max(0, Math.min(getSelectionStart(), getSelectionEnd()));
			LexTask.Range range = lexTask.enclosingRange(getText().toString(), start, Math.max(start, Math.max(getSelectionStart(), getSelectionEnd())));
			select(range.start, range.end);
		}
	}

	/**
	 * Lists under the caret the LexTask's completions of the word that ends at end; a chosen one
	 * replaces the part of the word that the LexTask names. With none the list closes.
	 */
	private void offerCompletions(int end) {
		CharSequence text = getText();
		int start = end;
		// Walks back over letters, digits and _-@:/. to the start of the word: for "<android:te"
		// with end after e, start lands on a.
		while (start > 0 && (Character.isLetterOrDigit(text.charAt(start - 1)) || "_-@:/.".indexOf(text.charAt(start - 1)) >= 0)) {
			start--;
		}
		ArrayList<String> candidates = new ArrayList<>();
		if (lexTask != null && start < end) {
			// Only set when there is a word; otherwise candidates stay empty and the list closes.
			completionLength = lexTask.complete(candidates, text.subSequence(start, end)).length();
		}
		// Without a window token the view is not attached and no popup can be shown.
		if (candidates.isEmpty() || getWindowToken() == null) {
			if (completions != null) {
				completions.dismiss();
			}
			return;
		}
		// The popup is created once and reused for later words.
		if (completions == null) {
			completions = new ListPopupWindow(getContext());
			completions.setAnchorView(this);
			// Keeps the soft keyboard up while the list is shown.
			completions.setInputMethodMode(ListPopupWindow.INPUT_METHOD_NEEDED);
			completions.setOnItemClickListener(new CompletionClickListener());
		}
		completionEnd = end;
		completions.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, candidates));
		completions.setWidth(getWidth() / 2);
		Layout layout = getLayout();
		if (layout != null) {
			// The x offset is the x of end in view coordinates, allowing for padding and
			// scrolling.
			completions.setHorizontalOffset(Math.round(layout.getPrimaryHorizontal(end)) + getTotalPaddingLeft() - getScrollX());
			// The popup opens below the anchor view, so subtracting its height moves it up to just
			// under the caret's line: a line bottom of 200, padding 10, no scroll and a height of
			// 600 give -390.
			completions.setVerticalOffset(layout.getLineBottom(layout.getLineForOffset(end)) + getTotalPaddingTop() - getScrollY() - getHeight());
		}
		completions.show();
	}

	public void refreshLayout() {
		requestLayout();
		invalidate();
	}

	public void setHighlightDirty(boolean dirty) {
		// false leaves the current colours as they are.
		if (dirty) {
			respan();
		}
	}

	/**
	 * Marks the runs where the LexTask reports an error, for errors found after colouring.
	 */
	public void markErrors() {
		paint(false);
	}

	private void paint(boolean colours) {
		Editable text = getText();
		// Each pass removes only its own span class, so colours and error marks can be redone
		// separately.
		Class<?> type = (colours ? ColorSpan.class : ErrorSpan.class);
		for (Object span : text.getSpans(0, text.length(), type)) {
			text.removeSpan(span);
		}
		int start = 0;
		// Runs are taken as contiguous: runs (4, keyword) and (9, normal) give a coloured 0..5 and
		// an uncoloured 5..10. A run ending at or before start is skipped.
		for (Pair<TokenType> run : runs) {
			// Clamped, so runs from a longer text cannot reach past the current end.
			int end = Math.min(run.first + 1, text.length());
			if (end > start) {
				if (colours && run.second != TokenType.NORMAL) {
					text.setSpan(new ColorSpan(run.second.color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				} else if (!colours && lexTask != null && lexTask.hasErrorAt(start)) {
					text.setSpan(new ErrorSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				start = end;
			}
		}
		// Recolouring always redoes the error marks over the same runs.
		if (colours) {
			paint(false);
		}
	}

	private Matcher matcher(String find, boolean caps, boolean whole, boolean regex) {
		// Plain searches are quoted, so characters such as . or ( match literally.
		String pattern = (regex ? find : Pattern.quote(find));
		if (whole) {
			// Lookarounds are used instead of \b, so a term that starts or ends with a non-word
			// character can still match whole; the group keeps a regex alternation inside the
			// check.
			pattern = "(?<!\\w)(?:" + pattern + ")(?!\\w)";
		}
		// MULTILINE lets ^ and $ match at line breaks; without caps the match ignores case across
		// Unicode.
		int flags = Pattern.MULTILINE | (caps ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
		return Pattern.compile(pattern, flags).matcher(getText().toString());
	}

	public int countMatches(String find, boolean caps, boolean whole) {
		int count = 0;
		// An empty term counts 0 rather than matching at every offset.
		if (find.length() > 0) {
			Matcher m = matcher(find, caps, whole, false);
			while (m.find()) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Returns the end of the first match at or after from, or -1: calling again with the result
	 * walks through all matches.
	 */
	public int indexOfMatch(String find, int from, boolean caps, boolean whole) {
		// A from beyond the text gives -1; a negative one is treated as 0.
		if (find.length() == 0 || from > getText().length()) {
			return -1;
		}
		Matcher m = matcher(find, caps, whole, false);
		return (m.find(Math.max(0, from)) ? m.end() : -1);
	}

	/** Selects the first match at or after from; with loop, the first one overall if none. */
	public boolean findNext(String find, int from, boolean caps, boolean whole, boolean regex, boolean loop) {
		try {
			Matcher m = matcher(find, caps, whole, regex);
			// find(int) resets the matcher, so loop can start again at 0 after the first search
			// fails.
			if (find.length() > 0 && (m.find(clamp(from)) || (loop && m.find(0)))) {
				select(m.start(), m.end());
				return true;
			}
			toast(getContext().getString(R.string.not_found));
		} catch (PatternSyntaxException e) {
			toast(getContext().getString(R.string.errorf, e.getDescription()));
		}
		return false;
	}

	/** Selects the last match that starts at or before from; with loop, the last one if none. */
	public boolean findPrevious(String find, int from, boolean caps, boolean whole, boolean regex, boolean loop) {
		try {
			Matcher m = matcher(find, caps, whole, regex);
			int[] hit = null, last = null;
			// Walks every match, keeping the last one overall and the last one starting at or
			// before from: with matches at 2, 10 and 20 and from 15, the one at 10 is chosen.
			while (find.length() > 0 && m.find()) {
				last = new int[] {m.start(), m.end()};
				if (m.start() <= from) {
					hit = last;
				}
			}
			if (hit == null && loop) {
				hit = last;
			}
			if (hit != null) {
				select(hit[0], hit[1]);
				return true;
			}
			toast(getContext().getString(R.string.not_found));
		} catch (PatternSyntaxException e) {
			toast(getContext().getString(R.string.errorf, e.getDescription()));
		}
		return false;
	}

	/**
	 * Replaces the first match at or after from, then selects the match after it, which the next
	 * call replaces.
	 */
	public void replaceNext(String find, String replace, int from, boolean caps, boolean whole, boolean loop) {
		Matcher m = matcher(find, caps, whole, false);
		// Replacement is always a plain-text search, whatever the regex setting used for finding.
		if (find.length() == 0 || !(m.find(clamp(from)) || (loop && m.find(0)))) {
			toast(getContext().getString(R.string.not_found));
			return;
		}
		// The replacement is literal text and goes through the Editable, so it is one undo step.
		getText().replace(m.start(), m.end(), replace);
		// The search goes on after the inserted text, so replacing a with aa does not match the
		// new a again.
		int next = m.start() + replace.length();
		// The old matcher still holds the text as it was before the replace, so a new one is
		// built.
		m = matcher(find, caps, whole, false);
		if (m.find(next) || (loop && m.find(0))) {
			select(m.start(), m.end());
		} else {
			moveCaret(next);
		}
	}

	/**
	 * Replaces every match after from, or in the whole text with loop, as one undo step. Returns
	 * the number replaced and the number of matches in the text.
	 */
	public Pair<Integer> replaceAll(String find, String replace, int from, boolean caps, boolean whole, boolean loop) {
		if (find.length() == 0) {
			return new Pair<Integer>(0, 0);
		}
		String text = getText().toString();
		// total always counts the whole text, even when replacing starts at from; with loop,
		// replacing simply starts at 0.
		int begin = (loop ? 0 : clamp(from)), count = 0, total = countMatches(find, caps, whole), last = begin;
		StringBuilder out = new StringBuilder();
		Matcher m = matcher(find, caps, whole, false);
		if (m.find(begin)) {
			do {
				// out begins at begin, so the text before it is neither copied nor changed.
				out.append(text, last, m.start()).append(replace);
				last = m.end();
				count++;
			} while (m.find());
		}
		if (count > 0) {
			out.append(text, last, text.length());
			// A single replace from begin to the end gives one undo step: with find "x", replace
			// "y" and begin 0, "axbx" becomes "ayby".
			getText().replace(begin, text.length(), out);
			moveCaret(from);
		}
		return new Pair<Integer>(count, total);
	}

	/** Selects the first whole-word match of word and returns its offset, or -1. */
	public int findWord(String word, boolean caps) {
		Matcher m = matcher(word, caps, true, false);
		// An empty word gives -1 without selecting anything.
		if (word.length() > 0 && m.find()) {
			select(m.start(), m.end());
			return m.start();
		}
		return -1;
	}

	/** A query submitted in searchView finds its next match here. */
	public void setSearchView(SearchView searchView) {
		searchView.setOnQueryTextListener(new QueryListener());
	}

	private void select(int start, int end) {
		// Focus and caret tracking make the selection visible and scrolled into view.
		requestFocus();
		setCaretTracking(true);
		setSelectionRange(start, end - start);
	}

	private void toast(String text) {
		Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
	}

	class QueryListener implements SearchView.OnQueryTextListener {

		@Override
		public boolean onQueryTextSubmit(String query) {
			// Searches from the caret, ignoring case, as plain text, wrapping to the start.
			findNext(query, getCaretPosition(), false, false, false, true);
			return true;
		}

		@Override
		public boolean onQueryTextChange(String text) {
			// false leaves typing in the field to the SearchView's own handling.
			return false;
		}
	}

	/** A chosen completion replaces the word it completes. */
	class CompletionClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			String chosen = (String) parent.getItemAtPosition(position);
			completions.dismiss();
			// completionEnd and completionLength are the ones stored when the list was last shown.
			getText().replace(completionEnd - completionLength, completionEnd, chosen);
			moveCaret(completionEnd - completionLength + chosen.length());
		}
	}

	/** Keeps a DocumentProvider as the view's text instead of copying it. */
	static class DocumentFactory extends Editable.Factory {

		@Override
		public Editable newEditable(CharSequence source) {
			// Any other text is copied as usual.
			return (source instanceof DocumentProvider ? (Editable) source : super.newEditable(source));
		}
	}

	/**
	 * A class of its own, so paint removes only the colours it set and no other foreground spans.
	 */
	static class ColorSpan extends ForegroundColorSpan {

		ColorSpan(int color) {
			super(color);
		}
	}

	static class ErrorSpan extends BackgroundColorSpan {

		ErrorSpan() {
			// The error token's RGB with alpha 0x60, so the text stays readable under the mark.
			super((TokenType.ERROR.color & 0x00FFFFFF) | 0x60000000);
		}
	}

	/** One change: the text at start was before and became after. */
	static class Edit {
		final int start;
		final String before;
		/**
		 * Not final: typing more characters extends the last step in place.
		 */
		String after;

		Edit(int start, String before, String after) {
			this.start = start;
			this.before = before;
			this.after = after;
		}
	}

	/**
	 * Records edits for undo. Typing one character right after the last typed ones extends that
	 * step, up to a space or line break.
	 */
	class EditWatcher implements TextWatcher {
		private int start;
		private String before, after;

		@Override
		public void beforeTextChanged(CharSequence text, int start, int count, int after) {
			// Records the text about to be replaced, before it changes.
			this.start = start;
			before = text.subSequence(start, start + count).toString();
		}

		@Override
		public void onTextChanged(CharSequence text, int start, int before, int count) {
			// Records the text that was just inserted.
			after = text.subSequence(start, start + count).toString();
		}

		@Override
		public void afterTextChanged(Editable text) {
			// Counted even while loading, so colouring started for an earlier text is dropped.
			changes++;
			// A change that puts back the same text adds no step and is not an edit.
			if (loading || before.equals(after)) {
				return;
			}
			if (!undoing) {
				Edit last = (undoList.isEmpty() ? null : undoList.get(undoList.size() - 1));
				// Typing "ab cd" gives two steps, "ab" and " cd": the space starts a new step, and
				// later letters join it.
				if (last != null && last.before.isEmpty() && before.isEmpty() && after.length() == 1
					&& start == last.start + last.after.length() && !Character.isWhitespace(after.charAt(0))) {
					last.after += after;
				} else {
					undoList.add(new Edit(start, before, after));
				}
				// Any new edit drops the redo history.
				redoList.clear();
			}
			edited = true;
			// Typing one character offers the completions of the word it ends; other changes
			// close them.
			offerCompletions(!undoing && before.isEmpty() && after.length() == 1 ? start + 1 : 0);
			// Restarting the delay on every change means fast typing triggers one colouring, 300
			// ms after the last keystroke.
			handler.removeCallbacks(respanTask);
			handler.postDelayed(respanTask, RESPAN_DELAY);
			notifyState();
		}
	}

	class RespanTask implements Runnable {

		@Override
		public void run() {
			respan();
		}
	}

	/** Colours a copy of the text off the UI thread, then hands the runs back. */
	class LexRun implements Runnable {
		private final LexTask task;
		private final Editable text;
		private final String source;
		private final int version;

		LexRun(LexTask task, Editable text, int version) {
			this.task = task;
			this.text = text;
			// The text is copied here on the UI thread; the worker only reads this copy.
			this.source = text.toString();
			this.version = version;
		}

		@Override
		public void run() {
			try {
				// The runs are posted back to the main thread; if lexing throws, the old colours
				// stay.
				handler.post(new ApplyRuns(task.tokenize(source)));
			} catch (Error | Exception e) {
			}
		}

		class ApplyRuns implements Runnable {
			private final List<Pair<TokenType>> result;

			ApplyRuns(List<Pair<TokenType>> result) {
				this.result = result;
			}

			@Override
			public void run() {
				// Applied only if the LexTask is unchanged, the same document is shown and no
				// change has come since the copy was taken.
				if (task == lexTask && text == getText() && version == changes) {
					runs = result;
					paint(true);
				}
			}
		}
	}
}
