/*
 * Draws rectangles and textures with OpenGL ES 2.0. rectMatrix places the shared unit square by
 * multiplying the projection, the current matrix and a translate-and-scale for the rectangle.
 * fillRect draws with the colour program; drawTexture draws with the texture program plus a
 * texture matrix that selects the source rectangle. save and restore push and pop matrix and alpha
 * stacks kept in arrays that grow by doubling. Render targets nest on a list and share one
 * framebuffer object. Texture names are queued under a lock by unloadTexture and deleted in a
 * batch by deleteRecycledResources.
 */
package com.syteza.gallery.glrenderer;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import com.syteza.gallery.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

/**
 * GLCanvas on OpenGL ES 2.0. Every draw is a unit square in one vertex buffer, placed by a
 * matrix (projection x current matrix x rectangle); colours go through one small program and
 * textures through another. It must be created and used on the GL thread.
 */
public class GLES20Canvas implements GLCanvas {
    private static final String TAG = "GLES20Canvas";
    private static final int MATRIX_SIZE = 16;

    private static final String VERTEX_SHADER = ""
            + "uniform mat4 uMatrix;\n"
            + "uniform mat4 uTextureMatrix;\n"
            + "attribute vec2 aPosition;\n"
            + "varying vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "  vec4 pos = vec4(aPosition, 0.0, 1.0);\n"
            + "  gl_Position = uMatrix * pos;\n"
            + "  vTextureCoord = (uTextureMatrix * pos).xy;\n"
            + "}\n";
    private static final String COLOR_SHADER = ""
            + "precision mediump float;\n"
            + "uniform vec4 uColor;\n"
            + "void main() {\n"
            + "  gl_FragColor = uColor;\n"
            + "}\n";
    private static final String TEXTURE_SHADER = ""
            + "precision mediump float;\n"
            + "varying vec2 vTextureCoord;\n"
            + "uniform float uAlpha;\n"
            + "uniform sampler2D uTextureSampler;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(uTextureSampler, vTextureCoord) * uAlpha;\n"
            + "}\n";
    /**
     * The corners (0,0), (1,0), (0,1), (1,1) drawn as a triangle strip cover the unit square. Each
     * vertex is two floats, 8 bytes, which is the stride drawBox uses.
     */
    private static final float[] BOX_COORDINATES = {0, 0, 1, 0, 0, 1, 1, 1};

    private final float[] mProjection = new float[MATRIX_SIZE];
    /**
     * Two matrices of scratch space. rectMatrix and multiplyMatrix build in the second half and
     * write the product into the first. A matrix returned by rectMatrix is only valid until the
     * next call.
     */
    private final float[] mTemp = new float[MATRIX_SIZE * 2];
    private final float[] mTextureMatrix = new float[MATRIX_SIZE];
    /**
     * The matrix stack, 16 floats per level. mCurrentMatrixIndex is a float offset (0, 16, 32...),
     * not a level number. There is room for 8 levels at first, and the array doubles when it is
     * full.
     */
    private float[] mMatrices = new float[MATRIX_SIZE * 8];
    /**
     * The alpha stack; unlike the matrix index, mCurrentAlphaIndex counts levels.
     */
    private float[] mAlphas = new float[8];
    /**
     * The flags of each save, so restore pops only the stacks that save pushed.
     */
    private int[] mSaveFlags = new int[8];
    private int mCurrentMatrixIndex;
    private int mCurrentAlphaIndex;
    private int mSaveCount;

    private int mWidth;
    private int mHeight;

    private final int mBoxBuffer;
    private final int mColorProgram;
    private final int mTextureProgram;

    /**
     * GL names waiting for deletion, guarded by their own lock rather than by the GL thread.
     */
    private final ArrayList<Integer> mUnboundTextures = new ArrayList<>();
    private final ArrayList<RawTexture> mTargetTextures = new ArrayList<>();
    /**
     * Holds a single framebuffer object, made at the first render target and reused by reattaching
     * for nested ones.
     */
    private final int[] mFrameBuffer = new int[1];

    public GLES20Canvas() {
        // Level 0 starts as the identity matrix with alpha 1.
        Matrix.setIdentityM(mMatrices, 0);
        mAlphas[0] = 1f;

        FloatBuffer box = ByteBuffer.allocateDirect(BOX_COORDINATES.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        box.put(BOX_COORDINATES).position(0);
        int[] buffers = new int[1];
        GLES20.glGenBuffers(1, buffers, 0);
        mBoxBuffer = buffers[0];
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mBoxBuffer);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, BOX_COORDINATES.length * 4, box,
                GLES20.GL_STATIC_DRAW);

        // One vertex shader is compiled once and linked into both programs.
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        mColorProgram = createProgram(vertexShader, loadShader(GLES20.GL_FRAGMENT_SHADER, COLOR_SHADER));
        mTextureProgram = createProgram(vertexShader, loadShader(GLES20.GL_FRAGMENT_SHADER, TEXTURE_SHADER));

        // GL_ONE as the source factor expects premultiplied colour. That is why the texture shader
        // multiplies all four channels by uAlpha.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glClearColor(0f, 0f, 0f, 0f);
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        // Compile errors are not checked here. They surface as a link failure in createProgram,
        // which logs it and still returns the program.
        GLES20.glCompileShader(shader);
        return shader;
    }

    private static int createProgram(int vertexShader, int fragmentShader) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            Log.e(TAG, "program not linked: " + GLES20.glGetProgramInfoLog(program));
        }
        return program;
    }

    @Override
    public void setSize(int width, int height) {
        mWidth = width;
        mHeight = height;
        GLES20.glViewport(0, 0, width, height);
        // Resets only the current level's matrix; matrices saved at lower levels are kept.
        Matrix.setIdentityM(mMatrices, mCurrentMatrixIndex);
        // y grows downward, as in view coordinates.
        Matrix.orthoM(mProjection, 0, 0, width, height, 0, -1, 1);
    }

    @Override
    public void clearBuffer() {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    @Override
    public void setAlpha(float alpha) {
        mAlphas[mCurrentAlphaIndex] = alpha;
    }

    @Override
    public float getAlpha() {
        return mAlphas[mCurrentAlphaIndex];
    }

    @Override
    public void multiplyAlpha(float alpha) {
        mAlphas[mCurrentAlphaIndex] *= alpha;
    }

    @Override
    public void translate(float x, float y, float z) {
        Matrix.translateM(mMatrices, mCurrentMatrixIndex, x, y, z);
    }

    @Override
    public void translate(float x, float y) {
        translate(x, y, 0);
    }

    @Override
    public void scale(float sx, float sy, float sz) {
        Matrix.scaleM(mMatrices, mCurrentMatrixIndex, sx, sy, sz);
    }

    @Override
    public void rotate(float angle, float x, float y, float z) {
        // A zero angle would leave the matrix unchanged, so the call is skipped.
        if (angle == 0f) return;
        Matrix.rotateM(mMatrices, mCurrentMatrixIndex, angle, x, y, z);
    }

    @Override
    public void multiplyMatrix(float[] matrix, int offset) {
        // The current matrix goes on the left, so the given matrix acts on drawn points first. The
        // result goes through mTemp because multiplyMM must not write over one of its inputs.
        Matrix.multiplyMM(mTemp, 0, mMatrices, mCurrentMatrixIndex, matrix, offset);
        System.arraycopy(mTemp, 0, mMatrices, mCurrentMatrixIndex, MATRIX_SIZE);
    }

    @Override
    public void save(int saveFlags) {
        if (mSaveCount == mSaveFlags.length) {
            mSaveFlags = java.util.Arrays.copyOf(mSaveFlags, mSaveCount * 2);
        }
        mSaveFlags[mSaveCount++] = saveFlags;
        if ((saveFlags & SAVE_FLAG_ALPHA) != 0) {
            float alpha = getAlpha();
            // The new level starts with the current alpha. Example: at 0.5, save then
            // multiplyAlpha(0.5) gives 0.25 until restore brings back 0.5.
            if (++mCurrentAlphaIndex == mAlphas.length) {
                mAlphas = java.util.Arrays.copyOf(mAlphas, mAlphas.length * 2);
            }
            mAlphas[mCurrentAlphaIndex] = alpha;
        }
        if ((saveFlags & SAVE_FLAG_MATRIX) != 0) {
            int index = mCurrentMatrixIndex;
            mCurrentMatrixIndex += MATRIX_SIZE;
            // The index reaching the array length means the next level has no room, so the array
            // doubles before the previous level is copied up.
            if (mCurrentMatrixIndex == mMatrices.length) {
                mMatrices = java.util.Arrays.copyOf(mMatrices, mMatrices.length * 2);
            }
            System.arraycopy(mMatrices, index, mMatrices, mCurrentMatrixIndex, MATRIX_SIZE);
        }
    }

    @Override
    public void restore() {
        // A restore without a matching save is ignored.
        if (mSaveCount == 0) return;
        int saveFlags = mSaveFlags[--mSaveCount];
        if ((saveFlags & SAVE_FLAG_ALPHA) != 0) mCurrentAlphaIndex--;
        if ((saveFlags & SAVE_FLAG_MATRIX) != 0) mCurrentMatrixIndex -= MATRIX_SIZE;
    }

    /** The matrix that maps the unit square onto the rectangle, through the current matrix. */
    private float[] rectMatrix(float x, float y, float width, float height) {
        float[] m = mTemp;
        // Copies the current matrix into the second half of mTemp, then translates and scales it,
        // so the unit square maps onto x..x+width, y..y+height. The projection on the left turns
        // that into clip space. Example: with an identity matrix, fillRect(10, 20, 30, 40) sends
        // the corner (1,1) to (40, 60) in view pixels.
        System.arraycopy(mMatrices, mCurrentMatrixIndex, m, MATRIX_SIZE, MATRIX_SIZE);
        Matrix.translateM(m, MATRIX_SIZE, x, y, 0);
        Matrix.scaleM(m, MATRIX_SIZE, width, height, 1);
        Matrix.multiplyMM(m, 0, mProjection, 0, m, MATRIX_SIZE);
        return m;
    }

    private void drawBox(int program, float[] matrix) {
        // Attribute and uniform locations are looked up again on every draw.
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMatrix"), 1, false, matrix, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mBoxBuffer);
        // Two floats per vertex with an 8-byte stride, starting at offset 0 of the bound box
        // buffer.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 8, 0);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
    }

    private void setBlending(boolean blend) {
        if (blend) {
            GLES20.glEnable(GLES20.GL_BLEND);
        } else {
            GLES20.glDisable(GLES20.GL_BLEND);
        }
    }

    @Override
    public void fillRect(float x, float y, float width, float height, int color) {
        // Example: canvas alpha 0.5 and a colour alpha of 128 give about 0.25. A transparent
        // colour or a canvas alpha of 0 draws nothing.
        float alpha = getAlpha() * Color.alpha(color) / 255f;
        if (alpha <= 0f) return;
        // An opaque fill overwrites the pixels without blending.
        setBlending(alpha < 1f);
        GLES20.glUseProgram(mColorProgram);
        // Premultiplied, as the blend function expects.
        GLES20.glUniform4f(GLES20.glGetUniformLocation(mColorProgram, "uColor"),
                Color.red(color) / 255f * alpha, Color.green(color) / 255f * alpha,
                Color.blue(color) / 255f * alpha, alpha);
        drawBox(mColorProgram, rectMatrix(x, y, width, height));
    }

    @Override
    public void drawTexture(BasicTexture texture, int x, int y, int width, int height) {
        drawTexture(texture, new RectF(0, 0, texture.getWidth(), texture.getHeight()),
                new RectF(x, y, x + width, y + height));
    }

    @Override
    public void drawTexture(BasicTexture texture, RectF source, RectF target) {
        // An empty or inverted target returns before the texture is bound, so nothing is uploaded
        // for it.
        if (target.width() <= 0 || target.height() <= 0) return;
        float alpha = getAlpha();
        // onBind lets the texture get its content onto the GPU first; false means there is nothing
        // to draw.
        if (alpha <= 0f || !texture.onBind(this)) return;
        int w = texture.getWidth();
        int h = texture.getHeight();
        if (w <= 0 || h <= 0) return;
        // Blending stays off only for an opaque texture drawn at alpha 0.95 or more.
        setBlending(!texture.isOpaque() || alpha < 0.95f);
        GLES20.glUseProgram(mTextureProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getId());
        GLES20.glUniform1i(GLES20.glGetUniformLocation(mTextureProgram, "uTextureSampler"), 0);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(mTextureProgram, "uAlpha"), alpha);
        // Maps the unit square onto the source rectangle in texture coordinates.
        Matrix.setIdentityM(mTextureMatrix, 0);
        if (texture.isFlippedVertically()) {
            // Example: a 100x100 texture with a source top of 0 and a height of 50. Unflipped, t
            // runs from 0 to 0.5; flipped, it runs from 1 down to 0.5, because those rows are
            // stored bottom-up.
            Matrix.translateM(mTextureMatrix, 0, source.left / w, 1f - source.top / h, 0);
            Matrix.scaleM(mTextureMatrix, 0, source.width() / w, -source.height() / h, 1);
        } else {
            Matrix.translateM(mTextureMatrix, 0, source.left / w, source.top / h, 0);
            Matrix.scaleM(mTextureMatrix, 0, source.width() / w, source.height() / h, 1);
        }
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(mTextureProgram, "uTextureMatrix"),
                1, false, mTextureMatrix, 0);
        drawBox(mTextureProgram, rectMatrix(target.left, target.top, target.width(), target.height()));
    }

    private void bindNewTexture(BasicTexture texture) {
        // A texture without a GL name gets a fresh one. An existing name is reused, so uploading
        // again replaces the content in place.
        if (texture.getId() == -1) {
            int[] ids = new int[1];
            GLES20.glGenTextures(1, ids, 0);
            texture.setId(ids[0]);
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getId());
        // Linear filtering with no mipmaps and clamped edges; ES 2.0 requires both for textures
        // whose sides are not powers of two.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    @Override
    public void uploadTexture(BasicTexture texture, Bitmap bitmap) {
        bindNewTexture(texture);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
    }

    @Override
    public void initializeTextureSize(BasicTexture texture) {
        bindNewTexture(texture);
        // Passing null data allocates storage of the texture's size without filling it.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, texture.getWidth(),
                texture.getHeight(), 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
    }

    @Override
    public void unloadTexture(BasicTexture texture) {
        synchronized (mUnboundTextures) {
            // Only queues the name; deletion happens later on the GL thread in
            // deleteRecycledResources.
            mUnboundTextures.add(texture.getId());
        }
    }

    @Override
    public void deleteRecycledResources() {
        synchronized (mUnboundTextures) {
            if (mUnboundTextures.isEmpty()) return;
            int[] ids = new int[mUnboundTextures.size()];
            // All queued names are deleted in one call, and the queue is cleared while the lock is
            // still held.
            for (int i = 0; i < ids.length; i++) ids[i] = mUnboundTextures.get(i);
            GLES20.glDeleteTextures(ids.length, ids, 0);
            mUnboundTextures.clear();
        }
    }

    @Override
    public void beginRenderTarget(RawTexture texture) {
        // Pairs with the restore in endRenderTarget, so the matrix and alpha reset below are
        // undone there.
        save(SAVE_FLAG_MATRIX | SAVE_FLAG_ALPHA);
        // An unloaded target is prepared first, before its GL name is attached to the framebuffer.
        if (!texture.isLoaded()) texture.prepare(this);
        if (mFrameBuffer[0] == 0) GLES20.glGenFramebuffers(1, mFrameBuffer, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffer[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, texture.getId(), 0);
        mTargetTextures.add(texture);
        // Only the viewport and projection change. mWidth and mHeight keep the view size for when
        // the last target ends.
        setRenderTargetSize(texture.getWidth(), texture.getHeight());
        // Drawing into a target starts from the identity matrix and full alpha, whatever transform
        // the caller had.
        Matrix.setIdentityM(mMatrices, mCurrentMatrixIndex);
        setAlpha(1f);
    }

    @Override
    public void endRenderTarget() {
        if (mTargetTextures.isEmpty()) return;
        // Pops the innermost target. With none left, the default framebuffer and view size come
        // back. Otherwise the next outer target is reattached to the same framebuffer object.
        mTargetTextures.remove(mTargetTextures.size() - 1);
        if (mTargetTextures.isEmpty()) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            setRenderTargetSize(mWidth, mHeight);
        } else {
            RawTexture texture = mTargetTextures.get(mTargetTextures.size() - 1);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, texture.getId(), 0);
            setRenderTargetSize(texture.getWidth(), texture.getHeight());
        }
        restore();
    }

    private void setRenderTargetSize(int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        // Same y-down projection as setSize, sized to the current target.
        Matrix.orthoM(mProjection, 0, 0, width, height, 0, -1, 1);
    }
}
