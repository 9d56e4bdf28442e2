/*
 * Animates a page's entry by keeping one interpolated progress value that two apply methods turn
 * into canvas state. The constructor takes a fixed Spec from the chosen Transition and sets its
 * duration and a DecelerateInterpolator. The inherited calculate() stores each frame's progress
 * through onCalculate. applyContentTransform and applyOverlay then read that stored value, so
 * calculate must run before them in each frame; before the first calculate the progress is 0,
 * which gives the Spec's start values.
 */
package com.syteza.gallery.anim;

import android.view.animation.DecelerateInterpolator;

import com.syteza.gallery.glrenderer.GLCanvas;
import com.syteza.gallery.glrenderer.RawTexture;
import com.syteza.gallery.ui.GLView;

/**
 * The intro animation of a page: the new content scales and fades in while a picture of the
 * previous page (the RawTexture, may be null) is drawn over it, scaling and fading out.
 */
public class StateTransitionAnimation extends Animation {

    /**
     * Each constant carries a fixed Spec; for example, Incoming and Outgoing mirror each other's
     * content start scale (0.9 against 1.1) and overlay end scale.
     */
    public enum Transition {
        None(Spec.NONE),
        Incoming(Spec.INCOMING),
        Outgoing(Spec.OUTGOING),
        PhotoSwitchIn(Spec.PHOTO_SWITCH_IN),
        PhotoSwitchOut(Spec.PHOTO_SWITCH_OUT);

        private final Spec mSpec;

        Transition(Spec spec) {
            mSpec = spec;
        }
    }

    private static class Spec {
        /**
         * NONE has duration 0, so Animation.calculate jumps straight to progress 1. All its values
         * are constant anyway, and its overlay alpha of 0 makes applyOverlay return at once.
         */
        static final Spec NONE = new Spec(0, 1f, 1f, 1f, 1f, 1f, 1f, 0f, 0f);
        static final Spec INCOMING = new Spec(300, 0.9f, 1f, 0f, 1f, 1f, 1.1f, 1f, 0f);
        static final Spec OUTGOING = new Spec(300, 1.1f, 1f, 0f, 1f, 1f, 0.9f, 1f, 0f);
        static final Spec PHOTO_SWITCH_IN = new Spec(300, 1.2f, 1f, 0f, 1f, 1f, 0.8f, 1f, 0f);
        static final Spec PHOTO_SWITCH_OUT = new Spec(300, 0.8f, 1f, 0f, 1f, 1f, 1.2f, 1f, 0f);

        /**
         * Arguments come in the order content scale from/to, content alpha from/to, overlay scale
         * from/to, overlay alpha from/to; every shown spec ends with content at scale 1 and alpha
         * 1, and the overlay at alpha 0.
         */
        final int duration;
        final float contentScaleFrom, contentScaleTo, contentAlphaFrom, contentAlphaTo;
        final float overlayScaleFrom, overlayScaleTo, overlayAlphaFrom, overlayAlphaTo;

        Spec(int duration, float contentScaleFrom, float contentScaleTo, float contentAlphaFrom,
                float contentAlphaTo, float overlayScaleFrom, float overlayScaleTo,
                float overlayAlphaFrom, float overlayAlphaTo) {
            this.duration = duration;
            this.contentScaleFrom = contentScaleFrom;
            this.contentScaleTo = contentScaleTo;
            this.contentAlphaFrom = contentAlphaFrom;
            this.contentAlphaTo = contentAlphaTo;
            this.overlayScaleFrom = overlayScaleFrom;
            this.overlayScaleTo = overlayScaleTo;
            this.overlayAlphaFrom = overlayAlphaFrom;
            this.overlayAlphaTo = overlayAlphaTo;
        }
    }

    private final Spec mSpec;
    private final RawTexture mOldScreenTexture;
    /**
     * Stays at 0 until the first calculate; the last calculate stores the interpolated value for x
     * = 1, so the page settles on the Spec's end values.
     */
    private float mProgress;

    public StateTransitionAnimation(Transition transition, RawTexture oldScreen) {
        mSpec = transition.mSpec;
        mOldScreenTexture = oldScreen;
        setDuration(mSpec.duration);
        setInterpolator(new DecelerateInterpolator());
    }

    @Override
    protected void onCalculate(float progress) {
        mProgress = progress;
    }

    /**
     * Linear blend; for example, Incoming content scale at progress 0.5 is 0.9 + (1 - 0.9) * 0.5 =
     * 0.95.
     */
    private static float lerp(float from, float to, float progress) {
        return from + (to - from) * progress;
    }

    /**
     * Scales the content about the view's centre and sets its alpha; the caller saves the canvas
     * before and restores it after drawing the content.
     */
    public void applyContentTransform(GLView view, GLCanvas canvas) {
        float scale = lerp(mSpec.contentScaleFrom, mSpec.contentScaleTo, mProgress);
        float centerX = view.getWidth() / 2f;
        float centerY = view.getHeight() / 2f;
        // Moving to the centre, scaling, then moving back scales about the centre; for example,
        // with width 1000 and scale 0.9, the left edge lands at 500 - 450 = 50.
        canvas.translate(centerX, centerY);
        canvas.scale(scale, scale, 1);
        canvas.translate(-centerX, -centerY);
        // The alpha stays on the canvas for everything drawn after it, which is why the caller
        // restores the canvas.
        canvas.setAlpha(lerp(mSpec.contentAlphaFrom, mSpec.contentAlphaTo, mProgress));
    }

    /**
     * Draws the previous page's picture over the content.
     */
    public void applyOverlay(GLView view, GLCanvas canvas) {
        // ActivityState.resume passes null here, so intros started there draw no overlay.
        if (mOldScreenTexture == null) return;
        float alpha = lerp(mSpec.overlayAlphaFrom, mSpec.overlayAlphaTo, mProgress);
        // Once the picture has faded out completely, which happens at the end of every shown spec,
        // nothing is drawn.
        if (alpha <= 0f) return;
        float scale = lerp(mSpec.overlayScaleFrom, mSpec.overlayScaleTo, mProgress);
        float centerX = view.getWidth() / 2f;
        float centerY = view.getHeight() / 2f;
        // Saving both the matrix and the alpha keeps the overlay's scale and alpha from reaching
        // later drawing.
        canvas.save(GLCanvas.SAVE_FLAG_MATRIX | GLCanvas.SAVE_FLAG_ALPHA);
        canvas.setAlpha(alpha);
        canvas.translate(centerX, centerY);
        canvas.scale(scale, scale, 1);
        // The origin is now at the view's centre, so drawing at minus half the size covers the
        // whole view, scaled about its centre.
        mOldScreenTexture.draw(canvas, -(int) centerX, -(int) centerY,
                view.getWidth(), view.getHeight());
        canvas.restore();
    }
}
