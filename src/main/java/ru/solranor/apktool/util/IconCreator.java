/*
 * Shows a dialog that turns an APK icon, SVG, drawable or image file into launcher icon resources,
 * then writes them in a background task. showCreateIconDialog loads a preview with loadIconBitmap,
 * fills the dialog from saved preferences and name histories, and wires the nested listeners to
 * its views. The listeners share two small arrays: bitmaps holds the original and an optional
 * edited copy that the preview menu changes, and buttons receives the OK button in
 * DialogShowListener so IconOptionsChangeListener can enable or disable it. On OK,
 * CreateIconConfirmListener saves the choices and starts IconExportTask, which builds a res folder
 * beside the source or in the output directory and writes per-density bitmaps, vector XML and
 * adaptive icon XML into it.
 */
package ru.solranor.apktool.util;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import java.io.File;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import ru.solranor.apktool.async.BaseTask;
import ru.solranor.apktool.fragment.files.FileActionListener;
import ru.solranor.apktool.util.search.SearchHistory;
import ru.solranor.apktoolX.R;

public class IconCreator {

	/**
	 * Loads the preview first and returns without a dialog if that fails, so every later step can
	 * assume bitmaps[0] is not null. sourceFile, imageInfo and drawable go straight to
	 * loadIconBitmap; fragment is only handed on to the export task.
	 */
	public static void showCreateIconDialog(Context activity, FileActionListener fragment, File sourceFile,
                                            ImageInfo imageInfo, Drawable drawable) {
		// [0] - original preview, [1] - edited copy (inverted / monochrome)
		final Bitmap[] bitmaps = new Bitmap[]{null, null};
		// Error is caught as well as Exception, so an OutOfMemoryError or similar while decoding
		// ends in a toast rather than ending the app; an SVG parse failure arrives here as an
		// Exception.
		try {
			bitmaps[0] = loadIconBitmap(activity, sourceFile, imageInfo, drawable);
			// The loader can return null without throwing; that case gets its own message.
			if  (bitmaps[0] == null) {
                Messages.showToastFormatted(activity, R.string.errorf, new Object[]{"image is damaged"});
                return;
            }
		} catch (Error err) {
            Messages.showToastFormatted(activity, R.string.errorf, new Object[]{err.getMessage()});
            return;
        } catch (Exception err) {
            Messages.showToastFormatted(activity, R.string.errorf, new Object[]{err.getMessage()});
            return;
        }

		View content = LayoutInflater.from(activity).inflate(R.layout.create_icon, null);
        TextView textView = (TextView) content.findViewById(R.id.createiconTextView1);

		ImageView iconPreview = (ImageView) content.findViewById(R.id.createiconImageView0);
		EditText nameEdit = (EditText) content.findViewById(R.id.createiconEditText1);
		EditText roundNameEdit = (EditText) content.findViewById(R.id.createiconEditText2);
		final ImageView icHistory = (ImageView) content.findViewById(R.id.createiconImageView1);
		final ImageView ricHistory = (ImageView) content.findViewById(R.id.createiconImageView2);
		Spinner typeSpinner = (Spinner) content.findViewById(R.id.createiconSpinner1);
		Spinner formatSpinner = (Spinner) content.findViewById(R.id.createiconSpinner2);

		final CheckBox useIcon = (CheckBox) content.findViewById(R.id.createiconCheckBox1);
		final CheckBox useRicon = (CheckBox) content.findViewById(R.id.createiconCheckBox2);
		// Six density boxes, in the same order as ImageUtils.densityNames and ImageUtils.sizes and
		// as keys[2] to keys[7].
		final CheckBox[] boxes = new CheckBox[]{
			(CheckBox) content.findViewById(R.id.createiconCheckBox3),
			(CheckBox) content.findViewById(R.id.createiconCheckBox4),
			(CheckBox) content.findViewById(R.id.createiconCheckBox5),
			(CheckBox) content.findViewById(R.id.createiconCheckBox6),
			(CheckBox) content.findViewById(R.id.createiconCheckBox7),
			(CheckBox) content.findViewById(R.id.createiconCheckBox8),
		};
		final CheckBox vectorBox = (CheckBox) content.findViewById(R.id.createiconCheckBox9);
		final CheckBox adaptiveBox = (CheckBox) content.findViewById(R.id.createiconCheckBox10);

		// Index order matters: spinner positions pick from these arrays again in
		// CreateIconConfirmListener, and the type string becomes the folder prefix, so position 1
		// gives folders named mipmap-<density>.
		final String[] types = new String[]{"drawable", "mipmap"};
		final String[] formats = new String[]{"png", "webp"};

		// filled with the positive button once the dialog is shown
		final Button[] buttons = new Button[1];

        iconPreview.setImageBitmap(bitmaps[0]);
		textView.setText(sourceFile.getName());
		// Two separate histories, one for plain names and one for round names, each stored under
		// its own key.
		final SearchHistory icSH = new SearchHistory(activity, "ic_name");
		final SearchHistory ricSH = new SearchHistory(activity, "ric_name");
		if (AppPrefs.lightTheme) {
			icHistory.setImageResource(R.drawable.ic_collapse);
			ricHistory.setImageResource(R.drawable.ic_collapse);
		} else {
			icHistory.setImageResource(R.drawable.ic_collapse_dark);
			ricHistory.setImageResource(R.drawable.ic_collapse_dark);
		}
		List<String> icItems = icSH.getItems();
		List<String> ricItems = ricSH.getItems();
		nameEdit.setHint("ic_launcher");
		roundNameEdit.setHint("ic_launcher_round");
		// With no history the toggle icon is hidden and the default name is filled in; otherwise
		// the most recent entry, the last in the list, is preselected.
		if (icItems.isEmpty()) {
			icHistory.setVisibility(View.GONE);
			nameEdit.setText("ic_launcher");
		} else {
			icHistory.setVisibility(View.VISIBLE);
			nameEdit.setText(icItems.get(icItems.size() - 1));
		}
		// A tap opens the history popup to fill the edit; a long press offers to clear that
		// history.
		icHistory.setOnClickListener(new CreateNameClickListener(icSH, icHistory, nameEdit));
		icHistory.setOnLongClickListener(new CreateNameLongClickListener(icSH, icHistory, activity));
		if (ricItems.isEmpty()) {
			ricHistory.setVisibility(View.GONE);
			roundNameEdit.setText("ic_launcher_round");
		} else {
			ricHistory.setVisibility(View.VISIBLE);
			roundNameEdit.setText(ricItems.get(ricItems.size() - 1));
		}
		ricHistory.setOnClickListener(new RoundNameClickListener(ricSH, ricHistory, roundNameEdit));
		ricHistory.setOnLongClickListener(new RoundNameLongClickListener(ricSH, ricHistory, activity));
		formatSpinner.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item, formats));
		typeSpinner.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item, types));
		// Whenever the spinner reports a selection, including the one DialogShowListener restores,
		// the six density boxes are relabeled with the type prefix.
		typeSpinner.setOnItemSelectedListener(new IconTypeSelectListener(types, activity, boxes));
		// Defaults when nothing is saved: plain icon on, round icon off, vector and adaptive off,
		// every density on.
		useIcon.setChecked(AppPrefs.getBoolean(activity, "ic_create_icn", true));
		useRicon.setChecked(AppPrefs.getBoolean(activity, "ic_create_ricn", false));

		// vector, adaptive, then one key per density checkbox
		final String[] keys = new String[]{
			"ic_create_vector", "ic_create_adapt", "ic_create_ldpi", "ic_create_mdpi",
			"ic_create_hdpi", "ic_create_xhdpi", "ic_create_xxhdpi", "ic_create_xxxhdpi"
		};

		vectorBox.setChecked(AppPrefs.getBoolean(activity, keys[0], false));
		adaptiveBox.setChecked(AppPrefs.getBoolean(activity, keys[1], false));
		// The adaptive size preference, 108 by default, only labels the two boxes here, so the
		// label ends in (108x108); IconExportTask reads it again for the actual scaling.
		int size = AppPrefs.getInt(activity, "aicon_size", 108);
		vectorBox.setText(String.format("%s (%dx%d)", activity.getString(R.string.vector_icon).toLowerCase(), size, size));
		adaptiveBox.setText(String.format("%s (%dx%d)", activity.getString(R.string.adaptive_icon).toLowerCase(), size, size));

		// The enabled state starts out matching the checkboxes; from here on
		// IconOptionsChangeListener keeps it in step.
		nameEdit.setEnabled(useIcon.isChecked());
		icHistory.setEnabled(useIcon.isChecked());
		roundNameEdit.setEnabled(useRicon.isChecked());
		ricHistory.setEnabled(useRicon.isChecked());

		// One listener object serves every checkbox, since it recomputes all dependent states from
		// scratch on each click.
		IconOptionsChangeListener checkChangeListener = new IconOptionsChangeListener(boxes, nameEdit, useIcon, icHistory, roundNameEdit, useRicon, ricHistory, buttons, vectorBox, adaptiveBox);

		useIcon.setOnClickListener(checkChangeListener);
		useRicon.setOnClickListener(checkChangeListener);
		vectorBox.setOnClickListener(checkChangeListener);
		adaptiveBox.setOnClickListener(checkChangeListener);

		// boxes[i] pairs with keys[i + 2], because the first two keys belong to the vector and
		// adaptive boxes; keys must therefore hold boxes.length + 2 entries.
		for (int i = 0; i < boxes.length; i++) {
			boxes[i].setChecked(AppPrefs.getBoolean(activity, keys[i + 2], true));
			boxes[i].setOnClickListener(checkChangeListener);
		}

        // The preview menu and the OK handler share the same bitmaps array, so an edit made from
        // the preview is what gets exported.
        iconPreview.setOnLongClickListener(new PreviewLongClickListener(bitmaps, activity, iconPreview));

        // The negative button has no handler and just dismisses the dialog.
        AlertDialog dialog = new AlertDialog.Builder(activity)
			.setTitle(R.string.create_icon)
			.setView(content)
			.setPositiveButton(R.string.ok, new CreateIconConfirmListener(boxes, vectorBox, adaptiveBox, activity, keys, typeSpinner, formatSpinner, useIcon, useRicon, nameEdit, icSH, roundNameEdit, ricSH, bitmaps, fragment, types, formats, sourceFile))
			.setNegativeButton(R.string.cancel, null)
			.create();
		// The soft keyboard opens with the dialog, since focus goes to a name field on show.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		// The OK button exists only after show, so it is captured in onShow; no checkbox click can
		// reach IconOptionsChangeListener before the dialog is visible.
		dialog.setOnShowListener(new DialogShowListener(buttons, dialog, typeSpinner, activity, formatSpinner, useIcon, nameEdit, roundNameEdit));
		dialog.show();
	}

	/**
	 * Picks a source in priority order: a name ending in .apk, matched case-insensitively, wins
	 * over imageInfo and drawable; then SVG data, then the drawable, and finally the file itself
	 * through ImageUtils.decodeSampled with 512. The SVG and drawable branches scale the longer
	 * side to 512 px; SVG parse failures are thrown to the caller, which reports them.
	 */
	public static Bitmap loadIconBitmap(Context context, File file, ImageInfo imageInfo, Drawable drawable) throws com.caverock.androidsvg.SVGParseException {
		Bitmap bitmap;
		if (file.getName().toLowerCase().endsWith(".apk")) {
            bitmap = new ApkBitmapLoader(context, file).getIcon();
		} else if (imageInfo != null && imageInfo.isSvg()) {
			String svg = imageInfo.getSvg();
			int width = imageInfo.getWidth();
			int height = imageInfo.getHeight();
			// fit the longer side into 512 px, keeping the aspect ratio
            if (width > height) {
                // Example: 300x150 gives height 150*512/300 = 256, so 512x256; multiplying before
                // dividing keeps integer truncation to the fraction only. Math.max keeps a very
                // flat image, e.g. 2000x1 whose height comes out 0, at one pixel.
                height = Math.max(1, Math.abs(height * 512 / width));
                width = 512;
            } else {
                // Also taken when width equals height, giving 512x512; 100x400 gives width 128. If
                // both sides are zero the division throws ArithmeticException, which
                // showCreateIconDialog turns into a toast.
                width = Math.max(1, Math.abs(width * 512 / height));
                height = 512;
            }
            bitmap = ImageUtils.renderSvg(svg, width, height);
        } else if (drawable != null) {
            // Drawables without an intrinsic size report -1; Math.abs makes -1 by -1 come out as
            // 512x512 through the else branch rather than a negative size.
            final int dWidth = drawable.getIntrinsicWidth();
            final int dHeight = drawable.getIntrinsicHeight();
			int width, height;
            if (dWidth > dHeight) {
                width = 512;
                height = Math.max(1, Math.abs(512 * dHeight / dWidth));
            } else {
                height = 512;
                width = Math.max(1, Math.abs(512 * dWidth / dHeight));
            }
            bitmap = ImageUtils.drawableToSizedBitmap(drawable, width, height);
        } else bitmap = ImageUtils.decodeSampled(file, 512);
		return bitmap;
	}

	/**
	 * Holds the dialog's choices for the export run started by CreateIconConfirmListener. name or
	 * roundName is null when that icon kind was unchecked, and that kind is then skipped in every
	 * output folder. enabled uses the same layout as the saved keys: vector, adaptive, then one
	 * flag per density.
	 */
	private static class IconExportTask extends BaseTask {

		private Bitmap bitmap;
		private String name, baseName, roundName, extension;
		private boolean[] enabled;
		private Context context;

		public IconExportTask(Context context, FileActionListener fragment, Bitmap bitmap, String name, String roundName, String base, String extension, boolean[] enabled) {
			super(context, fragment);
			this.context = context;
			this.bitmap = bitmap;
			this.name = name;
			this.roundName = roundName;
			this.baseName = base;
			this.extension = extension;
			this.enabled = enabled;
		}

		@Override
		protected boolean isAccepted(File file) {
			return false;
		}

		/**
		 * Only files[0] is used: resolveOutputFile names a folder res_<source name without
		 * extension>, and every resource folder goes inside it. The density bitmaps all start from
		 * one square prepared once with scaleToMaxSize at 192 and padToSquare, then resized per
		 * density to ImageUtils.sizes[i]. Any exception or Error while writing stops the rest,
		 * shows the message and returns false; files already written stay on disk.
		 */
		@Override
		protected Boolean createIcons(File[] files) {
			// A null result means resolveOutputFile has already reported why through the task; the
			// else branch below then adds a folder error as well.
			File file = resolveOutputFile(files[0], "res", this);
			if (file != null) {
                file.mkdirs();
                try {
					Bitmap padded = ImageUtils.padToSquare(ImageUtils.scaleToMaxSize(bitmap, 192));
					// densityNames and sizes are walked with the same index, and densityNames may
					// not have more entries than the dialog has density boxes, or enabled[i + 2]
					// runs past the array.
					for (int i = 0; i < ImageUtils.densityNames.length; i++) {
						// enabled[0] and enabled[1] are vector and adaptive, densities start at 2
						if (enabled[i + 2]) {
							// With base mipmap and a density name d the folder is mipmap-d; each
							// file inside is the name after Messages.toResourceName, a dot and the
							// chosen extension, e.g. ic_launcher.webp.
							File dir = new File(file, new StringBuffer().append(baseName).append("-").toString() + ImageUtils.densityNames[i]);
							dir.mkdirs();
							if (name != null) {
								File out = new File(dir, new StringBuffer().append(Messages.toResourceName(name) + ".").toString() + extension);
								// A null from saveBitmap counts as not saved: no message is added
								// and the loop carries on with the next file.
								if (ImageUtils.saveBitmap(ImageUtils.scaleBitmap(padded, ImageUtils.sizes[i], ImageUtils.sizes[i]), out, extension) != null) {
									addMessage(R.string.successf, out.getAbsolutePath());
								}
							}
							if (roundName != null) {
								File out = new File(dir, new StringBuffer().append(Messages.toResourceName(roundName) + ".").toString() + extension);
								// The round variant is the same scaled bitmap passed through
								// toCircle, written to the same folder under the round name.
								if (ImageUtils.saveBitmap(ImageUtils.toCircle(ImageUtils.scaleBitmap(padded, ImageUtils.sizes[i], ImageUtils.sizes[i])), out, extension) != null) {
									addMessage(R.string.successf, out.getAbsolutePath());
								}
							}
						}
					}
					// Vector and adaptive output start from the full source bitmap, not the 192 px
					// copy, scaled with the aicon_size preference, 108 by default.
					if (enabled[0] || enabled[1]) {
						Bitmap bmp = ImageUtils.scaleToMaxSize(bitmap, AppPrefs.getInt(context, "aicon_size", 108));
						if (enabled[0]) {
							// Vector files go to <base>-v24, e.g. drawable-v24, as .xml written by
							// VectorDrawableWriter from the padded square.
							File out = new File(file, new StringBuffer().append(baseName).append("-v24").toString());
							out.mkdirs();
							Bitmap vectorBitmap = ImageUtils.padToSquare(bmp);
							if (name != null) {
								File vectorOut = new File(out, new StringBuffer().append(Messages.toResourceName(name)).append(".xml").toString());
								VectorDrawableWriter vdw = new VectorDrawableWriter(vectorBitmap);
								vdw.writeVector(vectorOut);
								addMessage(R.string.successf, vectorOut.getAbsolutePath());
							}
							if (roundName != null) {
								File roundOut = new File(out, new StringBuffer().append(Messages.toResourceName(roundName)).append(".xml").toString());
								VectorDrawableWriter roundVdw = new VectorDrawableWriter(ImageUtils.toCircle(vectorBitmap));
								roundVdw.writeVector(roundOut);
								addMessage(R.string.successf, roundOut.getAbsolutePath());
							}
						}
						if (enabled[1]) {
							// The dominant color is computed once and used as the background of
							// both adaptive icons; the plain and round foregrounds differ only in
							// the flag passed to createPaddedIcon.
							int dominant = ImageUtils.dominantColor(bmp);
							// Adaptive icons go to <base>-anydpi-v26, e.g. mipmap-anydpi-v26.
							File out = new File(file, new StringBuffer().append(baseName).append("-anydpi-v26").toString());
							out.mkdirs();
							if (name != null) {
								File xml = new File(out, new StringBuffer().append(Messages.toResourceName(name)).append(".xml").toString());
								VectorDrawableWriter vdw = new VectorDrawableWriter(ImageUtils.createPaddedIcon(bmp, false));
								vdw.setBackgroundColor(dominant);
								vdw.writeAdaptiveIcon(xml);
								addMessage(R.string.successf, xml.getAbsolutePath());
							}
							if (roundName != null) {
								File xml = new File(out, new StringBuffer().append(Messages.toResourceName(roundName)).append(".xml").toString());
								VectorDrawableWriter vdw = new VectorDrawableWriter(ImageUtils.createPaddedIcon(bmp, true));
								vdw.setBackgroundColor(dominant);
								vdw.writeAdaptiveIcon(xml);
								addMessage(R.string.successf, xml.getAbsolutePath());
							}
						}
					}
					// Reached only when nothing threw; the created folder is then passed to
					// onFileCreated.
					onFileCreated(file);
					return new Boolean(true);
				} catch (Error ex) {
                    showError(R.string.errorf, new Object[]{ex.getMessage()});
                } catch (Exception ex) {
                    showError(R.string.errorf, new Object[]{ex.getMessage()});
                }
            } else showError(R.string.errorf, new Object[]{"failed to create a folder"});
			return new Boolean(false);
		}

		@Override
		protected boolean isCancelable() {
			return true;
		}

		@Override
		protected int getTitleRes() {
			return R.string.create_icon;
		}

		/**
		 * Builds the output folder path without creating it; the caller runs mkdirs. The folder
		 * sits beside the source unless all_to_out_dir is set or the source is not writable, in
		 * which case AppPrefs.outputDir is used and must be set, exist or be creatable, and be a
		 * directory. Each failed check reports through task and returns null.
		 */
		public File resolveOutputFile(File file, String prefix, BaseTask task) {
			File out = null;
			String parent = file.getParent();
			String name = null;
			if (prefix == null) name = file.getName();
			else name = prefix + "_" + file.getName();
			// Only the last dot is cut: prefix res and source a.b.apk give res_a.b, and a name
			// without a dot is kept whole.
			int index = name.lastIndexOf('.');
			if (index >= 0) name = name.substring(0, index);
			boolean overwriteApk = AppPrefs.getBoolean(context, "overwrite_apk", false);
			boolean allToOutDir = AppPrefs.getBoolean(context, "all_to_out_dir", false);
			boolean notWritable = !FileUtils.isWritable(context, file);

			if (allToOutDir || notWritable) {

				parent = AppPrefs.outputDir;

				if (parent == null) {
					task.reportError(R.string.output_directory_not_set);
					return null;
				}

				out = new File(parent);

				if (!out.exists()) {

					if (!out.mkdirs()) {
						task.reportErrorFormatted(R.string.output_directory_not_extsts, new Object[]{parent});
						return null;
					}

				}

				if (!out.isDirectory()) {
					task.reportErrorFormatted(R.string.not_directory, new Object[]{parent});
					return null;
				}

			}
			String fileName = name;
			// With overwrite_apk off the folder name comes from FileUtils.getUniqueName in parent;
			// with it on the plain name is used even if that folder already exists.
			if (!overwriteApk) {
				fileName = FileUtils.getUniqueName(context, parent, name, "", 0);
			}
			out = new File(parent, fileName);

			return out;
		}
	}

	/**
	 * Relabels each density box with the chosen type and its pixel size: type mipmap, density name
	 * d and size s give mipmap-d (sxs).
	 */
	static class IconTypeSelectListener implements AdapterView.OnItemSelectedListener {

		private String[] items;
		private Context context;
		private CheckBox[] checkBoxes;

		IconTypeSelectListener(String[] items, Context context, CheckBox[] checkBoxes) {
			this.items = items;
			this.context = context;
			this.checkBoxes = checkBoxes;
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			String format = new StringBuffer().append(items[position]).append("-%s (%dx%d)").toString();
			// getDensityName supplies the device's density, compared ignoring case against each
			// name.
			String def = StringUtils.getDensityName(context);
			for (int i = 0; i < checkBoxes.length; i++) {
				String density = ImageUtils.densityNames[i];
				CheckBox check = checkBoxes[i];
				// the device's own density gets a check mark
				check.setText(new StringBuffer().append(String.format(format, density, ImageUtils.sizes[i], ImageUtils.sizes[i])).append(def.equalsIgnoreCase(density) ? " \u221a" : "").toString());
			}
		}
	}

	/**
	 * Recomputes, on every checkbox click, which name fields and history icons are usable and
	 * whether OK is enabled. buttons[0] must already be set by DialogShowListener when the first
	 * click arrives.
	 */
	static class IconOptionsChangeListener implements View.OnClickListener {

		private CheckBox[] checkBoxes;
		private EditText nameEdit, roundNameEdit;
		private CheckBox useIcon, useRicon;
		private ImageView iHistory, rHistory;
		private Button[] buttons;
		private CheckBox vector, adapt;

		IconOptionsChangeListener(CheckBox[] checkBoxes, EditText nameEdit, CheckBox useIcon, ImageView iHistory, EditText roundNameEdit, CheckBox useRicon, ImageView rHistory, Button[] buttons, CheckBox vector, CheckBox adapt) {
			this.checkBoxes = checkBoxes;
			this.nameEdit = nameEdit;
			this.useIcon = useIcon;
			this.iHistory = iHistory;
			this.roundNameEdit = roundNameEdit;
			this.useRicon = useRicon;
			this.rHistory = rHistory;
			this.buttons = buttons;
			this.vector = vector;
			this.adapt = adapt;
		}

		@Override
		public void onClick(View view) {
			boolean flag = false;
			// Any one density box is enough; the loop stops at the first checked one.
			for (int i = 0; i < checkBoxes.length; i++) {
				if (checkBoxes[i].isChecked()) {
					flag = true;
					break;
				}
			}
			nameEdit.setEnabled(useIcon.isChecked());
			iHistory.setEnabled(useIcon.isChecked());
			roundNameEdit.setEnabled(useRicon.isChecked());
			rHistory.setEnabled(useRicon.isChecked());
			// OK needs at least one icon name and at least one output kind
			buttons[0].setEnabled((useIcon.isChecked() || useRicon.isChecked()) && (flag || vector.isChecked() || adapt.isChecked()));
		}
	}

	/**
	 * Opens the plain-name history popup anchored to the toggle icon; a picked entry goes into
	 * nameEdit.
	 */
	static class CreateNameClickListener implements View.OnClickListener {

		private SearchHistory history;
		private ImageView history_;
		private EditText nameEdit;

		public CreateNameClickListener(SearchHistory sh, ImageView h, EditText e) {
			history = sh;
			history_ = h;
			nameEdit = e;
		}

		@Override
		public void onClick(View view) {
			history.showHistoryPopup(history_, nameEdit);
		}
	}

	/**
	 * Same as CreateNameClickListener, but bound to the round-name history and edit.
	 */
	static class RoundNameClickListener implements View.OnClickListener {

		private SearchHistory history;
		private ImageView history_;
		private EditText nameEdit;

		public RoundNameClickListener(SearchHistory sh, ImageView h, EditText e) {
			history = sh;
			history_ = h;
			nameEdit = e;
		}

		@Override
		public void onClick(View view) {
			history.showHistoryPopup(history_, nameEdit);
		}
	}

	/**
	 * Asks for confirmation before clearing; returning true consumes the long press so no tap
	 * follows it.
	 */
	static class CreateNameLongClickListener implements View.OnLongClickListener {

		private SearchHistory history;
		private ImageView history_;
		private Context context;

		public CreateNameLongClickListener(SearchHistory sh, ImageView h, Context context) {
			history = sh;
			history_ = h;
			this.context = context;
		}

		@Override
		public boolean onLongClick(View view) {
			Runnable run = new ClearHistoryRunnable(history, history_);
			new DialogBuilder(context)
				.setMessage(R.string.clear_history)
				.setPositiveButton(R.string.yes, run)
				.setNegativeButton(R.string.cancel).show();
			return true;
		}

		class ClearHistoryRunnable implements Runnable {

			private ImageView history_;
			private SearchHistory history;

			public ClearHistoryRunnable(SearchHistory sh, ImageView h) {
				history = sh;
				history_ = h;
			}

			@Override
			public void run() {
				history.clear();
				history_.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Same confirm-and-clear flow as CreateNameLongClickListener, applied to the round-name
	 * history.
	 */
	static class RoundNameLongClickListener implements View.OnLongClickListener {

		private SearchHistory history;
		private ImageView history_;
		private Context context;

		public RoundNameLongClickListener(SearchHistory sh, ImageView h, Context context) {
			history = sh;
			history_ = h;
			this.context = context;
		}

		@Override
		public boolean onLongClick(View view) {
			Runnable run = new ClearRoundHistoryRunnable(history, history_);
			new DialogBuilder(context)
				.setMessage(R.string.clear_history)
				.setPositiveButton(R.string.yes, run)
				.setNegativeButton(R.string.cancel).show();
			return true;
		}

		class ClearRoundHistoryRunnable implements Runnable {

			private ImageView history_;
			private SearchHistory history;

			public ClearRoundHistoryRunnable(SearchHistory sh, ImageView h) {
				history = sh;
				history_ = h;
			}

			@Override
			public void run() {
				history.clear();
				history_.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Runs once the dialog is visible: captures the OK button, restores the saved spinner
	 * positions, and focuses the name field in use, selecting its text so typing replaces it.
	 */
	static class DialogShowListener implements DialogInterface.OnShowListener {

		private Button[] buttons;
		private AlertDialog dialog;
		private Spinner typeSpinner;
		private Context context;
		private Spinner formatSpinner;
		private CheckBox useIcon;
		private EditText nameEdit, roundNameEdit;

		DialogShowListener(Button[] buttons, AlertDialog dialog, Spinner typeSpinner, Context context, Spinner formatSpinner, CheckBox useIcon, EditText nameEdit, EditText roundNameEdit) {
			this.buttons = buttons;
			this.dialog = dialog;
			this.typeSpinner = typeSpinner;
			this.context = context;
			this.formatSpinner = formatSpinner;
			this.useIcon = useIcon;
			this.nameEdit = nameEdit;
			this.roundNameEdit = roundNameEdit;
		}

		@Override
		public void onShow(DialogInterface di) {
			buttons[0] = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			// Saved positions are indexes into the types and formats arrays;
			// CreateIconConfirmListener writes them back.
			typeSpinner.setSelection(AppPrefs.getInt(context, "ic_create_type", 0));
			formatSpinner.setSelection(AppPrefs.getInt(context, "ic_create_format", 0));
			if (useIcon.isChecked()) {
				nameEdit.requestFocus();
				nameEdit.selectAll();
			} else {
				roundNameEdit.requestFocus();
				roundNameEdit.selectAll();
			}
		}
	}

	/**
	 * Handles OK: persists every option so the next dialog opens with the same choices, records
	 * the used names in their histories, closes the dialog and starts the export with the edited
	 * bitmap when there is one.
	 */
	static class CreateIconConfirmListener implements DialogInterface.OnClickListener {

		private CheckBox[] boxes;
		private CheckBox vector, adapt;
		private Context context;
		private String[] keys;
		private Spinner typeSpinner, formatSpinner;
		private CheckBox useIcon, useRicon;
		private EditText nameEdit, roundNameEdit;
		private SearchHistory icSH, ricSH;
		private Bitmap[] bitmaps;
		private FileActionListener fragment;
		private String[] types, formats;
		private File sourceFile;

		CreateIconConfirmListener(CheckBox[] boxes, CheckBox vector, CheckBox adapt, Context context, String[] keys, Spinner typeSpinner, Spinner formatSpinner, CheckBox useIcon, CheckBox useRicon, EditText nameEdit, SearchHistory icSH, EditText roundNameEdit, SearchHistory ricSH, Bitmap[] bitmaps, FileActionListener fragment, String[] types, String[] formats, File sourceFile) {
			this.boxes = boxes;
			this.vector = vector;
			this.adapt = adapt;
			this.context = context;
			this.keys = keys;
			this.typeSpinner = typeSpinner;
			this.formatSpinner = formatSpinner;
			this.useIcon = useIcon;
			this.useRicon = useRicon;
			this.nameEdit = nameEdit;
			this.icSH = icSH;
			this.roundNameEdit = roundNameEdit;
			this.ricSH = ricSH;
			this.bitmaps = bitmaps;
			this.fragment = fragment;
			this.types = types;
			this.formats = formats;
			this.sourceFile = sourceFile;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// enabled mirrors keys: 0 vector, 1 adaptive, then the boxes in order, so one index
			// both saves the preference here and selects the output in IconExportTask.
			boolean[] enabled = new boolean[boxes.length + 2];
			enabled[0] = vector.isChecked();
			enabled[1] = adapt.isChecked();
			for (int k = 0; k < boxes.length; k++) {
				enabled[k + 2] = boxes[k].isChecked();
			}
			for (int l = 0; l < enabled.length; l++) {
				AppPrefs.putBoolean(context, keys[l], enabled[l]);
			}
			int typeIndex = typeSpinner.getSelectedItemPosition();
			int formatIndex = formatSpinner.getSelectedItemPosition();
			AppPrefs.putBoolean(context, "ic_create_icn", useIcon.isChecked());
			AppPrefs.putBoolean(context, "ic_create_ricn", useRicon.isChecked());
			AppPrefs.putInt(context, "ic_create_type", typeIndex);
			AppPrefs.putInt(context, "ic_create_format", formatIndex);
			// A name stays null for an unchecked kind, which tells IconExportTask to skip it; an
			// empty edit is passed on as an empty string, not as null.
			String name = null;
			String roundName = null;
			if (useIcon.isChecked()) {
				name = nameEdit.getText().toString();
				icSH.addItem(name);
			}
			if (useRicon.isChecked()) {
				roundName = roundNameEdit.getText().toString();
				ricSH.addItem(roundName);
			}
			dialog.cancel();
			try {
				// bitmaps[1] holds the last preview edit; after a reset or with no edit the
				// original is exported.
				Bitmap bitmap = bitmaps[1] != null ? bitmaps[1] : bitmaps[0];
				// The thread pool executor lets this run alongside other tasks; the source file is
				// the only element passed.
				new IconExportTask(context, fragment, bitmap, name, roundName, types[typeIndex], formats[formatIndex], enabled).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[]{sourceFile});
			} catch (RejectedExecutionException ex) {
				Messages.showToast(context, R.string.error_try_again);
			}
		}
	}

	/**
	 * The menu anchors to the pressed view, while the item listeners update the imageView field;
	 * both are the preview, since this listener is set only on it.
	 */
	static class PreviewLongClickListener implements View.OnLongClickListener {

		private Bitmap[] bitmaps;
		private Context context;
		private ImageView imageView;

		PreviewLongClickListener(Bitmap[] bitmaps, Context context, ImageView imageView) {
			this.bitmaps = bitmaps;
			this.context = context;
			this.imageView = imageView;
		}

		@Override
		public boolean onLongClick(View imageView) {
			if (bitmaps[0] != null) {
				PopupMenu menu = new PopupMenu(context, imageView);
				// A menu_position value of 0 puts the menu on the left, any other value on the
				// right.
				menu.setGravity(AppPrefs.getString(context, "menu_position", "1").equals("0") ? Gravity.LEFT : Gravity.RIGHT);
				menu.getMenu().add(Menu.NONE, 1400, Menu.NONE, context.getString(R.string.invert_color)).setOnMenuItemClickListener(new InvertColorItemListener(bitmaps, this.imageView, context));
				menu.getMenu().add(Menu.NONE, 1401, Menu.NONE, context.getString(R.string.monochrome)).setOnMenuItemClickListener(new MonochromeItemListener(bitmaps, this.imageView, context));
				menu.getMenu().add(Menu.NONE, 1402, Menu.NONE, context.getString(R.string.search_reset)).setOnMenuItemClickListener(new ResetItemListener(bitmaps, this.imageView));
				menu.show();
			} else {
                Messages.showToast(context, R.string.error);
            }
            return true;
		}

		/**
		 * Edits stack: each choice works on bitmaps[1] if present, so invert then monochrome
		 * yields a gray inverted image; bitmaps[0] is only the starting point for the first edit.
		 */
		class InvertColorItemListener implements MenuItem.OnMenuItemClickListener {

			private ImageView imageView;
			private Bitmap[] bitmaps;
			private Context context;

			InvertColorItemListener(Bitmap[] bmps, ImageView iv, Context context) {
				bitmaps = bmps;
				imageView = iv;
				this.context = context;
			}

			@Override
			public boolean onMenuItemClick(MenuItem menu) {
				try {
					if (bitmaps[1] != null) {
                        bitmaps[1] = ImageUtils.invertColors(bitmaps[1]);
                    } else {
                        bitmaps[1] = ImageUtils.invertColors(bitmaps[0]);
                    }
					imageView.setImageBitmap(bitmaps[1]);
				} catch (Exception e) {
                    Messages.showToast(context, R.string.error);
                }
                return true;
			}
		}

		/**
		 * Same stacking as the invert item, using toGrayscale instead.
		 */
		class MonochromeItemListener implements MenuItem.OnMenuItemClickListener {

			private ImageView imageView;
			private Bitmap[] bitmaps;
			private Context context;

			MonochromeItemListener(Bitmap[] bmps, ImageView iv, Context context) {
				bitmaps = bmps;
				imageView = iv;
				this.context = context;
			}

			@Override
			public boolean onMenuItemClick(MenuItem menu) {
				try {
					if (bitmaps[1] != null) {
                        bitmaps[1] = ImageUtils.toGrayscale(bitmaps[1]);
                    } else {
                        bitmaps[1] = ImageUtils.toGrayscale(bitmaps[0]);
                    }
					imageView.setImageBitmap(bitmaps[1]);
				} catch (Exception e) {
                    Messages.showToast(context, R.string.error);
                }
                return true;
			}
		}

		/**
		 * Drops the edited copy so both the preview and the export fall back to the original; the
		 * copy is recycled to free its pixels before the reference is cleared.
		 */
		class ResetItemListener implements MenuItem.OnMenuItemClickListener {

			private ImageView imageView;
			private Bitmap[] bitmaps;

			ResetItemListener(Bitmap[] bmps, ImageView iv) {
				bitmaps = bmps;
				imageView = iv;
			}

			@Override
			public boolean onMenuItemClick(MenuItem menu) {
				if (bitmaps[1] != null) {
                    bitmaps[1].recycle();
                }
				bitmaps[1] = null;
				imageView.setImageBitmap(bitmaps[0]);
				return true;
			}
		}
	}
}
