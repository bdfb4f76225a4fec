/*
 * Mirrors one node of the tree supplied by TreeCallbacks and keeps its value, depth and expansion
 * flag across refreshes. updateChildren walks the callbacks' tree downward and reuses child nodes
 * by index, so a node at the same place keeps its expanded state. collectVisible then lists the
 * visible descendants in depth-first order for the adapter.
 */
package ru.solranor.apktool.view;

import android.view.View;
import android.widget.ImageView;

import java.util.LinkedList;
import java.util.List;

public class TreeNode<T> {
    private final int level;
   
    private final List<TreeNode<T>> children;

    private T value;
    
    private FileTreeAdapter adapter;
    
    private boolean expanded;
    
    /**
     * Number of leading entries in children that are current; the list can hold more after the
     * tree shrinks, and those are kept for reuse.
     */
    private int childCount = 0;

    public TreeNode(int level, FileTreeAdapter adapter) {
        this(null, level, adapter);
    }

    public TreeNode(T value, int level, FileTreeAdapter adapter) {
        this.value = value;
        this.adapter = adapter;
        this.level = level;
        this.expanded = false;
        this.children = new LinkedList<TreeNode<T>>();
    }

    public T getValue() {
        return value;
    }

    public int getLevel() {
        return level;
    }

    public void handleClick(TreeCallbacks<T> callbacks, View view) {
        // Leaves, and every node outside tree mode, report the click; only a node with children in
        // tree mode toggles.
        if (childCount == 0 || !callbacks.isTreeMode()) {
            callbacks.onItemClick(value, view);
        } else {
            expanded = !expanded;
            adapter.rebuildRows();
        }
    }

    public void bindIcon(ImageView view, TreeCallbacks<T> callbacks, int pos) {
        if (!callbacks.isTreeMode()) {
            return;
        }
    }

    public void collectVisible(List<TreeNode<T>> list, TreeCallbacks<T> callbacks) {
        // collapsed nodes below the root hide their children in tree mode
        if (!expanded && callbacks.isTreeMode() && level >= 0) {
            return;
        }
        final List<TreeNode<T>> childList = children;
        // Stops at childCount, so nodes kept from a larger earlier tree are not listed.
        for (int childIdx = 0, end = childCount; childIdx < end; childIdx++) {
            TreeNode<T> child = childList.get(childIdx);
            list.add(child);
            child.collectVisible(list, callbacks);
        }
    }

    private TreeNode<T> getChild(int idx) {
        TreeNode<T> child;
        // Grows the list one node at a time, which works because updateChildren asks for indices
        // in order from 0.
        if (idx >= children.size()) {
            children.add(child = new TreeNode<T>(level + 1, adapter));
        } else {
            child = children.get(idx);
        }
        return child;
    }

    public void updateChildren(T value, TreeCallbacks<T> callbacks) {
        this.value = value;
        int newCount = callbacks.getChildCount(value);
        for (int i = 0; i < newCount; i++) {
            getChild(i).updateChildren(callbacks.getChild(value, i), callbacks);
        }
        childCount = newCount;
    }
}
