package com.syteza.gallery.ui;

import com.syteza.gallery.app.AbstractGalleryActivity;
import com.syteza.gallery.glrenderer.GLCanvas;
import com.syteza.gallery.glrenderer.RawTexture;

/**
 * Captures the page as it is now into a texture ("fade_texture" in the transition store), which
 * the next page's transition fades out. The capture runs on the GL thread at its next idle
 * moment; the caller waits for it a short while. Without a capture in time the store holds null
 * and the next page comes in without the fade.
 */
public class PreparePageFadeoutTexture implements GLRoot.OnGLIdleListener {
    public static final String KEY_FADE_TEXTURE = "fade_texture";
    private static final long TIMEOUT = 200;

    private final GLView mRootPane;
    private final RawTexture mTexture;
    private boolean mDone;
    private boolean mCancelled;

    private PreparePageFadeoutTexture(GLView rootPane) {
        mRootPane = rootPane;
        mTexture = new RawTexture(rootPane.getWidth(), rootPane.getHeight(), true);
    }

    @Override
    public boolean onGLIdle(GLCanvas canvas, boolean renderRequested) {
        synchronized (this) {
            if (mCancelled) return false;
        }
        canvas.beginRenderTarget(mTexture);
        mRootPane.render(canvas);
        canvas.endRenderTarget();
        synchronized (this) {
            mDone = true;
            notifyAll();
        }
        return false;
    }

    private synchronized boolean waitDone() {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (!mDone) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                mCancelled = true;
                return false;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                mCancelled = true;
                return false;
            }
        }
        return true;
    }

    public static void prepareFadeOutTexture(AbstractGalleryActivity activity, GLView rootPane) {
        activity.getTransitionStore().put(KEY_FADE_TEXTURE, null);
        GLRoot root = activity.getGLRoot();
        if (root == null || rootPane.getWidth() <= 0 || rootPane.getHeight() <= 0) return;
        PreparePageFadeoutTexture task = new PreparePageFadeoutTexture(rootPane);
        root.addOnGLIdleListener(task);
        root.requestRender();
        if (task.waitDone()) {
            activity.getTransitionStore().put(KEY_FADE_TEXTURE, task.mTexture);
        }
    }
}
