/*
 * Holds the open editor tabs as a single shared list and serves each tab's Editor view as a
 * ViewPager page. Callers address tabs by list position, and most per-tab methods do nothing, or
 * return a default, when the position is past the end. Opening, closing and removing tabs all
 * change the list, then record the open files through saveTabsState and call notifyDataSetChanged
 * so the pager rebuilds its pages. Closing modified tabs goes through a yes/no/cancel dialog whose
 * listeners save or discard before calling removeTab. A save-as dialog writes a tab's text to a
 * chosen directory and charset, with a nested file browser to pick the directory. init must run
 * before tabs are opened, because the stored context is used for new editors, dialogs and
 * preferences.
 */
package ru.solranor.apktool.fragment.editor;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.viewpager.widget.PagerAdapter;

import com.editor.core.common.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ru.solranor.apktool.MainActivity;
import ru.solranor.apktool.fragment.EditorFragment;
import ru.solranor.apktool.fragment.files.FileSelectionListener;
import ru.solranor.apktool.util.AppPrefs;
import ru.solranor.apktool.util.FileBrowser;
import ru.solranor.apktool.util.FileUtils;
import ru.solranor.apktool.util.IconBuilder;
import ru.solranor.apktool.util.Messages;
import ru.solranor.apktool.util.search.SearchHistory;
import ru.solranor.apktool.util.xml.FileIO;
import ru.solranor.apktool.view.Editor;
import ru.solranor.apktool.view.EditorPager;
import ru.solranor.apktoolX.R;

/**
 * A PagerAdapter whose page keys are the Editor views themselves; it is used through the static
 * INSTANCE, so its tab list and settings outlive any one fragment.
 */
public class EditorPagerAdapter extends PagerAdapter {

    /**
     * Set by init and used for new editors, dialogs, messages and preference lookups.
     */
    private Context context;

    /**
     * Given to each newly opened tab and pushed to open tabs by setEditable.
     */
    private boolean editable = true;

    /**
     * List order is page order: index i here is pager position i and the tab index every public
     * method takes.
     */
    private List<FileEditor> tabs = new ArrayList<>();

    private EditorFragment fragment;

    /**
     * Stored by init so tabs opened later get the same listener as the ones it re-created.
     */
    private Editor.EditorListener editorListener = null;

    private FileSelectionListener listener;

    public void setFragment(EditorFragment fragment) {
        this.fragment = fragment;
    }

    public EditorFragment getFragment() {
        return this.fragment;
    }

    public EditorPager getEditorPager() {
        // Null until setFragment has run; goToLine relies on the fragment check made before it
        // calls this.
        return (fragment == null ? null : fragment.getEditorPager());
    }

    /**
     * Drops every tab whose file no longer exists; the iterator's remove is used so the list can
     * shrink during the walk.
     */
    public void closeDeletedTabs() {
        Iterator<FileEditor> iterator = tabs.iterator();
        while (iterator.hasNext()) {
            FileEditor tab = iterator.next();
            if (!tab.fileExists()) {
                tab.updateEditTime();
                iterator.remove();
            }
        }
        // The fragment redraws its tab strip and the pager rebuilds pages, dropping the removed
        // editors' views.
        if (fragment != null) fragment.updateTabs();
        notifyDataSetChanged();
    }

    public void selectRange(int index, int start, int end) {
        // An index past the end is ignored rather than clamped, unlike showSyntaxDialog and
        // focusTab.
        if (tabs.size() != 0 && index < tabs.size()) {
            FileEditor tab = tabs.get(index);
            tab.selectRange(start, end);
        }
    }

    public void showSyntaxDialog(int index) {
        if (tabs.size() != 0) {
            // An out-of-range index falls back to the first tab, so the dialog still opens while
            // any tab exists.
            if (index >= tabs.size()) index = 0;
            FileEditor tab = tabs.get(index);
            tab.showSyntaxDialog();
        }
    }

    public void focusTab(int index) {
        // Same fallback to the first tab as showSyntaxDialog.
        if (tabs.size() != 0) {
            if (index >= tabs.size()) index = 0;
            FileEditor tab = tabs.get(index);
            tab.focusEditor();
        }
    }

    public void setListener(FileSelectionListener listener) {
        this.listener = listener;
    }

    public synchronized void notifyTabsChanged() {
        if (listener != null) listener.onTabsChanged();
    }

    /**
     * Returns the position of the tab for uri, opening one only if no tab has an equal uri; a new
     * tab is appended, so its position is the last index.
     */
    public int openTab(ContentResolver cr, Uri uri, boolean readOnly, int caretPosition) {
        for (FileEditor tab : tabs) {
            if (tab.isSameUri(uri)) return tabs.indexOf(tab);
        }
        // The new tab takes the adapter's current editable flag and editor listener, which init
        // and setEditable set.
        FileEditor tab = new FileEditor(cr, uri, context, editable, readOnly, caretPosition, editorListener);
        tabs.add(tab);
        // The saved tab list is written before the pager is told, so the new file is remembered
        // even if later steps fail.
        saveTabsState();
        notifyDataSetChanged();
        tab.focusEditor();
        return tabs.size() - 1;
    }

    /**
     * Reloads every tab's lexer and marks its highlighting dirty so text is re-highlighted under
     * the new lexer, then rewrites the saved tab list.
     */
    public void resetTabs() {
        if (tabs.size() != 0) {
            for (FileEditor tab : tabs) {
                tab.reloadLexer();
                tab.getEditor().setHighlightDirty(true);
            }
            saveTabsState();
        }
    }

    /**
     * Stores the context and listener for tabs opened later and re-creates the editor of every tab
     * already held, binding each to the given context.
     */
    public void init(Context context, Editor.EditorListener listener) {
        this.editorListener = listener;
        this.context = context;
        for (FileEditor tab : tabs) {
            tab.createEditor(context, listener);
        }
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    /**
     * A tab counts as modified when it can be saved; this and the next checks return false for an
     * empty list or a position past the end.
     */
    public boolean isTabModified(int tab) {
        return (tabs.size() == 0 || tab >= tabs.size()) ? false : (tabs.get(tab).canSave());
    }

    public boolean isTabEditable(int tab) {
        return (tabs.size() == 0 || tab >= tabs.size()) ? false : (tabs.get(tab).isEditable());
    }

    public boolean canUndoTab(int tab) {
        return (tabs.size() == 0 || tab >= tabs.size()) ? false : (tabs.get(tab).canUndo());
    }

    public boolean canRedoTab(int tab) {
        return (tabs.size() == 0 || tab >= tabs.size()) ? false : (tabs.get(tab).canRedo());
    }

    public boolean canPasteTab(int tab) {
        return (tabs.size() == 0 || tab >= tabs.size()) ? false : (tabs.get(tab).canPaste());
    }

    /**
     * Stores the flag for tabs opened later and applies it to every open tab.
     */
    public void setEditable(boolean value) {
        editable = value;
        for (FileEditor tab : tabs) {
            tab.setEditableState(value);
        }
    }

    public void undoTab(int tab) {
        if (tabs.size() != 0 && tab < tabs.size()) {
            tabs.get(tab).undo();
        }
    }

    public void redoTab(int tab) {
        if (tabs.size() != 0 && tab < tabs.size()) {
            tabs.get(tab).redo();
        }
    }

    public void deselectTab(int tab) {
        if (tabs.size() != 0 && tab < tabs.size()) {
            tabs.get(tab).deselect();
        }
    }

    /**
     * Returns how many times text occurs in the tab, or 0 for an empty list or a position past the
     * end.
     */
    public int countOccurrences(int tab, String text, boolean capsOn, boolean wholeOn, boolean all) {
        if (tabs.size() == 0) return 0;
        if (tab >= tabs.size()) return 0;
        int count = 0;
        int start = 0;
        // With all set, the editor counts in one call; otherwise matches are walked one by one
        // with indexOfMatch, each search starting where the previous match ended.
        if (all) count = tabs.get(tab).getEditor().countMatches(text, capsOn, wholeOn);
        else {
            // The first search starts at offset 0; the loop stops once indexOfMatch returns zero
            // or less.
            start = tabs.get(tab).getEditor().indexOfMatch(text, 0, capsOn, wholeOn);
            while (start > 0) {
                count++;
                start = tabs.get(tab).getEditor().indexOfMatch(text, start, capsOn, wholeOn);
            }
        }
        return count;
    }

    public void findNext(int tab, String text, boolean capsOn, boolean wholeOn, boolean regOn, boolean loopOn) {
        if (tabs.size() != 0 && tab < tabs.size()) {
            // The search starts at the caret, so repeated calls step forward from the match just
            // selected.
            int start = tabs.get(tab).getEditor().getCaretPosition();
            tabs.get(tab).getEditor().findNext(text, start, capsOn, wholeOn, regOn, loopOn);
        }
    }

    public void findPrevious(int tab, String text, boolean capsOn, boolean wholeOn, boolean regOn, boolean loopOn) {
        if (tabs.size() != 0 && tab < tabs.size()) {
            int start = tabs.get(tab).getEditor().getCaretPosition();
            Editor editor = tabs.get(tab).getEditor();
            // The start moves one before the caret and back over any selection, so the current
            // match is skipped; with caret 20 and a 3-character selection, the search starts at
            // 16.
            start--;
            if (editor.hasSelection()) start = start - editor.getSelection().length();
            editor.findPrevious(text, start, capsOn, wholeOn, regOn, loopOn);
        }
    }

    /**
     * Acts only on editable tabs; the start is set back from the caret the same way as in
     * findPrevious.
     */
    public void replaceNext(int tab, String text, String replace, boolean capsOn, boolean wholeOn, boolean loopOn) {
        if (tabs.size() != 0 && tab < tabs.size() && tabs.get(tab).isEditable()) {
            Editor editor = tabs.get(tab).getEditor();
            int start = editor.getCaretPosition();
            start--;
            if (editor.hasSelection()) start = start - editor.getSelection().length();
            editor.replaceNext(text, replace, start, capsOn, wholeOn, loopOn);
        }
    }

    /**
     * Returns the editor's Pair result, or Pair(0, 0) when the list is empty, the position is past
     * the end or the tab is not editable.
     */
    public Pair replaceAll(int tab, String text, String replace, boolean capsOn, boolean wholeOn, boolean loopOn) {
        if (tabs.size() == 0) return new Pair(0, new Integer(0));
        if (tab >= tabs.size()) return new Pair(0, new Integer(0));
        if (!tabs.get(tab).isEditable()) return new Pair(0, new Integer(0));
        int start = tabs.get(tab).getEditor().getCaretPosition();
        return tabs.get(tab).getEditor().replaceAll(text, replace, start, capsOn, wholeOn, loopOn);
    }

    public void setSearchView(int tab, SearchView searchView) {
        if (tabs.size() != 0 && tab < tabs.size()) {
            tabs.get(tab).getEditor().setSearchView(searchView);
        }
    }

    /**
     * index is a line number, not a tab position: the line is looked up in the pager's current
     * page.
     */
    public void goToLine(int index) {
        if (tabs.size() != 0 && fragment != null) {
            tabs.get(getEditorPager().getCurrentItem()).getEditor().goToLine(index);
        }
    }

    public Editor getEditor(int tab) {
        return (tabs.size() == 0) ? null : (tab >= tabs.size() ? null : tabs.get(tab).getEditor());
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return (view == object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Editor editor = tabs.get(position).getEditor();
        container.addView(editor);
        return editor;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        for (FileEditor tab : tabs) {
            if (tab.getEditor() == object) {
                return tabs.indexOf(tab);
            }
        }
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int tab) {
        if (tab >= tabs.size()) return "";
        FileEditor page = tabs.get(tab);
        CharSequence title = page.getTitle();
        // A modified tab gets a trailing star, so "Main.smali" is shown as "Main.smali*".
        return (page.canSave() ? (title + "*") : title);
    }

    public void toggleJavaView(int tab, MenuItem item) {
        if (tabs.size() != 0 && tab < tabs.size()) {
            tabs.get(tab).toggleJavaView(item);
        }
    }

    public void showSymbolList(int tab, MenuItem item) {
        if (tabs.size() != 0 && tab < tabs.size()) {
            tabs.get(tab).showSymbolList(item);
        }
    }

    public Uri getTabUri(int tab) {
        return (tabs.size() == 0) ? null : (tab >= tabs.size() ? null : tabs.get(tab).getUri());
    }

    public String getTabCharset(int position) {
        return (tabs.size() == 0) ? null : (position >= tabs.size() ? null : tabs.get(position).getCharset());
    }

    public void setTabCharset(int tab, String text) {
        if (tabs.size() != 0 && tab < tabs.size()) {
            tabs.get(tab).setCharset(text);
        }
    }

    /**
     * Sets the modified flag on every tab; the decline listener uses it to discard changes in mode
     * 2.
     */
    private void setAllChanged(boolean change) {
        for (FileEditor tab : tabs) {
            tab.setModified(change);
        }
    }

    /**
     * Same as setAllChanged but skips current, matched with equals.
     */
    private void setOthersChanged(FileEditor current, boolean change) {
        for (FileEditor tab : tabs) {
            if (!tab.equals(current)) {
                tab.setModified(change);
            }
        }
    }

    /**
     * Saves every tab except current; used when closing the other tabs after the user agrees to
     * save.
     */
    public void saveOthers(FileEditor current) {
        for (FileEditor tab : tabs) {
            if (!tab.equals(current)) {
                tab.save();
            }
        }
    }

    /**
     * Mode 0 closes the tab at position, mode 1 closes all other tabs, and any other mode closes
     * all tabs; the dialog appears only when a tab about to be closed can be saved.
     */
    public void closeTab(int position, int mode) {
        if (position < tabs.size()) {
            FileEditor tab = tabs.get(position);
            boolean found = false;
            // An unmodified single tab is closed at once with no dialog.
            if (mode == 0 && !tab.canSave()) {
                removeTab(position, mode);
                if (fragment != null) {
                    fragment.onTabClosed();
                }
            } else {
                if (mode == 1) {
                    // Mode 1 looks only at the other tabs, since the tab at position stays open.
                    for (FileEditor other : tabs) {
                        if (!tab.equals(other)) {
                            if (other.canSave()) {
                                found = true;
                                break;
                            }
                        }
                    }
                    // No other tab is modified, so the others are removed without asking; this
                    // path returns before fragment.onTabClosed.
                    if (!found) {
                        removeTab(position, mode);
                        return;
                    }
                } else {
                    // For mode 0 this branch is reached only when the tab itself is modified, so
                    // found is always true there; in other modes every tab is checked.
                    for (FileEditor other : tabs) {
                        if (other.canSave()) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        removeTab(position, mode);
                        if (mode == 0 && fragment != null) {
                            fragment.onTabClosed();
                        }
                        return;
                    }
                }
                // Yes saves then closes, No discards the changes then closes, and Cancel leaves
                // every tab open.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.save_file);
                builder.setMessage(R.string.save_file_msg);
                builder.setPositiveButton(R.string.yes, new SaveConfirmListener(mode, tab, position));
                builder.setNegativeButton(R.string.no, new SaveDeclineListener(mode, tab, position));
                builder.setNeutralButton(R.string.cancel, null);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }

    /**
     * Mode 0 drops one tab; any other mode clears the list, and mode 1 then re-adds the given tab,
     * which ends up at index 0. The tab state is written once the list has changed, so closed
     * tabs are not reopened at the next start.
     */
    public void removeTab(int position, int mode) {
        // A position past the end does nothing, including for modes that would clear the whole
        // list.
        if (position < tabs.size()) {
            FileEditor tab = tabs.get(position);
            if (mode == 0) {
                // Removal is by object, so the first tab equal to it is removed.
                tabs.remove(tab);
            } else {
                tabs.clear();
                if (mode == 1) {
                    // Mode 1 keeps only this tab, so after the call it sits at index 0.
                    tabs.add(tab);
                }
            }
            saveTabsState();
            notifyDataSetChanged();
            if (fragment != null) fragment.setTabCount(getCount());
            try {
                // Any failure while refreshing the activity's menu is swallowed, so the tab
                // removal above stays in effect.
                MainActivity.getInstance().refreshMenu(1);
            } catch (Exception e) {
            }
        }
    }

    public boolean hasModified() {
        for (FileEditor tab : tabs) {
            if (tab.canSave()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike the other per-tab checks, a missing tab reports true, so callers treat it as not
     * writable.
     */
    public boolean isTabReadOnly(int position) {
        return (tabs.size() == 0) ? true : (position >= tabs.size() ? true : tabs.get(position).isReadOnly());
    }

    public boolean isSmaliTab(int position) {
        return (tabs.size() == 0 || position >= tabs.size()) ? false : tabs.get(position).isSmaliFile();
    }

    public boolean isTabInJavaView(int tab) {
        if (tabs.size() == 0 || tab >= tabs.size()) return false;
        FileEditor page = tabs.get(tab);
        // The Java view counts only for tabs that are not read-only.
        return (page.isJavaView() && !page.isReadOnly());
    }

    public boolean isHighlighted(int position) {
        return (tabs.size() == 0 || position >= tabs.size()) ? false : tabs.get(position).isJavaSyntax();
    }

    public void saveTab(int tab) {
        if (tab < tabs.size()) {
            tabs.get(tab).save();
        }
    }

    public void saveAll() {
        for (FileEditor tab : tabs) {
            tab.save();
        }
        // The message is shown once all tabs have been asked to save, whatever each save did.
        Messages.show(context, R.string.all_files_saved);
    }

    public void reloadAll() {
        if (tabs.size() != 0) {
            // Tabs whose files are gone are removed first, so only existing files are reloaded.
            closeDeletedTabs();
            for (FileEditor tab : tabs) {
                tab.reload(false);
            }
        }
    }

    /**
     * Builds the save-as dialog for one tab: file name, directory, charset spinner and an option
     * to open the saved copy.
     */
    public void showSaveAsDialog(int tab) {
        if (tab < tabs.size()) {
            FileEditor page = tabs.get(tab);
            View container = LayoutInflater.from(context).inflate(R.layout.save_as, null);
            EditText nameEdit = (EditText) container.findViewById(R.id.saveasEditText1);
            // The field starts with the tab's title as both text and hint; NameSelectListener
            // later adjusts it and places the caret.
            nameEdit.setText(page.getTitle());
            nameEdit.setHint(page.getTitle());
            EditText dirEdit = (EditText) container.findViewById(R.id.saveasEditText2);
            File file = page.getFile();
            // A tab with no file, or one whose file lives directly in the cache directory,
            // defaults to the home directory preference, or to external storage when that is
            // unset.
            if (file == null || file.getParentFile().equals(context.getCacheDir())) {
                if (AppPrefs.homeDir != null) {
                    dirEdit.setText(AppPrefs.homeDir);
                    dirEdit.setHint(AppPrefs.homeDir);
                } else {
                    dirEdit.setText(Environment.getExternalStorageDirectory().getAbsolutePath());
                    dirEdit.setHint(Environment.getExternalStorageDirectory().getAbsolutePath());
                }
            } else {
                // Otherwise the file's own directory is offered.
                dirEdit.setText(file.getParentFile().getAbsolutePath());
                dirEdit.setHint(file.getParentFile().getAbsolutePath());
            }
            ImageButton btn = (ImageButton) container.findViewById(R.id.saveasImageButton1);
            int iconColor = Color.BLACK;
            // The folder icon is darker on the dark theme.
            if (AppPrefs.darkTheme) iconColor = Color.DKGRAY;
            btn.setImageBitmap(new IconBuilder(context).build(iconColor, R.drawable.ic_folder, 32, 16, 0));
            btn.setOnClickListener(new BrowseClickListener(dirEdit, nameEdit));
            Spinner spinner = (Spinner) container.findViewById(R.id.saveasSpinner1);
            String charsets[] = context.getResources().getStringArray(R.array.charsets);
            // The spinner and SaveAsConfirmListener share the charsets array, so the selected
            // position indexes the charset directly.
            spinner.setAdapter(new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, charsets));
            // The first charset is preselected.
            spinner.setSelection(0);
            CheckBox openBox = (CheckBox) container.findViewById(R.id.saveasCheckBox1);
            openBox.setText(context.getString(R.string.open_in_editor).toLowerCase());
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.save_as);
            builder.setView(container);
            builder.setPositiveButton(R.string.save, new SaveAsConfirmListener(dirEdit, nameEdit, page, charsets, spinner, openBox));
            builder.setNegativeButton(R.string.cancel, null);
            AlertDialog dialog = builder.create();
            // The soft keyboard is shown, so the name can be typed at once.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dialog.setOnShowListener(new NameSelectListener(nameEdit, page));
            dialog.show();
        }
    }

    public void reloadTab(int tab) {
        if (tab < tabs.size()) {
            tabs.get(tab).reload(true);
        }
    }

    /**
     * Inserts through the Editor view and shows an error message if the insertion throws.
     */
    public void insertEditorText(int tab, String text) {
        if (tab < tabs.size()) {
            try {
                tabs.get(tab).getEditor().insertText(text);
            } catch (Exception e) {
                Messages.show(context, R.string.error);
            }
        }
    }

    /**
     * Failures are ignored here, unlike insertEditorText, which reports them.
     */
    public void insertTabText(int tab, String text) {
        if (tab < tabs.size()) {
            try {
                tabs.get(tab).insertText(text);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Empties the list and drops the selection listener, so notifyTabsChanged does nothing until
     * setListener is called again.
     */
    public synchronized void clearTabs() {
        if (tabs != null) tabs.clear();
        listener = null;
        notifyDataSetChanged();
    }

    /**
     * Clears the stored "editor_tabs" history and, only when the "editor_rem_tabs" preference is
     * on, writes one entry per tab that has a file, in tab order.
     */
    public void saveTabsState() {
        if (tabs != null) {
            SearchHistory history = new SearchHistory(context, "editor_tabs", "");
            history.clear();
            if (AppPrefs.getBoolean(context, "editor_rem_tabs", false)) {
                for (FileEditor tab : tabs) {
                    File file = tab.getFile();
                    if (file != null) {
                        // Each entry is caret, read-only flag and absolute path joined by "|", for
                        // example "120|false|/sdcard/app/Main.smali".
                        String res = tab.getCaretPosition() + "|" + tab.isReadOnly() + "|" + file.getAbsolutePath();
                        history.addItem(res);
                    }
                }
            }
        }
    }

    public boolean hasUnsavedTabs() {
        // The tab list is recorded first, so any call that checks for unsaved tabs also stores the
        // open files.
        saveTabsState();
        if (tabs != null) {
            for (FileEditor tab : tabs) {
                if (tab.canSave()) {
                    return true;
                }
            }
        }
        return false;
    }

    public void setTabEdited(int tab, boolean edited) {
        if (tab < tabs.size()) {
            tabs.get(tab).getEditor().setEdited(edited);
        }
    }

    public void setAllEdited(boolean edited) {
        for (FileEditor tab : tabs) {
            tab.getEditor().setEdited(edited);
        }
    }

    /**
     * Returns the editor's result for word, or -1 when the position is past the end or the search
     * throws.
     */
    public int findInTab(int position, String word, boolean caps) {
        if (position >= tabs.size()) return -1;
        try {
            return tabs.get(position).getEditor().findWord(word, caps);
        } catch (Exception e) {
            Messages.show(context, R.string.error);
            return -1;
        }
    }

    public boolean isOpen(File file) {
        // The file is turned into a file Uri and compared by equality, so a tab opened from
        // another kind of Uri for the same file does not match.
        Uri uri = Uri.fromFile(file);
        for (FileEditor tab : tabs) {
            if (tab.getUri().equals(uri)) return true;
        }
        return false;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * The single shared adapter; the package-private constructor keeps other packages from
     * creating more.
     */
    public static final EditorPagerAdapter INSTANCE = new EditorPagerAdapter();

    EditorPagerAdapter() {
    }

    /**
     * Handles Yes in the close dialog: saves according to mode, then removes the tabs the mode
     * closes.
     */
    class SaveConfirmListener implements DialogInterface.OnClickListener {
        private final int mode;
        private final FileEditor tab;
        private final int position;

        SaveConfirmListener(int mode, FileEditor tab, int position) {
            this.mode = mode;
            this.tab = tab;
            this.position = position;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
            switch (mode) {
                case 0:
                    tab.save();
                    break;
                case 1:
                    saveOthers(tab);
                    break;
                case 2:
                    saveAll();
                    break;
                default:
                    break;
            }
            // Removal uses the position captured when the dialog was built, so it assumes the list
            // did not change while the dialog was open.
            removeTab(position, mode);
            if (mode == 0 && fragment != null) {
                fragment.onTabClosed();
            }
        }
    }

    /**
     * Handles No: clears the modified flag on the tabs being closed, so their changes are dropped
     * without being saved, then removes them.
     */
    class SaveDeclineListener implements DialogInterface.OnClickListener {
        private final int mode;
        private final FileEditor tab;
        private final int position;

        SaveDeclineListener(int mode, FileEditor tab, int position) {
            this.mode = mode;
            this.tab = tab;
            this.position = position;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
            switch (mode) {
                case 0:
                    tab.setModified(false);
                    break;
                case 1:
                    setOthersChanged(tab, false);
                    break;
                case 2:
                    setAllChanged(false);
                    break;
                default:
                    break;
            }
            removeTab(position, mode);
            if (mode == 0 && fragment != null) {
                fragment.onTabClosed();
            }
        }
    }

    /**
     * Opens a file browser dialog starting at the directory typed in the save-as dialog; a chosen
     * path is copied back into its fields.
     */
    class BrowseClickListener implements View.OnClickListener {
        private final EditText dirText;
        private final EditText nameText;

        BrowseClickListener(EditText dirText, EditText nameText) {
            this.dirText = dirText;
            this.nameText = nameText;
        }

        @Override
        public void onClick(View view) {
            FileBrowser browser = new FileBrowser(context);
            PathSelectedCallback callback = new PathSelectedCallback(browser, dirText, nameText);
            // The browser keeps its path history under this key, which HistoryLongClickListener
            // reads back.
            browser.setHistoryKey("_editor");
            browser.init();
            browser.setCallback(callback);
            browser.setPath(dirText.getText().toString());
            browser.load();
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(browser.getTitle());
            builder.setView(browser);
            builder.setPositiveButton(R.string.mselect, new SelectClickListener(callback));
            builder.setNegativeButton(R.string.cancel, null);
            builder.setNeutralButton("/...", null);
            // The dialog cannot be cancelled from outside, so the back key is left to
            // BackKeyListener.
            builder.setCancelable(false);
            builder.setOnKeyListener(new BackKeyListener(browser));
            AlertDialog dialog = builder.create();
            dialog.setOnShowListener(new BrowserShowListener(dialog, browser));
            // The browser is handed its dialog after creation so it can work with the dialog that
            // hosts it.
            browser.setDialog(dialog);
            dialog.show();
        }

        class PathSelectedCallback implements Runnable {
            private final FileBrowser browser;
            private final EditText dirText;
            private final EditText nameText;

            PathSelectedCallback(FileBrowser browser, EditText dirText, EditText nameText) {
                this.browser = browser;
                this.dirText = dirText;
                this.nameText = nameText;
            }

            /**
             * A chosen directory fills only the directory field; a chosen file fills both name and
             * directory, so picking "/sdcard/a/b.txt" gives name "b.txt" and directory
             * "/sdcard/a".
             */
            @Override
            public void run() {
                File file = new File(browser.getPath());
                if (file.isDirectory()) {
                    dirText.setText(browser.getPath());
                } else if (file.isFile()) {
                    nameText.setText(file.getName());
                    dirText.setText(file.getParentFile().getAbsolutePath());
                }
            }
        }

        class SelectClickListener implements DialogInterface.OnClickListener {
            private final Runnable callback;

            SelectClickListener(Runnable callback) {
                this.callback = callback;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The selection is copied before the dialog is dismissed.
                callback.run();
                dialog.dismiss();
            }
        }

        class BackKeyListener implements DialogInterface.OnKeyListener {
            private final FileBrowser browser;

            BackKeyListener(FileBrowser browser) {
                this.browser = browser;
            }

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean handled;
                // back key released: go up one level, close the dialog at the top
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                    handled = browser.navigateUp();
                    if (!handled) {
                        dialog.dismiss();
                    }
                } else {
                    handled = false;
                }
                return handled;
            }
        }

        class BrowserShowListener implements DialogInterface.OnShowListener {
            private final AlertDialog dialog;
            private final FileBrowser browser;

            BrowserShowListener(AlertDialog dialog, FileBrowser browser) {
                this.dialog = dialog;
                this.browser = browser;
            }

            @Override
            public void onShow(DialogInterface di) {
                // The neutral button's listeners can only be set once the dialog is shown, and a
                // listener set on the button itself replaces the dialog's default dismiss on click.
                Button button = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                button.setOnClickListener(new StorageClickListener(browser));
                button.setOnLongClickListener(new HistoryLongClickListener(browser));
            }
        }

        /**
         * Lists the device's storage roots in a popup; picking one moves the browser there.
         */
        class StorageClickListener implements View.OnClickListener {
            private final FileBrowser browser;

            StorageClickListener(FileBrowser browser) {
                this.browser = browser;
            }

            @Override
            public void onClick(View view) {
                String[] roots = FileUtils.getStorageRoots(context);
                // No popup is shown when the storage roots cannot be listed.
                if (roots != null) {
                    PopupMenu popup = new PopupMenu(context, view);
                    // "0" in menu_position puts the popup on the left, anything else on the right.
                    popup.setGravity(AppPrefs.getString(context, "menu_position", "1").equals("0") ? Gravity.LEFT : Gravity.RIGHT);
                    for (int i = 0; i < roots.length; i++) {
                        // Each root gets its own item id, but the click handler reads only the
                        // item title as the path.
                        popup.getMenu().add(0, i + 1100, 0, roots[i]).setOnMenuItemClickListener(new PathItemClickListener(browser));
                    }
                    popup.show();
                }
            }
        }

        /**
         * A long press on the neutral button lists the browser's path history; with an empty
         * history the press is not consumed.
         */
        class HistoryLongClickListener implements View.OnLongClickListener {
            private final FileBrowser browser;

            HistoryLongClickListener(FileBrowser browser) {
                this.browser = browser;
            }

            @Override
            public boolean onLongClick(View view) {
                List<String> list = browser.getHistory().getItems();
                if (!list.isEmpty()) {
                    PopupMenu popup = new PopupMenu(context, view);
                    popup.setGravity(AppPrefs.getString(context, "menu_position", "1").equals("0") ? Gravity.LEFT : Gravity.RIGHT);
                    for (String path : list) {
                        popup.getMenu().add(0, 1300, 0, path).setOnMenuItemClickListener(new PathItemClickListener(browser));
                    }
                    popup.show();
                    return true;
                }
                return false;
            }
        }

        class PathItemClickListener implements MenuItem.OnMenuItemClickListener {
            private final FileBrowser browser;

            PathItemClickListener(FileBrowser browser) {
                this.browser = browser;
            }

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The item title is the path itself, both for storage roots and history entries.
                File file = new File(item.getTitle().toString());
                browser.navigateTo(file);
                return true;
            }
        }
    }

    /**
     * Writes the tab's current text to the chosen directory and name in the charset at the
     * spinner's position.
     */
    class SaveAsConfirmListener implements DialogInterface.OnClickListener {
        private final EditText dirText;
        private final EditText nameText;
        private final FileEditor page;
        private final String[] charsets;
        private final Spinner spinner;
        private final CheckBox openBox;

        SaveAsConfirmListener(EditText dirText, EditText nameText, FileEditor page, String[] charsets, Spinner spinner, CheckBox openBox) {
            this.dirText = dirText;
            this.nameText = nameText;
            this.page = page;
            this.charsets = charsets;
            this.spinner = spinner;
            this.openBox = openBox;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                String dir = dirText.getText().toString();
                // A missing trailing slash is added, so "/sdcard/out" and "a.txt" give
                // "/sdcard/out/a.txt".
                String path = !dir.endsWith("/") ? dir + "/" : dir;
                File file = new File(path + nameText.getText().toString());
                FileIO.writeText(file, page.getEditor().getText().toString(), charsets[spinner.getSelectedItemPosition()]);
                Messages.show(context, R.string.success);
                MainActivity.getInstance().refreshFileList();
                // The saved copy is opened in a new tab only when the box is ticked; the current
                // tab keeps its own file.
                if (openBox.isChecked()) {
                    fragment.openFile(file);
                }
            } catch (Exception e) {
                // Any failure while writing or refreshing is shown with its message; the dialog is
                // dismissed either way.
                Messages.showLong(context, context.getString(R.string.errorf, e.getMessage()));
            }
            dialog.dismiss();
        }
    }

    /**
     * On show, focuses the name field and puts the caret before the extension so only the base
     * name needs retyping.
     */
    class NameSelectListener implements DialogInterface.OnShowListener {
        private final EditText nameText;
        private final FileEditor page;

        NameSelectListener(EditText nameText, FileEditor page) {
            this.nameText = nameText;
            this.page = page;
        }

        @Override
        public void onShow(DialogInterface dialog) {
            nameText.requestFocus();
            String name = page.getTitle().toString();
            int dot = name.lastIndexOf('.');
            if (dot >= 0) {
                // An editable tab in Java view gets its extension replaced by ".java", so
                // "Main.smali" becomes "Main.java" with the caret at 4.
                if (page.isJavaView() && !page.isReadOnly()) {
                    nameText.setText(name.substring(0, dot) + ".java");
                }
                nameText.setSelection(dot);
            } else {
                // A name with no dot gets the caret at its end.
                nameText.setSelection(name.length());
            }
        }
    }

}
