package com.syteza.gallery.glrenderer;

import android.graphics.Bitmap;
import android.graphics.RectF;

import java.util.ArrayList;

/**
 * A bitmap cut into square tiles, so a large picture reaches the GPU a few tiles per frame
 * instead of in one long upload. New textures wait in a queue that uploadTiles empties while the
 * upload resources are prepared (between prepareResources and freeResources). A texture is
 * ready once all its tiles are on the GPU.
 */
public class TiledTexture implements Texture {
    private static final int TILE_SIZE = 254;
    private static final int TILES_PER_FRAME = 4;

    private static final ArrayList<TiledTexture> sQueue = new ArrayList<>();
    private static boolean sPrepared;

    private final int mWidth;
    private final int mHeight;
    private final ArrayList<Tile> mTiles = new ArrayList<>();
    private int mUploadIndex;

    private static class Tile {
        final BitmapTexture texture;
        final RectF bounds;

        Tile(BitmapTexture texture, RectF bounds) {
            this.texture = texture;
            this.bounds = bounds;
        }
    }

    public TiledTexture(Bitmap bitmap) {
        mWidth = bitmap.getWidth();
        mHeight = bitmap.getHeight();
        for (int y = 0; y < mHeight; y += TILE_SIZE) {
            for (int x = 0; x < mWidth; x += TILE_SIZE) {
                int w = Math.min(TILE_SIZE, mWidth - x);
                int h = Math.min(TILE_SIZE, mHeight - y);
                BitmapTexture texture = new BitmapTexture(Bitmap.createBitmap(bitmap, x, y, w, h));
                texture.setOpaque(false);
                mTiles.add(new Tile(texture, new RectF(x, y, x + w, y + h)));
            }
        }
        synchronized (sQueue) {
            sQueue.add(this);
        }
    }

    public static void prepareResources() {
        synchronized (sQueue) {
            sPrepared = true;
        }
    }

    public static void freeResources() {
        synchronized (sQueue) {
            sPrepared = false;
        }
    }

    /**
     * Uploads up to a few tiles of the queued textures; returns true while tiles are left.
     */
    public static boolean uploadTiles(GLCanvas canvas) {
        synchronized (sQueue) {
            if (!sPrepared) return false;
            int quota = TILES_PER_FRAME;
            while (quota > 0 && !sQueue.isEmpty()) {
                TiledTexture texture = sQueue.get(0);
                Tile tile = texture.mTiles.get(texture.mUploadIndex++);
                tile.texture.updateContent(canvas);
                quota--;
                if (texture.isReady()) sQueue.remove(0);
            }
            return !sQueue.isEmpty();
        }
    }

    /** Takes the texture out of the upload queue and frees its tiles' GPU copies. */
    public void recycle() {
        synchronized (sQueue) {
            sQueue.remove(this);
        }
        for (Tile tile : mTiles) tile.texture.recycle();
    }

    public boolean isReady() {
        return mUploadIndex >= mTiles.size();
    }

    @Override
    public int getWidth() {
        return mWidth;
    }

    @Override
    public int getHeight() {
        return mHeight;
    }

    @Override
    public void draw(GLCanvas canvas, int x, int y) {
        draw(canvas, x, y, mWidth, mHeight);
    }

    @Override
    public void draw(GLCanvas canvas, int x, int y, int w, int h) {
        draw(canvas, new RectF(0, 0, mWidth, mHeight), new RectF(x, y, x + w, y + h));
    }

    /** Each tile draws the part of the source that falls on it. */
    @Override
    public void draw(GLCanvas canvas, RectF source, RectF target) {
        if (source.width() <= 0 || source.height() <= 0) return;
        float scaleX = target.width() / source.width();
        float scaleY = target.height() / source.height();
        RectF part = new RectF();
        RectF tileSource = new RectF();
        RectF tileTarget = new RectF();
        for (Tile tile : mTiles) {
            if (!part.setIntersect(source, tile.bounds)) continue;
            tileSource.set(part);
            tileSource.offset(-tile.bounds.left, -tile.bounds.top);
            tileTarget.set(target.left + (part.left - source.left) * scaleX,
                    target.top + (part.top - source.top) * scaleY,
                    target.left + (part.right - source.left) * scaleX,
                    target.top + (part.bottom - source.top) * scaleY);
            tile.texture.draw(canvas, tileSource, tileTarget);
        }
    }
}
