/*
 * Feeds a ListView with a tree flattened into rows, each row indented by its depth. A
 * TreeCallbacks object supplies the root value, child counts, child values and the row binding.
 * setCallbacks must run before the list asks for counts or views, since those paths call into it.
 * A hidden root TreeNode mirrors the tree and collects the visible nodes into rows. A row click
 * goes back to its node, which either reports the click or toggles expansion and asks for a
 * rebuild.
 */
package ru.solranor.apktool.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.List;

import ru.solranor.apktool.util.AppPrefs;
import ru.solranor.apktool.util.StringUtils;
import ru.solranor.apktoolX.R;

public class FileTreeAdapter<T> extends BaseAdapter implements AdapterView.OnItemClickListener {
    private Context context;

    /**
     * Deepest level among the visible rows, recomputed on every rebuild.
     */
    private int maxIndent = 0;

    private final float indentWidth;
    private final List<TreeNode<T>> rows;
    private final TreeNode<T> rootNode;

    private TreeCallbacks<T> callbacks;

    private Typeface iconTypeface;

    public FileTreeAdapter(Context context) {
        this.context = context;

        // Falls back to the default typeface when the icon font asset cannot be loaded.
        try {
            iconTypeface = Typeface.createFromAsset(context.getAssets(), "icofont.ttf");
        } catch (Exception e) {
            iconTypeface = Typeface.DEFAULT;
        }
        indentWidth = StringUtils.dpToPx(context, 32);
        rows = new LinkedList<TreeNode<T>>();
        // Level -1 makes the root's children level 0, so top-level rows get no indent padding.
        rootNode = new TreeNode<T>(-1, this);
    }

    public void setCallbacks(TreeCallbacks<T> callbacks) {
        this.callbacks = callbacks;
        // The callbacks get their back-reference first, then the tree is read from them and
        // flattened.
        callbacks.setAdapter(this);
        rootNode.updateChildren(callbacks.getRoot(), callbacks);
        rebuildRows();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions map straight into rows, which matches the list as long as rows only changes
        // through rebuildRows.
        rows.get(position).handleClick(callbacks, view);
    }

    @Override
    public void notifyDataSetChanged() {
        // Re-reads the whole tree; child nodes are reused by index, so their expanded state
        // carries over.
        rootNode.updateChildren(callbacks.getRoot(), callbacks);
        rebuildRows();
    }

    public void rebuildRows() {
        rows.clear();
        rootNode.collectVisible(rows, callbacks);
        int mi = 0;
        for (TreeNode<T> node: rows) {
            mi = Math.max(mi, node.getLevel());
        }
        maxIndent = mi;
        // Must call the base method, because this class's override re-reads the tree and would
        // recurse back here.
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they are not stable across rebuilds.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TreeNode<T> node = rows.get(position);
        T value = node.getValue();
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                R.layout.files_entry,
                parent,
                false);
            holder = new ViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.name);
            holder.detailsView = (TextView) convertView
                .findViewById(R.id.details);
            holder.iconView = (ImageView) convertView
                .findViewById(R.id.icon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.position = position;

        holder.detailsView.setTypeface(iconTypeface);
        // Each tag names the row it is bound to, e.g. row 5 gets "t_icon_5"; rebinding a recycled
        // view overwrites it.
        holder.iconView.setTag(new StringBuffer().append("t_icon_").append(position).toString());

        holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppPrefs.fontSize);
        holder.nameView.setTag(new StringBuffer().append("t_name_").append(position).toString());

        holder.detailsView.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppPrefs.smallFontSize());
        holder.detailsView.setTag(new StringBuffer().append("t_details_").append(position).toString());
        node.bindIcon(holder.iconView, callbacks, position);

        final float iw = indentWidth;
        // Left padding is level times 32dp in pixels, e.g. level 2 gives 64dp.
        convertView.setPadding((int)(node.getLevel() * iw), 0, 0, 0);
        callbacks.bindView(holder.nameView, holder.detailsView, holder.iconView, value);
        return convertView;
    }

    private class ViewHolder {

        public int position;

        public TextView nameView;

        public TextView detailsView;

        public ImageView iconView;
    }
}
