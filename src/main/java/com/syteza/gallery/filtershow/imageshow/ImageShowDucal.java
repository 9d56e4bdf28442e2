package com.syteza.gallery.filtershow.imageshow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.syteza.gallery.filtershow.FocusActivity;

/**
 * The depth photo of FocusActivity. A tap sets the focus point, in pixels of the original image.
 */
public class ImageShowDucal extends ImageShow {
    private volatile Rect mOriginalBounds;

    public ImageShowDucal(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The upright size of the original image; may be called off the UI thread.
     */
    public void setOriginalBounds(Rect bounds) {
        mOriginalBounds = bounds;
        postInvalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // This view shows FocusActivity's photo, not the editor's image.
        detach();
    }

    @Override
    protected Bitmap getDisplayedImage() {
        return ((FocusActivity) getActivity()).getThumbnailBitmap();
    }

    @Override
    protected boolean enableComparison() {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        RectF bounds = getImageBounds();
        Rect original = mOriginalBounds;
        if (bounds == null || original == null) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP
                && bounds.contains(event.getX(), event.getY())) {
            float scale = original.width() / bounds.width();
            float[] point = {(event.getX() - bounds.left) * scale, (event.getY() - bounds.top) * scale};
            float[] center = {original.centerX(), original.centerY()};
            ((FocusActivity) getActivity()).updateTouchPoint(point, center);
        }
        return true;
    }
}
