/*
 * Full-screen image viewer that lists the images beside the file passed in the "data" extra, shows
 * them in a swipeable pager, and lets the user mark several to share or return. onCreate sorts the
 * list, finds the start page and wires the listeners. PageAdapter decodes each page and records
 * its dimensions in imageSizes, which PageChangeListener reads to refresh the header. The files
 * array, selectedFiles and the shared bgMode cell are state read by the nested listeners, and the
 * chosen background is saved to preferences on every apply.
 */
package ru.solranor.apktool;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.solranor.apktool.util.AppPrefs;
import ru.solranor.apktool.util.FileNameComparator;
import ru.solranor.apktool.util.FileUtils;
import ru.solranor.apktool.util.ImageUtils;
import ru.solranor.apktool.util.Messages;
import ru.solranor.apktool.util.SizeFormatter;
import ru.solranor.apktool.view.ZoomableImageView;
import ru.solranor.apktoolX.R;

public class PreviewActivity extends BaseActivity {

	private LinearLayout topLayout;
	private LinearLayout bottomLayout;
	private LinearLayout backgroundLayout;
	private TextView nameText;
	private TextView infoText;
	private CheckBox selectCheckBox;
	private ProgressBar progressBar;
	private Button openButton;
	private Button shareButton;
	private ImageView refreshButton; // refresh ImageView to cycle background.

	/**
	 * Images of the directory after sorting; every pager position indexes into this array.
	 */
	private File[] files;
	private File directory;
	private File currentFile;
	/**
	 * Per-position dimension text, written when a page is instantiated; null means the decode
	 * failed or that page has not been built yet.
	 */
	private String[] imageSizes;
	/**
	 * Marked files in marking order; membership goes by File.equals.
	 */
	private List<File> selectedFiles;
	private ViewPager viewPager;
	/**
	 * Shared by every page, so tapping any image toggles both control bars together.
	 */
	private boolean controlsHidden;
	/**
	 * ImageFilter matches these case-insensitively as suffixes after a dot.
	 */
	private final String[] imageExtensions = {"gif", "png", "jpg", "jpeg", "bmp", "webp"};

	@Override
	protected void onCreateContent(Bundle savedInstanceState) {}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewer);
		getSupportActionBar().hide();
		getWindow().addFlags(LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		Intent intent = getIntent();
		// Without a "data" path the else branch shows an error and closes.
		if (intent != null && intent.hasExtra("data")) {
			selectedFiles = new ArrayList<>();
			currentFile = new File(intent.getStringExtra("data"));
			directory = currentFile.getParentFile();
			// listFiles returns null when the parent is not a readable directory; both that and an
			// empty list close the viewer.
			files = listImages(directory);
			if (files == null || files.length == 0) {
				finish();
				return;
			}
			Arrays.sort(files, new FileNameComparator(this, directory));
			// Stays 0 when the opened file is not among the listed images, for example because of
			// an unmatched extension; the header then names the first image, which the pager shows.
			int position = 0;
			imageSizes = new String[files.length];
			for (int k = 0; k < files.length; k++) {
				if (files[k].equals(currentFile)) {
					position = k;
					break;
				}
			}
			currentFile = files[position];
			controlsHidden = false;
			String infoString = Messages.formatDate(currentFile.lastModified());
			infoString += ", " + SizeFormatter.formatSize(currentFile.length(), AppPrefs.sizeUnits);
			// Bounds-only decode reads the header without allocating pixels. BitmapFactory reports
			// -1 for both sides when it cannot read the file, which leads to the damage toast.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Config.ARGB_8888;
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(currentFile.getAbsolutePath(), options);
			int width = options.outWidth;
			int height = options.outHeight;
			if (width >= 0 && height >= 0) {
				infoString += " (" + width + "x" + height + ")";
			} else {
				Messages.showToast(this, R.string.image_damage);
			}
			topLayout = findViewById(R.id.viewerLinearLayout1);
			bottomLayout = findViewById(R.id.viewerLinearLayout2);
			selectCheckBox = findViewById(R.id.viewerCheckBox1);
			nameText = findViewById(R.id.viewerTextView1);
			nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppPrefs.textSize);
			// The index is one-based: position 0 of 12 images reads "(1/12)".
			nameText.setText(currentFile.getName() + " (" + (position + 1) + "/" + files.length + ")");
			infoText = findViewById(R.id.viewerTextView2);
			infoText.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppPrefs.secondaryTextSize());
			infoText.setText(infoString);
			viewPager = findViewById(R.id.view_pager);
			progressBar = findViewById(R.id.viewerProgressBar1);
			// The adapter gets the same files array that the click listeners index by pager
			// position.
			PageAdapter adapter = new PageAdapter(this, files);
			viewPager.setAdapter(adapter);
			// The page listener is added after setCurrentItem, so selecting the start page does
			// not overwrite the header set above.
			viewPager.setCurrentItem(position);
			viewPager.addOnPageChangeListener(new PageChangeListener());
			openButton = findViewById(R.id.viewerButton1);
			openButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppPrefs.textSize);
			openButton.setOnClickListener(new OpenClickListener());
			shareButton = findViewById(R.id.viewerButton3);
			shareButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppPrefs.textSize);
			shareButton.setOnClickListener(new ShareClickListener());
			selectCheckBox.setOnClickListener(new SelectClickListener());
			/*
			* Background and refresh: default is transparent (index 0).
			* The refresh button cycles through backgrounds:
			* transparent -> repeat bitmap -> white -> gray -> black -> red -> green -> blue -> transparent
			* User selection is persisted so it persists across activity recreation.
			*/
			// Read saved selection, clamp it if necessary
			final int[] bgMode = { Math.min(7, AppPrefs.getInt(this, "preview_background", 0)) };

			backgroundLayout = findViewById(R.id.viewerRelativeLayout1);

			Handler delay = new Handler();
			// The first background goes through the main-thread handler, so it is applied after
			// onCreate returns. bgMode is a one-element array so this runnable and
			// BackgroundCycleListener share one mutable value; Math.min caps a stored value at 7,
			// but a negative one is not raised.
			delay.post(new ApplyBackgroundRunnable(bgMode));
			// Setup refresh button to cycle backgrounds
			refreshButton = findViewById(R.id.viewerButton2);
			refreshButton.setClickable(true);
			// The icon variant follows AppPrefs.lightTheme.
			if (AppPrefs.lightTheme) {
				refreshButton.setImageResource(R.drawable.ic_sync);
			} else {
				refreshButton.setImageResource(R.drawable.ic_sync_dark);
			}
			refreshButton.setOnClickListener(new BackgroundCycleListener(bgMode));
		} else {
			Messages.showError(this, getString(R.string.errorf, getString(R.string.no_data)));
			finish();
		}
	}

	/**
	 * Maps modes 1 to 7 to a background and anything else to transparent, then saves the mode
	 * under preview_background, so even the initial apply rewrites it. A stored -3 is shown
	 * transparent and saved back as -3.
	 */
	private void setBackgroundMode(LinearLayout layout, int mode) {
		switch (mode) {
			case 1:
				layout.setBackgroundResource(R.drawable.solranor_picker_alpha_repeat);
				break;
			case 2:
				layout.setBackgroundColor(Color.WHITE);
				break;
			case 3:
				layout.setBackgroundColor(Color.GRAY);
				break;
			case 4:
				layout.setBackgroundColor(Color.BLACK);
				break;
			case 5:
				layout.setBackgroundColor(Color.RED);
				break;
			case 6:
				layout.setBackgroundColor(Color.GREEN);
				break;
			case 7:
				layout.setBackgroundColor(Color.BLUE);
				break;
			default:
				layout.setBackgroundColor(Color.TRANSPARENT);
				break;
		}
		layout.invalidate();
		AppPrefs.putInt(this, "preview_background", mode);
	}

	private File[] listImages(File folder) {
		FilenameFilter filter = new ImageFilter();
		return folder.listFiles(filter);
	}

	/**
	 * Adds the file if absent and removes it if present, so the list never holds the same file
	 * twice.
	 */
	public void toggleSelection(File file) {
		if (isSelected(file)) {
			selectedFiles.remove(file);
		} else {
			selectedFiles.add(file);
		}
	}

	public boolean isSelected(File file) {
		return selectedFiles.contains(file);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only the directory is kept; files are listed again from the intent in onCreate, and the
		// selection starts empty again.
		outState.putString("OPENED_DIRECTORY", directory.getAbsolutePath());
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		String path = savedInstanceState.getString("OPENED_DIRECTORY", null);
		if (path != null) {
        	directory  = new File(path);
		}
	}

	/**
	 * Applies whatever mode the shared cell holds at the moment it runs.
	 */
	class ApplyBackgroundRunnable  implements Runnable {

		private final PreviewActivity activity = PreviewActivity.this;

		private final int[] mode;

		ApplyBackgroundRunnable(final int[] mode) {
			this.mode = mode;
		}

		@Override
		public void run() {
			activity.setBackgroundMode(activity.backgroundLayout, mode[0]);
		}

	}

	/**
	 * Advances the shared mode on each tap and posts the apply, which also saves the new value.
	 */
	class BackgroundCycleListener implements View.OnClickListener {

		private final PreviewActivity activity = PreviewActivity.this;

		private final int[] mode;

		BackgroundCycleListener(final int[] mode) {
			this.mode = mode;
		}

		@Override
		public void onClick(View view) {
			// 0 -> 1 -> 2 -> 3 -> 4 -> 5 -> 6 -> 7 -> 0 ...
			if (mode[0] >= 7) { mode[0] = 0; } else { mode[0]++; }
			// From 7 the tap wraps to 0 (transparent). Values above 7 also wrap to 0, and a
			// negative value steps up by one.
			Handler delay = new Handler();
			delay.post(new BackgroundApplyRunnable(mode));
		}

		class BackgroundApplyRunnable implements Runnable {

			private final BackgroundCycleListener listener = BackgroundCycleListener.this;

			private final int[] mode;

			BackgroundApplyRunnable(final int[] mode) {
				this.mode = mode;
			}

			@Override
			public void run() {
				listener.activity.setBackgroundMode(listener.activity.backgroundLayout, mode[0]);
			}

		}

	}

	@Override
	public void onBackPressed() {
		// A result is set only for a non-empty selection, as absolute paths in marking order;
		// otherwise the caller gets the default cancelled result.
		if (!selectedFiles.isEmpty()) {
			String[] result = new String[selectedFiles.size()];
			for (int i = 0; i < selectedFiles.size(); i++) {
				result[i] = selectedFiles.get(i).getAbsolutePath();
			}
			setResult(Activity.RESULT_OK, new Intent().putExtra("selection", result));
		}
		finish();
	}

	class OpenClickListener implements View.OnClickListener {

		private final PreviewActivity activity = PreviewActivity.this;

		@Override
		public void onClick(View view) {
			// Opens the image currently shown, looked up by pager position.
			FileUtils.openFile(activity, activity.files[activity.viewPager.getCurrentItem()]);
		}

	}

	class ShareClickListener implements View.OnClickListener {

		private final PreviewActivity activity = PreviewActivity.this;

		@Override
		public void onClick(View view) {
			// Shares the marked files if there are any, otherwise just the current image.
			if (!activity.selectedFiles.isEmpty()) {
				FileUtils.shareFiles(activity, activity.selectedFiles.toArray(new File[activity.selectedFiles.size()]));
			} else {
				FileUtils.shareFiles(activity, new File[] {activity.files[activity.viewPager.getCurrentItem()]});
			}
		}

	}

	class SelectClickListener implements View.OnClickListener {

		private final PreviewActivity activity = PreviewActivity.this;

		@Override
		public void onClick(View view) {
			// Toggles the current image; the checkbox flips itself on click, and the share label
			// appends the count, for example "(3)" with three marked.
			activity.toggleSelection(activity.files[activity.viewPager.getCurrentItem()]);
			if (activity.selectedFiles.isEmpty()) {
				activity.shareButton.setText(R.string.sharing_file);
			} else {
				activity.shareButton.setText(activity.getString(R.string.sharing_file) + " (" + activity.selectedFiles.size() + ")");
			}
		}

	}

	class ImageFilter implements FilenameFilter {

		private final PreviewActivity activity = PreviewActivity.this;

		@Override
		public boolean accept(File file, String name) {
			// "Photo.JPG" is lowered to "photo.jpg" and matches ".jpg", while "notes.png.txt"
			// matches no suffix.
			boolean matched = false;
			for (String suffix : activity.imageExtensions) {
				if (name.toLowerCase().endsWith("." + suffix)) {
					matched = true;
					break;
				}
			}
			return matched;
		}

	}

	private class PageAdapter extends PagerAdapter {

		private final PreviewActivity activity = PreviewActivity.this;
		/**
		 * Shown for any page whose pixel decode returns null.
		 */
		private Bitmap damageBitmap;
		private Context context;
		private File[] files;

		public PageAdapter(Context context, File[] files) {
			this.context = context;
			this.files = files;
			damageBitmap = ImageUtils.getTintedBitmap(context, R.drawable.ic_damage, 0);
		}

		@Override
		public int getCount() {
			return files.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Reads the activity's files array, the same one passed to the constructor.
			File file = activity.files[position];
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Config.ARGB_8888;
			options.inJustDecodeBounds = true;
			// The first pass reads only the bounds, which feed the sample size. The recorded size
			// is these full dimensions, not those of the scaled-down bitmap.
			BitmapFactory.decodeFile(file.getAbsolutePath(), options);
			int width = options.outWidth;
			int height = options.outHeight;
			// The subsampling factor comes from the bounds and the 2_000 argument and must be set
			// before inJustDecodeBounds is turned off for the pixel decode.
			options.inSampleSize = ImageUtils.calculateInSampleSize(options, 2_000);
			options.inJustDecodeBounds = false;
			Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
			ZoomableImageView imageView = new ZoomableImageView(context);
			// A failed decode shows the damage bitmap without zoom and leaves the size null, which
			// makes onPageSelected show the damage toast.
			if (bitmap == null) {
				imageView.setZoomable(false);
				bitmap = damageBitmap;
				activity.imageSizes[position] = null;
			} else {
				imageView.setZoomable(true);
				imageView.setMaximumScale(10f);
				activity.imageSizes[position] = width + "x" + height;
			}
			imageView.setScaleType(ScaleType.CENTER_INSIDE);
			imageView.setImageBitmap(bitmap);
			// The tag carries the position, for example "CustomView-4" for the fifth page.
			imageView.setTag("CustomView-" + position);
			imageView.setOnClickListener(new ControlsToggleListener());
			container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			// GIF files also get animated loading with the progress bar shown; if starting it
			// throws, the bar is hidden again.
			if (file.getName().toLowerCase().endsWith(".gif")) {
				try {
					if (!imageView.isGifLoaded()) {
						activity.progressBar.setVisibility(View.VISIBLE);
						imageView.loadGif(file, activity.progressBar);
					}
				} catch (Exception exception) {
					activity.progressBar.setVisibility(View.GONE);
				}
			}
			// The view itself is the page key that isViewFromObject compares and destroyItem
			// removes.
			return imageView;
		}

		class ControlsToggleListener implements View.OnClickListener {

			private final PageAdapter adapter = PageAdapter.this;

			@Override
			public void onClick(View view) {
				if (adapter.activity.controlsHidden) {
					adapter.activity.topLayout.setVisibility(View.VISIBLE);
					adapter.activity.bottomLayout.setVisibility(View.VISIBLE);
					adapter.activity.controlsHidden = false;
				} else {
					adapter.activity.topLayout.setVisibility(View.GONE);
					adapter.activity.bottomLayout.setVisibility(View.GONE);
					adapter.activity.controlsHidden = true;
				}
			}

		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			ZoomableImageView imageView = (ZoomableImageView) object;
			((ViewPager) container).removeView(imageView);
		}

    }

    class PageChangeListener implements ViewPager.OnPageChangeListener {

		private final PreviewActivity activity = PreviewActivity.this;

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

		@Override
		public void onPageSelected(int position) {
			// Rebuilds the header for the new page from the cached dimension text; a null entry
			// shows the damage toast in place of the size.
			File file = activity.files[position];
			String size = activity.imageSizes[position];
			String infoString = Messages.formatDate(file.lastModified());
			infoString += ", " + SizeFormatter.formatSize(file.length(), AppPrefs.sizeUnits);
			if (size == null) {
				Messages.showToast(activity, R.string.image_damage);
			} else {
				infoString += " (" + size + ")";
			}
			activity.nameText.setText(file.getName() + " (" + (position + 1) + "/" + activity.files.length + ")");
			activity.infoText.setText(infoString);
			// Syncs the checkbox with the selection, since one checkbox serves every page.
			activity.selectCheckBox.setChecked(activity.isSelected(file));
		}

		@Override
		public void onPageScrollStateChanged(int state) {}

	}

}
