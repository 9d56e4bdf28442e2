package com.syteza.gallery.filtershow.category;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * The horizontal scroller around a tool list, with over-scroll enabled.
 */
public class BouncyHScrollView extends HorizontalScrollView {
    public BouncyHScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOverScrollMode(OVER_SCROLL_ALWAYS);
        setHorizontalScrollBarEnabled(false);
    }
}
