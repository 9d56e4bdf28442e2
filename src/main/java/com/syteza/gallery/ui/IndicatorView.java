/*
 * Draws a row of page dots centred in the view, with one highlighted dot that follows the pager.
 * setCircleCount resets the highlight to the first page, while onPageChange and onScroll move it,
 * and onScroll can place it between dots. Each call redraws the view. Nothing is drawn for fewer
 * than two pages.
 */
package com.syteza.gallery.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The page dots under a CustomeViewPager: one dot per page, centred in the view, and a
 * highlighted dot that follows the pager as it scrolls.
 */
public class IndicatorView extends View {
    private static final int DOT_COLOR = 0x66000000;
    private static final int CURRENT_DOT_COLOR = 0xFF3D7EFF;
    private static final float RADIUS_DP = 3f;
    private static final float GAP_DP = 8f;

    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCurrentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;
    private final float mGap;
    private int mCircleCount;
    // Position of the highlighted dot, in pages (2.5 = half way from the third to the fourth).
    private float mPosition;

    public IndicatorView(Context context) {
        this(context, null);
    }

    public IndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Radius and gap are given in dp and converted to pixels once, so a density of 2 gives a 6
        // px radius and a 16 px gap.
        float density = context.getResources().getDisplayMetrics().density;
        mRadius = RADIUS_DP * density;
        mGap = GAP_DP * density;
        mDotPaint.setColor(DOT_COLOR);
        mCurrentPaint.setColor(CURRENT_DOT_COLOR);
    }

    public void setCircleCount(int count) {
        mCircleCount = Math.max(0, count);
        mPosition = 0;
        invalidate();
    }

    public void onPageChange(int position) {
        mPosition = position;
        invalidate();
    }

    public void onScroll(int position, float offset) {
        mPosition = position + offset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mCircleCount <= 1) return;
        float step = mRadius * 2 + mGap;
        // The row is count * step wide, minus the trailing gap. At density 1, three dots give step
        // 14 and width 34, so in a 100 px view the first centre is at 33 + 3 = 36.
        float startX = (getWidth() - (mCircleCount * step - mGap)) / 2f + mRadius;
        float cy = getHeight() / 2f;
        for (int i = 0; i < mCircleCount; i++) {
            canvas.drawCircle(startX + i * step, cy, mRadius, mDotPaint);
        }
        // The highlight is drawn last so it covers a dot; position 1.5 puts it half way between
        // the second and third centres.
        canvas.drawCircle(startX + mPosition * step, cy, mRadius, mCurrentPaint);
    }
}
