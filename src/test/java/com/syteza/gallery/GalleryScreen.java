package com.syteza.gallery;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.syteza.gallery.app.ActivityState;
import com.syteza.gallery.app.GalleryActivity;
import com.syteza.gallery.ui.GLRootView;
import com.syteza.gallery.ui.GLView;
import com.syteza.gallery.ui.localtime.LocalTimeSlotView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

/**
 * Drives GalleryActivity for tests as the device would: grants the permissions, starts it, runs GL frames on the
 * main thread (no render thread runs under Robolectric) and sends touches to the GL root.
 */
public final class GalleryScreen {
    public final ActivityController<GalleryActivity> controller;
    public final GalleryActivity activity;
    private final GLRootView root;
    private boolean surface;

    private GalleryScreen(Intent intent) {
        grantPermissions();
        controller = Robolectric.buildActivity(GalleryActivity.class, intent).setup();
        activity = controller.get();
        root = (GLRootView) activity.getGLRoot();
        settle();
    }

    public static GalleryScreen launch() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    public static GalleryScreen start(Intent intent) {
        return new GalleryScreen(intent);
    }

    /** The named field of owner, declared in its class or a superclass: the views and loaders of a page. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) throws Exception {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    public static void grantPermissions() {
        try {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(
                            RuntimeEnvironment.getApplication().getPackageName(),
                            PackageManager.GET_PERMISSIONS).requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Lets loaders finish and draws frames until the page stops changing; the main looper's clock
     * moves on 20 ms a frame, so delayed messages (a tap's pressed-up delay) run as on a device.
     */
    public GalleryScreen settle() {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            frame();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return this;
    }

    /** One frame of the GL root, as its render thread would draw it. */
    public void frame() {
        if (root == null || root.getWidth() == 0) return;
        if (!surface) {
            root.onSurfaceCreated(null, null);
            surface = true;
        }
        root.onSurfaceChanged(null, root.getWidth(), root.getHeight());
        root.onDrawFrame(null);
    }

    public ActivityState top() {
        return activity.getStateManager().getTopState();
    }

    public GalleryScreen tap(float x, float y) {
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, x, y, t);
        touch(MotionEvent.ACTION_UP, x, y, t + 50);
        return settle();
    }

    public GalleryScreen longPress(float x, float y) {
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, x, y, t);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(800));
        touch(MotionEvent.ACTION_UP, x, y, SystemClock.uptimeMillis());
        return settle();
    }

    /** A finger drag across the GL root from one point to another, in ten moves over 200 ms. */
    public GalleryScreen drag(float fromX, float fromY, float toX, float toY) {
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, fromX, fromY, t);
        for (int i = 1; i <= 10; i++) {
            touch(MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10,
                    fromY + (toY - fromY) * i / 10, t + i * 20);
        }
        touch(MotionEvent.ACTION_UP, toX, toY, t + 220);
        // Lets the page's settling animation run to its end.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        return settle();
    }

    private void touch(int action, float x, float y, long time) {
        MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
        root.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Taps the middle of a slot of a GL view that lies on the page's root pane; slot is the rect
     * the view reports for it (its unscrolled content coordinates).
     */
    public GalleryScreen tapSlot(GLView view, Rect slot) {
        return tap(view.bounds().left + slot.centerX(), view.bounds().top + slot.centerY());
    }

    /** On the time line: long-presses its first photo and taps its second, so both are selected. */
    public GalleryScreen selectTwoOnTheTimeLine() throws Exception {
        LocalTimeSlotView timeLine = field(top(), "mSlotView");
        GLView pane = field(top(), "mRootPane");
        Rect first = new Rect(timeLine.getSlotRect(0, pane));
        Rect second = new Rect(timeLine.getSlotRect(1, pane));
        longPress(first.centerX(), first.centerY());
        return tap(second.centerX(), second.centerY());
    }

    public int width() {
        return root.getWidth();
    }

    public int height() {
        return root.getHeight();
    }
}
