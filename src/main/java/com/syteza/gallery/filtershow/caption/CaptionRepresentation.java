/*
 * Holds one caption's state for the filter pipeline and renders it onto a bitmap. Callers set the
 * text, alignment, scale factor, anchor and timeline point through plain setters. apply reads the
 * caption effect from the AssetItem and maps that effect's bounding box from caption space into
 * the given bitmap using the bitmap centre and scale. It then paints white text with a black
 * shadow into a copy of the bitmap.
 */
package com.syteza.gallery.filtershow.caption;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;

import com.meicam.effect.sdk.NvsVideoEffectCaption;
import com.syteza.gallery.filtershow.caption.data.AssetItem;
import com.syteza.gallery.filtershow.filters.FilterRepresentation;

import java.util.List;

/**
 * A text caption placed on the image. Its position and size are those of its caption effect, in
 * caption space: pixels of MasterImage's high-res image, origin at the image centre, y up.
 */
public class CaptionRepresentation extends FilterRepresentation {
    /**
     * Supplies the caption effect whose box places this caption; when the item or its effect is
     * null, apply draws nothing.
     */
    private final AssetItem mAssetItem;
    private String mCaptionContent;
    private PointF mTimeLinePointF;
    private int mTextAlignment;
    /**
     * Kept for the caption's state; the drawn layout follows the effect's box.
     */
    private boolean mHorizontal = true;
    private float mScaleFactor;
    private PointF mAssetAnchor;

    public CaptionRepresentation(String name, String serializationName, AssetItem assetItem,
            String content) {
        super(name, PRIORITY_CAPTION);
        setSerializationName(serializationName);
        mAssetItem = assetItem;
        mCaptionContent = content;
    }

    /**
     * Several captions can be on the image together.
     */
    @Override
    public String getFilterKey() {
        return null;
    }

    public AssetItem getAssetItem() {
        return mAssetItem;
    }

    public String getCaptionContents() {
        return mCaptionContent;
    }

    public void setCaptionContent(String content) {
        mCaptionContent = content;
    }

    public PointF getmTimeLinePointF() {
        return mTimeLinePointF;
    }

    public void setmTimeLinePointF(PointF pointF) {
        mTimeLinePointF = pointF;
    }

    public void setCaptionTextAlignment(int alignment) {
        mTextAlignment = alignment;
    }

    public void setHorizontal(boolean horizontal) {
        mHorizontal = horizontal;
    }

    /**
     * 0 while the caption was never scaled.
     */
    public float getScaleFactor() {
        return mScaleFactor;
    }

    public void setScaleFactor(float scaleFactor) {
        mScaleFactor = scaleFactor;
    }

    public PointF getAssetAnchor() {
        return mAssetAnchor;
    }

    public void setAssetAnchor(PointF anchor) {
        mAssetAnchor = anchor;
    }

    /**
     * Draws the text inside its effect's box: one line aligned left, centre or right (0, 1, 2), or
     * one character per row when the box is taller than wide.
     */
    @Override
    public Bitmap apply(Bitmap bitmap, float scale) {
        // With no effect or no text, the input bitmap itself is returned, not a copy.
        NvsVideoEffectCaption effect = mAssetItem == null ? null : mAssetItem.getCaptionEffect();
        if (effect == null || mCaptionContent == null || mCaptionContent.isEmpty()) {
            return bitmap;
        }
        // Vertices 0 and 2 are used as opposite corners: 0 as top left and 2 as bottom right.
        List<PointF> box = effect.getCaptionBoundingVertices(2);
        float cx = bitmap.getWidth() / 2f;
        float cy = bitmap.getHeight() / 2f;
        // Caption x is added to the centre, while caption y is subtracted because caption space
        // points up and bitmap rows go down. Example: for a 1000x800 bitmap at scale 0.5, vertex
        // (200, 100) gives left 600 and top 350.
        float left = cx + box.get(0).x * scale;
        float top = cy - box.get(0).y * scale;
        float right = cx + box.get(2).x * scale;
        float bottom = cy - box.get(2).y * scale;
        int count = mCaptionContent.length();
        // A single character is always drawn horizontally; otherwise text goes vertical only when
        // the box is taller than it is wide.
        boolean vertical = count > 1 && (bottom - top) > (right - left);
        // Vertical text splits the height into equal rows, for example a 300 px box with 5
        // characters gives 60 px rows; horizontal text uses the full height.
        float charSize = vertical ? (bottom - top) / count : (bottom - top);

        // Drawing happens on a mutable ARGB_8888 copy, so the caller's bitmap is never painted on.
        Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        // The glyphs take 80% of the cell, and the shadow radius grows with the cell at one
        // sixteenth of its size.
        paint.setTextSize(charSize * 0.8f);
        paint.setShadowLayer(charSize / 16f, 0, 0, Color.BLACK);
        Rect bounds = new Rect();
        if (vertical) {
            paint.setTextAlign(Paint.Align.CENTER);
            for (int i = 0; i < count; i++) {
                String ch = mCaptionContent.substring(i, i + 1);
                paint.getTextBounds(ch, 0, 1, bounds);
                // Centres each glyph's bounds in its row. Example: a row of 60 px with bounds top
                // -40 and bottom 0 gives a baseline 50 px below the row top, so the glyph spans
                // 10..50 around the row middle at 30.
                canvas.drawText(ch, (left + right) / 2,
                        top + charSize * i + (charSize - bounds.top - bounds.bottom) / 2, paint);
            }
        } else {
            paint.getTextBounds(mCaptionContent, 0, count, bounds);
            float x;
            // Any alignment value other than 0 or 2, including 1, is drawn centred.
            switch (mTextAlignment) {
                case 0:
                    paint.setTextAlign(Paint.Align.LEFT);
                    x = left;
                    break;
                case 2:
                    paint.setTextAlign(Paint.Align.RIGHT);
                    x = right;
                    break;
                default:
                    paint.setTextAlign(Paint.Align.CENTER);
                    x = (left + right) / 2;
                    break;
            }
            // Uses the same bounds centring as the vertical rows, but across the whole box height.
            canvas.drawText(mCaptionContent, x, (top + bottom - bounds.top - bounds.bottom) / 2,
                    paint);
        }
        return result;
    }
}
