package com.syteza.gallery.app;

import android.content.Context;

/**
 * Where the viewer's eye is, for the album set's depth effect. No sensor is read: the eye stays
 * straight in front of the screen, and the listener hears that position once per resume and
 * reset.
 */
public class EyePosition {
    public interface EyePositionListener {
        public void onEyePositionChanged(float x, float y, float z);
    }

    private final EyePositionListener mListener;
    private final float mUserDistance;

    public EyePosition(Context context, EyePositionListener listener) {
        mListener = listener;
        // About 30 cm, in pixels of this display.
        mUserDistance = context.getResources().getDisplayMetrics().xdpi * 12f;
    }

    public void resetPosition() {
        mListener.onEyePositionChanged(0, 0, mUserDistance);
    }

    public void resume() {
        resetPosition();
    }

    public void pause() {
    }
}
