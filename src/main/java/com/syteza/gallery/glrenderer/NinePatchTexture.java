package com.syteza.gallery.glrenderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A nine-patch resource drawn in three columns and three rows: the corners keep their size and
 * the middle parts (the first stretch range of each axis) stretch. getPaddings gives the content
 * paddings of the nine-patch.
 */
public class NinePatchTexture extends ResourceTexture {
    private final Rect mPaddings = new Rect();
    // Start and end of the stretched range on each axis, in bitmap pixels.
    private int mStretchLeft, mStretchRight, mStretchTop, mStretchBottom;

    public NinePatchTexture(Context context, int resId) {
        super(context, resId);
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        int w = bitmap != null ? bitmap.getWidth() : 1;
        int h = bitmap != null ? bitmap.getHeight() : 1;
        mStretchLeft = 0;
        mStretchRight = w;
        mStretchTop = 0;
        mStretchBottom = h;
        byte[] chunk = bitmap != null ? bitmap.getNinePatchChunk() : null;
        if (chunk != null) readChunk(chunk);
        if (bitmap != null) bitmap.recycle();
    }

    /**
     * The serialized chunk: 4 bytes (flag, x-div count, y-div count, colour count), 2 ints
     * skipped, 4 padding ints (left, right, top, bottom), 1 int skipped, then the x and y divs.
     */
    private void readChunk(byte[] chunk) {
        ByteBuffer buffer = ByteBuffer.wrap(chunk).order(ByteOrder.nativeOrder());
        int xDivs = buffer.get(1);
        int yDivs = buffer.get(2);
        buffer.position(12);
        mPaddings.left = buffer.getInt();
        mPaddings.right = buffer.getInt();
        mPaddings.top = buffer.getInt();
        mPaddings.bottom = buffer.getInt();
        buffer.position(32);
        if (xDivs >= 2) {
            mStretchLeft = buffer.getInt();
            mStretchRight = buffer.getInt();
        }
        buffer.position(32 + xDivs * 4);
        if (yDivs >= 2) {
            mStretchTop = buffer.getInt();
            mStretchBottom = buffer.getInt();
        }
    }

    public Rect getPaddings() {
        return mPaddings;
    }

    @Override
    public void draw(GLCanvas canvas, int x, int y, int w, int h) {
        int bw = getWidth();
        int bh = getHeight();
        float[] sx = {0, mStretchLeft, mStretchRight, bw};
        float[] sy = {0, mStretchTop, mStretchBottom, bh};
        // The fixed parts shrink together when the target is smaller than them.
        float fixedX = mStretchLeft + (bw - mStretchRight);
        float fixedY = mStretchTop + (bh - mStretchBottom);
        float kx = fixedX > w ? w / fixedX : 1f;
        float ky = fixedY > h ? h / fixedY : 1f;
        float[] dx = {x, x + mStretchLeft * kx, x + w - (bw - mStretchRight) * kx, x + w};
        float[] dy = {y, y + mStretchTop * ky, y + h - (bh - mStretchBottom) * ky, y + h};
        RectF source = new RectF();
        RectF target = new RectF();
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                if (sx[col + 1] <= sx[col] || sy[row + 1] <= sy[row]) continue;
                if (dx[col + 1] <= dx[col] || dy[row + 1] <= dy[row]) continue;
                source.set(sx[col], sy[row], sx[col + 1], sy[row + 1]);
                target.set(dx[col], dy[row], dx[col + 1], dy[row + 1]);
                canvas.drawTexture(this, source, target);
            }
        }
    }
}
