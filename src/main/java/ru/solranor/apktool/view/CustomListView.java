/*
 * Adds one optional listener to ListView and calls it each time handleDataChanged has run.
 */
package ru.solranor.apktool.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView that tells a listener each time it has taken in a change of its adapter's data, so
 * the caller can scroll once the new rows exist. Subclasses set themselves up in initView, which
 * they call from their own constructors.
 */
public class CustomListView extends ListView {

    public interface OnHandleDataChangedListener {
        void onHandleDataChanged();
    }

    private OnHandleDataChangedListener handleDataChangedListener;

    public CustomListView(Context context) {
        super(context);
    }

    public CustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Empty here, and none of these constructors call it.
     */
    protected void initView(Context context) {
    }

    public void setHandleDataChangedListener(OnHandleDataChangedListener listener) {
        handleDataChangedListener = listener;
    }

    @Override
    protected void handleDataChanged() {
        // super runs first, so the listener sees the list after it has taken in the new data.
        super.handleDataChanged();
        if (handleDataChangedListener != null) {
            handleDataChangedListener.onHandleDataChanged();
        }
    }
}
