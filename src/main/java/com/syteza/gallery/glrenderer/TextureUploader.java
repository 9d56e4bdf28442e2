/*
 * Uploads textures in batches on the GL thread while it is idle. Callers on any thread queue
 * textures that lack valid content into a foreground or background deque and mark them as
 * uploading. The uploader registers itself as an idle listener only once. Each idle pass spends a
 * shared quota of eight uploads, foreground textures first.
 */
package com.syteza.gallery.glrenderer;

import com.syteza.gallery.ui.GLRoot;

import java.util.ArrayDeque;

/**
 * Sends queued textures to the GPU while the GL thread is idle. Foreground textures (visible
 * slots) go first and ask for a new frame; background ones follow.
 */
public class TextureUploader implements GLRoot.OnGLIdleListener {
    private static final int UPLOAD_LIMIT = 8;

    private final ArrayDeque<UploadedTexture> mFgTextures = new ArrayDeque<>();
    private final ArrayDeque<UploadedTexture> mBgTextures = new ArrayDeque<>();
    private final GLRoot mGLRoot;
    private boolean mIsQueued;

    public TextureUploader(GLRoot root) {
        mGLRoot = root;
    }

    public synchronized void clear() {
        for (UploadedTexture t : mFgTextures) t.setUploading(false);
        for (UploadedTexture t : mBgTextures) t.setUploading(false);
        mFgTextures.clear();
        mBgTextures.clear();
    }

    public synchronized void addBgTexture(UploadedTexture t) {
        if (t.isContentValid()) return;
        t.setUploading(true);
        mBgTextures.addLast(t);
        queueSelfIfNeed();
    }

    public synchronized void addFgTexture(UploadedTexture t) {
        if (t.isContentValid()) return;
        t.setUploading(true);
        mFgTextures.addLast(t);
        queueSelfIfNeed();
    }

    private void queueSelfIfNeed() {
        // mIsQueued stops the listener from being added twice. onGLIdle clears it once both deques
        // are empty, so a later add registers it again.
        if (mIsQueued) return;
        mIsQueued = true;
        mGLRoot.addOnGLIdleListener(this);
    }

    private int upload(GLCanvas canvas, ArrayDeque<UploadedTexture> deque, int quota) {
        while (quota > 0) {
            UploadedTexture t;
            // Only the deque access is locked, so adders are not blocked while the upload itself
            // runs.
            synchronized (this) {
                if (deque.isEmpty()) break;
                t = deque.removeFirst();
            }
            // A queued texture may have become valid after it was added, for example by being
            // bound and drawn first; such entries are dropped without using quota.
            if (!t.isContentValid()) {
                t.updateContent(canvas);
                quota--;
            }
            t.setUploading(false);
        }
        return quota;
    }

    @Override
    public boolean onGLIdle(GLCanvas canvas, boolean renderRequested) {
        int quota = upload(canvas, mFgTextures, UPLOAD_LIMIT);
        // Any foreground upload used quota, so a frame is requested to show it.
        if (quota < UPLOAD_LIMIT) mGLRoot.requestRender();
        upload(canvas, mBgTextures, quota);
        synchronized (this) {
            mIsQueued = !mFgTextures.isEmpty() || !mBgTextures.isEmpty();
            return mIsQueued;
        }
    }
}
