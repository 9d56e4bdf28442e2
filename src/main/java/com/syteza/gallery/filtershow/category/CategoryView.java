/*
 * Draws one tool-list entry through IconView and passes taps and deletes to the adapter that bound
 * it. setAction must run before the view is useful: it links entry and view both ways, so the
 * adapter can match the entry's getView() against this view to decide selection. It also loads the
 * entry's cached icon.
 */
package com.syteza.gallery.filtershow.category;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.syteza.gallery.R;

/**
 * The view of one list entry: its icon and name, framed while selected. Tapping it applies the
 * entry.
 */
public class CategoryView extends IconView implements View.OnClickListener, SwipableView {
    private final Paint mSelectPaint = new Paint();
    private Action mAction;
    private CategoryAdapter mAdapter;

    public CategoryView(Context context) {
        super(context);
        setOnClickListener(this);
        mSelectPaint.setStyle(Paint.Style.STROKE);
        mSelectPaint.setStrokeWidth(6);
        mSelectPaint.setColor(context.getResources().getColor(R.color.filter_type_selected));
    }

    public void setAction(Action action, CategoryAdapter adapter) {
        mAction = action;
        mAdapter = adapter;
        // The back-link lets CategoryAdapter.isSelected and its scroll-to-entry step find this
        // view.
        action.setView(this);
        setText(action.getName());
        setBitmap(action.getIcon(getResources().getDimensionPixelSize(R.dimen.icon_view_size)));
        invalidate();
    }

    @Override
    public void onClick(View view) {
        if (mAdapter != null && mAction != null) {
            mAdapter.onItemClick(mAction);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The frame is inset by half the 6-pixel stroke, 3 pixels, so the whole line stays inside
        // the view.
        if (mAdapter != null && mAdapter.isSelected(this)) {
            canvas.drawRect(3, 3, getWidth() - 3, getHeight() - 3, mSelectPaint);
        }
    }

    /**
     * Removes this entry from its list.
     */
    @Override
    public void delete() {
        if (mAdapter != null && mAction != null) {
            // ArrayAdapter.remove notifies observers by default, so a CategoryTrack showing this
            // adapter rebuilds without this entry.
            mAdapter.remove(mAction);
        }
    }
}
