/*
 * Sets up the GL side once in onSurfaceCreate and hands the resulting Surface to the callback so
 * the player can write frames into it. Each frame the player produces raises a flag and asks the
 * callback for a redraw. onDrawFrame then latches that frame into the external texture, reads its
 * texture transform, and draws one quad scaled by the matrix that updateViewPort builds. release
 * shares a lock with the latch step, so the SurfaceTexture is never freed while a frame is being
 * taken from it.
 */
package com.syteza.gallery.ui.microvideo;

import android.content.res.Resources;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.Surface;

import com.syteza.gallery.data.MicroVideoInfo;
import com.syteza.gallery.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws a micro video with GL: it makes an external texture and a Surface on it for the player
 * (StatusCallback.onSurfaceAvaiable), reports each new frame (StatusCallback.onFrameAvaiable) and
 * draws the latest frame fitted inside the view port. The player hands its frames over already
 * upright (the texture transform carries the turn); the video's rotation only swaps the sides for
 * the fit. All GL calls run on the GL thread; release() may run on any thread.
 */
public class VideoDraw implements SurfaceTexture.OnFrameAvailableListener {
    private static final String TAG = "VideoDraw";

    public interface StatusCallback {
        void onFrameAvaiable();

        void onSurfaceAvaiable(Surface surface);
    }

    private static final String VERTEX_SHADER =
            "uniform mat4 uMvpMatrix;\n"
            + "uniform mat4 uTexMatrix;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec4 aTexCoord;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "    gl_Position = uMvpMatrix * aPosition;\n"
            + "    vTexCoord = (uTexMatrix * aTexCoord).xy;\n"
            + "}\n";

    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "uniform samplerExternalOES sTexture;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(sTexture, vTexCoord);\n"
            + "}\n";

    // A full-screen quad as a triangle strip: x, y, then s, t.
    private static final float[] QUAD = {
            -1f, -1f, 0f, 0f,
            1f, -1f, 1f, 0f,
            -1f, 1f, 0f, 1f,
            1f, 1f, 1f, 1f,
    };

    private final MicroVideoInfo mMicroVideo;
    private final StatusCallback mCallback;
    private final FloatBuffer mQuad;
    private final float[] mTexMatrix = new float[16];
    private final float[] mMvpMatrix = new float[16];
    /**
     * Set on whichever thread delivers frames and cleared on the GL thread. If a frame arrives
     * just after the clear, the flag is set again and the next draw picks that frame up.
     */
    private final AtomicBoolean mFrameAvailable = new AtomicBoolean(false);

    private int mProgram;
    private int mTextureId;
    private int mMvpHandle;
    private int mTexMatrixHandle;
    private int mPositionHandle;
    private int mTexCoordHandle;
    private SurfaceTexture mSurfaceTexture;
    private Surface mSurface;
    /**
     * Volatile so onDrawFrame's first check, which runs without the lock, sees a release made on
     * another thread.
     */
    private volatile boolean mReleased;
    private int mViewWidth;
    private int mViewHeight;

    public VideoDraw(MicroVideoInfo microVideo, Resources resources, StatusCallback callback) {
        mMicroVideo = microVideo;
        mCallback = callback;
        // A direct buffer in native order, because glVertexAttribPointer reads it from native
        // code; each float takes 4 bytes.
        mQuad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        mQuad.put(QUAD).position(0);
        Matrix.setIdentityM(mTexMatrix, 0);
        Matrix.setIdentityM(mMvpMatrix, 0);
    }

    /**
     * Builds the program, the texture and the player's Surface, once; config may be null.
     */
    public void onSurfaceCreate(GL10 gl, EGLConfig config) {
        // Keeps one SurfaceTexture per instance. After release nothing is built again.
        if (mSurfaceTexture != null || mReleased) {
            return;
        }
        mProgram = createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        // If the program fails to build, no texture or Surface is made: the callback never gets a
        // Surface, and onDrawFrame keeps returning early.
        if (mProgram == 0) {
            return;
        }
        mMvpHandle = GLES20.glGetUniformLocation(mProgram, "uMvpMatrix");
        mTexMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uTexMatrix");
        mPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
        mTexCoordHandle = GLES20.glGetAttribLocation(mProgram, "aTexCoord");

        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        mTextureId = textures[0];
        // SurfaceTexture frames can only be sampled through the external OES target, which is why
        // the fragment shader uses samplerExternalOES. That target allows only NEAREST or LINEAR
        // filtering and CLAMP_TO_EDGE wrapping, so no mipmaps are set.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureId);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER,
                GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER,
                GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S,
                GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T,
                GLES20.GL_CLAMP_TO_EDGE);

        mSurfaceTexture = new SurfaceTexture(mTextureId);
        mSurfaceTexture.setOnFrameAvailableListener(this);
        mSurface = new Surface(mSurfaceTexture);
        // Called on the GL thread, from within onSurfaceCreate.
        mCallback.onSurfaceAvaiable(mSurface);
    }

    public void onSurfaceChange(GL10 gl, int width, int height) {
        updateViewPort(width, height);
    }

    /** Fits the video inside width x height, keeping its aspect ratio. */
    public void updateViewPort(int width, int height) {
        mViewWidth = width;
        mViewHeight = height;
        Matrix.setIdentityM(mMvpMatrix, 0);
        int videoWidth = mMicroVideo.videoWidth;
        int videoHeight = mMicroVideo.videoHeight;
        // For a rotation of 90 or 270 the sides swap: a 1920x1080 video with rotation 90 is fitted
        // as 1080x1920.
        if (mMicroVideo.rotation % 180 != 0) {
            videoWidth = mMicroVideo.videoHeight;
            videoHeight = mMicroVideo.videoWidth;
        }
        // Here the matrix stays the identity, so until both sizes are known the quad stretches
        // over the whole view port.
        if (width <= 0 || height <= 0 || videoWidth <= 0 || videoHeight <= 0) {
            return;
        }
        float viewRatio = (float) width / height;
        float videoRatio = (float) videoWidth / videoHeight;
        // Example: view 1080x1920 (ratio 0.5625) and video 1920x1080 (ratio 1.778). The video is
        // wider, so y is scaled by 0.5625/1.778 ≈ 0.316. The frame then fills the width and about
        // a third of the height, centred, since the quad is centred on the origin.
        if (videoRatio > viewRatio) {
            Matrix.scaleM(mMvpMatrix, 0, 1f, viewRatio / videoRatio, 1f);
        } else {
            Matrix.scaleM(mMvpMatrix, 0, videoRatio / viewRatio, 1f, 1f);
        }
    }

    public void onDrawFrame(GL10 gl) {
        SurfaceTexture surfaceTexture = mSurfaceTexture;
        if (mReleased || surfaceTexture == null) {
            return;
        }
        // At most one updateTexImage per draw. That call takes the newest queued frame, so frames
        // that arrived in between are skipped rather than queued.
        if (mFrameAvailable.compareAndSet(true, false)) {
            // Same monitor as release. mReleased is checked again inside it, because the local
            // surfaceTexture may already have been released after the unlocked check above.
            synchronized (this) {
                if (mReleased) {
                    return;
                }
                surfaceTexture.updateTexImage();
                surfaceTexture.getTransformMatrix(mTexMatrix);
            }
        }
        // The size comes from updateViewPort. Before that it is 0x0, so nothing shows.
        GLES20.glViewport(0, 0, mViewWidth, mViewHeight);
        GLES20.glUseProgram(mProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureId);
        GLES20.glUniformMatrix4fv(mMvpHandle, 1, false, mMvpMatrix, 0);
        GLES20.glUniformMatrix4fv(mTexMatrixHandle, 1, false, mTexMatrix, 0);
        // Both attributes read one interleaved buffer with a 16-byte stride (4 floats). The
        // position must be set before each pointer call, because it marks where that attribute
        // starts: 0 for x,y and 2 for s,t.
        mQuad.position(0);
        GLES20.glVertexAttribPointer(mPositionHandle, 2, GLES20.GL_FLOAT, false, 16, mQuad);
        GLES20.glEnableVertexAttribArray(mPositionHandle);
        mQuad.position(2);
        GLES20.glVertexAttribPointer(mTexCoordHandle, 2, GLES20.GL_FLOAT, false, 16, mQuad);
        GLES20.glEnableVertexAttribArray(mTexCoordHandle);
        // Four vertices as a strip give the two triangles of the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(mPositionHandle);
        GLES20.glDisableVertexAttribArray(mTexCoordHandle);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // The flag is set before the callback, so the redraw it triggers already sees the new
        // frame.
        mFrameAvailable.set(true);
        mCallback.onFrameAvaiable();
    }

    /**
     * Frees the Surface and its texture; nothing is drawn afterwards. The GL names go with the GL
     * context.
     */
    public synchronized void release() {
        // Set first and under the lock, so onDrawFrame stops touching the SurfaceTexture. The
        // listener is removed so no further frame callbacks arrive.
        mReleased = true;
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        if (mSurfaceTexture != null) {
            mSurfaceTexture.setOnFrameAvailableListener(null);
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
    }

    /**
     * Returns 0 if either shader fails to compile or the link fails. onSurfaceCreate treats 0 as
     * no program.
     */
    private static int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        if (vertexShader == 0 || fragmentShader == 0) {
            return 0;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            Log.e(TAG, "cannot link program: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // A compile status of 0 means the compile failed. The shader is deleted and 0 is returned.
        if (status[0] == 0) {
            Log.e(TAG, "cannot compile shader: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }
}
