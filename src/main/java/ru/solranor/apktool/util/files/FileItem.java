/*
 * Holds one file or directory entry as a path string, along with a range, size, total, index and
 * selection, flag and lock states that callers set. It derives a display name and a parent path
 * from the stored strings. The original path is fixed at construction, while the path and parent
 * URL can change later; the hash follows the current path.
 */
package ru.solranor.apktool.util.files;

import java.io.File;

public class FileItem {
    
    private long size, start, end, total;
    private int index;
    private String path, parentUrl, originalPath;
    private File file;
    private boolean selected, flagged, locked;
    
    /**
     * All three path fields start equal to the url, so by default the parent is derived from the
     * item's own path; size and index stay 0.
     */
    public FileItem(String url) {
        path = url;
        originalPath = url;
        parentUrl = url;
        start = 0;
        end = 0;
        total = 0;
        file = null;
        selected = false;
        flagged = false;
        locked = false;
    }
    
    public void setRange(long start, long end) {
        this.start = start;
        this.end = end;
    }
    
    public void setIndex(int index) {
        this.index = index;
    }
    
    public void setTotal(long total) {
        this.total = total;
    }
    
    public void setSize(long size) {
        this.size = size;
    }
    
    public void setSelected(boolean s) {
        selected = s;
    }
    
    public void setParentUrl(String url) {
        parentUrl = url;
    }
    
    public void setPath(String path) {
        this.path = path;
    }
    
    /**
     * A non-null file is stored only if it is an existing regular file, so a directory or missing
     * path keeps the previous value; null clears the field.
     */
    public void setFile(File file) {
        if (file != null) {
            if (file.isFile()) {
                this.file = file;
            }
        } else {
            this.file = file;
        }
    }
    
    public long getStart() {
        return start;
    }
    
    public long getEnd() {
        return end;
    }
    
    public long getTotal() {
        return total;
    }
    
    public long getSize() {
        return size;
    }
    
    public int getIndex() {
        return index;
    }
    
    public File getFile() {
        return file;
    }
    
    public boolean isSelected() {
        return selected;
    }
    
    public boolean isLocked() {
        return locked;
    }
    
    public String getPath() {
        return path;
    }
    
    public String getOriginalPath() {
        return originalPath;
    }
    
    public void setFlagged(boolean flg) {
        flagged = flg;
    }
    
    public void setLocked(boolean flg) {
        locked = flg;
    }
    
    public boolean isFlagged() {
        return flagged;
    }
    
    /**
     * Unselected items keep the text after the last slash, so "a/b/" gives "". Selected items drop
     * one trailing slash and take the last segment, so "a/b/" gives "b". A path with no slash is
     * returned whole.
     */
    public String getName() {
        String url = path;
        int pos = url.lastIndexOf("/");
        if (pos != -1) {
            if (!selected) {
                url = url.substring(pos + 1);
            } else {
                if (url.endsWith("/")) {
                    url = url.substring(0, pos);
                }
                String[] m = url.split("/");
                url = m[m.length - 1];
            }
        }
        return url;
    }
    
    /**
     * Drops one trailing slash, then keeps everything up to and including the previous slash:
     * "x/y/z/" gives "x/y/", and "name" gives "".
     */
    public String getParentUrl() {
        String url = parentUrl;
        if (url.endsWith("/")) {
            url = url.substring(0, url.lastIndexOf("/"));
        }
        int pos = url.lastIndexOf("/");
        return (pos == -1) ? "" : url.substring(0, pos + 1);
    }
    
    /**
     * Because the path can be changed with setPath, changing it also changes the hash.
     */
    @Override
    public int hashCode() {
        return path.hashCode();
    }
    
}
