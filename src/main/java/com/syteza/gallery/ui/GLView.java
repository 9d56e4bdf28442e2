package com.syteza.gallery.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.syteza.gallery.anim.StateTransitionAnimation;
import com.syteza.gallery.data.Path;
import com.syteza.gallery.glrenderer.GLCanvas;

import java.util.ArrayList;

/**
 * A node of the GL view tree: it has bounds in its parent, a scroll offset, children drawn
 * inside it, and gets touch events in its own coordinates. The tree is changed and drawn only
 * under the GL root's render lock.
 */
public class GLView {
    protected final Rect mBounds = new Rect();
    protected int mScrollX = 0;
    protected int mScrollY = 0;

    private GLRoot mRoot;
    private GLView mParent;
    private ArrayList<GLView> mComponents;
    private GLView mMotionTarget;
    private StateTransitionAnimation mTransition;

    public void addComponent(GLView component) {
        if (component.mParent != null) throw new IllegalStateException();
        if (mComponents == null) mComponents = new ArrayList<>();
        mComponents.add(component);
        component.mParent = this;
        if (mRoot != null) component.onAttachToRoot(mRoot);
    }

    public GLRoot getGLRoot() {
        return mRoot;
    }

    /** Asks the root for a new frame. */
    public void invalidate() {
        GLRoot root = getGLRoot();
        if (root != null) root.requestRender();
    }

    public void lockRendering() {
        if (mRoot != null) mRoot.lockRenderThread();
    }

    public void unlockRendering() {
        if (mRoot != null) mRoot.unlockRenderThread();
    }

    public Rect bounds() {
        return mBounds;
    }

    public int getWidth() {
        return mBounds.right - mBounds.left;
    }

    public int getHeight() {
        return mBounds.bottom - mBounds.top;
    }

    /** Sets the bounds in the parent; onLayout is told whether they changed. */
    public void layout(int left, int top, int right, int bottom) {
        boolean changed = mBounds.left != left || mBounds.top != top
                || mBounds.right != right || mBounds.bottom != bottom;
        mBounds.set(left, top, right, bottom);
        onLayout(changed, left, top, right, bottom);
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }

    /**
     * Gives the bounds of the descendant in this view's coordinates.
     */
    public boolean getBoundsOf(GLView descendant, Rect out) {
        int xoffset = 0;
        int yoffset = 0;
        GLView view = descendant;
        while (view != this) {
            if (view == null) return false;
            Rect bounds = view.mBounds;
            xoffset += bounds.left;
            yoffset += bounds.top;
            view = view.mParent;
            if (view != null) {
                xoffset -= view.mScrollX;
                yoffset -= view.mScrollY;
            }
        }
        out.set(xoffset, yoffset, xoffset + descendant.getWidth(),
                yoffset + descendant.getHeight());
        return true;
    }

    /** Plays the animation as this view's entrance, from the next frame. */
    public void setIntroAnimation(StateTransitionAnimation intro) {
        mTransition = intro;
        if (mTransition != null) mTransition.start();
        invalidate();
    }

    /**
     * Draws the children, under the intro animation while it runs. Subclasses draw their own
     * content after calling this.
     */
    protected void render(GLCanvas canvas) {
        StateTransitionAnimation transition = mTransition;
        if (transition != null) {
            if (transition.calculate(AnimationTime.get())) {
                invalidate();
            } else {
                mTransition = null;
                transition = null;
            }
        }
        if (transition != null) {
            canvas.save(GLCanvas.SAVE_FLAG_MATRIX | GLCanvas.SAVE_FLAG_ALPHA);
            transition.applyContentTransform(this, canvas);
        }
        if (mComponents != null) {
            for (GLView component : mComponents) {
                renderChild(canvas, component);
            }
        }
        if (transition != null) {
            canvas.restore();
            transition.applyOverlay(this, canvas);
        }
    }

    protected void renderChild(GLCanvas canvas, GLView component) {
        int xoffset = component.mBounds.left - mScrollX;
        int yoffset = component.mBounds.top - mScrollY;
        canvas.translate(xoffset, yoffset);
        component.render(canvas);
        canvas.translate(-xoffset, -yoffset);
    }

    protected boolean onTouch(MotionEvent event) {
        return false;
    }

    /**
     * Hands the event to the child under it (the one that took the down event keeps the
     * gesture), else to onTouch. Coordinates are made relative to each receiver.
     */
    protected boolean dispatchTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        int action = event.getAction();
        if (mMotionTarget != null) {
            if (action == MotionEvent.ACTION_DOWN) {
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                dispatchTouchEvent(cancel, x, y, mMotionTarget, false);
                cancel.recycle();
                mMotionTarget = null;
            } else {
                dispatchTouchEvent(event, x, y, mMotionTarget, false);
                if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
                    mMotionTarget = null;
                }
                return true;
            }
        }
        if (action == MotionEvent.ACTION_DOWN && mComponents != null) {
            // The last child is drawn on top, so it is asked first.
            for (int i = mComponents.size() - 1; i >= 0; --i) {
                GLView component = mComponents.get(i);
                if (dispatchTouchEvent(event, x, y, component, true)) {
                    mMotionTarget = component;
                    return true;
                }
            }
        }
        return onTouch(event);
    }

    private boolean dispatchTouchEvent(MotionEvent event, int x, int y, GLView component,
            boolean checkBounds) {
        Rect rect = component.mBounds;
        int left = rect.left;
        int top = rect.top;
        if (!checkBounds || rect.contains(x, y)) {
            event.offsetLocation(-left, -top);
            try {
                if (component.dispatchTouchEvent(event)) return true;
            } finally {
                event.offsetLocation(left, top);
            }
        }
        return false;
    }

    protected void onAttachToRoot(GLRoot root) {
        mRoot = root;
        if (mComponents != null) {
            for (GLView component : mComponents) component.onAttachToRoot(root);
        }
    }

    protected void onDetachFromRoot() {
        if (mComponents != null) {
            for (GLView component : mComponents) component.onDetachFromRoot();
        }
        mRoot = null;
    }

    public BaseAnimation startScaleAnimation(Path path) {
        BaseAnimation animation = new BaseAnimation(path, BaseAnimation.KIND_SCALE, false, null);
        animation.start();
        return animation;
    }

    public BaseAnimation startAlpahAnimation(Path path, boolean animationOut) {
        BaseAnimation animation = new BaseAnimation(path, BaseAnimation.KIND_ALPHA, animationOut, null);
        animation.start();
        return animation;
    }

    /**
     * Slides the given slots up out of sight (visible false) or down into place (visible true).
     * The listener hears the animator's events, onAnimationEnd included.
     */
    public BaseAnimation startUpHideFolderAnimation(Path path, Animator.AnimatorListener listener,
            boolean visible) {
        BaseAnimation animation = new BaseAnimation(path, BaseAnimation.KIND_SLIDE, !visible, listener);
        animation.start();
        return animation;
    }

    /**
     * A short animation tied to one item (by its path) that the slot views apply while drawing
     * that item. It runs on an animator on the calling looper and asks for a frame at each step.
     */
    public class BaseAnimation {
        static final int KIND_SCALE = 0;
        static final int KIND_ALPHA = 1;
        static final int KIND_SLIDE = 2;
        private static final int DURATION = 200;
        private static final float MIN_SCALE = 0.9f;

        private final Path mSelectPath;
        private final ValueAnimator mAnimator;

        BaseAnimation(Path path, int kind, boolean out, Animator.AnimatorListener listener) {
            mSelectPath = path;
            if (kind == KIND_SCALE) {
                mAnimator = ValueAnimator.ofFloat(1f, MIN_SCALE, 1f);
            } else {
                mAnimator = out ? ValueAnimator.ofFloat(1f, 0f) : ValueAnimator.ofFloat(0f, 1f);
            }
            mAnimator.setDuration(kind == KIND_SLIDE ? DURATION * 2 : DURATION);
            mAnimator.addUpdateListener(animation -> invalidate());
            if (listener != null) mAnimator.addListener(listener);
        }

        void start() {
            mAnimator.start();
            invalidate();
        }

        public boolean isActive() {
            return mAnimator.isRunning();
        }

        public Path getSelectPath() {
            return mSelectPath;
        }

        private float getValue() {
            return (Float) mAnimator.getAnimatedValue();
        }

        /** Scales the slot (at the canvas origin) about its centre. */
        public void apply(GLCanvas canvas, int index, Rect rect) {
            float scale = getValue();
            float centerX = rect.width() / 2f;
            float centerY = rect.height() / 2f;
            canvas.translate(centerX, centerY, 0);
            canvas.scale(scale, scale, 1);
            canvas.translate(-centerX, -centerY, 0);
        }

        /** Moves the slot up by the part of topOffset that is hidden. */
        public void apply(GLCanvas canvas, int index, int topOffset) {
            canvas.translate(0, -topOffset * (1f - getValue()), 0);
        }

        /** Sets the alpha of what is drawn next. */
        public void apply(GLCanvas canvas) {
            canvas.setAlpha(getValue());
        }
    }
}
