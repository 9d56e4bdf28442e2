package com.syteza.gallery.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.syteza.gallery.R;
import com.syteza.gallery.anim.StateTransitionAnimation;
import com.syteza.gallery.data.Path;
import com.syteza.gallery.ui.GLView;

/**
 * One page of the gallery, kept on a StateManager stack. States are created by reflection, so
 * every subclass needs a public no-argument constructor; initialize() hands them the activity
 * and their start data before onCreate.
 */
public abstract class ActivityState {
    protected AbstractGalleryActivity mActivity;
    protected Bundle mData;

    /** Set on a state started for a result; setStateResult fills it. */
    protected ResultEntry mResult;
    /** Set on the state below one started for a result; read when this state resumes. */
    protected ResultEntry mReceivedResults;

    boolean mIsFinishing = false;
    private boolean mDestroyed = false;

    private GLView mContentPane;
    private StateTransitionAnimation.Transition mNextTransition =
            StateTransitionAnimation.Transition.None;
    private StateTransitionAnimation.Transition mIntroTransition =
            StateTransitionAnimation.Transition.None;

    public static class ResultEntry {
        public int requestCode;
        public int resultCode = android.app.Activity.RESULT_CANCELED;
        public Intent resultData;
    }

    public ActivityState() {
    }

    void initialize(AbstractGalleryActivity activity, Bundle data) {
        mActivity = activity;
        mData = data;
    }

    public Bundle getData() {
        return mData;
    }

    protected void setContentPane(GLView content) {
        mContentPane = content;
        mActivity.getGLRoot().setContentPane(content);
    }

    protected void setStateResult(int resultCode, Intent data) {
        if (mResult == null) return;
        mResult.resultCode = resultCode;
        mResult.resultData = data;
    }

    protected void performHapticFeedback(int feedbackConstant) {
        mActivity.getWindow().getDecorView().performHapticFeedback(feedbackConstant);
    }

    protected int getBackgroundColorId(Bundle data) {
        return R.color.default_background;
    }

    protected void onCreate(Bundle data, Bundle storedState) {
    }

    /**
     * The pause that follows plays this transition as the intro of the page shown next time this
     * state resumes.
     */
    void transitionOnNextPause(Class<? extends ActivityState> outgoing,
            Class<? extends ActivityState> incoming, StateTransitionAnimation.Transition hint) {
        mNextTransition = hint;
    }

    // Called by StateManager; runs the page's onResume, then hands it a pending result and
    // plays the pending intro on its content pane.
    void resume() {
        onResume();
        if (mContentPane != null && mIntroTransition != StateTransitionAnimation.Transition.None) {
            mContentPane.setIntroAnimation(new StateTransitionAnimation(mIntroTransition, null));
        }
        mIntroTransition = StateTransitionAnimation.Transition.None;
        ResultEntry entry = mReceivedResults;
        if (entry != null) {
            mReceivedResults = null;
            onStateResult(entry.requestCode, entry.resultCode, entry.resultData);
        }
    }

    protected void onResume() {
    }

    protected void onPause() {
        // An Incoming switch away from this page plays Outgoing when it comes back, and the
        // reverse.
        if (mNextTransition == StateTransitionAnimation.Transition.Incoming) {
            mIntroTransition = StateTransitionAnimation.Transition.Outgoing;
        } else if (mNextTransition == StateTransitionAnimation.Transition.Outgoing) {
            mIntroTransition = StateTransitionAnimation.Transition.Incoming;
        } else {
            mIntroTransition = StateTransitionAnimation.Transition.None;
        }
        mNextTransition = StateTransitionAnimation.Transition.None;
    }

    protected void onDestroy() {
        mDestroyed = true;
    }

    public void freeResources() {
    }

    protected void onBackPressed() {
        mActivity.getStateManager().finishState(this);
    }

    protected void onConfigurationChanged(Configuration config) {
    }

    protected void onMultiWindowModeChanged(boolean multiWindow) {
    }

    protected boolean onCreateActionBar(Menu menu) {
        return true;
    }

    protected boolean onItemSelected(MenuItem item) {
        return false;
    }

    protected void onStateResult(int requestCode, int resultCode, Intent data) {
    }

    protected void clearStateResult() {
        mReceivedResults = null;
    }

    protected void onSaveState(Bundle outState) {
    }

    /** Called when a bottom-bar button with this id is tapped while this state is on top. */
    protected void onBottombarClicked(int id) {
    }

    /** The scroll bar was grabbed: stop any fling of the content. */
    protected void stopScroll() {
    }

    /** The scroll bar was dragged to position out of its length; scroll the content along. */
    protected void onCustomScrollBarPostionChange(int position, int length) {
    }

    /** The scroll bar's drag length once it is laid out. */
    protected void onScrollBarMaxLengthAvailable(int length) {
    }

    protected void updateScrollPostion(int what, int forceScrollToPosition) {
    }

    protected Rect getItemRect(Path path) {
        return null;
    }

    public boolean isDestroyed() {
        return mDestroyed;
    }

    public boolean isFinishing() {
        return mIsFinishing;
    }
}
