/*
 * Lays out a tool list as a plain row rather than a recycling list: fillContent clears the row and
 * asks the current adapter for a fresh view of each entry, sized by the category dimensions.
 * setAdapter registers one shared observer per adapter and remembers it in mObserved so no adapter
 * is registered twice. A change to any observed adapter rebuilds the row from whichever adapter is
 * current.
 */
package com.syteza.gallery.filtershow.category;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.syteza.gallery.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A row holding one view per entry of its adapter, rebuilt when the adapter's data changes.
 */
public class CategoryTrack extends LinearLayout {
    private CategoryAdapter mAdapter;
    /**
     * Adapters already carrying mDataSetObserver; registering the same observer twice with one
     * adapter would throw an IllegalStateException.
     */
    private final List<CategoryAdapter> mObserved = new ArrayList<>();
    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Rebuilds from mAdapter, the adapter now shown, which need not be the one that
            // changed.
            fillContent();
        }

        @Override
        public void onInvalidated() {
            fillContent();
        }
    };

    public CategoryTrack(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows adapter and follows its changes.
     */
    public void setAdapter(CategoryAdapter adapter) {
        if (adapter != null && !mObserved.contains(adapter)) {
            adapter.registerDataSetObserver(mDataSetObserver);
            mObserved.add(adapter);
        }
        setNewAdapter(adapter);
    }

    /**
     * Shows adapter, which keeps whatever observation setAdapter gave it.
     */
    public void setNewAdapter(CategoryAdapter adapter) {
        mAdapter = adapter;
        fillContent();
    }

    public void unRegisterDataObserver(CategoryAdapter adapter) {
        // Only an adapter registered by setAdapter is unregistered, because unregistering an
        // observer an adapter never had would throw.
        if (mObserved.remove(adapter)) {
            adapter.unregisterDataSetObserver(mDataSetObserver);
        }
    }

    private void fillContent() {
        // Views are rebuilt rather than reused: getView is passed null, so each entry gets a new
        // CategoryView.
        removeAllViews();
        if (mAdapter == null) {
            return;
        }
        int width = getResources().getDimensionPixelSize(R.dimen.category_view_width);
        int height = getResources().getDimensionPixelSize(R.dimen.categorytrack_height);
        for (int i = 0; i < mAdapter.getCount(); i++) {
            addView(mAdapter.getView(i, null, this), new LayoutParams(width, height));
        }
    }
}
