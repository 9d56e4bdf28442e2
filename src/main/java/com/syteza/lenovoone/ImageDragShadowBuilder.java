/*
 * Builds the drag shadow for a media item. The constructor loads the item's image synchronously
 * into a drawable. The platform drag framework then asks for a square shadow size and a centred
 * touch point, and has the image drawn scaled into that square.
 */
package com.syteza.lenovoone;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.syteza.gallery.data.MediaItem;
import com.syteza.gallery.util.ThreadPool;

public class ImageDragShadowBuilder extends View.DragShadowBuilder {
    private static final int ICON_SCALE = 2;

    /**
     * Job context that never reports cancellation, so the image request run in the constructor is
     * never told to stop and executes on the calling thread.
     */
    private static ThreadPool.JobContext mLoadImageJobContext = new ThreadPool.JobContext() {

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public void setCancelListener(ThreadPool.CancelListener listener) {
        }

        @Override
        public boolean setMode(int mode) {
            return false;
        }
    };

    final Drawable mDrawable;

    final int mIconSize;

    public ImageDragShadowBuilder(MediaItem item, Resources resources) {
        mDrawable = new BitmapDrawable(resources,
                item.requestImage(3).run(mLoadImageJobContext));
        // The shadow side is twice the target size. For example, a target of 100 gives a 200 by
        // 200 shadow touched at (100, 100).
        mIconSize = MediaItem.getTargetSize(3) * ICON_SCALE;
    }

    @Override
    public void onProvideShadowMetrics(Point size, Point touch) {
        size.set(mIconSize, mIconSize);
        touch.set(mIconSize/2, mIconSize/2);
    }

    @Override
    public void onDrawShadow(Canvas canvas) {
        // Bounds are saved and restored so that drawing the shadow leaves the drawable's own
        // bounds unchanged.
        Rect oldBounds = mDrawable.copyBounds();
        mDrawable.setBounds(0, 0, mIconSize, mIconSize);
        mDrawable.draw(canvas);
        mDrawable.setBounds(oldBounds);
    }
}
