// Stand-in for the Meishe effect SDK's caption effect (not available here). It keeps the
// caption's text, layout, translation and scale, and reports the caption box in caption space
// (origin at the frame centre, y up); nothing is drawn.
package com.meicam.effect.sdk;

import android.graphics.PointF;

import com.meicam.sdk.NvsVideoResolution;

import java.util.ArrayList;
import java.util.List;

public class NvsVideoEffectCaption {
    private static final float DEFAULT_FONT_SIZE = 64f;

    private String mText = "";
    private int mTextAlignment;
    private boolean mVerticalLayout;
    private float mScaleX = 1f;
    private float mScaleY = 1f;
    private float mFontSize = DEFAULT_FONT_SIZE;
    private final PointF mTranslation = new PointF();

    public void setText(String text) {
        mText = text == null ? "" : text;
    }

    public void setVideoResolution(NvsVideoResolution resolution) {
        if (resolution != null && resolution.imageHeight > 0) {
            mFontSize = Math.min(resolution.imageWidth, resolution.imageHeight) / 16f;
        }
    }

    public int getTextAlignment() {
        return mTextAlignment;
    }

    public void setTextAlignment(int alignment) {
        mTextAlignment = alignment;
    }

    public void setVerticalLayout(boolean vertical) {
        mVerticalLayout = vertical;
    }

    public void setScaleX(float scaleX) {
        mScaleX = scaleX;
    }

    public void setScaleY(float scaleY) {
        mScaleY = scaleY;
    }

    public float getScaleX() {
        return mScaleX;
    }

    public float getScaleY() {
        return mScaleY;
    }

    /** Scales the caption by factor about anchor (caption space). */
    public void scaleCaption(float factor, PointF anchor) {
        mScaleX *= factor;
        mScaleY *= factor;
        mTranslation.x = anchor.x + (mTranslation.x - anchor.x) * factor;
        mTranslation.y = anchor.y + (mTranslation.y - anchor.y) * factor;
    }

    public void translateCaption(PointF offset) {
        mTranslation.offset(offset.x, offset.y);
    }

    public void setCaptionTranslation(PointF translation) {
        mTranslation.set(translation.x, translation.y);
    }

    public PointF getCaptionTranslation() {
        return new PointF(mTranslation.x, mTranslation.y);
    }

    /**
     * The four corners of the caption box: top-left, bottom-left, bottom-right, top-right.
     * Each character takes a square of the font size, along the line or down the column.
     */
    public List<PointF> getCaptionBoundingVertices(int boundingType) {
        int chars = Math.max(1, mText.length());
        float width = (mVerticalLayout ? 1 : chars) * mFontSize * mScaleX;
        float height = (mVerticalLayout ? chars : 1) * mFontSize * mScaleY;
        float left = mTranslation.x - width / 2;
        float right = mTranslation.x + width / 2;
        float top = mTranslation.y + height / 2;
        float bottom = mTranslation.y - height / 2;
        List<PointF> vertices = new ArrayList<>(4);
        vertices.add(new PointF(left, top));
        vertices.add(new PointF(left, bottom));
        vertices.add(new PointF(right, bottom));
        vertices.add(new PointF(right, top));
        return vertices;
    }
}
