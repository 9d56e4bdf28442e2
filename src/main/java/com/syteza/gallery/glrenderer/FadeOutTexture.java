package com.syteza.gallery.glrenderer;

import android.graphics.RectF;

/**
 * Fades a texture out; nothing is drawn once the fade is over.
 */
public class FadeOutTexture extends FadeTexture {

    public FadeOutTexture(BasicTexture texture) {
        super(texture);
    }

    @Override
    public void draw(GLCanvas canvas, int x, int y, int w, int h) {
        if (!isAnimating()) return;
        canvas.save(GLCanvas.SAVE_FLAG_ALPHA);
        canvas.multiplyAlpha(getRatio());
        // Drawn through the texture's own sized draw, so a nine-patch keeps its corners.
        mTexture.draw(canvas, x, y, w, h);
        canvas.restore();
    }

    @Override
    public void draw(GLCanvas canvas, RectF source, RectF target) {
        if (!isAnimating()) return;
        canvas.save(GLCanvas.SAVE_FLAG_ALPHA);
        canvas.multiplyAlpha(getRatio());
        mTexture.draw(canvas, source, target);
        canvas.restore();
    }
}
