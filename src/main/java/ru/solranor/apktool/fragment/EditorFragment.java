/*
 * Drives the editor UI, while the open files live in the shared EditorPagerAdapter singleton,
 * which outlives any one fragment. onCreate loads themes and registers this fragment as the
 * adapter's owner and listener. onCreateView binds the pager, tab strip, search bar and quick
 * panel to that adapter. Menu actions and search buttons work on the current page index and then
 * refresh the titles and the menu. Background parse news arrives through onTabsChanged and is
 * handed to the main thread. Teardown detaches the adapter so a later fragment can take it over.
 */
package ru.solranor.apktool.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.editor.core.common.ColorScheme.TokenType;
import com.editor.core.common.Pair;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;

import ru.solranor.apktool.fragment.editor.EditorPagerAdapter;
import ru.solranor.apktool.fragment.files.FileSelectionListener;
import ru.solranor.apktool.util.AppConstants;
import ru.solranor.apktool.util.AppPrefs;
import ru.solranor.apktool.util.Messages;
import ru.solranor.apktool.util.PopupMenus;
import ru.solranor.apktool.util.search.SearchHistory;
import ru.solranor.apktool.view.Editor;
import ru.solranor.apktool.view.EditorPager;
import ru.solranor.apktool.view.SmaliHelpAdapter;
import ru.solranor.apktoolX.R;

/**
 * The editor screen: a tab strip over the pager of open files (EditorPagerAdapter.INSTANCE), a
 * find and replace bar, and a quick panel of symbols. The host brings it to the front when a file
 * opens (setOnOpenListener) and lets confirmExit ask about unsaved tabs before the app is left.
 */
public class EditorFragment extends Fragment implements Editor.EditorListener, FileSelectionListener {
	/**
	 * A shared singleton: the open tabs, their text and their unsaved state are kept there, not in
	 * this fragment.
	 */
	private final EditorPagerAdapter tabs = EditorPagerAdapter.INSTANCE;
	/**
	 * A main-thread handler, so work posted from onTabsChanged touches views on the UI thread
	 * whatever thread reported the change.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private EditorPager pager;
	private TabLayout tabStrip;
	private TextView tabCount, findLabel;
	private View emptyView, searchBar, replaceRow;
	private EditText findText, replaceText;
	private ImageView findHistoryButton, replaceHistoryButton;
	private CheckBox caseBox, wholeBox, regexBox, loopBox;
	private SearchHistory findHistory, replaceHistory;
	private FileSelectionListener selectionListener;
	private Runnable openListener;
	/**
	 * Set by onPause, so the first onResume after creation does not reload every tab.
	 */
	private boolean paused = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		Context context = requireActivity();
		try {
			// A failed theme read is ignored; applyTheme below still runs with whatever AppPrefs
			// holds.
			AppPrefs.loadThemes(context, context.getAssets(), context.getFilesDir());
		} catch (IOException e) {
		}
		// Applied after loading so the token colors come from the loaded theme.
		TokenType.applyTheme();
		findHistory = new SearchHistory(context, "find");
		replaceHistory = new SearchHistory(context, "replace");
		// The adapter keeps this fragment as its owner; onDestroy clears that only while it still
		// points here.
		tabs.setFragment(this);
		tabs.init(context, this);
		tabs.setListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.editor_pager, container, false);
		pager = (EditorPager) view.findViewById(R.id.editorPager);
		pager.setAdapter(tabs);
		// Menu items depend on the shown tab, so switching pages rebuilds the menu.
		pager.addOnPageChangeListener(new PageListener());
		tabStrip = (TabLayout) view.findViewById(R.id.tab);
		tabStrip.setupWithViewPager(pager);
		tabCount = (TextView) view.findViewById(R.id.recent_files);
		tabCount.setOnClickListener(new TabListClickListener());
		emptyView = view.findViewById(R.id.empty);
		searchBar = view.findViewById(R.id.editorpagerLinearLayout1);
		replaceRow = view.findViewById(R.id.editorpagerLinearLayout2);
		findLabel = (TextView) view.findViewById(R.id.editorpagerFinlabel);
		findText = (EditText) view.findViewById(R.id.editorpagerEditText1);
		replaceText = (EditText) view.findViewById(R.id.editorpagerEditText2);
		findHistoryButton = (ImageView) view.findViewById(R.id.editorpagerImageView1);
		replaceHistoryButton = (ImageView) view.findViewById(R.id.editorpagerImageView2);
		caseBox = (CheckBox) view.findViewById(R.id.search_case_sens);
		wholeBox = (CheckBox) view.findViewById(R.id.whole_words);
		regexBox = (CheckBox) view.findViewById(R.id.search_regexp);
		loopBox = (CheckBox) view.findViewById(R.id.search_loop);
		// One listener serves the find field, two check boxes and all the buttons. The regex and
		// loop boxes have no change listener, so toggling them does not recount.
		SearchListener search = new SearchListener();
		findText.addTextChangedListener(search);
		caseBox.setOnCheckedChangeListener(search);
		wholeBox.setOnCheckedChangeListener(search);
		for (int id : new int[] {R.id.editorpagerButton1, R.id.editorpagerButton2, R.id.editorpagerButton3, R.id.editorpagerButton4,
				R.id.editorpagerImageView1, R.id.editorpagerImageView2, R.id.editorpagerImageView3}) {
			view.findViewById(id).setOnClickListener(search);
		}
		fillQuickPanel((ViewGroup) view.findViewById(R.id.quickPanel));
		// The count and the empty view start from any tabs already open in the adapter.
		setTabCount(tabs.getCount());
		return view;
	}

	/**
	 * One button per symbol of the quick_panel_symbols setting (a JSON array); a tap inserts the
	 * symbol into the current tab.
	 */
	private void fillQuickPanel(ViewGroup panel) {
		// The built-in symbols are used when the setting is absent or its text does not parse as a
		// JSON array.
		String[] symbols = AppConstants.punctuationTokens;
		String stored = AppPrefs.getString(requireContext(), "quick_panel_symbols", null);
		if (stored != null) {
			try {
				JSONArray array = new JSONArray(stored);
				symbols = new String[array.length()];
				for (int i = 0; i < symbols.length; i++) {
					symbols[i] = array.getString(i);
				}
			} catch (JSONException e) {
			}
		}
		// 12dp in pixels: at density 2.0 that is 24px on the sides and 12px top and bottom.
		int padding = Math.round(12 * getResources().getDisplayMetrics().density);
		for (String symbol : symbols) {
			TextView button = new TextView(requireContext());
			button.setPadding(padding, padding / 2, padding, padding / 2);
			button.setTypeface(Typeface.MONOSPACE);
			// A tab character would show as blank space, so its button reads TAB while still
			// inserting the tab.
			button.setText(symbol.equals("\t") ? "TAB" : symbol);
			button.setOnClickListener(new SymbolClickListener(symbol));
			panel.addView(button);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Back in the app: files changed meanwhile are offered for reload, deleted ones dropped.
		if (paused) {
			paused = false;
			tabs.reloadAll();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		paused = true;
	}

	/** The adapter outlives this view, so the strip and the pager let go of it. */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		tabStrip.setupWithViewPager(null);
		pager.setAdapter(null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A newer fragment may already have registered itself in its own onCreate, and it must not
		// be unhooked.
		if (tabs.getFragment() == this) {
			tabs.setFragment(null);
		}
	}

	public EditorPager getEditorPager() {
		return pager;
	}

	private int current() {
		// Returns 0 until the view exists.
		return (pager == null ? 0 : pager.getCurrentItem());
	}

	public boolean hasTabs() {
		return tabs.getCount() > 0;
	}

	/** Runs whenever a file is opened, so the host can bring the editor to the front. */
	public void setOnOpenListener(Runnable listener) {
		openListener = listener;
	}

	/**
	 * Runs exit at once when no tab has unsaved changes; else asks first: Yes saves all and exits
	 * unless a save failed, No exits, Cancel stays.
	 */
	public void confirmExit(Runnable exit) {
		// With nothing unsaved, no dialog is built at all.
		if (!tabs.hasUnsavedTabs()) {
			exit.run();
			return;
		}
		new AlertDialog.Builder(requireActivity())
			.setTitle(R.string.save_file)
			.setMessage(R.string.save_file_msg)
			.setPositiveButton(R.string.yes, new ExitListener(exit, true))
			.setNegativeButton(R.string.no, new ExitListener(exit, false))
			.setNeutralButton(R.string.cancel, null)
			.show();
	}

	public void openFile(File file) {
		openFileWithMode(file, true, 0);
	}

	/** Opens file editable or read-only, with the caret at position. */
	public void openFileWithMode(File file, boolean edit, int position) {
		// The adapter takes a read-only flag, which is the inverse of edit.
		show(tabs.openTab(requireActivity().getContentResolver(), Uri.fromFile(file), !edit, position));
	}

	/** Opens file and selects start..end, end inclusive, once the text is there. */
	public void openFileAt(File file, int start, int end) {
		int index = tabs.openTab(requireActivity().getContentResolver(), Uri.fromFile(file), false, start);
		// The selection is handed to the adapter by tab index before the page is shown.
		tabs.selectRange(index, start, end);
		show(index);
	}

	private void show(int index) {
		// Showing a tab means switching to it, updating the count, letting the host come forward
		// and rebuilding the menu.
		pager.setCurrentItem(index);
		setTabCount(tabs.getCount());
		if (openListener != null) {
			openListener.run();
		}
		requireActivity().invalidateOptionsMenu();
	}

	public void setSelectionListener(FileSelectionListener listener) {
		selectionListener = listener;
	}

	/**
	 * Reopens the tabs remembered at the last exit ("caret|readOnly|path"), when editor_rem_tabs
	 * is on and no tab is open yet; files gone meanwhile are skipped.
	 */
	public void onPagerAttached() {
		Context context = requireActivity();
		if (tabs.getCount() == 0 && AppPrefs.getBoolean(context, "editor_rem_tabs", false)) {
			// The remembered tabs are stored as a SearchHistory under the editor_tabs key.
			for (String entry : new SearchHistory(context, "editor_tabs", "").getItems()) {
				// Limit 3 keeps any '|' inside the path: "120|false|/sdcard/a|b.smali" gives caret
				// 120, editable, and path "/sdcard/a|b.smali".
				String[] parts = entry.split("\\|", 3);
				// Entries without three parts are skipped as well.
				if (parts.length == 3 && new File(parts[2]).isFile()) {
					tabs.openTab(context.getContentResolver(), Uri.fromFile(new File(parts[2])), Boolean.parseBoolean(parts[1]), Integer.parseInt(parts[0]));
				}
			}
			setTabCount(tabs.getCount());
		}
	}

	/** Refreshes the tab titles ("*" for unsaved changes) and the tab count. */
	public void updateTabs() {
		if (tabStrip != null) {
			// Bounded by both counts, so neither index runs past its own list.
			for (int i = 0; i < tabStrip.getTabCount() && i < tabs.getCount(); i++) {
				tabStrip.getTabAt(i).setText(tabs.getPageTitle(i));
			}
			setTabCount(tabs.getCount());
		}
	}

	/**
	 * Closing a tab changes the titles, the count and which menu items apply.
	 */
	public void onTabClosed() {
		updateTabs();
		requireActivity().invalidateOptionsMenu();
	}

	public void setTabCount(int count) {
		if (tabCount != null) {
			tabCount.setText(String.valueOf(count));
			// The empty placeholder shows only when no tab is open.
			emptyView.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onEditStateChanged() {
		// requireActivity throws when the fragment is not attached, so the refresh is skipped
		// then.
		if (isAdded()) {
			updateTabs();
			requireActivity().invalidateOptionsMenu();
		}
	}

	/** A tab's file was parsed in the background: its errors are marked, then the listener told. */
	@Override
	public void onTabsChanged() {
		// Posted rather than run here, so the marking happens on the main thread.
		handler.post(new TabsChangedTask());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.editor, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Every item refers to the shown tab, which is index 0 when there is no pager.
		int tab = current();
		// The files screen in front keeps the editor's items out of its menu.
		boolean open = hasTabs() && getView() != null && getView().isShown(), smali = tabs.isSmaliTab(tab);
		menu.setGroupVisible(R.id.editor_items, open);
		// Save is enabled only while the tab has unsaved changes.
		menu.findItem(R.id.save).setEnabled(tabs.isTabModified(tab));
		menu.findItem(R.id.undo).setEnabled(tabs.canUndoTab(tab));
		menu.findItem(R.id.redo).setEnabled(tabs.canRedoTab(tab));
		menu.findItem(R.id.edit_mode).setChecked(tabs.isTabEditable(tab));
		// Format appears only for editors that can format their syntax.
		menu.findItem(R.id.format).setVisible(open && tabs.getEditor(tab).canFormat());
		menu.findItem(R.id.methods).setVisible(open && smali);
		menu.findItem(R.id.smali_help).setVisible(open && smali);
		// One item switches between smali and the Java view, so its title names the way back.
		menu.findItem(R.id.translate_smali).setVisible(open && smali)
			.setTitle(tabs.isTabInJavaView(tab) ? R.string.return_smali : R.string.translate_java);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int tab = current();
		switch (item.getItemId()) {
			case R.id.save:
				tabs.saveTab(tab);
				break;
			case R.id.save_all:
				tabs.saveAll();
				break;
			case R.id.save_as:
				tabs.showSaveAsDialog(tab);
				break;
			case R.id.close_cur:
				// The second argument picks what closes: 0 this tab, 1 the others, 2 all of them.
				tabs.closeTab(tab, 0);
				break;
			case R.id.close_others:
				tabs.closeTab(tab, 1);
				break;
			case R.id.close_all:
				tabs.closeTab(tab, 2);
				break;
			case R.id.undo:
				tabs.undoTab(tab);
				break;
			case R.id.redo:
				tabs.redoTab(tab);
				break;
			case R.id.find:
			case R.id.replace:
				searchBar.setVisibility(View.VISIBLE);
				// Find and replace share the bar; only replace shows the replace row.
				replaceRow.setVisibility(item.getItemId() == R.id.replace ? View.VISIBLE : View.GONE);
				// History buttons appear only once a history has items.
				findHistoryButton.setVisibility(findHistory.isEmpty() ? View.GONE : View.VISIBLE);
				replaceHistoryButton.setVisibility(replaceHistory.isEmpty() ? View.GONE : View.VISIBLE);
				findText.requestFocus();
				break;
			case R.id.go_to_line:
				showGoToLineDialog();
				break;
			case R.id.syntax:
				tabs.showSyntaxDialog(tab);
				break;
			case R.id.encoding:
				showEncodingDialog(tab);
				break;
			case R.id.edit_mode:
				// The check shows the current mode, so the new mode is its opposite.
				tabs.setEditable(!item.isChecked());
				break;
			case R.id.format:
				tabs.getEditor(tab).format();
				break;
			case R.id.expand:
				tabs.getEditor(tab).expandSelection();
				break;
			case R.id.reload:
				tabs.reloadTab(tab);
				break;
			case R.id.methods:
				tabs.showSymbolList(tab, item);
				break;
			case R.id.translate_smali:
				tabs.toggleJavaView(tab, item);
				break;
			case R.id.smali_help:
				showSmaliHelp();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		// Any handled item can change titles, the unsaved star or which items are enabled, so all
		// of them are refreshed.
		updateTabs();
		requireActivity().invalidateOptionsMenu();
		return true;
	}

	private void showGoToLineDialog() {
		EditText input = new EditText(requireActivity());
		// Only digits can be typed; the parsing happens in GoToLineListener.
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		new AlertDialog.Builder(requireActivity())
			.setTitle(R.string.go_to)
			.setView(input)
			.setPositiveButton(R.string.ok, new GoToLineListener(input))
			.setNegativeButton(R.string.cancel, null)
			.show();
	}

	/** The charset list, with the tab's charset chosen; a choice applies at once. */
	private void showEncodingDialog(int tab) {
		String[] charsets = getResources().getStringArray(R.array.charsets);
		// indexOf gives -1 when the tab's charset is not in the list, and then no item starts
		// checked.
		new AlertDialog.Builder(requireActivity())
			.setTitle(R.string.encoding)
			.setSingleChoiceItems(charsets, Arrays.asList(charsets).indexOf(tabs.getTabCharset(tab)), new CharsetListener(tab, charsets))
			.setNegativeButton(R.string.cancel, null)
			.show();
	}

	/** The smali reference, filtered by the text typed above it. */
	private void showSmaliHelp() {
		try {
			SmaliHelpAdapter adapter = new SmaliHelpAdapter(requireActivity());
			View view = LayoutInflater.from(requireActivity()).inflate(R.layout.smali_help, null);
			((ListView) view.findViewById(R.id.smalihelpListView1)).setAdapter(adapter);
			// The help layout's clear button is not used here.
			view.findViewById(R.id.clearText1).setVisibility(View.GONE);
			((EditText) view.findViewById(R.id.smalihelpEditText1)).addTextChangedListener(new HelpFilter(adapter));
			new AlertDialog.Builder(requireActivity())
				.setTitle(R.string.smali_help)
				.setView(view)
				.setPositiveButton(R.string.close_cur, null)
				.show();
		} catch (Exception e) {
			// Any failure while building the help dialog ends in a generic error message.
			Messages.show(requireActivity(), R.string.error);
		}
	}

	class PageListener extends ViewPager.SimpleOnPageChangeListener {

		@Override
		public void onPageSelected(int position) {
			requireActivity().invalidateOptionsMenu();
		}
	}

	/** The list of open tabs: a title switches to its tab, the action closes it. */
	class TabListClickListener implements View.OnClickListener, PopupMenus.ItemSelectListener {

		@Override
		public void onClick(View view) {
			// The popup lists the adapter's tabs. This listener switches to the chosen tab, and
			// TabCloseListener closes it.
			PopupMenus.showHistoryMenu(view, tabs, this, new TabCloseListener());
		}

		@Override
		public void onSelect(Context context, int item) {
			// item is the tab's index in the list, which is also its page index.
			pager.setCurrentItem(item);
		}

		class TabCloseListener implements PopupMenus.ItemSelectListener {

			@Override
			public void onSelect(Context context, int item) {
				// Mode 0 closes just the chosen tab, as close_cur does.
				tabs.closeTab(item, 0);
			}
		}
	}

	class SymbolClickListener implements View.OnClickListener {
		private final String symbol;

		SymbolClickListener(String symbol) {
			this.symbol = symbol;
		}

		@Override
		public void onClick(View view) {
			// Inserts into whichever tab is shown at the moment of the tap.
			tabs.insertTabText(current(), symbol);
		}
	}

	/**
	 * The search bar: previous, next, replace and replace all act on the current tab, and the
	 * find label counts the matches as the text or the options change.
	 */
	class SearchListener implements View.OnClickListener, TextWatcher, CompoundButton.OnCheckedChangeListener {

		@Override
		public void onClick(View view) {
			String find = findText.getText().toString();
			String replace = replaceText.getText().toString();
			int tab = current();
			// Options are read once per click. Regex is read only for the two find buttons, so
			// replacing never uses it.
			boolean caps = caseBox.isChecked(), whole = wholeBox.isChecked(), loop = loopBox.isChecked();
			switch (view.getId()) {
				// The history popups and the close button return early: no search, no history
				// update and no recount.
				case R.id.editorpagerImageView1:
					findHistory.showHistoryPopup(findHistoryButton, findText);
					return;
				case R.id.editorpagerImageView2:
					replaceHistory.showHistoryPopup(replaceHistoryButton, replaceText);
					return;
				case R.id.editorpagerImageView3:
					searchBar.setVisibility(View.GONE);
					return;
				case R.id.editorpagerButton1:
					tabs.findPrevious(tab, find, caps, whole, regexBox.isChecked(), loop);
					break;
				case R.id.editorpagerButton2:
					tabs.findNext(tab, find, caps, whole, regexBox.isChecked(), loop);
					break;
				case R.id.editorpagerButton3:
					tabs.replaceNext(tab, find, replace, caps, whole, loop);
					break;
				default:
					Pair result = tabs.replaceAll(tab, find, replace, caps, whole, loop);
					// The pair's two values fill the success message.
					Messages.show(requireActivity(), R.string.success_of, result.first, result.second);
					break;
			}
			// A true result from addItem reveals the history button, in case it was hidden while
			// the history was empty.
			if (findHistory.addItem(find)) {
				findHistoryButton.setVisibility(View.VISIBLE);
			}
			// The find buttons, 1 and 2, leave the replace history alone.
			if (view.getId() != R.id.editorpagerButton1 && view.getId() != R.id.editorpagerButton2 && replaceHistory.addItem(replace)) {
				replaceHistoryButton.setVisibility(View.VISIBLE);
			}
			// Recount, since a replace changes how many matches remain.
			count();
		}

		private void count() {
			String find = findText.getText().toString();
			// Regex is always off here, so even with the regex box on, the count treats the text
			// literally.
			int matches = tabs.countOccurrences(current(), find, caseBox.isChecked(), wholeBox.isChecked(), false);
			// Three matches show the find string followed by " (3)"; empty text shows just the
			// label.
			findLabel.setText(find.isEmpty() ? getString(R.string.find) : getString(R.string.find) + " (" + matches + ")");
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}

		@Override
		public void afterTextChanged(Editable s) {
			// Recounts on every edit of the find text.
			count();
		}

		@Override
		public void onCheckedChanged(CompoundButton button, boolean checked) {
			count();
		}
	}

	class GoToLineListener implements DialogInterface.OnClickListener {
		private final EditText input;

		GoToLineListener(EditText input) {
			this.input = input;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			try {
				// Empty or non-numeric input throws and is ignored, so goToLine is not called.
				tabs.goToLine(Integer.parseInt(input.getText().toString()));
			} catch (NumberFormatException e) {
			}
		}
	}

	class CharsetListener implements DialogInterface.OnClickListener {
		private final int tab;
		private final String[] charsets;

		CharsetListener(int tab, String[] charsets) {
			this.tab = tab;
			this.charsets = charsets;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Single-choice items do not close the dialog by themselves, hence the dismiss.
			tabs.setTabCharset(tab, charsets[which]);
			dialog.dismiss();
		}
	}

	class HelpFilter implements TextWatcher {
		private final SmaliHelpAdapter adapter;

		HelpFilter(SmaliHelpAdapter adapter) {
			this.adapter = adapter;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}

		@Override
		public void afterTextChanged(Editable s) {
			adapter.filter(s.toString());
			// The list is redrawn with the matching entries only after the adapter is notified.
			adapter.notifyDataSetChanged();
		}
	}

	class ExitListener implements DialogInterface.OnClickListener {
		private final Runnable exit;
		private final boolean save;

		ExitListener(Runnable exit, boolean save) {
			this.exit = exit;
			this.save = save;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (save) {
				// After saveAll, a tab that is still modified means a save failed, and then the
				// app stays open.
				tabs.saveAll();
			}
			// No exits at once without saving.
			if (!save || !tabs.hasModified()) {
				exit.run();
			}
		}
	}

	class TabsChangedTask implements Runnable {

		@Override
		public void run() {
			// Only the shown tab's editor is re-marked; a null editor is skipped.
			Editor editor = tabs.getEditor(current());
			if (editor != null) {
				editor.markErrors();
			}
			// The listener is told after the marks are set, so it sees the updated editor.
			if (selectionListener != null) {
				selectionListener.onTabsChanged();
			}
		}
	}
}
