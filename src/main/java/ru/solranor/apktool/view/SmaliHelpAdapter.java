/*
 * Lists smali help entries, each a name drawn bold in the accent color with its description below.
 * A case-insensitive substring search narrows the list. Names come from two string arrays joined
 * together and are paired by index with one array of values. The constructor throws if the counts
 * differ, then shows every entry. filter swaps in matching copies of both arrays, or the full
 * arrays for an empty query, and rows are always bound from the filtered pair. Long-pressing a row
 * copies its name and value.
 */
package ru.solranor.apktool.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.solranor.apktool.util.AppPrefs;
import ru.solranor.apktool.util.ColorUtils;
import ru.solranor.apktool.util.Messages;
import ru.solranor.apktool.util.StringUtils;
import ru.solranor.apktoolX.R;

public class SmaliHelpAdapter extends BaseAdapter {

    private final Context context;

    private final String[] names;

    private final String[] values;

    private String[] filteredNames;

    private String[] filteredValues;

    public SmaliHelpAdapter(final Context context) throws Exception {
        this.context = context;
        // The accent color follows the light or dark theme set in preferences and stays fixed for
        // the adapter's lifetime.
        accentColor = AppPrefs.lightTheme ? ColorUtils.getColor(context, R.color.accent_material_light) : ColorUtils.getColor(context, R.color.accent_material);
        String[] n1 = context.getResources().getStringArray(R.array.smali_help_names);
        String[] n2 = context.getResources().getStringArray(R.array.smali_help_common_names);
        names = StringUtils.concat(n1, n2);
        values = context.getResources().getStringArray(R.array.smali_help_values);
        // Names are matched to values by index, so a size mismatch would shift every description.
        if (names.length != values.length) {
            throw new Exception("resources read error");
        }
        filter(null);
    }

    private final int accentColor;

    public void filter(String text) {
        // Null or empty text is passed through unchanged, so trim is never called on null;
        // otherwise surrounding spaces are dropped.
        String query = Messages.isEmpty(text) ? text : text.trim();
        if (!Messages.isEmpty(query)) {
            List<String> ln = new ArrayList<String>();
            List<String> lv = new ArrayList<String>();
            for (int i = 0; i < names.length; i++) {
                // Matches case-insensitively on the name only, e.g. "INV" matches a name
                // containing "invoke"; both lists take the same indices, so the pairing is kept.
                if (names[i].toLowerCase().indexOf(query.toLowerCase()) >= 0) {
                    ln.add(names[i]);
                    lv.add(values[i]);
                }
            }
            filteredNames = ln.toArray(new String[ln.size()]);
            filteredValues = lv.toArray(new String[lv.size()]);
        } else {
            // No query shows the full arrays themselves rather than copies.
            filteredNames = names;
            filteredValues = values;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return filteredNames.length;
    }

    @Override
    public Object getItem(int position) {
        return position >= getCount() ? null : filteredNames[position];
    }

    @Override
    public long getItemId(int position) {
        // The id depends on the current filtered count, e.g. 10 entries at position 3 gives 47, so
        // ids change whenever the filter does.
        return filteredNames.length * position + 17;
    }

    @Override
    public View getView(final int position, final View reuseableView, final ViewGroup container) {
        ViewHolder holder;
        View v = reuseableView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Reuses the permission row layout, with its checkbox hidden below.
            v = vi.inflate(R.layout.perm_entry, null);
            holder = new ViewHolder();
            holder.checkBox = (CheckBox) v.findViewById(R.id.permentryCheckBox1);
            holder.nameView = (TextView) v.findViewById(R.id.permentryTextView1);
            holder.valueView = (TextView) v.findViewById(R.id.permentryTextView2);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }
        v.setMinimumHeight(0);
        final String value;
        final String name = filteredNames[position];
        value = filteredValues[position];
        holder.checkBox.setVisibility(View.GONE);
        holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppPrefs.fontSize);
        holder.valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppPrefs.fontSize - 2);
        SpannableString accentSpannable = new SpannableString(name);
        accentSpannable.setSpan(new ForegroundColorSpan(accentColor), 0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        accentSpannable.setSpan(new StyleSpan(Typeface.BOLD), 0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.nameView.setText(accentSpannable);
        holder.valueView.setText(value);
        v.setOnLongClickListener(new CopyTextListener(name, value));
        return v;
    }

    private class ViewHolder {

        public TextView nameView;

        public CheckBox checkBox;

        public TextView valueView;
    }

    class CopyTextListener implements View.OnLongClickListener {

        private final String name;

        private final String value;

        @Override
        public boolean onLongClick(View view) {
            // Copies the name and value as two lines.
            Messages.copyText(context, new StringBuffer().append(new StringBuffer().append(name).append("\n").toString()).append(value).toString());
            return true;
        }

        CopyTextListener(String n, String v) {
            name = n;
            value = v;
        }
    }
}
