/*
 * Binds preference headers to list rows, reusing row views through a holder kept in each view's
 * tag. Each bind applies the app's font sizes. When themedIcons is set, the light icons are
 * swapped for dark variants unless the theme index is 0. Every icon gets a long-press listener
 * that counts presses on the help header and flips a stored boolean on every third press. The
 * count lives in the adapter, so all rows share it.
 */
package ru.solranor.apktool.preference;

import android.content.Context;
import android.preference.PreferenceActivity.Header;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.solranor.apktool.util.AppPrefs;
import ru.solranor.apktool.util.Messages;
import ru.solranor.apktool.util.StringUtils;
import ru.solranor.apktoolX.R;

public class HeaderAdapter extends ArrayAdapter<Header> {

	/**
	 * Counts long presses on the help icon across all rows and resets to zero after each toggle.
	 */
	private int tapCount = 0;
	private Context context;
	private LayoutInflater inflater;
	private int layoutRes;
	private boolean themedIcons;

	public HeaderAdapter(Context context, List<Header> objects, int layoutRes, boolean themedIcons) {
		super(context, 0, objects);

		this.context = context;
		inflater = (LayoutInflater) context
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.layoutRes = layoutRes;
		this.themedIcons = themedIcons;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder;
		View view;
		// A row is inflated only when no recycled view is offered. The holder saves repeating
		// findViewById when a view is reused.
		if (convertView == null) {
			view = inflater.inflate(layoutRes, parent, false);
			holder = new HeaderViewHolder();
			holder.icon = (ImageView) view.findViewById(R.id.icon);
			holder.title = (TextView) view.findViewById(R.id.title);
			holder.summary = (TextView) view.findViewById(R.id.summary);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (HeaderViewHolder) view.getTag();
		}

		// Sizes are set on every bind, so a recycled row picks up a changed font size.
		holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppPrefs.fontSize);
		holder.summary.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppPrefs.getSmallFontSize());

		Header header = getItem(position);
		if (themedIcons) {
			// An iconRes of 0 means the header has no icon, so the image view is hidden.
			if (header.iconRes == 0) {
				holder.icon.setVisibility(View.GONE);
			} else {
				// Theme index 0 keeps the light icons, any other uses the dark variants
				boolean dm = StringUtils.getThemeIndex(context) != 0;
				int iconres;
				switch (header.iconRes) {
					case R.drawable.ic_build_light:
						iconres = dm ? R.drawable.ic_build_dark : header.iconRes;
						break;
					case R.drawable.ic_edit_light:
						iconres = dm ? R.drawable.ic_edit_dark : header.iconRes;
						break;
					case R.drawable.ic_help_light:
						iconres = dm ? R.drawable.ic_help_dark : header.iconRes;
						break;
					case R.drawable.ic_rebuild_light:
						iconres = dm ? R.drawable.ic_rebuild_dark : header.iconRes;
						break;
					case R.drawable.ic_update_light:
						iconres = dm ? R.drawable.ic_update_dark : header.iconRes;
						break;
					case R.drawable.ic_faq:
						iconres = dm ? R.drawable.ic_faq_dark : header.iconRes;
						break;
					case R.drawable.ic_sign_light:
						iconres = dm ? R.drawable.ic_sign_dark : header.iconRes;
						break;
					// Icons without a dark counterpart are used as they are in both themes.
					default:
						iconres = header.iconRes;
				}
				// Visibility is set again because a recycled row may have been hidden for a header
				// without an icon.
				holder.icon.setVisibility(View.VISIBLE);
				holder.icon.setImageResource(iconres);
			}
		} else {
			holder.icon.setImageResource(header.iconRes);
		}
		holder.title.setText(header.getTitle(context.getResources()));

		CharSequence summary = header.getSummary(context.getResources());
		// Hiding an empty summary keeps rows without one from showing a blank line.
		if (!Messages.isEmpty(summary)) {
			holder.summary.setVisibility(View.VISIBLE);
			holder.summary.setText(summary);
		} else {
			holder.summary.setVisibility(View.GONE);
		}
		// A new listener is attached on every bind, tying the icon to the header it now shows,
		// since recycled views change header.
		holder.icon.setOnLongClickListener(new IconLongClickListener(header));

		return view;
	}

	class IconLongClickListener implements View.OnLongClickListener {

		private final HeaderAdapter owner = HeaderAdapter.this;

		private final Header header;

		IconLongClickListener(Header header) {
			this.header = header;
		}

		@Override
		public boolean onLongClick(View v) {
			boolean ret = false;
			// Three long presses on the help icon toggle the "amdm" flag
			if (header.iconRes == R.drawable.ic_help_light) {
				++tapCount;
				// For example, starting with the flag false, the third long press stores true and
				// shows "DM ON", and three more presses set it back to false.
				if (tapCount >= 3) {
					boolean enabled = AppPrefs.getBoolean(context, "amdm", false);
					AppPrefs.putBoolean(context, "amdm", !enabled);
					Messages.showToast(context, (enabled ? "DM OFF" : "DM ON"));
					tapCount = 0;
				}
				// Returns true to consume the long press only for the help icon; long presses on
				// other icons are not consumed.
				ret = true;
			}
			return ret;
		}

	}

	private class HeaderViewHolder {

		private final HeaderAdapter owner = HeaderAdapter.this;

		ImageView icon;

		TextView title;

		TextView summary;

		public HeaderViewHolder() {
		}

	}

}
