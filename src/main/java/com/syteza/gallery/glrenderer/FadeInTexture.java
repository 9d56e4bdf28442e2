/*
 * While the fade runs, fills the target with the placeholder colour and draws the texture over it
 * with rising alpha. Once the fade is over it draws only the texture, with no placeholder.
 */
package com.syteza.gallery.glrenderer;

import android.graphics.RectF;

/**
 * Fades a texture in over a placeholder colour.
 */
public class FadeInTexture extends FadeTexture {
    private final int mColor;

    public FadeInTexture(int color, BasicTexture texture) {
        super(texture);
        mColor = color;
    }

    @Override
    public void draw(GLCanvas canvas, RectF source, RectF target) {
        if (!isAnimating()) {
            mTexture.draw(canvas, source, target);
            return;
        }
        canvas.fillRect(target.left, target.top, target.width(), target.height(), mColor);
        canvas.save(GLCanvas.SAVE_FLAG_ALPHA);
        // getRatio falls from 1 to 0, so 1 - ratio rises: 90 time units in, the texture is drawn
        // at half alpha over the colour.
        canvas.multiplyAlpha(1f - getRatio());
        mTexture.draw(canvas, source, target);
        canvas.restore();
    }
}
