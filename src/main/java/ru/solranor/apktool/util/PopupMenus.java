/*
 * Shows two kinds of popup that report choices through ItemSelectListener. A popup built from a
 * menu resource is placed left or right by the menu_position preference and passes each clicked
 * item's id to the listener. The history popup lists the page titles of a PagerAdapter in a
 * full-size modal ListPopupWindow. Clicking a row's title or its subtitle closes the popup and
 * passes the row position to one of two separate listeners, and the row of the editor pager's
 * current page is highlighted.
 */
package ru.solranor.apktool.util;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.ListPopupWindow;
import androidx.appcompat.widget.PopupMenu;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

import ru.solranor.apktool.fragment.editor.EditorPagerAdapter;
import ru.solranor.apktoolX.R;

public class PopupMenus {

    /**
     * Inflates the menu resource into a popup anchored on view, then shows it and returns its Menu
     * through buildMenu.
     */
    public static Menu showPopupMenu(View view, int menu, final ItemSelectListener listener) {
        final Context context = view.getContext();
        PopupMenu popup = new PopupMenu(context, view);
        popup.inflate(menu);
        return buildMenu(popup, context, listener);
    }

    public static void showHistoryMenu(View view, final PagerAdapter adapter, final ItemSelectListener listener, final ItemSelectListener action) {
        // With no pages nothing is shown and neither listener is called.
        if (adapter.getCount() == 0) return;
        Context context = view.getContext();
        List<String> data = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++)
            data.add(adapter.getPageTitle(i).toString());
        final ListPopupWindow popup = new ListPopupWindow(context);
        HistoryAdapter historyAdapter = new HistoryAdapter(context, popup, data, view, adapter, listener, action);
        popup.setAnchorView(view);
        popup.setDropDownGravity(Gravity.LEFT);
        popup.setAdapter(historyAdapter);
        // Fills the available space and is modal, so it holds focus while open.
        popup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        popup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popup.setModal(true);
        popup.show();
    }

    private static Menu buildMenu(PopupMenu popup, Context context, final ItemSelectListener listener) {
        // The value "0" selects the left. Any other value, including the default "1", the right.
        final String pos = AppPrefs.getString(context, "menu_position", "1");
        popup.setGravity(pos.equals("0") ? Gravity.LEFT : Gravity.RIGHT);
        popup.setOnMenuItemClickListener(new PopupMenuItemListener(listener, context));
        popup.show();
        return popup.getMenu();
    }

    private static class HistoryAdapter extends BaseAdapter {

        /**
         * Keeps its own copy of the titles, so later changes to the caller's list do not change
         * the rows.
         */
        private List<String> items = new ArrayList<String>();
        private Context context;
        private ListPopupWindow menuPopup;
        private View anchor;
        private PagerAdapter data;
        private ItemSelectListener onSelect, onAction;

        public HistoryAdapter(Context context, ListPopupWindow popup, List<String> items, View anchor, PagerAdapter data, ItemSelectListener onSelect, ItemSelectListener onAction) {
            this.context = context;
            this.menuPopup = popup;
            this.items.clear();
            this.items.addAll(items);
            this.anchor = anchor;
            this.data = data;
            this.onSelect = onSelect;
            this.onAction = onAction;
        }

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            return getItemText(position);
        }

        public String getItemText(int position) {
            return items != null ? items.get(position) : null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HistoryViewHolder viewHolder;
            View view = convertView;
            if (view == null) {
                // A row is inflated only when no recycled view is given; the holder stored in the
                // tag avoids repeated findViewById calls.
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.history_item, null);
                viewHolder = new HistoryViewHolder();
                viewHolder.titleView = (TextView) view.findViewById(R.id.historyitemTextView1);
                viewHolder.subtitleView = (TextView) view.findViewById(R.id.historyitemTextView2);
                view.setTag(viewHolder);
            } else {
                viewHolder = (HistoryViewHolder) view.getTag();
            }
            viewHolder.position = position;
            String title = items.get(position);
            if (title != null) {
                // Highlight the entry of the currently shown page
                int active = EditorPagerAdapter.INSTANCE.getEditorPager().getCurrentItem();
                if (position == active) {
                    // The theme picks which highlight color is used.
                    view.setBackgroundColor(ColorUtils.getColor(context, AppPrefs.darkTheme ?
                      R.color.tvery_light_grey2 : R.color.tvery_light_grey));
                } else {
                    view.setBackgroundColor(Color.TRANSPARENT);
                }
                viewHolder.titleView.setText(title);
                viewHolder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppPrefs.textSize);
                viewHolder.subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppPrefs.textSize);
                // Listeners are created on each bind so a recycled row reports its new position.
                viewHolder.titleView.setOnClickListener(new ItemTextClickListener(position));
                viewHolder.subtitleView.setOnClickListener(new ItemActionClickListener(position));
            }
            return view;
        }

        static class HistoryViewHolder {
            public int position;
            public TextView titleView;
            public TextView subtitleView;
        }

        class ItemTextClickListener implements View.OnClickListener {

            private final int position;

            public void onClick(View view) {
                // The popup is dismissed before the callback runs.
                menuPopup.dismiss();
                onSelect.onSelect(context, position);
            }

            public ItemTextClickListener(int position) {
                this.position = position;
            }
        }

        class ItemActionClickListener implements View.OnClickListener {

            private final int position;

            public void onClick(View view) {
                // Same order as the title click, but it reports to the action listener.
                menuPopup.dismiss();
                onAction.onSelect(context, position);
            }

            public ItemActionClickListener(int position) {
                this.position = position;
            }
        }
    }

    static class PopupMenuItemListener implements PopupMenu.OnMenuItemClickListener {

        private final ItemSelectListener listener;
        private final Context context;

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Passes the menu item id as item, and returning true marks the click as handled.
            listener.onSelect(context, item.getItemId());
            return true;
        }

        public PopupMenuItemListener(ItemSelectListener listener, Context context) {
            this.listener = listener;
            this.context = context;
        }
    }

    /**
     * item is a menu item id for resource menus and a page position for the history popup.
     */
    public interface ItemSelectListener {
        void onSelect(Context context, int item);
    }
}
