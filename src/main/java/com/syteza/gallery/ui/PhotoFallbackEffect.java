package com.syteza.gallery.ui;

import android.graphics.Rect;
import android.view.animation.DecelerateInterpolator;

import com.syteza.gallery.anim.Animation;
import com.syteza.gallery.data.Path;
import com.syteza.gallery.glrenderer.GLCanvas;
import com.syteza.gallery.glrenderer.Texture;

/**
 * The way back from a full-screen photo to its grid: the photo's texture shrinks from where it
 * was shown to its slot. While it runs, the grid's renderer skips that slot (acceptSlot).
 */
public class PhotoFallbackEffect extends Animation {
    private static final int ANIMATION_DURATION = 300;

    public interface PositionProvider {
        public Rect getPosition(int index);

        public int getItemIndex(Path path);
    }

    private final Path mPath;
    private final Rect mSource;
    private final Texture mTexture;
    private PositionProvider mPositionProvider;
    private int mIndex = -1;
    private float mProgress;

    public PhotoFallbackEffect(Path path, Rect source, Texture texture) {
        mPath = path;
        mSource = new Rect(source);
        mTexture = texture;
        setDuration(ANIMATION_DURATION);
        setInterpolator(new DecelerateInterpolator(2));
    }

    public void setPositionProvider(PositionProvider provider) {
        mPositionProvider = provider;
        mIndex = provider == null ? -1 : provider.getItemIndex(mPath);
    }

    /** Draws one frame; returns whether more frames are needed. */
    public boolean draw(GLCanvas canvas) {
        boolean more = calculate(AnimationTime.get());
        if (mPositionProvider == null || mIndex < 0) return more;
        Rect target = mPositionProvider.getPosition(mIndex);
        if (target == null) return more;
        float p = mProgress;
        int left = Math.round(mSource.left + (target.left - mSource.left) * p);
        int top = Math.round(mSource.top + (target.top - mSource.top) * p);
        int right = Math.round(mSource.right + (target.right - mSource.right) * p);
        int bottom = Math.round(mSource.bottom + (target.bottom - mSource.bottom) * p);
        mTexture.draw(canvas, left, top, right - left, bottom - top);
        return more;
    }

    @Override
    protected void onCalculate(float progress) {
        mProgress = progress;
    }

    /** The grid draws every slot but the one the photo falls back to. */
    public boolean acceptSlot(int index) {
        return index != mIndex;
    }
}
