package com.syteza.gallery.ui;

import android.os.Handler;
import android.os.Message;

/**
 * A handler on the current looper whose messages run while holding the GL root's render lock,
 * so they may change the GL view tree.
 */
public class SynchronizedHandler extends Handler {
    private final GLRoot mRoot;

    public SynchronizedHandler(GLRoot root) {
        mRoot = root;
    }

    @Override
    public void dispatchMessage(Message message) {
        mRoot.lockRenderThread();
        try {
            super.dispatchMessage(message);
        } finally {
            mRoot.unlockRenderThread();
        }
    }
}
