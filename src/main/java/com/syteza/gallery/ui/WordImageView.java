package com.syteza.gallery.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Placeholder art: an image button whose plain shape carries no word writes one over it, the string named as the
 * drawable it shows (its background or image, from the layout or set later), so the word follows the drawable that
 * the code picks for each state or page. It is at least as wide as its word.
 */
public class WordImageView extends ImageView {
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String mWord;

    public WordImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.WHITE);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(10 * getResources().getDisplayMetrics().scaledDensity);
        setWord(attrs.getAttributeResourceValue(ANDROID, "background",
                attrs.getAttributeResourceValue(ANDROID, "src", 0)));
    }

    @Override
    public void setBackgroundResource(int resid) {
        super.setBackgroundResource(resid);
        setWord(resid);
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        setWord(resId);
    }

    private void setWord(int drawable) {
        int id = drawable == 0 ? 0 : getResources().getIdentifier(
                getResources().getResourceEntryName(drawable), "string", getContext().getPackageName());
        mWord = id == 0 ? null : getResources().getString(id);
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mWord != null && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
            int width = (int) (mPaint.measureText(mWord) + mPaint.getTextSize() * 0.6f);
            if (width > getMeasuredWidth()) {
                setMeasuredDimension(resolveSize(width, widthMeasureSpec), getMeasuredHeight());
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mWord != null) {
            canvas.drawText(mWord, getWidth() / 2f,
                    (getHeight() - mPaint.ascent() - mPaint.descent()) / 2f, mPaint);
        }
    }
}
