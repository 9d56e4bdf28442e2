/*
 * Builds a one-line label bitmap for an album-set slot inside a thread-pool job. requestLabel
 * wraps the title and count in an AlbumLabelJob. Its run method reads the label width set through
 * setLabelWidth, measures the count, ellipsizes the title into the space left, and draws both on a
 * transparent ARGB_8888 bitmap. The width is shared between the caller's thread and the pool
 * thread, so both sides lock on the maker.
 */
package com.syteza.gallery.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.text.TextUtils;

import com.syteza.gallery.R;
import com.syteza.gallery.util.ThreadPool;

/**
 * Makes the label bitmap of an album slot: the title, ellipsized to fit, followed by the count,
 * on one line of the label width over a transparent background.
 */
public class AlbumLabelMaker {
    private final Context mContext;
    private final TextPaint mTitlePaint;
    private final TextPaint mCountPaint;
    private final int mCountMargin;
    private int mLabelWidth;

    public AlbumLabelMaker(Context context, AlbumSetSlotRenderer.LabelSpec spec) {
        mContext = context;
        Resources res = context.getResources();
        mTitlePaint = newPaint(res.getDimensionPixelSize(R.dimen.albumset_title_font_size), spec.titleColor);
        mCountPaint = newPaint(res.getDimensionPixelSize(R.dimen.albumset_count_font_size), spec.countColor);
        mCountMargin = res.getDimensionPixelSize(R.dimen.album_page_number_count_margin);
    }

    private static TextPaint newPaint(int textSize, int color) {
        TextPaint paint = new TextPaint();
        paint.setTextSize(textSize);
        paint.setAntiAlias(true);
        paint.setColor(color);
        return paint;
    }

    /**
     * Synchronized so a job on the pool thread sees the latest width. A change affects only jobs
     * whose run starts afterwards.
     */
    public synchronized void setLabelWidth(int width) {
        mLabelWidth = width;
    }

    public ThreadPool.Job<Bitmap> requestLabel(String title, String count, int sourceType) {
        return new AlbumLabelJob(title, count);
    }

    private class AlbumLabelJob implements ThreadPool.Job<Bitmap> {
        private final String mTitle;
        private final String mCount;

        AlbumLabelJob(String title, String count) {
            // A null title or count becomes an empty string, so measuring and drawing never get
            // null and an empty count takes no room.
            mTitle = title == null ? "" : title;
            mCount = count == null ? "" : count;
        }

        @Override
        public Bitmap run(ThreadPool.JobContext jc) {
            int width;
            synchronized (AlbumLabelMaker.this) {
                width = mLabelWidth;
            }
            // While no width has been set (0), the label spans the display width.
            if (width <= 0) width = mContext.getResources().getDisplayMetrics().widthPixels;
            // Example: a count "12" measuring 20.3 px with a margin of 8 takes ceil(20.3) + 8 = 29
            // px, leaving 271 px of a 300 px label for the title. max(0, ...) keeps the title
            // width from going negative when the count alone is wider.
            int countWidth = mCount.isEmpty() ? 0 : (int) Math.ceil(mCountPaint.measureText(mCount)) + mCountMargin;
            String title = TextUtils.ellipsize(mTitle, mTitlePaint,
                    Math.max(0, width - countWidth), TextUtils.TruncateAt.END).toString();
            // getFontMetricsInt(null) gives each paint's line spacing and the taller one sets the
            // height. At least 1 px is used because a bitmap cannot be zero pixels high.
            int height = Math.max(mTitlePaint.getFontMetricsInt(null), mCountPaint.getFontMetricsInt(null));
            // Checked after measuring and before allocating, so a cancelled job allocates no
            // bitmap.
            if (jc.isCancelled()) return null;

            Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, height), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Placing the baseline at -ascent puts the tops of the glyphs at the bitmap's top
            // edge.
            canvas.drawText(title, 0, -mTitlePaint.getFontMetricsInt().ascent, mTitlePaint);
            if (countWidth > 0) {
                // The count starts right after the ellipsized title's actual width plus the
                // margin, not at the right edge.
                float x = mTitlePaint.measureText(title) + mCountMargin;
                canvas.drawText(mCount, x, -mCountPaint.getFontMetricsInt().ascent, mCountPaint);
            }
            return bitmap;
        }
    }
}
