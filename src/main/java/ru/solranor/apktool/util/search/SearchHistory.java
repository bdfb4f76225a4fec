/*
 * Keeps a persistent list of past search strings in a private SharedPreferences file and shows
 * them in a popup under a search field. Entries live under the keys item_0 upward, oldest first.
 * The write methods keep those keys packed from 0 with no gaps, because addItem takes list
 * positions from getItems as key numbers. The popup lists entries newest first; tapping one fills
 * the field and raises the keyboard, and tapping its second view deletes it from storage and from
 * the popup.
 */
package ru.solranor.apktool.util.search;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.ListPopupWindow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.solranor.apktool.util.Messages;
import ru.solranor.apktoolX.R;

public class SearchHistory {
	private Context context;
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	private InputMethodManager imm;
	/**
	 * Capacity of the history and also the number of keys scanned, so an entry stored under
	 * item_70 or above is never read.
	 */
	private int maxItems = 70;
	private ImageView clearButton;

	public SearchHistory(Context context) {
		this(context, "search_history_", "global");
	}

	public SearchHistory(Context context, String category) {
    	this(context, "search_history_", category);
	}

	/**
	 * Each category gets its own preference file named prefFileName + category, for example
	 * search_history_global from the one-argument constructor. One Editor is created here and
	 * reused by every write.
	 */
	public SearchHistory(Context context, String prefFileName, String category) {
		this.context = context;
		imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		prefs = context.getSharedPreferences(prefFileName + category, Context.MODE_PRIVATE);
		editor = prefs.edit();
	}

	/**
	 * Looks at every entry in the preference file, not only the item_ keys.
	 */
	public boolean isEmpty() {
		Map<String, ?> all = prefs.getAll();
 		return all == null || all.isEmpty();
	}

	/**
	 * Scans item_0 to item_69 in order and skips missing keys, so the list is oldest first and
	 * never holds null.
	 */
	public synchronized List<String> getItems() {
		List<String> items = new ArrayList<>();
		for (int i = 0; i < maxItems; i++) {
			String item = prefs.getString("item_" + i, null);
			if (item != null) items.add(item);
		}
		return items;
	}

	public List<String> getPaths() {
		return getItems();
	}

	/**
	 * Like getItems, but keeps each entry's key number, in ascending order.
	 */
	public synchronized Map<Integer, String> getItemMap() {
		Map<Integer, String> items = new LinkedHashMap<>();
		for (int i = 0; i < maxItems; i++) {
			String item = prefs.getString("item_" + i, null);
			if (item != null) items.put(new Integer(i), item);
		}
		return items;
	}

	/**
	 * Stores item as the newest entry, moving an existing copy to the end instead of adding a
	 * duplicate: with [a, b, c], adding a shifts b and c down one key and writes a at item_2,
	 * giving [b, c, a]. Returns false for text Messages.isEmpty rejects, otherwise the commit
	 * result.
	 */
	public synchronized boolean addItem(String item) {
		if (Messages.isEmpty(item)) return false;
		List<String> items = getItems();
		int size = items.size();
		if (items.contains(item)) {
			boolean reached = false;
			// Keys before the match keep their values; from the match on, each key takes the next
			// item, which closes the gap left by the moved entry.
			for (int i = 0; i < size - 1; i++) {
				if (items.get(i).equals(item)) reached = true;
				if (reached) {
					editor.putString("item_" + i, items.get(i + 1));
				}
			}
			editor.putString("item_" + (size - 1), item);
			return editor.commit();
		} else if (size >= maxItems) {
			editor.putString("item_" + (maxItems - 1), item);
			for (int i = 0; i < maxItems - 1; i++)
				editor.putString("item_" + i, items.get(i + 1));
			return editor.commit();
		} else {
			// Writing at key size works because the keys are packed from 0, so size is the first
			// free key.
			editor.putString("item_" + size, item);
			return editor.commit();
		}
	}

    /**
     * Positions are raw key numbers; if either key is empty nothing is written and false is
     * returned.
     */
    public synchronized boolean swapItems(int pos1, int pos2) {
        String item1 = prefs.getString("item_" + pos1, null);
        String item2 = prefs.getString("item_" + pos2, null);
        return item1 == null || item2 == null ? false : editor.putString("item_" + pos1, item2).putString("item_" + pos2, item1).commit();
	}

	/**
	 * Removes one occurrence and rewrites the rest packed from item_0. The clear() call empties
	 * the file before the puts take effect, since an Editor applies clear first on commit.
	 */
	public synchronized boolean removeItem(String item) {
		List<String> items = getItems();
		if (!items.isEmpty() && items.contains(item)) {            
			items.remove(item);
			editor.clear();
			for (int i = 0; i < items.size(); i++)
				editor.putString("item_" + i, items.get(i));
			return editor.commit();
		}
		return false;
	}

	public boolean clear() {
		return editor.clear().commit();
	}

	/**
	 * Remembers imgSearch so it can be hidden when the last entry is deleted from the popup. The
	 * list is reversed so the newest entry appears first; with no history, no popup is shown.
	 */
	public void showHistoryPopup(final ImageView imgSearch, final EditText edSearch) {
		clearButton = imgSearch;
		List<String> items = getItems();
		if (!items.isEmpty()) {
			Collections.reverse(items);
			ListPopupWindow popup = new ListPopupWindow(context);
			popup.setAdapter(new HistoryAdapter(popup, items, edSearch));
			popup.setAnchorView(edSearch);
			popup.setModal(true);
			popup.show();
		}
	}

	/**
	 * Backs the popup with its own reversed copy of the list and edits that copy on deletion, so
	 * the popup does not have to reread storage.
	 */
	private class HistoryAdapter extends BaseAdapter {
		private List<String> items = null;
		private ListPopupWindow popup;
		private EditText edit;
  
        public HistoryAdapter(ListPopupWindow popup, List<String> items, EditText edSearch) {
			this.popup = popup;
			this.items = items;
			edit = edSearch;
        }
  
        public int getCount() {
			return items != null ? items.size() : 0;
        }
  
        public Object getItem(int position) {
            return getItemString(position);
        }
  
        public long getItemId(int position) {
            return position;
        }

		public String getItemString(int position) {
			return items != null ? items.get(position): null;
		}

        /**
         * Rows are recycled through the ViewHolder kept in the view tag, so both click listeners
         * are replaced on every bind to point at the row's current text.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.history_item, null);
				holder = new ViewHolder();
				holder.titleView = (TextView) convertView.findViewById(R.id.historyitemTextView1);
				holder.subtitleView = (TextView) convertView.findViewById(R.id.historyitemTextView2);
				convertView.setTag(holder);
                
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.position = position;
			final String item = items.get(position);
			if (item != null) {
				holder.titleView.setText(item);
				holder.titleView.setOnClickListener(new ItemClickListener(item));
				holder.subtitleView.setOnClickListener(new RemoveClickListener(item));
			}
			return convertView;
        }

		class ItemClickListener implements View.OnClickListener {
			private final String text;

			ItemClickListener(String text) {
				this.text = text;
			}

			/**
			 * Closes the popup, fills the field with the chosen text, focuses it and puts the
			 * caret at the end.
			 */
			public void onClick(View v) {
				popup.dismiss();
				edit.setText(text);
				edit.requestFocus();
				edit.setSelection(text.length());
				class ShowKeyboardRunnable implements Runnable {
					@Override
					public void run() {
						imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
					}
				}
				// The keyboard request is posted 100 ms later, on a Handler bound to the calling
				// thread's looper, rather than made at once.
				new Handler().postDelayed(new ShowKeyboardRunnable(), 100);
			}
		}

		class RemoveClickListener implements View.OnClickListener {
			private final String text;

			RemoveClickListener(String text) {
				this.text = text;
			}

			/**
			 * Deletes the text from storage and from this adapter's list. An emptied list closes
			 * the popup and hides the clear button; otherwise the rows are redrawn.
			 */
			public void onClick(View v) {
				removeItem(text);
				items.remove(text);
				if (items.isEmpty()) {
					popup.dismiss();
					clearButton.setVisibility(View.GONE);
				} else {
					notifyDataSetChanged();
				}
			}
		}
    }

	private class ViewHolder {
		public TextView titleView;
		public TextView subtitleView;
		public int position;
	}
}
