/*
 * Shows a font file named by the intent's "data" extra in seven text views: a fixed character set
 * in the first, and a user-chosen sample text in the other six. At start it lists the sorted .ttf
 * and .otf files beside that file. The previous and next menu items step through that list with
 * wrap-around, and each step redraws through showCurrentFont. The sample text is kept in AppPrefs
 * under "font_viewer_text" and is changed through a dialog. Deleting a font drops it from the
 * list, and the activity closes once the list is empty.
 */
package ru.solranor.apktool;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.solranor.apktool.util.AppPrefs;
import ru.solranor.apktool.util.SizeFormatter;
import ru.solranor.apktool.util.FileNameComparator;
import ru.solranor.apktool.util.Messages;
import ru.solranor.apktool.util.ColorUtils;
import ru.solranor.apktool.util.AppConstants;
import ru.solranor.apktool.util.FileUtils;
import ru.solranor.apktoolX.R;

public class FontViewer extends BaseActivity {

	/**
	 * The font on screen; it need not be in fontFiles if its name lacks a .ttf or .otf ending.
	 */
	private File currentFile;
	/**
	 * Sibling font files in sorted order; filled once in onCreate and afterwards only shrunk by
	 * deletion.
	 */
	private List<File> fontFiles;
	/**
	 * Position of currentFile in fontFiles, kept in 0..size-1 by the menu and delete handlers;
	 * stays 0 when currentFile isn't in the list.
	 */
	private int currentIndex;
	private TextView charsetView, previewView2, previewView3, previewView4, previewView5, previewView6, previewView7;
	/**
	 * Text for the six preview views; starts from the saved preference, falling back to the app
	 * name.
	 */
	private String sampleText;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.font_view);
		Intent callingIntent = getIntent();
		// Without a path there is nothing to show, so the error is reported and the activity
		// closes before any view is touched.
		if (callingIntent == null || !callingIntent.hasExtra("data")) {
			Messages.showMessage(this, getString(R.string.errorf, getString(R.string.no_data)));
			finish();
			return;
		}
		currentFile = new File(callingIntent.getStringExtra("data"));
		fontFiles = new ArrayList<>();
		currentIndex = 0;
		sampleText = AppPrefs.getString(this, "font_viewer_text", getString(R.string.app_name));
		charsetView = (TextView)findViewById(R.id.fontviewTextView1);
		previewView2 = (TextView)findViewById(R.id.fontviewTextView2);
		previewView3 = (TextView)findViewById(R.id.fontviewTextView3);
		previewView4 = (TextView)findViewById(R.id.fontviewTextView4);
		previewView5 = (TextView)findViewById(R.id.fontviewTextView5);
		previewView6 = (TextView)findViewById(R.id.fontviewTextView6);
		previewView7 = (TextView)findViewById(R.id.fontviewTextView7);
		// Only the character-set view follows the user's text size setting; the preview views are
		// left as they are.
		charsetView.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppPrefs.textSize);
		// The list must be built before showCurrentFont, which reads its size for the title.
		loadFontFiles(currentFile.getParentFile());
		showCurrentFont();
	}
	
	@Override
	protected void onCreateContent(Bundle savedInstanceState) {
		// Not used
	}
	
	private void loadFontFiles(File folder) {
		File[] fileList = folder.listFiles(new FontFileFilter());
		// A null array or no matching files leaves fontFiles empty, so the title has no counter
		// and the arrows stay hidden.
		if (fileList != null && fileList.length > 0) {
			Arrays.sort(fileList, new FileNameComparator(this, folder));
			for (int i = 0; i < fileList.length; i++) {
				// Finds the opened file in sorted order so previous and next start from it;
				// opening b.ttf among a.ttf, b.ttf and c.ttf sets currentIndex to 1.
				if (currentFile.equals(fileList[i])) {
					currentIndex = i;
				}
				fontFiles.add(i, fileList[i]);
			}
			// Arrow visibility depends on the list size, so the menu is rebuilt once the list is
			// filled.
			invalidateOptionsMenu();
		}
	}
	
	private void showCurrentFont() {
		try {
			// With several fonts the title carries a 1-based counter: index 1 of 3 gives "[2/3]
			// name.ttf".
			String title = fontFiles.size() < 2 ?
				currentFile.getName() :
				String.format("[%d/%d] %s", new Integer(currentIndex + 1), new Integer(fontFiles.size()), currentFile.getName());
			setTitle(title);
			Typeface customFont = Typeface.createFromFile(currentFile);
			// A null or default typeface is treated like a thrown exception, so a file the
			// platform can't load shows an error rather than a fallback font.
			if (customFont != null && !customFont.equals(Typeface.DEFAULT)) {
				charsetView.setTypeface(customFont);
				previewView2.setTypeface(customFont);
				previewView3.setTypeface(customFont);
				previewView4.setTypeface(customFont);
				previewView5.setTypeface(customFont);
				previewView6.setTypeface(customFont);
				previewView7.setTypeface(customFont);				
				updateSampleText();
			} else {
				throw new Exception("invalid font file");
			}
		} catch (Exception ex) {
			// The message appears in red in the first view and also as a separate notice.
			String errString = getString(R.string.failed_open, currentFile.getAbsolutePath());
			SpannableString errMessage = new SpannableString(errString);
			errMessage.setSpan(new ForegroundColorSpan(ColorUtils.getColor(this, R.color.dark_red)), 0, errString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			showErrorText(errMessage);
			Messages.showMessage(this, errMessage.toString());
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.font_view, menu);
		if (AppPrefs.lightIcons){
			menu.findItem(R.id.previous).setIcon(R.drawable.ic_left);
			menu.findItem(R.id.next).setIcon(R.drawable.ic_right);
		} else {
			menu.findItem(R.id.previous).setIcon(R.drawable.ic_left_dark);
			menu.findItem(R.id.next).setIcon(R.drawable.ic_right_dark);
		}
		// The arrows only make sense with two or more fonts to cycle through.
		menu.findItem(R.id.previous).setVisible(fontFiles.size() > 1);
		menu.findItem(R.id.next).setVisible(fontFiles.size() > 1);
		// Delete is disabled rather than hidden when the file can't be written.
		menu.findItem(R.id.delete).setEnabled(FileUtils.canWrite(this, currentFile));
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.exit: {
				finish();
				break;
			} case R.id.previous: {
				// Steps back with wrap-around: from index 0 among 5 fonts it goes to 4.
				currentIndex--;
				if (currentIndex < 0) {
					currentIndex = fontFiles.size() - 1;
				}
				currentFile = fontFiles.get(currentIndex);
				showCurrentFont();
				break;
			} case R.id.next: {
				// Steps forward with wrap-around: from the last index it returns to 0.
				currentIndex++;
				if (currentIndex >= fontFiles.size()) {
					currentIndex = 0;
				}
				currentFile = fontFiles.get(currentIndex);
				showCurrentFont();
				break;
			} case R.id.properties: {
				String formattedSize = SizeFormatter.formatSize(currentFile.length(), AppPrefs.sizeFormat);
				String properties = getString(
					R.string.editor_prop_dialog,
					currentFile.getName(),
					currentFile.getAbsolutePath(),
					formattedSize
				);
				AlertDialog propertyDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.properties)
					.setMessage(properties)
					.setPositiveButton(R.string.close_cur, null)
					.create();
				// Makes the name, path and size in the message selectable once the dialog is
				// shown.
				propertyDialog.setOnShowListener(new SelectableMessageListener(propertyDialog));
				propertyDialog.show();
				break;
			} case R.id.delete: {
				new AlertDialog.Builder(this).setTitle(R.string.delete)
					.setMessage(currentFile.getName())
					.setPositiveButton(R.string.ok, new DeleteConfirmListener())
					.setNegativeButton(R.string.cancel, null)
					.create().show();
				break;
			} case R.id.edit_text: {
				// Reuses the rename dialog layout, hiding its extra row so only the text field
				// remains.
				View dialogView = getLayoutInflater().inflate(R.layout.rename_one, null);
				LinearLayout entryContainer = (LinearLayout)dialogView.findViewById(R.id.renameoneLinearLayout1);
				entryContainer.setVisibility(View.GONE);
				EditText textInput = (EditText)dialogView.findViewById(R.id.renameoneEditText1);
				// Prefills with the saved sample text, or with the app name when none is saved.
				textInput.setText(AppPrefs.getString(this, "font_viewer_text", getString(R.string.app_name)));
				textInput.setHint(R.string.search_hint);
				AlertDialog inputDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.search_hint)
					.setView(dialogView)
					.setPositiveButton(R.string.ok, new SearchConfirmListener(textInput))
					.setNeutralButton(R.string.search_reset, new SearchResetListener())
					.setNegativeButton(R.string.cancel, null)
					.create();
				// Opens the keyboard together with the dialog so the field can be edited at once.
				inputDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
				inputDialog.setOnShowListener(new SearchDialogShowListener(inputDialog, textInput));
				inputDialog.show();
				break;
			}
		}
		// Every item, handled here or not, is also passed to the base class.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * Called after a font is applied and after the sample text changes; it only sets text, so the
	 * typefaces must already be in place.
	 */
	private void updateSampleText() {
		// Character set in the first view, the user's sample text in the others
		StringBuilder sampleBuilder = new StringBuilder();
		sampleBuilder.append("абвгдеёжзийклмнопрстуфхцчшщьыъэюя");
		sampleBuilder.append('\n');
		sampleBuilder.append(AppConstants.cyrillicAlphabet.toUpperCase());
		sampleBuilder.append('\n');
		sampleBuilder.append("abcdefghijklmnopqrstuvwxyz");
		sampleBuilder.append('\n');
		sampleBuilder.append(AppConstants.latinAlphabet.toUpperCase());
		sampleBuilder.append('\n');
		for (int i = 0; i < 10; i++) sampleBuilder.append(String.valueOf(i));
		for (int j = 0; j < 10; j++) sampleBuilder.append(String.valueOf(j));
		sampleBuilder.append('\n').append(". : , ; ' \" ! ? + - * / % = ~ |")
			.append('\n').append("@ # $ _ ^ \\ & < > ( ) [ ] { }");
		charsetView.setText(sampleBuilder);
		previewView2.setText(sampleText);
		previewView3.setText(sampleText);
		previewView4.setText(sampleText);
		previewView5.setText(sampleText);
		previewView6.setText(sampleText);
		previewView7.setText(sampleText);
	}
	
	private void showErrorText(SpannableString errorMsg) {
		// The error text must not be drawn in the failed font, so the first view returns to the
		// default typeface; the previews are emptied so no earlier text remains.
		charsetView.setTypeface(Typeface.DEFAULT);
		charsetView.setText(errorMsg);
		previewView2.setText("");
		previewView3.setText("");
		previewView4.setText("");
		previewView5.setText("");
		previewView6.setText("");
		previewView7.setText("");
	}
	
	/**
	 * Makes a dialog's message text selectable after the dialog appears.
	 */
	class SelectableMessageListener implements DialogInterface.OnShowListener {
		private final AlertDialog dialog;
		@Override
		public void onShow(DialogInterface dialog) {
			// Looks up the platform's message view; if the dialog has none, nothing changes.
			TextView messageView = (TextView) this.dialog.findViewById(android.R.id.message);
			if (messageView != null) {
				messageView.setTextIsSelectable(true);
			}
		}
		SelectableMessageListener(AlertDialog dialog) {
			this.dialog = dialog;
		}
	}
	
	class SearchConfirmListener implements DialogInterface.OnClickListener {
		private final EditText searchField;
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Saves the entered text and redraws the previews at once in the current font.
			sampleText = searchField.getText().toString();
			AppPrefs.putString(FontViewer.this, "font_viewer_text", sampleText);
			updateSampleText();
			dialog.dismiss();
		}
		SearchConfirmListener(EditText searchField) {
			this.searchField = searchField;
		}
	}
	
	class SearchResetListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Removing the key, rather than storing the app name, makes later reads fall back to
			// the app name.
			sampleText = getString(R.string.app_name);
			AppPrefs.remove(FontViewer.this, "font_viewer_text");
			updateSampleText();
			dialog.dismiss();
		}
	}
	
	/**
	 * Keeps the OK button enabled only while the field holds text, so an empty sample can't be
	 * confirmed.
	 */
	class SearchDialogShowListener implements DialogInterface.OnShowListener {
		private final AlertDialog dialog;
		private final EditText editText;
		@Override
		public void onShow(DialogInterface dialog) {
			// Runs once the dialog is shown and its buttons exist; the starting state matches the
			// prefilled text.
			Button confirmButton = this.dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			confirmButton.setEnabled(this.editText.getText().length() > 0);
			this.editText.addTextChangedListener(new ButtonEnableWatcher(confirmButton));
			this.editText.requestFocus();
			// Selecting everything lets typing replace the current text.
			this.editText.selectAll();
		}
		SearchDialogShowListener(AlertDialog dialog, EditText editText) {
			this.dialog = dialog;
			this.editText = editText;
		}	
		/**
		 * Re-checks the field after every edit and sets the button to match.
		 */
		class ButtonEnableWatcher implements TextWatcher {
			private final Button button;
			@Override
			public void afterTextChanged(Editable editable) {
				button.setEnabled(editable.length() > 0);
			}
			@Override 
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			ButtonEnableWatcher(Button button) {
				this.button = button;
			}
		}
	}
	
	class DeleteConfirmListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.cancel();
			// The result of delete is ignored; the entry leaves the list either way. A file that
			// isn't among the listed fonts leaves the list as it is.
			currentFile.delete();
			// Removal shifts later entries down, so currentIndex now points at the following font;
			// deleting index 1 of 3 shows the former index 2.
			fontFiles.remove(currentFile);
			if (fontFiles.isEmpty()) {
				finish();
			} else {
				// If the last entry was deleted, the index falls off the end and wraps to the
				// first font: deleting index 2 of 3 leaves size 2 and index 0.
				if (currentIndex >= fontFiles.size()) {
					currentIndex = 0;
				}
				currentFile = fontFiles.get(currentIndex);
				showCurrentFont();
				// The list may have dropped to one font, which hides the arrows.
				invalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * Accepts plain files whose name ends in .ttf or .otf, in any letter case.
	 */
	class FontFileFilter implements FileFilter {
		@Override
		public boolean accept(File file) {
			String fileName = file.getName().toLowerCase();
			return file.isFile() && (fileName.endsWith(".ttf") || fileName.endsWith(".otf"));
		}
	}
}
