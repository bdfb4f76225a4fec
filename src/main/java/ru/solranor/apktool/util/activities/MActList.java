/*
 * Shows activity entries in a list, with each row giving the icon, the label and the class name,
 * and offers a long-press menu to copy text, extract the icon or build a home-screen shortcut.
 * Entries come in through addItems, which fills both the full list and the adapter's display list;
 * setFilter rebuilds the display list from the full list, and getView styles each row using
 * packageItems, which setPackage fills. Call setPackage and setDialog before rows are shown or
 * filtered, because nothing here refreshes existing rows or the dialog title later. The shortcut
 * dialog's listeners share a one-element Drawable array, so icon edits made through any of them
 * reach the final shortcut intent.
 */
package ru.solranor.apktool.util.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.solranor.apktool.CreateShortcut;
import ru.solranor.apktool.MainActivity;
import ru.solranor.apktool.util.AppPrefs;
import ru.solranor.apktool.util.ColorUtils;
import ru.solranor.apktool.util.FileBrowser;
import ru.solranor.apktool.util.FileUtils;
import ru.solranor.apktool.util.IconBuilder;
import ru.solranor.apktool.util.ImageUtils;
import ru.solranor.apktool.util.Messages;
import ru.solranor.apktool.util.StringUtils;
import ru.solranor.apktool.view.CustomListView;
import ru.solranor.apktoolX.R;

public class MActList extends CustomListView {
    /**
     * Backs the ListView; its own list holds only the rows currently shown, which may be a
     * filtered subset of allItems.
     */
    private ActAdapter adapter = null;
    /**
     * Every entry ever added, unfiltered; filterItems always searches this list, not the
     * adapter's.
     */
    private List<ActItem> allItems = null;
    /**
     * Activities of the package chosen through setPackage; rows whose class name appears here are
     * drawn bold dark green.
     */
    private List<ActItem> packageItems = null;
    private Typeface typeface;
    /**
     * True only when icofont.ttf loaded; it decides whether protected rows get the lock prefix.
     */
    private boolean iconFontLoaded;
    private Context context;
    /**
     * When true, the long-press menu gets an extra About entry.
     */
    private boolean aboutEnabled;
    private String lockIconText;
    private IconBuilder helper;
    /**
     * Optional host dialog; setFilter uses it only to put the visible count into its title.
     */
    private AlertDialog dialog;

    @Override
    protected void initView(Context context) {
	// Divider and fast-scroll settings are applied once here, so a later change to
	// AppPrefs.fastScroll affects only lists created after it.
	super.initView(context);
	setDivider(null);
	setDividerHeight(0);
	setFastScrollEnabled(AppPrefs.fastScroll);
	this.context = context;
	lockIconText = context.getString(R.string.lock_icon);
	// If the asset cannot be loaded, rows fall back to the default typeface and the lock prefix is
	// turned off through iconFontLoaded.
	try {
	    typeface = Typeface.createFromAsset(context
		.getAssets(), "icofont.ttf");
	    iconFontLoaded = true;
	} catch (Exception e) {
	    typeface = Typeface.DEFAULT;
	    iconFontLoaded = false;
	}
	aboutEnabled = false;
	helper = new IconBuilder(this.context);
	helper.setMode(AppPrefs.iconMode);
	// Both lists start empty, so filterItems and isInPackage work before any data or package
	// arrives.
	allItems = new ArrayList<ActItem>();
	packageItems = new ArrayList<ActItem>();
	adapter = new ActAdapter();
	setAdapter(adapter);
    }

    public MActList(Context context) {
	super(context);
	initView(context);
    }

    public MActList(Context context, AttributeSet attrs) {
	super(context, attrs);
	initView(context);
    }

    public MActList(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);
	initView(context);
    }

    /**
     * Filters first and then updates the title count, so the count always matches the list handed
     * to the adapter; with 3 matches the title reads as the act_list string followed by " (3)".
     */
    public void setFilter(String filter) {
	List<ActItem> list = filterItems(filter);
	if (dialog != null && dialog.isShowing()) {
	    // A missing title view or a failed cast is ignored, so the list still updates when the
	    // title cannot.
	    try {
		((TextView) dialog
		    .findViewById(R.id.alertTitle))
		    .setText(context
			.getString(R.string.act_list) + " (" + list.size() + ")");
	    } catch (Exception e) {}
	}
	// setItems copies the list into the adapter's own list, so later changes to allItems don't
	// show until the next filter or add.
	adapter.setItems(list);
    }

    /**
     * Only swaps the list; rows already on screen keep their old styling until they are bound
     * again.
     */
    public void setPackage(String packageName) {
	try {
	    packageItems = StringUtils
		.getActivities(context, packageName);
	} catch (Exception e) {
	    // On any failure the package is treated as having no activities, so no row is highlighted.
	    packageItems = new ArrayList<ActItem>();
	}
    }

    public void setDialog(AlertDialog v) {
	dialog = v;
    }

    public void setAboutEnabled(boolean v) {
	aboutEnabled = v;
    }

    /**
     * Appends to the shown rows as well, even when a filter is active, so new entries stay visible
     * until setFilter runs again.
     */
    public void addItems(List<ActItem> items) {
	allItems.addAll(items);
	adapter.addItems(items);
    }

    /**
     * Returns the adapter's live list of shown rows, not a copy; changing it without notifying the
     * adapter leaves the view out of step.
     */
    public List<ActItem> getArray() {
	return adapter.getItems();
    }

    /**
     * Matches case-insensitively on substrings of the copy text, summary, class name or label; for
     * example, the filter "main" keeps a class named com.x.MainActivity.
     */
    public List<ActItem> filterItems(String filter) {
	List<ActItem> l;
	if (filter == null || filter.length() == 0) {
	    // An empty or null filter returns allItems itself, not a copy.
	    l = allItems;
	} else {
	    l = new ArrayList<ActItem>();
	    for (ActItem entry : allItems) {
		if (entry.getCopyText().toLowerCase()
		    .contains(filter.toLowerCase()) ||
		    entry.getSummary().toLowerCase()
			.contains(filter.toLowerCase()) ||
		    entry.getClassName().toLowerCase()
			.contains(filter.toLowerCase()) ||
		    entry.getLabel()
			.toLowerCase()
			.contains(filter.toLowerCase()))
		    l.add(entry);
	    }
	}
	return l;
    }

    /**
     * Linear scan by class name, run on every row bind, so the cost grows with the package's
     * activity count.
     */
    public boolean isInPackage(ActItem item) {
	for (ActItem item1 : packageItems)
	    if (item1.getClassName().equals(item.getClassName()))
		return true;
	return false;
    }

    /**
     * Holds the rows currently displayed and builds each row view, attaching click and long-press
     * handlers for its entry.
     */
    private class ActAdapter extends BaseAdapter {
	private final MActList owner = MActList.this;
	private List<ActItem> items = new ArrayList<ActItem>();

	@Override
	public int getCount() {
	    // The items list is created with the adapter and only cleared or appended, so the null
	    // guard never changes the count in practice.
	    return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int index) {
	    return getItemAt(index);
	}

	@Override
	public long getItemId(int index) {
	    // The position doubles as the id, so ids are not stable across filtering.
	    return index;
	}

	public ActItem getItemAt(int position) {
	    return items != null ? items.get(position) : null;
	}

	public void addItems(List<ActItem> v) {
	    items.addAll(v);
	    notifyDataSetChanged();
	}

	public List<ActItem> getItems() {
	    return items;
	}

	/**
	 * Clears before adding so the shown rows equal v exactly; passing the adapter's own list would
	 * empty it.
	 */
	public void setItems(List<ActItem> v) {
	    items.clear();
	    items.addAll(v);
	    notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    ViewHolder v;
	    // A new row is inflated only when there is no recycled view; the ViewHolder kept in the
	    // tag saves later findViewById lookups.
	    if (convertView == null) {
		LayoutInflater inflater = (LayoutInflater) context
		    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		convertView = inflater
		    .inflate(R.layout.files_entry, null);
		v = new ViewHolder();
		v.icon = (ImageView) convertView
		    .findViewById(R.id.icon);
		v.name = (TextView) convertView
		    .findViewById(R.id.name);
		v.details = (TextView) convertView
		    .findViewById(R.id.details);
		convertView.setTag(v);
	    } else {
		v = (ViewHolder) convertView.getTag();
	    }
	    v.position = position;
	    ActItem item = items.get(position);
	    if (item != null) {
		// Text sizes and typeface are set on every bind, so rows pick up preference changes as
		// they scroll back into view.
		v.details.setTextSize(TypedValue.COMPLEX_UNIT_SP,
		    AppPrefs.getSmallTextSize());

		v.name.setTextSize(TypedValue.COMPLEX_UNIT_SP,
		    AppPrefs.textSize);
		v.name.setTypeface(typeface);

		v.details.setTypeface(typeface);

		v.icon.setImageDrawable(item.getIcon());

		String name;
		// The lock prefix is added only when the entry is protected and the icon font is
		// available; otherwise the label stands alone.
		if (item.isProtected() && iconFontLoaded) {
		    name = lockIconText + " " + item.getLabel();
		} else {
		    name = item.getLabel();
		}
		// Package membership is checked first, so a disabled activity of the chosen package is
		// still drawn bold dark green, not grey italic.
		if (isInPackage(item)) {
		    // Both spans cover the whole string, from 0 to its length, so the full label and class
		    // name take the colour and style.
		    SpannableString span = new SpannableString(name);
		    span
			.setSpan(new ForegroundColorSpan(ColorUtils
			    .getColor(context, R.color.dark_green)), 0, name
			    .length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		    span
			.setSpan(new StyleSpan(Typeface.BOLD), 0, name
			    .length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		    v.name
			.setText(span);
		    SpannableString span1 = new SpannableString(item.getClassName());
		    span1
			.setSpan(new ForegroundColorSpan(ColorUtils
			    .getColor(context, R.color.dark_green)), 0, item
			    .getClassName()
			    .length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		    span1
			.setSpan(new StyleSpan(Typeface.BOLD), 0, item
			    .getClassName()
			    .length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		    v.details
			.setText(span1);
		} else if (item.isDisabled()) {
		    SpannableString span = new SpannableString(name);
		    span
			.setSpan(new ForegroundColorSpan(Color.GRAY), 0, name
			    .length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		    span
			.setSpan(new StyleSpan(Typeface.ITALIC), 0, name
			    .length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		    v.name
			.setText(span);
		    SpannableString span1 = new SpannableString(item.getClassName());
		    span1
			.setSpan(new ForegroundColorSpan(Color.GRAY), 0, item
			    .getClassName()
			    .length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		    span1
			.setSpan(new StyleSpan(Typeface.ITALIC), 0, item
			    .getClassName()
			    .length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		    v.details
			.setText(span1);
		} else {
		    // Plain text clears any spans a recycled view carried from an earlier row.
		    v.name
			.setText(name);
		    v.details
			.setText(item.getClassName());
		}

		// Listeners are replaced on every bind because recycled views would otherwise still act on
		// the entry they showed before.
		convertView.setOnClickListener(new ItemClickListener(item));

		convertView
		    .setOnLongClickListener(new ItemLongClickListener(item));
	    }
	    return convertView;
	}

	/**
	 * Launches the entry's activity on tap; any exception becomes a launch-failure message rather
	 * than a crash.
	 */
	class ItemClickListener implements View.OnClickListener {
	    private final ActAdapter outer = ActAdapter.this;
	    private final ActItem item;

	    ItemClickListener(ActItem item) {
		this.item = item;
	    }

	    @Override
	    public void onClick(View view) {
		try {
		    item.launch(outer.owner.context);
		} catch (Exception e) {
		    Messages
			.showMessage(outer.owner.context, R.string.launch_fail);
		}
	    }
	}

	/**
	 * Builds the per-row popup menu on each long press; every entry carries its own click
	 * listener, so the numeric ids are not read back.
	 */
	class ItemLongClickListener implements View.OnLongClickListener {
	    private final ActAdapter outer = ActAdapter.this;
	    private final ActItem item;

	    ItemLongClickListener(ActItem item) {
		this.item = item;
	    }

	    @Override
	    public boolean onLongClick(View view) {
		PopupMenu menu = new PopupMenu(outer.owner.context, view);
		// Only the setting "0" gives left, and the default "1" gives right.
		menu
		    .setGravity(AppPrefs
			.getString(outer.owner.context, "menu_position", "1")
			.equals("0") ? Gravity.LEFT : Gravity.RIGHT);
		menu
		    .getMenu().add(0, 1010, 0, R.string.copy)
		    .setOnMenuItemClickListener(new CopyMenuItem(item));
		menu
		    .getMenu().add(0, 1011, 0, R.string.cp_name)
		    .setOnMenuItemClickListener(new CopyNameMenuItem(item));
		menu
		    .getMenu().add(0, 1012, 0, R.string.copy_path)
		    .setOnMenuItemClickListener(new CopyPathMenuItem(item));
		menu
		    .getMenu().add(0, 1013, 0, R.string.create_shortcut)
		    .setOnMenuItemClickListener(new ShortcutMenuItem(item));
		menu
		    .getMenu().add(0, 1014, 0, outer.owner.context
			.getString(R.string.extract_icon))
		    .setOnMenuItemClickListener(new ExtractIconMenuItem(item));
		// About is offered only when the owning list enabled it and then opens info for the
		// entry's package.
		if (outer.owner.aboutEnabled) {
		    menu
			.getMenu().add(0, 1015, 0, R.string.about)
			.setOnMenuItemClickListener(new AboutMenuItem(item));
		}
		menu
		    .show();
		// Returning true consumes the long press, so no click follows it.
		return true;
	    }

	    class CopyMenuItem implements MenuItem.OnMenuItemClickListener {
		private final ItemLongClickListener outer = ItemLongClickListener.this;
		private final ActItem item;

		CopyMenuItem(ActItem item) {
		    this.item = item;
		}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
		    // Copies the entry's copy text, the same field the filter searches first.
		    Messages.copyText(outer.outer.owner.context, this.item.getCopyText());
		    return true;
		}
	    }

	    class CopyNameMenuItem implements MenuItem.OnMenuItemClickListener {
		private final ItemLongClickListener outer = ItemLongClickListener.this;
		private final ActItem item;

		CopyNameMenuItem(ActItem item) {
		    this.item = item;
		}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
		    Messages.copyText(outer.outer.owner.context, this.item.getLabel());
		    return true;
		}
	    }

	    class AboutMenuItem implements MenuItem.OnMenuItemClickListener {
		private final ItemLongClickListener outer = ItemLongClickListener.this;
		private final ActItem item;

		AboutMenuItem(ActItem item) {
		    this.item = item;
		}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
		    StringUtils.showAppInfo(outer.outer.owner
			.context, this.item.getPackageName());
		    return true;
		}
	    }

	    class CopyPathMenuItem implements MenuItem.OnMenuItemClickListener {
		private final ItemLongClickListener outer = ItemLongClickListener.this;
		private final ActItem item;

		CopyPathMenuItem(ActItem item) {
		    this.item = item;
		}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
		    Messages.copyText(outer.outer.owner.context, this.item.getClassName());
		    return true;
		}
	    }

	    class ShortcutMenuItem implements MenuItem.OnMenuItemClickListener {
		private final ItemLongClickListener outer = ItemLongClickListener.this;
		private final ActItem item;

		ShortcutMenuItem(ActItem item) {
		    this.item = item;
		}

		/**
		 * Builds the shortcut dialog with the name field pre-filled with the label; the shared
		 * drawables holder starts with the entry's own icon, and every icon listener below edits
		 * that same holder.
		 */
		@Override
		public boolean onMenuItemClick(MenuItem item1) {
		    View v = LayoutInflater
			.from(outer.outer.owner.context)
			.inflate(R.layout.act_short, null);
		    // single-element holder for the icon currently chosen for the shortcut
		    Drawable[] drawables = new Drawable[] { item
			.getIcon() };
		    EditText name = (EditText) v
			.findViewById(R.id.actshortEditText1);
		    name.setText(item.getLabel());
		    // The label is also the hint, so it stays visible as a guide once the field is
		    // cleared.
		    name.setHint(item.getLabel());
		    ((TextView) v
			.findViewById(R.id.actshortTextView1))
			.setText(item
			    .getSummary());
		    ImageView icon = (ImageView) v
			.findViewById(R.id.actshortImageView1);
		    icon.setImageDrawable(item.getIcon());
		    icon.setClickable(true);
		    icon.setOnClickListener(new PickIconClickListener(icon, drawables));
		    icon.setOnLongClickListener(new IconMenuLongClickListener(item, drawables, icon));
		    AlertDialog.Builder builder = new AlertDialog.Builder(outer.outer.owner
			.context);
		    builder.setTitle(R.string.create_shortcut);
		    builder.setView(v);
		    builder.setPositiveButton(R.string.ok, new CreateShortcutClickListener(drawables, item, name));
		    builder.setNegativeButton(R.string.cancel, null);
		    AlertDialog dialog = builder.create();
		    // Asks for the soft keyboard when the dialog opens, since the name field gets focus in
		    // the show listener.
		    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		    // The OK button can only be fetched once the dialog is shown, so enabling it and
		    // watching the name is left to the show listener.
		    dialog.setOnShowListener(new ShortcutDialogShowListener(dialog, name));
		    dialog.show();
		    return true;
		}

		/**
		 * Long press on the preview opens a menu to save, invert, grayscale or reset the icon held
		 * in drawables.
		 */
		class IconMenuLongClickListener implements View.OnLongClickListener {
		    private final ShortcutMenuItem outer = ShortcutMenuItem.this;
		    private final ActItem item;
		    private final Drawable[] drawables;
		    private final ImageView icon;

		    IconMenuLongClickListener(ActItem item, Drawable[] drawables, ImageView icon) {
			this.item = item;
			this.drawables = drawables;
			this.icon = icon;
		    }

		    @Override
		    public boolean onLongClick(View view) {
			PopupMenu menu = new PopupMenu(outer.outer.outer.owner.context, view);
			menu.setGravity(AppPrefs.getString(outer.outer.outer.owner.context, "menu_position", "1").equals("0") ? Gravity.LEFT : Gravity.RIGHT);
			menu
			    .getMenu().add(0, 1400, 0, outer.outer.outer.owner.context
				.getString(R.string.save))
			    .setOnMenuItemClickListener(new SaveIconMenuItem(item, drawables));
			menu
			    .getMenu().add(0, 1401, 0, outer.outer.outer.owner.context
				.getString(R.string.invert_color))
			    .setOnMenuItemClickListener(new InvertColorMenuItem(drawables, icon));
			menu
			    .getMenu().add(0, 1402, 0, outer.outer.outer.owner.context
				.getString(R.string.monochrome))
			    .setOnMenuItemClickListener(new MonochromeMenuItem(drawables, icon));
			menu
			    .getMenu().add(0, 1403, 0, outer.outer.outer.owner.context
				.getString(R.string.search_reset))
			    .setOnMenuItemClickListener(new ResetIconMenuItem(icon, item, drawables));
			menu
			    .show();
			return true;
		    }

		    /**
		     * Saves the current, possibly edited icon from drawables[0], unlike
		     * ExtractIconMenuItem, which always saves the entry's original icon.
		     */
		    class SaveIconMenuItem implements MenuItem.OnMenuItemClickListener {
			private final IconMenuLongClickListener outer = IconMenuLongClickListener.this;
			private final ActItem item;
			private final Drawable[] drawables;

			SaveIconMenuItem(ActItem item, Drawable[] drawables) {
			    this.item = item;
			    this.drawables = drawables;
			}

			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
			    try {
				String output = AppPrefs.outputDir;
				// A null output directory only shows a message; a directory that cannot be created
				// or a path that is not a directory each show their own message.
				if (output == null) {
				    Messages.showMessage(outer.outer.outer.outer.owner.context, R.string.output_directory_not_set);
				} else {
				    File f = new File(output);
				    if ((!f.exists()) && (!f.mkdirs())) {
					Messages.showText(outer.outer.outer.outer.owner.context, outer.outer.outer.outer.owner.context.getString(R.string.output_directory_not_extsts, output));
				    } else if (!f.isDirectory()) {
					Messages.showText(outer.outer.outer.outer.owner.context, outer.outer.outer.outer.owner.context.getString(R.string.not_directory, output));
				    } else {
					// The base name is label, underscore, package; each whitespace left after
					// sanitizeFileName becomes an underscore, so "My App_com.x" would come out as
					// "My_App_com.x" before getUniqueName picks a free .png name.
					String pngfile = FileUtils.getUniqueName(outer.outer.outer.outer.owner.context, output, Messages.sanitizeFileName(item.getLabel() + "_" + item.getPackageName()).replaceAll("\\s", "_"), ".png", 0);
					File rfile = ImageUtils.compressPngQuant(ImageUtils.drawableToBitmap(drawables[0]), new File(output, pngfile));
					Messages.showText(outer.outer.outer.outer.owner.context, outer.outer.outer.outer.owner.context.getString(R.string.extraction, rfile.getAbsolutePath()));
					MainActivity ma = MainActivity.getInstance();
					// The file list is refreshed only when the main activity exists, is not
					// finishing or destroyed, and is not busy.
					if ((ma != null) && (!ma.isFinishing()) && (!ma.isDestroyed()) && (!ma.isBusy())) {
					    ma.refreshFiles();
					}
				    }
				}
			    } catch (Exception e) {
				Messages.showMessage(outer.outer.outer.outer.owner.context, R.string.error);
			    }
			    return true;
			}
		    }

		    /**
		     * Inverts whatever is in the holder now, so effects stack; monochrome and then invert
		     * gives an inverted grayscale icon.
		     */
		    class InvertColorMenuItem implements MenuItem.OnMenuItemClickListener {
			private final IconMenuLongClickListener outer = IconMenuLongClickListener.this;
			private final Drawable[] drawables;
			private final ImageView icon;

			InvertColorMenuItem(Drawable[] drawables, ImageView icon) {
			    this.drawables = drawables;
			    this.icon = icon;
			}

			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
			    try {
				Bitmap bitmap = ImageUtils.invertColors(ImageUtils.drawableToBitmap(drawables[0]));
				BitmapDrawable d = new BitmapDrawable(outer.outer.outer.outer.owner.context.getResources(), bitmap);
				icon.setImageDrawable(d);
				// Writing back to the shared holder is what makes the change reach the save and
				// create-shortcut actions.
				drawables[0] = d;
			    } catch (Exception e) {
				Messages.showMessage(outer.outer.outer.outer.owner.context, R.string.error);
			    }
			    return true;
			}
		    }

		    /**
		     * Grayscale is applied to the current holder content, so it builds on earlier edits or
		     * a picked image.
		     */
		    class MonochromeMenuItem implements MenuItem.OnMenuItemClickListener {
			private final IconMenuLongClickListener outer = IconMenuLongClickListener.this;
			private final Drawable[] drawables;
			private final ImageView icon;

			MonochromeMenuItem(Drawable[] drawables, ImageView icon) {
			    this.drawables = drawables;
			    this.icon = icon;
			}

			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
			    try {
				Bitmap bitmap = ImageUtils.toGrayscale(ImageUtils.drawableToBitmap(drawables[0]));
				BitmapDrawable d = new BitmapDrawable(outer.outer.outer.outer.owner.context.getResources(), bitmap);
				icon.setImageDrawable(d);
				drawables[0] = d;
			    } catch (Exception e) {
				Messages.showMessage(outer.outer.outer.outer.owner.context, R.string.error);
			    }
			    return true;
			}
		    }

		    /**
		     * Throws away every edit and any picked image by putting the entry's original icon
		     * back in both the preview and the holder.
		     */
		    class ResetIconMenuItem implements MenuItem.OnMenuItemClickListener {
			private final IconMenuLongClickListener outer = IconMenuLongClickListener.this;
			private final ImageView icon;
			private final ActItem item;
			private final Drawable[] drawables;

			ResetIconMenuItem(ImageView icon, ActItem item, Drawable[] drawables) {
			    this.icon = icon;
			    this.item = item;
			    this.drawables = drawables;
			}

			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
			    icon.setImageDrawable(item.getIcon());
			    drawables[0] = item.getIcon();
			    return true;
			}
		    }
		}

		/**
		 * Packs the chosen icon as PNG bytes along with package, class and typed name into an
		 * intent for the CreateShortcut activity.
		 */
		class CreateShortcutClickListener implements DialogInterface.OnClickListener {
		    private final ShortcutMenuItem outer = ShortcutMenuItem.this;
		    private final Drawable[] drawables;
		    private final ActItem item;
		    private final EditText name;

		    CreateShortcutClickListener(Drawable[] drawables, ActItem item, EditText name) {
			this.drawables = drawables;
			this.item = item;
			this.name = name;
		    }

		    @Override
		    public void onClick(DialogInterface dialog, int which) {
			try {
			    Bitmap bitmap = ImageUtils.drawableToBitmap(drawables[0]);
			    ByteArrayOutputStream bs = new ByteArrayOutputStream();
			    // PNG ignores the quality value; 100 is passed only because the call requires one.
			    bitmap.compress(Bitmap.CompressFormat.PNG, 100, bs);
			    Intent i = new Intent(outer.outer.outer.owner.context, CreateShortcut.class);
			    i.putExtra("shortcutIcon", bs.toByteArray());
			    i.putExtra("shortcutPackage", item.getPackageName());
			    i.putExtra("shortcutClass", item.getClassName());
			    i.putExtra("shortcutName", name.getText().toString());
			    outer.outer.outer.owner.context.startActivity(i);
			} catch (Exception e) {
			    Messages.showMessage(outer.outer.outer.owner.context, R.string.error);
			}
			// Dismissed on success and on error alike, so a failure never leaves the dialog open.
			dialog.dismiss();
		    }
		}

		/**
		 * Runs after the dialog appears, when the positive button exists, and ties its enabled
		 * state to the name field.
		 */
		class ShortcutDialogShowListener implements DialogInterface.OnShowListener {
		    private final ShortcutMenuItem outer = ShortcutMenuItem.this;
		    private final AlertDialog dialog;
		    private final EditText name;

		    ShortcutDialogShowListener(AlertDialog dialog, EditText name) {
			this.dialog = dialog;
			this.name = name;
		    }

		    @Override
		    public void onShow(DialogInterface dialog) {
			Button ok = this.dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			// Starts from the pre-filled label, so OK is enabled right away unless the label was
			// empty.
			ok.setEnabled(name.getText().length() > 0);
			name.requestFocus();
			// Selecting all lets the first keystroke replace the label.
			name.selectAll();
			name.addTextChangedListener(new ShortcutNameTextWatcher(ok));
		    }

		    /**
		     * Keeps OK disabled while the name is empty, so no shortcut is made without a name.
		     */
		    class ShortcutNameTextWatcher implements TextWatcher {
			private final ShortcutDialogShowListener outer = ShortcutDialogShowListener.this;
			private final Button ok;

			ShortcutNameTextWatcher(Button ok) {
			    this.ok = ok;
			}

			@Override
			public void afterTextChanged(Editable text) {
			    ok.setEnabled(text.length() > 0);
			}

			@Override
			public void beforeTextChanged(CharSequence text, int s, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence text, int s, int before, int count) {}
		    }
		}

		/**
		 * Tapping the preview opens a file browser limited to the listed image extensions; the
		 * picked file replaces the icon through LoadIconRunnable.
		 */
		class PickIconClickListener implements View.OnClickListener {
		    private final ShortcutMenuItem outer = ShortcutMenuItem.this;
		    private final ImageView icon;
		    private final Drawable[] drawables;

		    PickIconClickListener(ImageView icon, Drawable[] drawables) {
			this.icon = icon;
			this.drawables = drawables;
		    }

		    @Override
		    public void onClick(View view) {
			FileBrowser browser = new FileBrowser(outer.outer.outer.owner.context);
			LoadIconRunnable load = new LoadIconRunnable(browser, icon, drawables);
			// The "_shortcut" key is handed to the browser, keeping this picker's path apart from
			// other browsers that use other keys.
			browser.setPathKey("_shortcut");
			browser.setCallback(load);
			browser.setFilter(new String[]{"gif", "png", "jpg", "jpeg", "bmp", "webp"});
			browser.refresh();
			AlertDialog.Builder b = new AlertDialog.Builder(outer.outer.outer.owner.context);
			b.setTitle(browser.getTitle());
			b.setView(browser);
			// The positive button is labelled Cancel and has no listener, so it just closes the
			// picker.
			b.setPositiveButton(R.string.cancel, null);
			// The neutral button's listener is set to null here and replaced after show, so a
			// press opens the storage-roots menu instead of dismissing the dialog.
			b.setNeutralButton("/...", null);
			// Not cancelable, so the Back key reaches IconPickKeyListener, which steps back
			// through folders before closing.
			b.setCancelable(false);
			b.setOnKeyListener(new IconPickKeyListener(browser));
			AlertDialog dialog = b.create();
			dialog.setOnShowListener(new PickDialogShowListener(dialog, browser));
			browser.setDialog(dialog);
			dialog.show();
		    }

		    /**
		     * Swaps the neutral button's handlers once the dialog is shown, since dialog buttons
		     * do not exist before then.
		     */
		    class PickDialogShowListener implements DialogInterface.OnShowListener {
			private final PickIconClickListener outer = PickIconClickListener.this;
			private final AlertDialog dialog;
			private final FileBrowser browser;

			PickDialogShowListener(AlertDialog dialog, FileBrowser browser) {
			    this.dialog = dialog;
			    this.browser = browser;
			}

			@Override
			public void onShow(DialogInterface dialog1) {
			    Button b = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
			    b.setOnClickListener(new PickFolderFileClickListener(browser));
			    b.setOnLongClickListener(new PickFolderLongClickListener(browser));
			}

			class PickFolderFileMenuItem implements MenuItem.OnMenuItemClickListener {
			    private final PickDialogShowListener outer = PickDialogShowListener.this;
			    private final FileBrowser browser;

			    PickFolderFileMenuItem(FileBrowser browser) {
				this.browser = browser;
			    }

			    @Override
			    public boolean onMenuItemClick(MenuItem item) {
				// The menu title is the storage root path, so it is turned straight back into a
				// File to navigate to.
				File file = new File(item.getTitle().toString());
				browser.navigateTo(file);
				return true;
			    }
			}

			/**
			 * Long press on the neutral button lists folders from the browser's history.
			 */
			class PickFolderLongClickListener implements View.OnLongClickListener {
			    private final PickDialogShowListener outer = PickDialogShowListener.this;
			    private final FileBrowser browser;

			    PickFolderLongClickListener(FileBrowser browser) {
				this.browser = browser;
			    }

			    @Override
			    public boolean onLongClick(View view) {
				List<String> paths = browser.getHistory().getPaths();
				// Returning false with no history leaves the long press unconsumed.
				if (paths.isEmpty()) {
				    return false;
				}
				PopupMenu menu = new PopupMenu(outer.outer.outer.outer.outer.owner.context, view);
				menu.setGravity(AppPrefs.getString(outer.outer.outer.outer.outer.owner.context, "menu_position", "1").equals("0") ? Gravity.LEFT : Gravity.RIGHT);
				for (String name : paths) {
				    menu.getMenu().add(0, 1300, 0, name).setOnMenuItemClickListener(new PickFolderFileMenuItemSelect(browser));
				}
				menu.show();
				return true;
			    }

			    class PickFolderFileMenuItemSelect implements MenuItem.OnMenuItemClickListener {
				private final PickFolderLongClickListener outer = PickFolderLongClickListener.this;
				private final FileBrowser browser;

				PickFolderFileMenuItemSelect(FileBrowser browser) {
				    this.browser = browser;
				}

				@Override
				public boolean onMenuItemClick(MenuItem item) {
				    File file = new File(item.getTitle().toString());
				    browser.navigateTo(file);
				    return true;
				}
			    }
			}

			/**
			 * A tap lists the storage roots; menu ids count up from 1100, one per root, but only
			 * the titles are read back.
			 */
			class PickFolderFileClickListener implements View.OnClickListener {
			    private final PickDialogShowListener outer = PickDialogShowListener.this;
			    private final FileBrowser browser;

			    PickFolderFileClickListener(FileBrowser browser) {
				this.browser = browser;
			    }

			    @Override
			    public void onClick(View view) {
				String roots[] = FileUtils.getStorageRoots(outer.outer.outer.outer.outer.owner.context);
				// No roots means no menu is shown at all.
				if (roots == null) {
				    return;
				}
				PopupMenu menu = new PopupMenu(outer.outer.outer.outer.outer.owner.context, view);
				menu.setGravity(AppPrefs.getString(outer.outer.outer.outer.outer.owner.context, "menu_position", "1").equals("0") ? Gravity.LEFT : Gravity.RIGHT);
				for (int i = 0; i < roots.length; i++) {
				    menu.getMenu().add(0, (1100 + i), 0, roots[i]).setOnMenuItemClickListener(new PickFolderFileMenuItem(browser));
				}
				menu.show();
			    }
			}
		    }

		    /**
		     * Registered as the browser's callback; it loads the browser's current path as a
		     * scaled bitmap and puts it in both the preview and the shared holder.
		     */
		    class LoadIconRunnable implements Runnable {
			private final PickIconClickListener outer = PickIconClickListener.this;
			private final FileBrowser browser;
			private final ImageView icon;
			private final Drawable[] drawables;

			LoadIconRunnable(FileBrowser browser, ImageView icon, Drawable[] drawables) {
			    this.browser = browser;
			    this.icon = icon;
			    this.drawables = drawables;
			}

			@Override
			public void run() {
			    try {
				Bitmap bitmap = ImageUtils.loadScaledPath(browser.getPath(), 192);
				BitmapDrawable d = new BitmapDrawable(outer.outer.outer.outer.owner.context.getResources(), bitmap);
				icon.setImageDrawable(d);
				drawables[0] = d;
			    } catch (Exception e) {
				// An unreadable or non-image file shows an error and leaves the previous icon in
				// place.
				Messages.showMessage(outer.outer.outer.outer.owner.context, R.string.error);
			    }
			}
		    }

		    class IconPickKeyListener implements DialogInterface.OnKeyListener {
			private final PickIconClickListener outer = PickIconClickListener.this;
			private final FileBrowser browser;

			IconPickKeyListener(FileBrowser browser) {
			    this.browser = browser;
			}

			/**
			 * Acts only on a Back key release that was not cancelled, so one press is handled
			 * once.
			 */
			@Override
			public boolean onKey(DialogInterface pDialog, int pKeyCode, KeyEvent pEvent) {
			    boolean result = false;
			    if ((pKeyCode == KeyEvent.KEYCODE_BACK)
				&& (pEvent.getAction() == KeyEvent.ACTION_UP)
				&& (!pEvent.isCanceled())) {
				// goBack returning false means there is no earlier folder, so the picker closes
				// instead.
				result = browser.goBack();
				if (!result) {
				    pDialog.dismiss();
				}
			    }
			    return result;
			}
		    }
		}
	    }

	    /**
	     * Writes the entry's original icon to the output directory as a PNG, with the same checks
	     * and file naming as SaveIconMenuItem.
	     */
	    class ExtractIconMenuItem implements MenuItem.OnMenuItemClickListener {
		private final ItemLongClickListener outer = ItemLongClickListener.this;
		private final ActItem item;

		ExtractIconMenuItem(ActItem item) {
		    this.item = item;
		}

		@Override
		public boolean onMenuItemClick(MenuItem item1) {
		    try {
			String output = AppPrefs.outputDir;
			if (output == null) {
			    Messages.showMessage(outer.outer.owner.context, R.string.output_directory_not_set);
			} else {
			    File f = new File(output);
			    if ((!f.exists()) && (!f.mkdirs())) {
				Messages.showText(outer.outer.owner.context, outer.outer.owner.context.getString(R.string.output_directory_not_extsts, output));
			    } else if (!f.isDirectory()) {
				Messages.showText(outer.outer.owner.context, outer.outer.owner.context.getString(R.string.not_directory, output));
			    } else {
				String pngfile = FileUtils.getUniqueName(outer.outer.owner.context, output, Messages.sanitizeFileName(item.getLabel() + "_" + item.getPackageName()).replaceAll("\\s", "_"), ".png", 0);
				File rfile = ImageUtils.compressPngQuant(ImageUtils.drawableToBitmap(item.getIcon()), new File(output, pngfile));
				Messages.showText(outer.outer.owner.context, outer.outer.owner.context.getString(R.string.extraction, rfile.getAbsolutePath()));
				MainActivity ma = MainActivity.getInstance();
				if ((ma != null) && (!ma.isFinishing()) && (!ma.isDestroyed()) && (!ma.isBusy())) {
				    ma.refreshFiles();
				}
			    }
			}
		    } catch (Exception e) {
			Messages.showMessage(outer.outer.owner.context, R.string.error);
		    }
		    return true;
		}
	    }
	}
    }

    /**
     * Caches the row's views in the row's tag so a recycled row can be refilled without new
     * lookups.
     */
    private class ViewHolder {
	private final MActList owner = MActList.this;

	public int position;
	public ImageView icon;
	public TextView name;
	public TextView details;

	public ViewHolder() {}
    }
}
