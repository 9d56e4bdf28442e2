// Stand-in for the glide-transformations crop transformation (its Glide 3 release is not
// served here): scales the bitmap to cover width x height, then crops it at the top, centre or
// bottom.
package jp.wasabeef.glide.transformations;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

public class CropTransformation extends BitmapTransformation {
    public enum CropType {
        TOP, CENTER, BOTTOM
    }

    private final int mWidth;
    private final int mHeight;
    private final CropType mCropType;

    public CropTransformation(Context context, int width, int height) {
        this(context, width, height, CropType.CENTER);
    }

    public CropTransformation(Context context, int width, int height, CropType cropType) {
        super(context);
        mWidth = width;
        mHeight = height;
        mCropType = cropType;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap source, int outWidth, int outHeight) {
        int width = mWidth > 0 ? mWidth : source.getWidth();
        int height = mHeight > 0 ? mHeight : source.getHeight();
        Bitmap.Config config = source.getConfig() != null ? source.getConfig() : Bitmap.Config.ARGB_8888;
        Bitmap result = pool.get(width, height, config);
        if (result == null) {
            result = Bitmap.createBitmap(width, height, config);
        }
        float scale = Math.max((float) width / source.getWidth(), (float) height / source.getHeight());
        float scaledWidth = scale * source.getWidth();
        float scaledHeight = scale * source.getHeight();
        float left = (width - scaledWidth) / 2;
        float top;
        switch (mCropType) {
            case TOP:
                top = 0;
                break;
            case BOTTOM:
                top = height - scaledHeight;
                break;
            default:
                top = (height - scaledHeight) / 2;
                break;
        }
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(source, null, new RectF(left, top, left + scaledWidth, top + scaledHeight),
                new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    @Override
    public String getId() {
        return "CropTransformation(width=" + mWidth + ", height=" + mHeight + ", cropType=" + mCropType + ")";
    }
}
