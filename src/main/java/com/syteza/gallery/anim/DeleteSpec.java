package com.syteza.gallery.anim;

/**
 * The path of one deleted item: it flies from its slot to a target point and shrinks on the
 * way. Items start one after another by their order among the selected items, so a group of
 * items leaves as a stream.
 */
public class DeleteSpec {
    private static final int FLIGHT_DURATION = 400;
    private static final int ORDER_DELAY = 30;
    private static final int MAX_DELAY = 300;

    private static int sScreenWidth;
    private static int sScreenHeight;

    private int mFromX, mFromY, mToX, mToY;
    private int mDelay;
    private boolean mVisible = true;

    public static void setScreenSize(int width, int height) {
        sScreenWidth = width;
        sScreenHeight = height;
    }

    /**
     * The target is kept inside the screen set by setScreenSize (x within the width; the y of the
     * bottom row is given by the caller in scrolled coordinates).
     */
    public void setPoint(boolean visible, int order, int fromX, int fromY, int toX, int toY) {
        mVisible = visible;
        mDelay = Math.min(order * ORDER_DELAY, MAX_DELAY);
        mFromX = fromX;
        mFromY = fromY;
        mToX = sScreenWidth > 0 ? Math.max(0, Math.min(toX, sScreenWidth)) : toX;
        mToY = toY;
    }

    public int getDuration() {
        return mDelay + FLIGHT_DURATION;
    }

    /** The part of the whole run (0..1) spent on this item's own flight. */
    float getFlightProgress(float progress) {
        float t = (progress * getDuration() - mDelay) / FLIGHT_DURATION;
        return Math.max(0f, Math.min(1f, t));
    }

    float getOffsetX(float flight) {
        return (mToX - mFromX) * flight;
    }

    float getOffsetY(float flight) {
        return (mToY - mFromY) * flight;
    }

    /** An item that was not on screen is already gone: it has no size. */
    float getScale(float flight) {
        return mVisible ? 1f - flight : 0f;
    }
}
