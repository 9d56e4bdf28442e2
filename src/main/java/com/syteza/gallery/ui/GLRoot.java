package com.syteza.gallery.ui;

import com.syteza.gallery.glrenderer.GLCanvas;

/**
 * The host of a GL view tree: it draws the content pane and serialises access to the tree with
 * the render lock.
 */
public interface GLRoot {

    /** Called on the GL thread when a frame is done; return true to be called again later. */
    interface OnGLIdleListener {
        boolean onGLIdle(GLCanvas canvas, boolean renderRequested);
    }

    void addOnGLIdleListener(OnGLIdleListener listener);

    void requestRender();

    void lockRenderThread();

    void unlockRenderThread();

    void setContentPane(GLView content);

    void setLightsOutMode(boolean enabled);
}
