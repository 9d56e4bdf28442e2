package com.syteza.gallery.ui;

import android.content.Context;

import com.syteza.gallery.data.Path;
import com.syteza.gallery.glrenderer.GLCanvas;

/**
 * What AlbumAddSlotRenderer and AlbumSetSlotRenderer share: the pressed slot, its pressed-up
 * frame once the finger lifts, and the highlighted item.
 */
abstract class PressedSlotRenderer extends AbstractSlotRenderer {
    private static final int RENDER_MORE_FRAME = 2;

    private final GLView mSlotView;
    private int mPressedIndex = -1;
    private boolean mAnimatePressedUp;
    private Path mHighlightItemPath = null;

    PressedSlotRenderer(Context context, GLView slotView) {
        super(context);
        mSlotView = slotView;
    }

    public void setPressedIndex(int index) {
        if (mPressedIndex == index) return;
        mPressedIndex = index;
        mSlotView.invalidate();
    }

    public void setPressedUp() {
        if (mPressedIndex == -1) return;
        mAnimatePressedUp = true;
        mSlotView.invalidate();
    }

    public void setHighlightItemPath(Path path) {
        if (mHighlightItemPath == path) return;
        mHighlightItemPath = path;
        mSlotView.invalidate();
    }

    /**
     * Draws the pressed or pressed-up frame on the pressed slot, or the highlight frame on the
     * highlighted item's slot; asks for more frames while the pressed-up frame plays.
     */
    protected int renderPressed(GLCanvas canvas, int index, Path path, int width, int height) {
        int renderRequestFlags = 0;
        if (mPressedIndex == index) {
            if (mAnimatePressedUp) {
                drawPressedUpFrame(canvas, width, height);
                if (isPressedUpFrameFinished()) {
                    mAnimatePressedUp = false;
                    mPressedIndex = -1;
                }
                renderRequestFlags |= RENDER_MORE_FRAME;
            } else {
                drawPressedFrame(canvas, width, height);
            }
        } else if (path != null && mHighlightItemPath == path) {
            drawSelectedFrame(canvas, width, height);
        }
        return renderRequestFlags;
    }
}
