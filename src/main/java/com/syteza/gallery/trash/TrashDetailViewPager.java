package com.syteza.gallery.trash;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The pager of the trash detail screen (R.id.preview_viewpager in lenovo_trash_preview).
 */
public class TrashDetailViewPager extends ViewPager {

    public TrashDetailViewPager(Context context) {
        super(context);
    }

    public TrashDetailViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
