/*
 * Edits the output directory path stored under "output_directory", either by typing or by browsing
 * folders. onClick builds the dialog and keeps its EditText in a field that the button, focus and
 * path-setting listeners all use. The folder button opens a second dialog holding a FileBrowser.
 * Confirming there runs a runnable that copies the browser's path into the text box. Nothing is
 * stored until Save is pressed in the first dialog. In the browser dialog, Back moves up a
 * directory and closes the dialog once it cannot go higher.
 */
package ru.solranor.apktool.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;

import ru.solranor.apktool.util.AppPrefs;
import ru.solranor.apktool.util.FileBrowser;
import ru.solranor.apktool.util.IconBuilder;
import ru.solranor.apktoolX.R;

public class SelectPreference extends CustomPreference {

	/**
	 * One listener serves both buttons and branches on which button was pressed; Cancel matches no
	 * branch and writes nothing.
	 */
	private DialogInterface.OnClickListener buttonListener = new DialogButtonListener();

	/**
	 * Replaced on every onClick, so the listeners act on the dialog opened most recently.
	 */
	private EditText editText;
	private ImageButton button;

	public SelectPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onClick() {
		final Context context = getContext();
		View view = LayoutInflater.from(context).inflate(R.layout.select_dir, null);
		IconBuilder iconBuilder = new IconBuilder(context);
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setView(view);
		dialogBuilder.setTitle(R.string.output_directory);
		dialogBuilder.setNegativeButton(R.string.cancel, buttonListener);
		dialogBuilder.setPositiveButton(R.string.save, buttonListener);
		// The folder icon is dark grey in the dark theme and black otherwise.
		Bitmap folder = iconBuilder.createIcon(AppPrefs.darkTheme ? Color.DKGRAY : Color.BLACK, R.drawable.ic_folder, 32, 16, 0);
		editText = (EditText) view.findViewById(R.id.selectdirEditText1);
		String path = getSharedPreferences().getString("output_directory", "");
		editText.setText(path);
		button = (ImageButton) view.findViewById(R.id.selectdirImageButton1);
		button.setImageBitmap(folder);
		button.setOnClickListener(new BrowseClickListener(context));
		AlertDialog alert = dialogBuilder.create();
		// STATE_VISIBLE opens the keyboard together with the dialog.
		alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		alert.setOnShowListener(new PathFocusListener(path));
		alert.show();
	}

	class PathFocusListener implements DialogInterface.OnShowListener {

		private final SelectPreference owner = SelectPreference.this;

		private final String path;

		PathFocusListener(String path) {
			this.path = path;
		}

		@Override
		public void onShow(DialogInterface dialog) {
			editText.requestFocus();
			// Puts the cursor after the stored path, which is the text the box holds when the
			// dialog first shows.
			editText.setSelection(path.length());
		}

	}

	class DialogButtonListener implements DialogInterface.OnClickListener {

		private final SelectPreference owner = SelectPreference.this;

		@Override
		public void onClick(DialogInterface d, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				SharedPreferences.Editor editor = getSharedPreferences().edit();
				// The text is stored as typed, and an empty box stores an empty path.
				editor.putString("output_directory", editText.getText().toString());
				editor.commit();
			} else if (which == DialogInterface.BUTTON_NEUTRAL) {
				SharedPreferences.Editor editor = getSharedPreferences().edit();
				editor.putString("output_directory", "");
				editor.commit();
			}
		}

	}

	class BrowseClickListener implements View.OnClickListener {

		private final SelectPreference owner = SelectPreference.this;

		private final Context context;

		BrowseClickListener(Context context) {
			this.context = context;
		}

		@Override
		public void onClick(View view) {
			FileBrowser picker = new FileBrowser(context);
			SetPathRunnable run = new SetPathRunnable(picker);
			picker.setPathKey("_od");
			picker.setCallback(run);
			picker.refresh();
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
			dialogBuilder.setTitle(picker.getTitleText());
			dialogBuilder.setView(picker);
			dialogBuilder.setPositiveButton(R.string.mselect, new ConfirmClickListener(run));
			dialogBuilder.setNegativeButton(R.string.cancel, null);
			// Not cancelable, so the dialog does not close by itself; Back reaches
			// BackKeyListener, which decides between going up a level and closing.
			dialogBuilder.setCancelable(false);
			dialogBuilder.setOnKeyListener(new BackKeyListener(picker));
			AlertDialog alert = dialogBuilder.create();
			// The browser gets its dialog after create and before show.
			picker.setDialog(alert);
			alert.show();
		}

		class BackKeyListener implements DialogInterface.OnKeyListener {

			private final BrowseClickListener owner = BrowseClickListener.this;

			private final FileBrowser picker;

			BackKeyListener(FileBrowser picker) {
				this.picker = picker;
			}

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean ret = false;
				// Back goes up one directory; closes the dialog when it cannot go further
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
					ret = picker.navigateUp();
					if (!ret) {
						dialog.dismiss();
					}
				}
				return ret;
			}

		}

		class ConfirmClickListener implements DialogInterface.OnClickListener {

			private final BrowseClickListener owner = BrowseClickListener.this;

			private final Runnable callback;

			ConfirmClickListener(Runnable callback) {
				this.callback = callback;
			}

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The path is copied into the text box before the dialog closes; the preference
				// itself is written only by Save.
				callback.run();
				dialog.dismiss();
			}

		}

		class SetPathRunnable implements Runnable {

			private final BrowseClickListener owner = BrowseClickListener.this;

			private final FileBrowser picker;

			SetPathRunnable(FileBrowser picker) {
				this.picker = picker;
			}

			@Override
			public void run() {
				// owner.owner reaches the SelectPreference through the enclosing
				// BrowseClickListener.
				owner.owner.editText.setText(picker.getPath());
			}

		}

	}

}
