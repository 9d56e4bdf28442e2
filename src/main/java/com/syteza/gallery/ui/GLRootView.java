package com.syteza.gallery.ui;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.syteza.gallery.glrenderer.BasicTexture;
import com.syteza.gallery.glrenderer.GLCanvas;
import com.syteza.gallery.glrenderer.GLES20Canvas;
import com.syteza.gallery.glrenderer.TiledTexture;
import com.syteza.gallery.ui.microvideo.VideoView;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The GL surface that hosts the GL view tree. Frames are drawn on the GL thread when asked for;
 * layout and touch events reach the tree on the main thread. Both sides hold the render lock
 * (a ReentrantLock, so the main thread may take it too) while they use the tree. A micro video,
 * when one is set, is drawn over the tree.
 */
public class GLRootView extends GLSurfaceView implements GLSurfaceView.Renderer, GLRoot {
    private final ReentrantLock mRenderLock = new ReentrantLock();
    private final ArrayList<OnGLIdleListener> mIdleListeners = new ArrayList<>();
    private GLCanvas mCanvas;
    private GLView mContentView;
    private VideoView mMicroVideo;
    private boolean mInDownState = false;

    public GLRootView(Context context) {
        this(context, null);
    }

    public GLRootView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEGLContextClientVersion(2);
        setEGLConfigChooser(8, 8, 8, 8, 0, 0);
        setRenderer(this);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    @Override
    public void lockRenderThread() {
        mRenderLock.lock();
    }

    @Override
    public void unlockRenderThread() {
        mRenderLock.unlock();
    }

    @Override
    public void addOnGLIdleListener(OnGLIdleListener listener) {
        synchronized (mIdleListeners) {
            mIdleListeners.add(listener);
        }
        requestRender();
    }

    @Override
    public void setContentPane(GLView content) {
        mRenderLock.lock();
        try {
            if (mContentView == content) return;
            if (mContentView != null) {
                if (mInDownState) {
                    long now = android.os.SystemClock.uptimeMillis();
                    MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0);
                    mContentView.dispatchTouchEvent(cancel);
                    cancel.recycle();
                    mInDownState = false;
                }
                mContentView.onDetachFromRoot();
            }
            mContentView = content;
            if (content != null) {
                content.onAttachToRoot(this);
                layoutContentPane();
            }
        } finally {
            mRenderLock.unlock();
        }
        requestRender();
    }

    private void layoutContentPane() {
        int w = getWidth();
        int h = getHeight();
        if (mContentView != null && w > 0 && h > 0) {
            mContentView.layout(0, 0, w, h);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            mRenderLock.lock();
            try {
                layoutContentPane();
            } finally {
                mRenderLock.unlock();
            }
        }
    }

    /** The micro video drawn over the content pane, or null; it plays once it has its surface. */
    public void setMicroVideo(VideoView video) {
        mRenderLock.lock();
        try {
            mMicroVideo = video;
        } finally {
            mRenderLock.unlock();
        }
        requestRender();
    }

    @Override
    public void setLightsOutMode(boolean enabled) {
        setSystemUiVisibility(enabled ? View.SYSTEM_UI_FLAG_LOW_PROFILE : 0);
    }

    @Override
    public void onSurfaceCreated(javax.microedition.khronos.opengles.GL10 gl,
            javax.microedition.khronos.egl.EGLConfig config) {
        mRenderLock.lock();
        try {
            // A new context: textures of the old one are gone.
            BasicTexture.invalidateAllTextures();
            mCanvas = new GLES20Canvas();
        } finally {
            mRenderLock.unlock();
        }
    }

    @Override
    public void onSurfaceChanged(javax.microedition.khronos.opengles.GL10 gl, int width, int height) {
        mRenderLock.lock();
        try {
            mCanvas.setSize(width, height);
            if (mMicroVideo != null) mMicroVideo.updateViewPort(width, height);
        } finally {
            mRenderLock.unlock();
        }
    }

    @Override
    public void onDrawFrame(javax.microedition.khronos.opengles.GL10 gl) {
        AnimationTime.update();
        mRenderLock.lock();
        try {
            GLCanvas canvas = mCanvas;
            canvas.deleteRecycledResources();
            canvas.clearBuffer();
            if (mContentView != null) mContentView.render(canvas);
            if (mMicroVideo != null) {
                // Sets up its surface and player on the first frame.
                mMicroVideo.onSurfaceChanged(gl, getWidth(), getHeight());
                mMicroVideo.onDrawFrame(gl);
            }
            if (TiledTexture.uploadTiles(canvas)) requestRender();
            runIdleListeners(canvas);
        } finally {
            mRenderLock.unlock();
        }
    }

    /** Each waiting listener runs once; those with more to do wait for the next frame. */
    private void runIdleListeners(GLCanvas canvas) {
        ArrayList<OnGLIdleListener> listeners;
        synchronized (mIdleListeners) {
            if (mIdleListeners.isEmpty()) return;
            listeners = new ArrayList<>(mIdleListeners);
            mIdleListeners.clear();
        }
        boolean again = false;
        for (OnGLIdleListener listener : listeners) {
            if (listener.onGLIdle(canvas, false)) {
                synchronized (mIdleListeners) {
                    mIdleListeners.add(listener);
                }
                again = true;
            }
        }
        if (again) requestRender();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        int action = event.getAction();
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            mInDownState = false;
        } else if (!mInDownState && action != MotionEvent.ACTION_DOWN) {
            return false;
        }
        mRenderLock.lock();
        try {
            // If this has been detached from root, we don't need to handle event
            boolean handled = mContentView != null && mContentView.dispatchTouchEvent(event);
            if (action == MotionEvent.ACTION_DOWN && handled) {
                mInDownState = true;
            }
            return handled;
        } finally {
            mRenderLock.unlock();
        }
    }
}
