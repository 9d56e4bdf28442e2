/*
 * Recognises a three-finger upward swipe from a raw touch stream. handleMotion feeds each event
 * into a small state machine that tracks fingers as they go down. When the third pointer lands,
 * the state becomes active if all three landed within 50 ms, and cancelled otherwise; a fourth
 * finger also cancels. While active, each move updates every finger. When the last finger lifts,
 * the listener fires if all three rose past the distance threshold and stopped moving within 50 ms
 * of each other. Each final lift or stream cancel resets the state and lists.
 */
package com.syteza.sdk.lenovoone.gesture;

import android.util.Log;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

class ThreeFingerSlideUpDetector implements GestureDetector {
    private static final int STATUS_DETECTING = 0;
    private static final int STATUS_ACTIVE = 1;
    private static final int STATUS_CANCEL = 2;

    private OnTriggerListener mOnTriggerListener = null;

    /**
     * Fingers still touching. Only reset clears this list, so it survives a cancel until the last
     * finger lifts.
     */
    private List<Finger> mMovingFingers = new ArrayList<>();

    /**
     * Fingers already lifted during the current gesture, in the order they lifted.
     */
    private List<Finger> mUpFingers = new ArrayList<>();

    private int mStatus = STATUS_DETECTING;

    @Override
    public boolean handleMotion(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                trackFingerDown(event);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                trackFingerDown(event);
                checkDownTime();
                break;
            case MotionEvent.ACTION_MOVE:
                // Positions update only once the gesture is active, so before the third finger
                // lands each finger's move point stays at its down point.
                if (isActive()) {
                    trackFingerMove(event);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                trackFingerUp(event);
                break;
            case MotionEvent.ACTION_UP:
                trackFingerUp(event);
                checkAllFingerUpTime();
                break;
            case MotionEvent.ACTION_CANCEL:
                reset("touch stream canceled");
                break;
            default:
                break;
        }
        return isActive();
    }

    private void trackFingerUp(MotionEvent event) {
        Finger upFinger = null;
        for (Finger finger : mMovingFingers) {
            // Fingers are matched by pointer id, because the action index identifies the lifting
            // pointer only within this event.
            if (finger.getId() == event.getPointerId(event.getActionIndex())) {
                upFinger = finger;
                break;
            }
        }
        mMovingFingers.remove(upFinger);
        mUpFingers.add(upFinger);
    }

    private void trackFingerMove(MotionEvent event) {
        for (Finger finger : mMovingFingers) {
            finger.move(event);
        }
    }

    private void trackFingerDown(MotionEvent event) {
        Finger finger = new Finger(event);
        mMovingFingers.add(finger);
    }

    private boolean isActive() {
        return mStatus == STATUS_ACTIVE;
    }

    private boolean isCancel() {
        return mStatus == STATUS_CANCEL;
    }

    private boolean isDetect() {
        return mStatus == STATUS_DETECTING;
    }

    /**
     * Example: down times of 1000, 1020 and 1045 ms span 45 ms and activate. Times of 1000, 1020
     * and 1060 ms span 60 ms and cancel. A fourth finger cancels even a gesture that is already
     * active.
     */
    private void checkDownTime() {
        int downCount = mMovingFingers.size();
        if (downCount == 3) {
            List<Long> downTimeList = mMovingFingers.stream().map(finger -> finger.downTime).collect(Collectors.toList());
            long maxTime = Collections.max(downTimeList);
            long minTime = Collections.min(downTimeList);
            long timeDelta = maxTime - minTime;
            if (timeDelta < 50) {
                setActive();
                Log.i("LenovoOneSDK-Manager", "active");
            } else {
                setCancel("down interval is too long");
            }
        } else if (downCount > 3) {
            setCancel("too many fingers" + "(" + downCount + ")");
        }
    }

    /**
     * Runs only on ACTION_UP, when the last finger lifts. Every branch ends in reset, so the next
     * touch stream starts from the detecting state with empty lists.
     */
    private void checkAllFingerUpTime() {
        if (isActive()) {
            // Exactly three lifted fingers are required; any other count resets without
            // triggering.
            if (mUpFingers.size() == 3) {
                Finger tooShortFinger = null;
                for (Finger finger : mUpFingers) {
                    if (!finger.isDistanceOK()) {
                        tooShortFinger = finger;
                        break;
                    }
                }
                if (tooShortFinger != null) {
                    reset("finger move distance too short");
                    return;
                }
                // The list holds each finger's last move time, not its down time. For example,
                // 2000, 2010 and 2030 ms span 30 ms and trigger, while a 60 ms spread resets.
                List<Long> downTimeList = mUpFingers.stream().map(finger -> finger.moveTime).collect(Collectors.toList());
                long maxTime = Collections.max(downTimeList);
                long minTime = Collections.min(downTimeList);
                long delta = maxTime - minTime;
                if (delta < 50) {
                    if (mOnTriggerListener != null) {
                        mOnTriggerListener.onTrigger();
                    }
                    reset("trigger successful");
                } else {
                    reset("up interval too long");
                }
            } else {
                reset("not expect fingers count" + "(" + mUpFingers.size() + ")");
            }
        } else if (isCancel()) {
            reset("already cancel");
        } else {
            reset("never match condition up" + "(" + mUpFingers.size() + ")");
        }
    }

    private void setActive() {
        mStatus = STATUS_ACTIVE;
    }

    /**
     * Unlike reset, cancelling keeps the finger lists, so later lift events still find their
     * fingers until the final lift resets everything.
     */
    private void setCancel(String reason) {
        Log.i("LenovoOneSDK-Manager", "3 finger slide up canceled reason: " + reason);
        mStatus = STATUS_CANCEL;
    }

    private void reset(String reason) {
        Log.i("LenovoOneSDK-Manager", "3 finger slide up reset reason: " + reason);
        mStatus = STATUS_DETECTING;
        mMovingFingers.clear();
        mUpFingers.clear();
    }

    @Override
    public void setOnTriggerListener(OnTriggerListener listener) {
        mOnTriggerListener = listener;
    }

    private class Finger {
        private int mId;

        private float mXDown;

        private float mYDown;

        private long downTime;

        private float mXMove;

        private float mYMove;

        private long moveTime;

        /**
         * The down and move fields both start at the touch point, so a finger that never moves has
         * zero travel.
         */
        Finger(MotionEvent motionEvent) {
            mId = motionEvent.getPointerId(motionEvent.getActionIndex());
            mXDown = motionEvent.getX(motionEvent.findPointerIndex(mId));
            mYDown = motionEvent.getY(motionEvent.findPointerIndex(mId));
            downTime = motionEvent.getEventTime();
            mXMove = mXDown;
            mYMove = mYDown;
            moveTime = motionEvent.getEventTime();
        }

        int getId() {
            return mId;
        }

        /**
         * The pointer index is looked up by id on every event, because indexes shift as other
         * fingers go down or up.
         */
        void move(MotionEvent motionEvent) {
            mXMove = motionEvent.getX(motionEvent.findPointerIndex(mId));
            mYMove = motionEvent.getY(motionEvent.findPointerIndex(mId));
            moveTime = motionEvent.getEventTime();
        }

        /**
         * Strict threshold in MotionEvent pixel coordinates. A finger moving from y 1500 to 1050
         * travels 450 and passes; one moving to 1200 travels 300 and fails.
         */
        private static final int DISTANCE_THRESHOLD = 400;

        // Upward travel since the finger went down (screen y grows downward)
        boolean isDistanceOK() {
            float distance = mYDown - mYMove;
            Log.d("LenovoOneSDK-Manager", "id: " + mId + " - distance: " + distance);
            return distance > DISTANCE_THRESHOLD;
        }
    }
}
