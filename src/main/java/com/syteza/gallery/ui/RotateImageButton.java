package com.syteza.gallery.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.syteza.gallery.selfwidget.RotateImageView;

/**
 * A clickable RotateImageView: a button whose icon stays upright as the device turns.
 */
public class RotateImageButton extends RotateImageView {

    public RotateImageButton(Context context) {
        super(context);
        setClickable(true);
    }

    public RotateImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }
}
