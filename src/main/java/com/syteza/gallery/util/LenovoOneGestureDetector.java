package com.syteza.gallery.util;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * The slot views' gesture detector. Besides touches, it takes the generic motion events the
 * activity hands on while it is registered there: a mouse wheel turn becomes a scroll of the
 * listener, and a right click reaches the listener as a context click (the listener is also a
 * GestureDetector.OnContextClickListener).
 */
public class LenovoOneGestureDetector extends GestureDetector {
    /** Set by a right click, so that the tap which follows it is swallowed once. */
    public static boolean mouseRightClick = false;

    private final OnGestureListener mListener;
    private final float mWheelStep;

    public LenovoOneGestureDetector(Context context, OnGestureListener listener) {
        super(context, listener);
        mListener = listener;
        mWheelStep = ViewConfiguration.get(context).getScaledVerticalScrollFactor();
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_SCROLL) {
            float wheel = ev.getAxisValue(MotionEvent.AXIS_VSCROLL);
            if (wheel != 0) {
                // A turn away from the user moves the content down, towards its start.
                return mListener.onScroll(ev, ev, 0, -wheel * mWheelStep);
            }
        }
        return super.onGenericMotionEvent(ev);
    }
}
