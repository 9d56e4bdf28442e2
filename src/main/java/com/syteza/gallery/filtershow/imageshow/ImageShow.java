/*
 * A View that draws the editor's current image scaled to fit and centred, and turns touches into
 * either a comparison with the original or brush strokes. While attached it is registered with the
 * shared MasterImage, so each re-render invalidates it. During a brush stroke it draws a live path
 * in view coordinates and feeds normalised points to the draw representation. On release,
 * MasterImage re-renders and the real result replaces that path. Subclasses change what is shown
 * and whether comparison is allowed through the protected hooks.
 */
package com.syteza.gallery.filtershow.imageshow;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.syteza.gallery.filtershow.FilterShowActivity;
import com.syteza.gallery.filtershow.category.MainPanel;
import com.syteza.gallery.filtershow.controller.SizeChooserDraw;
import com.syteza.gallery.filtershow.controller.SizeChooserMosaic;
import com.syteza.gallery.filtershow.filters.FilterDrawRepresentation;

/**
 * Shows the edited image fitted in the view. While a brush panel is open, strokes drawn on it are
 * added to the brush; otherwise pressing the image shows the original for comparison.
 */
public class ImageShow extends View {
    /**
     * Half-transparent grey for the live path of a mosaic stroke, whose blocks appear only after
     * release.
     */
    private static final int MOSAIC_PREVIEW_COLOR = 0x80808080;

    private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mStrokePath = new Path();
    /**
     * Non-null only between press and release of a brush stroke; it also decides whether onDraw
     * paints the live path.
     */
    private FilterDrawRepresentation mStrokeRepresentation;
    private boolean mShowOriginal;

    public ImageShow(Context context) {
        super(context);
        setup();
    }

    public ImageShow(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    private void setup() {
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeCap(Paint.Cap.ROUND);
        mStrokePaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public Activity getActivity() {
        Context context = getContext();
        // Unwraps wrapper contexts until an Activity is found; if the chain ends in another kind
        // of context, the cast throws.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return (Activity) context;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        MasterImage.getImage().addObserver(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        detach();
        super.onDetachedFromWindow();
    }

    /**
     * The bitmap this view shows.
     */
    protected Bitmap getDisplayedImage() {
        MasterImage master = MasterImage.getImage();
        return mShowOriginal ? master.getOriginalBitmap() : master.getFilteredImage();
    }

    /**
     * Where the displayed bitmap is drawn: fitted and centred; null while there is none.
     */
    public RectF getImageBounds() {
        Bitmap bitmap = getDisplayedImage();
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return null;
        }
        // Fit scale: a 1280x960 bitmap in a 1080x1920 view uses min(0.84, 2.0), giving a 1080x810
        // image placed 555 pixels down.
        float scale = Math.min((float) getWidth() / bitmap.getWidth(),
                (float) getHeight() / bitmap.getHeight());
        float w = bitmap.getWidth() * scale;
        float h = bitmap.getHeight() * scale;
        float left = (getWidth() - w) / 2;
        float top = (getHeight() - h) / 2;
        return new RectF(left, top, left + w, top + h);
    }

    /**
     * Clears the live path and forgets the brush without touching the strokes already stored in
     * the representation.
     */
    public void resetParameter() {
        mShowOriginal = false;
        mStrokeRepresentation = null;
        mStrokePath.reset();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap bitmap = getDisplayedImage();
        RectF bounds = getImageBounds();
        if (bitmap == null || bounds == null) {
            return;
        }
        canvas.drawBitmap(bitmap, null, bounds, mBitmapPaint);
        if (mStrokeRepresentation != null) {
            canvas.drawPath(mStrokePath, mStrokePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        RectF bounds = getImageBounds();
        if (bounds == null) {
            return false;
        }
        MasterImage master = MasterImage.getImage();
        float x = event.getX();
        float y = event.getY();
        // Touch position as a fraction of the shown image; it falls outside 0 to 1 when the finger
        // is beyond the image.
        float nx = (x - bounds.left) / bounds.width();
        float ny = (y - bounds.top) / bounds.height();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                actionDown();
                boolean brushPanel = FilterShowActivity.mCurrentPanel == MainPanel.DRAW
                        || FilterShowActivity.mCurrentPanel == MainPanel.MOSAIC;
                if (brushPanel
                        && master.getCurrentFilterRepresentation() instanceof FilterDrawRepresentation) {
                    mStrokeRepresentation =
                            (FilterDrawRepresentation) master.getCurrentFilterRepresentation();
                    boolean mosaic = mStrokeRepresentation.getTypeCode()
                            == FilterDrawRepresentation.TYPE_MOSAIC;
                    // The width is in view pixels, stored as a fraction of the shown width so the
                    // stroke keeps its size on the preview. Index 20 at density 3 gives 60 pixels,
                    // which is 60/1080 of the width and about 71 pixels on a 1280 pixel preview.
                    float width = (mosaic ? SizeChooserMosaic.mIndex : SizeChooserDraw.mIndex)
                            * getResources().getDisplayMetrics().density;
                    mStrokePaint.setStrokeWidth(width);
                    mStrokePaint.setColor(mosaic ? MOSAIC_PREVIEW_COLOR
                            : mStrokeRepresentation.getCurrentColor());
                    mStrokePath.reset();
                    mStrokePath.moveTo(x, y);
                    mStrokeRepresentation.startStroke(nx, ny, width / bounds.width());
                } else if (enableComparison()) {
                    mShowOriginal = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mStrokeRepresentation != null) {
                    mStrokePath.lineTo(x, y);
                    mStrokeRepresentation.addStrokePoint(nx, ny);
                }
                break;
            case MotionEvent.ACTION_UP:
            // Cancel is handled like release, so an interrupted stroke is still kept and rendered.
            case MotionEvent.ACTION_CANCEL:
                actionUp();
                mShowOriginal = false;
                if (mStrokeRepresentation != null) {
                    mStrokeRepresentation.endStroke();
                    // Adds the representation if it is not yet applied, replacing another with the
                    // same key, then re-renders all edits and invalidates observers.
                    master.refreshCurrentFilterRepresentation(mStrokeRepresentation);
                    mStrokeRepresentation = null;
                    mStrokePath.reset();
                }
                break;
            default:
                break;
        }
        // Returning true claims the gesture so move and release events keep coming; with no image,
        // the earlier false declines it.
        invalidate();
        return true;
    }

    /**
     * Empty hooks that run on every press and release before the panel-specific handling.
     */
    void actionDown() {
    }

    void actionUp() {
    }

    /**
     * Whether pressing the image shows the original.
     */
    protected boolean enableComparison() {
        return true;
    }

    public void openUtilityPanel(LinearLayout menu) {
    }

    public boolean useUtilityPanel() {
        return false;
    }

    public void clearCaptionEffect() {
    }

    public void detach() {
        // Removing a view that is not registered does nothing, so detach can run again from both
        // destoryView and onDetachedFromWindow.
        MasterImage.getImage().removeObserver(this);
    }

    public void destoryView() {
        detach();
    }
}
