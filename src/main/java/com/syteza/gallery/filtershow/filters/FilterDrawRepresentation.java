/*
 * Records finger strokes as lists of normalised points and replays them onto a copy of the image
 * when applied. A view calls startStroke, addStrokePoint and endStroke in that order. Each stroke
 * keeps the type code and colour current when it starts, so later changes leave it alone.
 * Rendering draws the strokes in the order they were made: colour strokes with their own paint,
 * and mosaic strokes through one shader built from a pixelated version of the input.
 */
package com.syteza.gallery.filtershow.filters;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Shader;

import com.syteza.gallery.filtershow.controller.ParameterColorDraw;
import com.syteza.gallery.filtershow.imageshow.MasterImage;

import java.util.ArrayList;
import java.util.List;

/**
 * Brush strokes over the image. The type code chosen when a stroke starts decides its brush:
 * TYPE_MOSAIC strokes show the image in blocks, TYPE_COLOR strokes paint the chosen colour.
 * Points and widths are fractions of the image width and height.
 */
public class FilterDrawRepresentation extends FilterRepresentation {
    public static final String KEY = "DRAW";
    public static final int TYPE_MOSAIC = 0;
    public static final int TYPE_COLOR = 3;
    public static final int DEFAULT_COLOR = 0xFFFFFFFF;
    /**
     * Side of a mosaic block, as a fraction of the image width.
     */
    private static final float MOSAIC_BLOCK = 1f / 50f;

    private static class Stroke {
        int type;
        int color;
        float width;
        final List<PointF> points = new ArrayList<>();
    }

    private final List<Stroke> mStrokes = new ArrayList<>();
    private final ParameterColorDraw mColorParameter = new ParameterColorDraw();
    /**
     * The stroke still receiving points; it is null between strokes, so points arriving after
     * endStroke are dropped.
     */
    private Stroke mCurrentStroke;

    public FilterDrawRepresentation(String name) {
        super(name, PRIORITY_DRAW);
    }

    @Override
    public String getFilterKey() {
        return KEY;
    }

    public ParameterColorDraw getColorParameter() {
        return mColorParameter;
    }

    /**
     * The colour of new colour strokes: the picked colour, or white after the picker was reset.
     */
    public int getCurrentColor() {
        // hsvos is a field of the shared MasterImage, and loading an image resets it to -1.
        return MasterImage.getImage().hsvos == -1 ? DEFAULT_COLOR : mColorParameter.getValue();
    }

    public void startStroke(float x, float y, float width) {
        mCurrentStroke = new Stroke();
        mCurrentStroke.type = getTypeCode();
        mCurrentStroke.color = getCurrentColor();
        mCurrentStroke.width = width;
        mCurrentStroke.points.add(new PointF(x, y));
        // The stroke joins the list at once, so apply renders it even before endStroke.
        mStrokes.add(mCurrentStroke);
    }

    public void addStrokePoint(float x, float y) {
        if (mCurrentStroke != null) {
            mCurrentStroke.points.add(new PointF(x, y));
        }
    }

    public void endStroke() {
        mCurrentStroke = null;
    }

    @Override
    public Bitmap apply(Bitmap bitmap, float scale) {
        if (mStrokes.isEmpty()) {
            return bitmap;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        Paint mosaicPaint = null;
        for (Stroke stroke : mStrokes) {
            Paint paint;
            if (stroke.type == TYPE_MOSAIC) {
                if (mosaicPaint == null) {
                    mosaicPaint = new Paint();
                    // The shader comes from the incoming bitmap, not from result, so mosaic
                    // strokes show blocks without the colour strokes drawn earlier in this loop.
                    mosaicPaint.setShader(new BitmapShader(pixelate(bitmap), Shader.TileMode.CLAMP,
                            Shader.TileMode.CLAMP));
                }
                paint = mosaicPaint;
            } else {
                paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(stroke.color);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            // Widths are fractions of the image width, with a floor of one pixel: 0.05 on a 1280
            // pixel image gives 64 pixels.
            paint.setStrokeWidth(Math.max(1f, stroke.width * w));
            Path path = new Path();
            PointF first = stroke.points.get(0);
            path.moveTo(first.x * w, first.y * h);
            for (PointF p : stroke.points) {
                path.lineTo(p.x * w, p.y * h);
            }
            if (stroke.points.size() == 1) {
                // A tap paints one dot.
                path.lineTo(first.x * w + 0.1f, first.y * h);
            }
            canvas.drawPath(path, paint);
        }
        return result;
    }

    /**
     * The image in square blocks of its average colours.
     */
    private static Bitmap pixelate(Bitmap bitmap) {
        // Shrinking with filtering averages each block, and enlarging without filtering repeats
        // each small pixel. A 1000 pixel wide image gets 20 pixel blocks, and very narrow ones
        // still get at least 2.
        int block = Math.max(2, Math.round(bitmap.getWidth() * MOSAIC_BLOCK));
        int smallW = Math.max(1, bitmap.getWidth() / block);
        int smallH = Math.max(1, bitmap.getHeight() / block);
        Bitmap small = Bitmap.createScaledBitmap(bitmap, smallW, smallH, true);
        return Bitmap.createScaledBitmap(small, bitmap.getWidth(), bitmap.getHeight(), false);
    }
}
