/*
 * Shows permission names, each with an optional checkbox. A name stored with the "disabled_"
 * prefix counts as switched off and is drawn struck through. In checkable mode, a tap on the row
 * or its checkbox adds or strips that prefix in the passed-in list itself, so the caller reads the
 * edited state from its own list. Otherwise a tap opens the same popup menu as a long press. That
 * menu can copy the permission as a manifest uses-permission element or as a bare name, or open a
 * Yandex or Google search for it.
 */
package ru.solranor.apktool.view;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import java.util.List;

import ru.solranor.apktool.util.AppPrefs;
import ru.solranor.apktool.util.Messages;
import ru.solranor.apktool.util.StringUtils;
import ru.solranor.apktoolX.R;

public class PermissionAdapter extends BaseAdapter {

    private Context context;

    private List<String> items;

    /**
     * When false, the checkbox is hidden and taps fall through to the long-press menu.
     */
    private boolean checkable;

    /**
     * Marks a list entry as disabled and is never shown, e.g. "disabled_android.permission.CAMERA"
     * is displayed as "android.permission.CAMERA".
     */
    private final String disabledPrefix = "disabled_";

    public PermissionAdapter(final Context context, final List<String> lst, final boolean check) {
        this.context = context;
        items = lst;
        checkable = check;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list asks for no rows in that case.
        return items != null ? items.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public String getEntry(int position) {
        return items != null ? items.get(position) : null;
    }

    @Override
    public View getView(final int position, final View reuseableView, final ViewGroup container) {
        ViewHolder holder;
        View v = reuseableView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.perm_entry, null);
            holder = new ViewHolder();
            holder.checkBox = (CheckBox) v.findViewById(R.id.permentryCheckBox1);
            holder.nameView = (TextView) v.findViewById(R.id.permentryTextView1);
            holder.subtitleView = (TextView) v.findViewById(R.id.permentryTextView2);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }
        // Clears any minimum height so the row sizes to its content.
        v.setMinimumHeight(0);
        final String item = items.get(position);
        if (item != null) {
            if (checkable) {
                holder.checkBox.setVisibility(View.VISIBLE);
            } else {
                holder.checkBox.setVisibility(View.GONE);
            }
            // Checked means enabled: entries without the prefix are checked, prefixed ones are
            // not, and the box is set this way even when hidden.
            holder.checkBox.setChecked(!item.startsWith(disabledPrefix));
            // The listener captures this row's string and position as they are now; after a
            // toggle, the list is re-bound, so the row gets a new listener holding the new string.
            ToggleClickListener listener = new ToggleClickListener(item, position);
            if (item.startsWith(disabledPrefix)) {
                String p = item.substring(disabledPrefix.length());
                SpannableString spanString = new SpannableString(p);
                // The strike covers the whole bare name.
                spanString.setSpan(new StrikethroughSpan(), 0, p.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.nameView.setText(spanString);
                // The label is looked up by the bare name; a null label hides the subtitle so no
                // text is left over from a recycled view.
                String psubtitle = StringUtils.getPermissionLabel(context, p);
                if (psubtitle != null) {
                    holder.subtitleView.setVisibility(View.VISIBLE);
                    spanString = new SpannableString(psubtitle);
                    spanString.setSpan(new StrikethroughSpan(), 0, psubtitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.subtitleView.setText(spanString);
                } else {
                    holder.subtitleView.setVisibility(View.GONE);
                }
            } else {
                holder.nameView.setText(item);
                String psubtitle = StringUtils.getPermissionLabel(context, item);
                if (psubtitle != null) {
                    holder.subtitleView.setVisibility(View.VISIBLE);
                    holder.subtitleView.setText(psubtitle);
                } else {
                    holder.subtitleView.setVisibility(View.GONE);
                }
            }
            holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppPrefs.fontSize);
            // The subtitle is drawn 2sp smaller than the name, e.g. a 14sp name gives a 12sp
            // subtitle.
            holder.subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppPrefs.fontSize - 2);
            holder.checkBox.setOnClickListener(listener);
            // The checkbox and the whole row react to a tap the same way.
            v.setOnClickListener(listener);
            v.setOnLongClickListener(new EntryLongClickListener(item));
        }
        return v;
    }

    @Override
    public Object getItem(int position) {
        return getEntry(position);
    }

    class ToggleClickListener implements View.OnClickListener {

        private final String permission;

        private final int position;

        @Override
        public void onClick(View view) {
            if (checkable) {
                // Flips the prefix on the stored entry, e.g. "android.permission.CAMERA" becomes
                // "disabled_android.permission.CAMERA" and back; notifyDataSetChanged then redraws
                // the row from the new string.
                if (permission.startsWith(disabledPrefix)) {
                    items.set(position, permission.substring(disabledPrefix.length()));
                } else {
                    items.set(position, new StringBuffer().append(disabledPrefix).append(permission).toString());
                }
                notifyDataSetChanged();
            } else {
                // Without checkboxes, a tap opens the long-press menu instead.
                view.performLongClick();
            }
        }

        ToggleClickListener(String data, int pos) {
            permission = data;
            position = pos;
        }
    }

    class EntryLongClickListener implements View.OnLongClickListener {

        private final String permission;

        @Override
        public boolean onLongClick(final View p) {
            // Menu actions always get the bare name, with the disabled prefix stripped.
            final String item = permission.startsWith(disabledPrefix) ? permission.substring(disabledPrefix.length()) : permission;
            final PopupMenu menu = new PopupMenu(context, p);
            // The preference value "0" puts the menu on the left; any other value, including the
            // default "1", puts it on the right.
            menu.setGravity(AppPrefs.getString(context, "menu_position", "1").equals("0") ? Gravity.LEFT : Gravity.RIGHT);
            menu.getMenu().add(0, 1001, 0, context.getString(R.string.copy)).setOnMenuItemClickListener(new CopyPermissionListener(item));
            menu.getMenu().add(0, 1002, 0, context.getString(R.string.cp_name)).setOnMenuItemClickListener(new CopyNameListener(item));
            menu.getMenu().add(0, 1003, 0, context.getString(R.string.mtr_yandex)).setOnMenuItemClickListener(new YandexSearchListener(item));
            menu.getMenu().add(0, 1004, 0, context.getString(R.string.mtr_google)).setOnMenuItemClickListener(new GoogleSearchListener(item));
            menu.show();
            // Returning true marks the long press as consumed.
            return true;
        }

        EntryLongClickListener(final String data) {
            permission = data;
        }

        class CopyPermissionListener implements MenuItem.OnMenuItemClickListener {

            private final String permission;

            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                // Builds a manifest line, e.g. <uses-permission
                // android:name="android.permission.CAMERA" /> for that permission.
                Messages.copyText(context, new StringBuffer().append(new StringBuffer().append("<uses-permission android:name=\"").append(permission).toString()).append("\" />").toString());
                return true;
            }

            CopyPermissionListener(final String data) {
                permission = data;
            }
        }

        class CopyNameListener implements MenuItem.OnMenuItemClickListener {

            private final String permission;

            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                Messages.copyText(context, permission);
                return true;
            }

            CopyNameListener(final String data) {
                permission = data;
            }
        }

        class GoogleSearchListener implements MenuItem.OnMenuItemClickListener {

            private final String permission;

            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                // The name is appended directly as the query text after the search address.
                StringUtils.openUrl(context, new StringBuffer().append("https://www.google.com/search?q=").append(permission).toString());
                return true;
            }

            GoogleSearchListener(final String data) {
                permission = data;
            }
        }

        class YandexSearchListener implements MenuItem.OnMenuItemClickListener {

            private final String permission;

            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                String u, domain = AppPrefs.language.equals("ru") ? "ru" : "com";
                u = new StringBuffer().append(
                    new StringBuffer().append(
                    new StringBuffer().append(
                    new StringBuffer().append("https://yandex.")
                        .append(domain).toString())
                        .append("/search/?text=").toString())
                        .append(permission).toString())
                        .toString();
                StringUtils.openUrl(context, u);
                return true;
            }

            YandexSearchListener(final String data) {
                permission = data;
            }
        }
    }

    private class ViewHolder {

        public TextView nameView;

        public CheckBox checkBox;

        public TextView subtitleView;
    }
}
