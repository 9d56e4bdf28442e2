/*
 * Draws the editing frame from four corners given in view pixels and turns touches on it into
 * listener calls. setDrawRect supplies the corners, and onDraw strokes the closed outline with a
 * labelled circle on each corner; the alignment handle is skipped after setLastCaption(true).
 * onTouchEvent picks a target once, on ACTION_DOWN, through findTarget. During ACTION_MOVE it
 * sends drags or scale ratios, and on ACTION_UP without movement past the touch slop it sends
 * delete, alignment, orientation or click. Touches are ignored while there is no frame or no
 * OnTouchListener.
 */
package com.syteza.gallery.filtershow.caption.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.List;

/**
 * The frame around the caption being edited, laid over the image. Dragging inside moves the
 * caption, the corner handles delete it (top left), switch vertical text (bottom left), scale it
 * (bottom right) and change the alignment (top right, not for the last template); a tap inside
 * asks for the text.
 */
public class DrawRect extends View {
    /**
     * The handle codes 0 to 3 double as indices into mPoints, so each handle sits on the corner
     * with its own number; MOVE means inside the frame and NONE means outside it.
     */
    private static final int NONE = -1;
    private static final int DELETE = 0;
    private static final int ORIENTATION = 1;
    private static final int SCALE = 2;
    private static final int ALIGN = 3;
    private static final int MOVE = 4;
    /**
     * Indexed by corner; the ALIGN entry is not drawn because onDraw takes the ALIGN_LABELS value
     * instead.
     */
    private static final String[] HANDLE_LABELS = {"\u00D7", "\u2195", "\u2922", ""};
    /**
     * The alignment handle shows the current alignment: left, centre, right.
     */
    private static final String[] ALIGN_LABELS = {"L", "C", "R"};

    public interface OnTouchListener {
        void onTouchDown(PointF pointF);
        void onDrag(PointF beforePointF, PointF afterPointF);
        void onDel();
        void onAlignClick(boolean alignIndex);
        void onOrientationChange(boolean alignIndex);
        void onHorizontalFlipClick();
        void onScaleAndRotate(float scaleFac, PointF pivotPoint);
        void onScaleXandY(float scaleFacX, float scaleFacY, PointF pivotPoint);
        void onBeyondDrawRectClick();
    }

    public interface onDrawRectClickListener {
        void onDrawRectClick(int actionIndex);
    }

    private final Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mHandlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Sets the drawn circle size (14 dp); hit testing accepts touches up to 1.5 times this radius.
     */
    private final float mHandleRadius;
    private final int mTouchSlop;
    private List<PointF> mPoints;
    private boolean mLastCaption;
    private int mAlignIndex;
    private boolean mVertical;
    private OnTouchListener mListener;
    private onDrawRectClickListener mClickListener;
    /**
     * Chosen on ACTION_DOWN and kept for the whole gesture until ACTION_UP resets it.
     */
    private int mTarget = NONE;
    /**
     * The down point is the reference for the slop test, while the last point gives the step
     * between consecutive move events.
     */
    private final PointF mDownPoint = new PointF();
    private final PointF mLastPoint = new PointF();
    /**
     * Once the slop is exceeded this stays true until the next ACTION_DOWN, which turns the
     * release into a non-tap.
     */
    private boolean mMoved;

    public DrawRect(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mHandleRadius = 14 * density;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setColor(Color.WHITE);
        mFramePaint.setStrokeWidth(2 * density);
        mHandlePaint.setColor(0xFF2196F3);
        mLabelPaint.setColor(Color.WHITE);
        mLabelPaint.setTextAlign(Paint.Align.CENTER);
        mLabelPaint.setTextSize(14 * density);
    }

    public void setLastCaption(boolean lastCaption) {
        mLastCaption = lastCaption;
        invalidate();
    }

    /**
     * The frame's four corners in view pixels (top left, bottom left, bottom right, top right);
     * null removes the frame.
     */
    public void setDrawRect(List<PointF> points, int mode) {
        // The list itself is stored, so later changes the caller makes to it show on the next
        // draw.
        mPoints = points;
        invalidate();
    }

    public void setAlignIndex(int alignIndex) {
        mAlignIndex = alignIndex;
        invalidate();
    }

    public void setOnTouchListener(OnTouchListener listener) {
        mListener = listener;
    }

    public void setDrawRectClickListener(onDrawRectClickListener listener) {
        mClickListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With fewer than four corners, nothing is drawn.
        if (mPoints == null || mPoints.size() < 4) {
            return;
        }
        Path path = new Path();
        path.moveTo(mPoints.get(0).x, mPoints.get(0).y);
        for (int i = 1; i < 4; i++) {
            path.lineTo(mPoints.get(i).x, mPoints.get(i).y);
        }
        path.close();
        canvas.drawPath(path, mFramePaint);
        for (int i = 0; i < 4; i++) {
            if (i == ALIGN && mLastCaption) {
                continue;
            }
            PointF p = mPoints.get(i);
            canvas.drawCircle(p.x, p.y, mHandleRadius, mHandlePaint);
            // The index is clamped to 0..2, for example 5 shows "R" and -1 shows "L".
            String label = i == ALIGN ? ALIGN_LABELS[Math.max(0, Math.min(2, mAlignIndex))]
                    : HANDLE_LABELS[i];
            // Because ascent is negative, shifting the baseline by half of ascent plus descent
            // centres the label on the circle.
            canvas.drawText(label, p.x, p.y - (mLabelPaint.ascent() + mLabelPaint.descent()) / 2,
                    mLabelPaint);
        }
    }

    private int findTarget(float x, float y) {
        // Handles are tested before the inside area and in corner order, so a handle beats MOVE
        // and the lower index wins where circles overlap.
        for (int i = 0; i < 4; i++) {
            if (i == ALIGN && mLastCaption) {
                continue;
            }
            PointF p = mPoints.get(i);
            if (Math.hypot(x - p.x, y - p.y) <= mHandleRadius * 1.5f) {
                return i;
            }
        }
        // The inside test uses the axis-aligned box around the four corners, so for a rotated
        // frame it also covers the areas just outside its edges.
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE;
        float minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (PointF p : mPoints) {
            minX = Math.min(minX, p.x);
            maxX = Math.max(maxX, p.x);
            minY = Math.min(minY, p.y);
            maxY = Math.max(maxY, p.y);
        }
        return (x >= minX && x <= maxX && y >= minY && y <= maxY) ? MOVE : NONE;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false on down means the rest of the gesture is not delivered here.
        if (mPoints == null || mPoints.size() < 4 || mListener == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mTarget = findTarget(x, y);
                if (mTarget == NONE) {
                    mListener.onBeyondDrawRectClick();
                    // The listener hears about the outside touch, and false leaves the gesture to
                    // other views.
                    return false;
                }
                mDownPoint.set(x, y);
                mLastPoint.set(x, y);
                mMoved = false;
                mListener.onTouchDown(new PointF(x, y));
                return true;
            case MotionEvent.ACTION_MOVE:
                // Distance is measured from the down point, not from the last event.
                if (Math.hypot(x - mDownPoint.x, y - mDownPoint.y) > mTouchSlop) {
                    mMoved = true;
                }
                // Dragging starts only past the slop, and each event sends the step from the
                // previous point, which is updated at 563.
                if (mTarget == MOVE && mMoved) {
                    mListener.onDrag(new PointF(mLastPoint.x, mLastPoint.y), new PointF(x, y));
                } else if (mTarget == SCALE) {
                    // Scales about the midpoint of corners 0 and 2, using the ratio of the
                    // finger's distance from it now to its distance before; 100 px growing to 110
                    // px sends 1.1. Unlike a drag, this is sent even within the slop.
                    PointF center = new PointF((mPoints.get(0).x + mPoints.get(2).x) / 2,
                            (mPoints.get(0).y + mPoints.get(2).y) / 2);
                    double before = Math.hypot(mLastPoint.x - center.x, mLastPoint.y - center.y);
                    double after = Math.hypot(x - center.x, y - center.y);
                    // A point exactly on the centre would make the ratio zero or divide by zero,
                    // so such steps are skipped.
                    if (before > 0 && after > 0) {
                        mListener.onScaleAndRotate((float) (after / before), center);
                    }
                }
                mLastPoint.set(x, y);
                return true;
            case MotionEvent.ACTION_UP:
                // Only a release that never left the slop counts as a tap on the chosen target.
                if (!mMoved) {
                    if (mTarget == DELETE) {
                        mListener.onDel();
                    } else if (mTarget == ALIGN) {
                        mListener.onAlignClick(true);
                    } else if (mTarget == ORIENTATION) {
                        // The listener turns vertical text on when it is told false.
                        mVertical = !mVertical;
                        mListener.onOrientationChange(!mVertical);
                    } else if (mTarget == MOVE && mClickListener != null) {
                        mClickListener.onDrawRectClick(0);
                    }
                }
                // Clearing the target means later moves without a new down send nothing.
                mTarget = NONE;
                return true;
            default:
                // Other actions, such as a cancel or extra pointers, are consumed without any
                // callback.
                return true;
        }
    }
}
