package com.syteza.gallery.ui.localtime;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.syteza.gallery.util.GalleryUtils;
import com.syteza.gallery.util.ThreadPool;
import com.syteza.gallery.util.ThreadPool.JobContext;

/**
 * Draws the time line's text bitmaps off the GL thread: the section label (title, count and
 * location) and the video duration shown on a slot.
 */
public class LocalTimeLabelMaker {
    /** Source type of a video duration label. */
    public static final int SOURCE_TYPE_DURATION = 3;

    private static final int BORDER_SIZE = 0;
    private static final int BORDER_SIZE2 = 16;

    // Status words of a location lookup that are not a place name.
    private static final String[] LOCATION_STATES = {"confirm", "execute", "waiting"};

    private final Context mContext;
    private LocalTimeAlbumSlotRenderer.LabelSpec mSpec;
    private int mLabelWidth;

    public LocalTimeLabelMaker(Context context, LocalTimeAlbumSlotRenderer.LabelSpec spec) {
        mContext = context;
        mSpec = spec;
    }

    public void setLabelSpec(LocalTimeAlbumSlotRenderer.LabelSpec spec) {
        mSpec = spec;
    }

    public synchronized void setLabelWidth(int width) {
        mLabelWidth = width;
    }

    private synchronized int getLabelWidth() {
        return mLabelWidth;
    }

    /** Space left around the title bitmap. */
    public static int getBorderSize() {
        return BORDER_SIZE;
    }

    /** Space kept between the location text and the screen edge. */
    public static int getBorderSize2() {
        return BORDER_SIZE2;
    }

    /**
     * Returns {title, count, location}. The title is the part of "name@latlong" before the '@';
     * count is null unless the spec shows counts; location is null unless the entry's time entry
     * has a place name. The place name is also kept in the label entry.
     */
    public ThreadPool.Job<Bitmap[]> requestLabel(final String title, final String count,
            final int sourceType, final LocalTimeAlbumViewModel viewModel,
            final LocalTimeAlbumSlidingWindow.TimeLabelEntry labelEntry) {
        final LocalTimeAlbumSlotRenderer.LabelSpec spec = mSpec;
        return new ThreadPool.Job<Bitmap[]>() {
            @Override
            public Bitmap[] run(JobContext jc) {
                String name = title == null ? "" : title;
                int at = name.indexOf('@');
                if (at >= 0) name = name.substring(0, at);

                Bitmap[] result = new Bitmap[3];
                result[0] = drawText(name, spec.titleFontSize, spec.titleColor, true,
                        maxTextWidth(spec));
                if (jc.isCancelled()) return null;
                if (spec.needLoadCount && count != null) {
                    result[1] = drawText(count, spec.countFontSize, spec.countColor, false, 0);
                }
                String location = null;
                if (labelEntry != null && labelEntry.timeEntry != null) {
                    location = labelEntry.timeEntry.locationInfo;
                    labelEntry.locationInfo = location;
                }
                if (isPlaceName(location)) {
                    int size = spec.locationFontSize > 0 ? spec.locationFontSize : spec.titleFontSize;
                    result[2] = drawText(location, size, spec.titleColor, false, maxTextWidth(spec));
                }
                return jc.isCancelled() ? null : result;
            }
        };
    }

    /** Returns {duration} for a video slot, as m:ss or h:mm:ss. */
    public ThreadPool.Job<Bitmap[]> requestLabel(final int durationSec, final int sourceType,
            final LocalTimeAlbumViewModel viewModel,
            final LocalTimeAlbumSlidingWindow.TimeLabelEntry labelEntry) {
        final LocalTimeAlbumSlotRenderer.LabelSpec spec = mSpec;
        return new ThreadPool.Job<Bitmap[]>() {
            @Override
            public Bitmap[] run(JobContext jc) {
                int size = viewModel == null || viewModel == LocalTimeAlbumViewModel.DAY
                        ? spec.durationFontSizeDay : spec.durationFontSizeMonth;
                String text = GalleryUtils.formatDuration(mContext, Math.max(0, durationSec));
                Bitmap bitmap = drawText(text, size, spec.durationFontColor, false, 0);
                return jc.isCancelled() ? null : new Bitmap[] {bitmap};
            }
        };
    }

    private int maxTextWidth(LocalTimeAlbumSlotRenderer.LabelSpec spec) {
        int width = getLabelWidth();
        return width > 0 ? width - spec.leftMargin - spec.titleRightMargin : 0;
    }

    private static boolean isPlaceName(String location) {
        if (location == null || location.trim().isEmpty()) return false;
        for (String state : LOCATION_STATES) {
            if (state.equals(location)) return false;
        }
        return true;
    }

    /** One line of text on a transparent bitmap; cut with an ellipsis past maxWidth (if > 0). */
    private static Bitmap drawText(String text, int fontSize, int color, boolean bold, int maxWidth) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(fontSize > 0 ? fontSize : 16);
        paint.setColor(color);
        if (bold) paint.setTypeface(Typeface.DEFAULT_BOLD);
        if (maxWidth > 0 && paint.measureText(text) > maxWidth) {
            text = android.text.TextUtils.ellipsize(text, paint, maxWidth,
                    android.text.TextUtils.TruncateAt.END).toString();
        }
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        int width = Math.max(1, (int) Math.ceil(paint.measureText(text)));
        int height = Math.max(1, metrics.bottom - metrics.top);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawText(text, 0, -metrics.top, paint);
        return bitmap;
    }
}
