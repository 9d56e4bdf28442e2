/*
 * Keeps a stack of ActivityState pages for one gallery activity, creating each page through its
 * no-argument constructor, pushing it with its launch Bundle, and forwarding lifecycle, menu, back
 * and result events to whichever page is on top. Two stacks exist, one for the main time view and
 * one for the folder view, and mStack points at whichever is active; the tab switch methods
 * repoint it, while most other methods act only on the active stack. mIsResumed mirrors the
 * activity's resumed state, so pages are resumed or paused as they reach or leave the top only
 * while the activity is resumed. saveState and restoreFromState round-trip the active stack as an
 * array of bundles holding each page's class, launch data and saved page state.
 */
package com.syteza.gallery.app;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.LogDebug;
import android.view.Menu;
import android.view.MenuItem;

import com.syteza.gallery.anim.StateTransitionAnimation;
import com.syteza.gallery.app.localtime.LocalTimeAlbumPage;
import com.syteza.gallery.data.DataManager;
import com.syteza.gallery.util.Log;
import com.syteza.gallery.util.UsageStatistics;

import java.util.Stack;

public class StateManager {
    private static final String TAG = "StateManager";
    private static final String KEY_MAIN = "activity-state";
    private static final String KEY_DATA = "data";
    private static final String KEY_STATE = "bundle";
    private static final String KEY_CLASS = "class";

    private AbstractGalleryActivity mActivity;
    private Stack<StateEntry> mStack;
    /**
     * True between resume() and pause(); it gates every onPause and resume call this class makes
     * on pages as they change places.
     */
    private boolean mIsResumed = false;
    /**
     * Result entry of a page started for result on an empty stack; when the last page finishes,
     * its code and data become the activity's result.
     */
    private ActivityState.ResultEntry mResult;

    /**
     * The time-view and folder-view stacks; mStack aliases one of them, so pushes and pops through
     * mStack change that stack itself.
     */
    private Stack<StateEntry> mMainPageStack;
    private Stack<StateEntry> mFolderPageStack;

    public StateManager(AbstractGalleryActivity activity) {
        mMainPageStack = new Stack<StateEntry>();
        mFolderPageStack = new Stack<StateEntry>();
        mActivity = activity;
        // An activity opened to view content starts on the folder stack, otherwise on the main
        // stack.
        if(activity.isViewContent()) {
            mStack = mFolderPageStack;
        } else {
            mStack = mMainPageStack;
        }

    }

    /**
     * Arms an incoming transition on the current top and pauses it, then initializes, pushes,
     * creates and, if the activity is resumed, resumes the new page. The entry is pushed before
     * onCreate, so the new page is already the top while it creates.
     */
    public void startState(Class<? extends ActivityState> klass, Bundle data) {
        Log.v(TAG, "startState " + klass);

        ActivityState state = null;
        try {
            // Instantiation or access failures from reflection are rethrown as AssertionError.
            state = klass.newInstance();
        } catch (Exception  e) {
            throw new AssertionError(e);
        }
        if (!mStack.isEmpty()) {
            ActivityState top = getTopState();
            top.transitionOnNextPause(top.getClass(), klass,
                    StateTransitionAnimation.Transition.Incoming);
            // Only a resumed activity has a running top page that needs pausing.
            if (mIsResumed) top.onPause();
        }
        UsageStatistics.onContentViewChanged("Gallery", klass.getSimpleName());
        state.initialize(mActivity, data);
        mStack.push(new StateEntry(data, state));
        state.onCreate(data, null);
        if (mIsResumed) state.resume();
        LogDebug.Inst().d("GallerySpeedSwitch", "-");
    }

    /**
     * Like startState, but the new page gets a fresh ResultEntry carrying requestCode. The
     * previous top keeps the same entry in mReceivedResults, so whatever the new page writes there
     * is visible to the caller once it is on top again; with no page beneath, the entry is held in
     * mResult for the activity.
     */
    public void startStateForResult(Class<? extends ActivityState> klass,
                                    int requestCode, Bundle data) {
        LogDebug.Inst().d("GallerySpeedSwitch", "+");
        // PhotoPage and SinglePhotoPage launches also start a timing measure in the debug logger.
        if (klass == PhotoPage.class || klass == SinglePhotoPage.class) {
            LogDebug.Inst().startTimer("GallerySpeedDetail", "");
        }
        Log.v(TAG, "startStateForResult " + klass + ", " + requestCode);
        ActivityState state = null;
        try {
            state = klass.newInstance();
        } catch (Exception  e) {
            throw new AssertionError(e);
        }
        state.initialize(mActivity, data);
        state.mResult = new ActivityState.ResultEntry();
        state.mResult.requestCode = requestCode;
        if (!mStack.isEmpty()) {
            ActivityState top = getTopState();
            // Result launches arm no transition animation on the old top, unlike startState.
            top.transitionOnNextPause(top.getClass(), klass,
                    StateTransitionAnimation.Transition.None);
            top.mReceivedResults = state.mResult;
            if (mIsResumed) top.onPause();
        } else {
            mResult = state.mResult;
        }
        UsageStatistics.onContentViewChanged("Gallery", klass.getSimpleName());
        mStack.push(new StateEntry(data, state));
        state.onCreate(data, null);
        if (mIsResumed) state.resume();
        LogDebug.Inst().d("GallerySpeedSwitch", "-");
    }

    public boolean createOptionsMenu(Menu menu) {
        // With no page there is no menu to show.
        return mStack.isEmpty() ? false : getTopState().onCreateActionBar(menu);
    }

    public void onConfigurationChange(Configuration config) {
        // Configuration changes reach every page on the active stack, not only the top one.
        for (StateEntry entry : mStack) {
            ActivityState state = entry.activityState;
            state.onConfigurationChanged(config);
        }
    }

    public void onMultiWindowModeChanged(boolean multiWindow) {
        // Every page on the active stack is told, as with configuration changes.
        for (StateEntry entry : mStack) {
            ActivityState state = entry.activityState;
            state.onMultiWindowModeChanged(multiWindow);
        }
    }

    public void resume() {
        // A second resume() without a pause() between does nothing, so the top page is resumed
        // once.
        if (mIsResumed) return;
        mIsResumed = true;
        if (!mStack.isEmpty()) getTopState().resume();
    }

    public void pause() {
        // Mirrors resume(): pausing twice pauses the top page only once.
        if (!mIsResumed) return;
        mIsResumed = false;
        if (!mStack.isEmpty()) getTopState().onPause();
    }

    public void notifyActivityResult(
            int requestCode, int resultCode, Intent data) {
        if (!mStack.isEmpty())
            getTopState().onStateResult(requestCode, resultCode, data);
    }

    public void clearActivityResult() {
        if (!mStack.isEmpty()) getTopState().clearStateResult();
    }

    public int getStateCount() {
        return mStack.size();
    }

    /**
     * The top page handles the item first. If it declines, the home button acts as back when more
     * than one page is stacked and is consumed either way, so home on a single page does nothing
     * yet still returns true.
     */
    public boolean itemSelected(MenuItem item) {
        if (mStack.isEmpty()) return false;
        ActivityState top = getTopState();
        if(top.onItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            if (mStack.size() > 1) {
                getTopState().onBackPressed();
            }
            return true;
        }

        return false;
    }

    public void onBackPressed() {
        if (mStack.isEmpty())
            return;
        getTopState().onBackPressed();
    }

    public void finishState(ActivityState state) {
        // Public callers always get the onPause of the finishing page when the activity is
        // resumed.
        finishState(state, true);
    }

    /**
     * Pops and destroys pages until only the bottom one remains; with zero or one page nothing
     * happens. Popped pages are not paused first, and the remaining bottom page is not resumed
     * here.
     */
    public void clearTasks() {
        while(mStack.size() > 1) {
            mStack.pop().activityState.onDestroy();
        }

    }

    /**
     * Removes a page. With a single page left the activity finishes instead, handing over mResult
     * if one was set. After the pop, the page below is resumed when the activity is resumed.
     * Passing fireOnPause false skips both the outgoing transition and the onPause of the
     * finishing page.
     */
    void finishState(ActivityState state, boolean fireOnPause) {
        // If this is the last state page, finish the activity.
        if (mStack.size() == 1) {
            Activity activity = (Activity) mActivity.getAndroidContext();
            if (mResult != null) {
                activity.setResult(mResult.resultCode, mResult.resultData);
            }
            activity.finish();
            return;
        }
        // Reached only for an empty stack, since a size of one already returned above.
        if(mStack.size() <= 0) {
            mActivity.finish();
            return;
        }

        Log.v(TAG, "finishState " + state);

        // The finishing state is not on top of the stack.
        if (state != mStack.peek().activityState) {
            // we should never finish a state which is already destroyed
            if(state.isDestroyed()) {
                // A page that was already destroyed is left alone and nothing is popped.
                Log.d(TAG, "The state is already destroyed");
                return;
            }
            Log.e(TAG, "The stateview to be finished is not at the "
                    + "top of the stack: " + state + ", "
                    + mStack.peek().activityState);
            // A non-top page is paused and freed only if the activity is running, then destroyed.
            if (mIsResumed) {
                state.onPause();
                state.freeResources();
            }
            state.onDestroy();
            // From here on the top page is the one popped and destroyed.
            state = mStack.peek().activityState;
        }

        // Remove the top state.
        mStack.pop();
        // Flag the popped page as finishing before its pause and destroy calls.
        state.mIsFinishing = true;

        // Resume the top state, if necessary.
        ActivityState top =
                !mStack.isEmpty() ? mStack.peek().activityState : null;
        if (mIsResumed && fireOnPause) {
            // A ContinuousSelectionPage leaves without an outgoing transition animation.
            if (top != null && !(state instanceof ContinuousSelectionPage)) {
                state.transitionOnNextPause(state.getClass(), top.getClass(),
                        StateTransitionAnimation.Transition.Outgoing);
            }
            state.onPause();
        }
        // Detach the GL content pane before destroying the page that was shown.
        mActivity.getGLRoot().setContentPane(null);
        state.onDestroy();
        if (top != null && mIsResumed) {
            top.resume();
        }
        if(top != null) {
            UsageStatistics.onContentViewChanged("Gallery", top.getClass().getSimpleName());
        }
    }

    /**
     * Removes and destroys the page just below the top, leaving the top in place; the stack must
     * hold at least two pages, since remove(size - 2) needs a valid index.
     */
    public void removePreState() {
        ActivityState topState = mStack.remove(mStack.size() -  2).activityState;
        topState.freeResources();
        topState.onDestroy();
    }

    /**
     * Replaces the top page with a new page of klass at the same depth: pops the old page, arms
     * its transition, pauses and frees it when resumed, destroys it, then creates, pushes and
     * resumes the new one. The stack must not be empty and data must not be null, since peek and
     * containsKey run on them.
     */
    public void switchState(ActivityState oldState,
                            Class<? extends ActivityState> klass, Bundle data) {
        Log.v(TAG, "switchState " + oldState + ", " + klass);

        final ActivityState top = mStack.peek().activityState;
        if (oldState != top) {
            Log.e(TAG, "The stateview to be finished is not at the "
                    + "top of the stack: " + oldState + ", "
                    + mStack.peek().activityState);
            if (mIsResumed) {
                oldState.onPause();
                oldState.freeResources();
            }
            oldState.onDestroy();
            oldState = mStack.peek().activityState;
        }

        // Remove the top state.
        mStack.pop();

        // A launch whose data carries the "app-bridge" key gets no transition from the old page.
        if (!data.containsKey("app-bridge")) {
            oldState.transitionOnNextPause(oldState.getClass(), klass,
                    StateTransitionAnimation.Transition.Incoming);
        }
        if (mIsResumed) {
            oldState.onPause();
            oldState.freeResources();
        }
        oldState.onDestroy();
        // Create the new state.
        ActivityState newState = null;
        try {
            newState = (ActivityState) klass.newInstance();
        } catch (Exception  e) {
            throw new AssertionError(e);
        }
        newState.initialize(mActivity, data);
        mStack.push(new StateEntry(data, newState));
        newState.onCreate(data, null);
        if (mIsResumed) newState.resume();
        UsageStatistics.onContentViewChanged("Gallery", klass.getSimpleName());
    }

    /**
     * Replaces the top page with a page of klass, reusing an instance already lower in the stack
     * by moving it to the top instead of creating one. Unlike switchState the old page is not
     * freed, and a reused page still goes through initialize and onCreate again with the new data.
     * Nothing happens when oldState is not the top and is already destroyed.
     */
    public void switchStateBetweenAllPhotoAndAlbumSet(ActivityState oldState,
            Class<? extends ActivityState> klass, Bundle data) {
        Log.d(TAG, "switchState from " + oldState.getClass().getSimpleName()
                + " to " + klass.getSimpleName() + " current stack size " + mStack.size());

        final ActivityState top = mStack.peek().activityState;
        if (oldState != top) {
            // we should never finish a state which is already destroyed
            if(oldState.isDestroyed()) {
                Log.d(TAG, "The state is already destroyed");
                return;
            }
            Log.e(TAG, "The stateview to be finished is not at the "
                    + "top of the stack: " + oldState + ", "
                    + mStack.peek().activityState);
            if (mIsResumed) {
                oldState.onPause();
                oldState.freeResources();
            }
            oldState.onDestroy();
            oldState = mStack.peek().activityState;
        }
        mStack.pop();

        // if there is specific state in stack then reuse
        int i = 0;
        ActivityState newState = null;
        // Searches from the bottom. A match that is destroyed or finishing is removed and dropped,
        // and i steps back so the entry that shifted into slot i is still checked. Example: stack
        // [A, K1 destroyed, K2] with klass K: K1 is removed at i=1, i drops to 0, the next pass
        // sees K2 at i=1 and takes it.
        for(i=0; i < mStack.size(); ++i) {
            if(klass.isInstance(mStack.get(i).activityState)) {
                newState = mStack.remove(i).activityState;
                // we should not reuse destroyed or finishing state
                if(newState.isDestroyed() || newState.isFinishing()) {
                    newState = null;
                    --i;
                } else {
                    break;
                }
            }
        }
        // no reusable state, then create new instance
        if(newState == null) {
            try {
                newState = (ActivityState) klass.newInstance();
            } catch (Exception  e) {
                throw new AssertionError(e);
            }
        }

        // Remove the top state.
        if(oldState != null) {
            oldState.transitionOnNextPause(oldState.getClass(), klass,
                    StateTransitionAnimation.Transition.Incoming);
            if (mIsResumed) {
                oldState.onPause();
            }
            // The old page is flagged finishing, the content pane cleared, and only then
            // destroyed.
            oldState.mIsFinishing = true;
            mActivity.getGLRoot().setContentPane(null);
            oldState.onDestroy();
        }

        // A reused page is initialized and created again with the new data, just like a new one.
        newState.initialize(mActivity, data);
        mStack.push(new StateEntry(data, newState));
        newState.onCreate(data, null);
        if (mIsResumed) newState.resume();

    }

    /**
     * Brings a page of klass to the top without destroying anything. If one is already stacked,
     * the first match from the bottom is moved to the top and the old top is only paused, staying
     * beneath it. Otherwise oldState must be the top, else IllegalArgumentException; it is paused
     * and kept, and a new page of klass is pushed above it.
     */
    public void switchStateNotDestory(ActivityState oldState,
                                      Class<? extends ActivityState> klass, Bundle data) {
        int i=0;
        for(i=0; i < mStack.size(); ++i) {
            if(klass.isInstance(mStack.get(i).activityState)) {
                // The transition is armed only for the first match, just before the loop exits.
                if(!data.containsKey("app-bridge")) {
                    oldState.transitionOnNextPause(oldState.getClass(), klass,
                            StateTransitionAnimation.Transition.Incoming);
                }
                break;
            }
        }

        // i equals the stack size when no page matched.
        if(i < mStack.size()) {
            StateEntry entry = mStack.get(i);
            mStack.remove(i);

            if (mIsResumed) {
                oldState.onPause();
            }

            // Resume the top state, if necessary.
            mStack.push(entry);
            if (mIsResumed) {
                entry.activityState.resume();
            }
            UsageStatistics.onContentViewChanged("Gallery", klass.getSimpleName());
            return;
        }
        Log.v(TAG, "switchState " + oldState + ", " + klass);

        final ActivityState top = mStack.peek().activityState;
        if (oldState != top) {
            throw new IllegalArgumentException("The stateview to be finished is not at the "
                    + "top of the stack: " + oldState + ", " + mStack.peek().activityState);
        }

        if (!data.containsKey("app-bridge")) {
            oldState.transitionOnNextPause(oldState.getClass(), klass,
                    StateTransitionAnimation.Transition.Incoming);
        }
        if (mIsResumed) {
            oldState.onPause();
        }
        // Create the new state.
        ActivityState newState = null;
        try {
            newState = (ActivityState) klass.newInstance();
        } catch (Exception  e) {
            throw new AssertionError(e);
        }
        newState.initialize(mActivity, data);
        mStack.push(new StateEntry(data, newState));
        newState.onCreate(data, null);
        if (mIsResumed) newState.resume();
        UsageStatistics.onContentViewChanged("Gallery", klass.getSimpleName());
    }

    /**
     * Pops and destroys every page on both stacks without pausing them; mStack is one of the two,
     * so after its loop empties that stack the matching loop below finds it empty.
     */
    public void destroy() {
        Log.v(TAG, "destroy");
        while (!mStack.isEmpty()) {
            mStack.pop().activityState.onDestroy();
        }
        mStack.clear();
        while (!mMainPageStack.isEmpty()) {
            mMainPageStack.pop().activityState.onDestroy();
        }
        if(mFolderPageStack != null) {
            while (!mFolderPageStack.isEmpty()) {
                mFolderPageStack.pop().activityState.onDestroy();
            }
            mFolderPageStack.clear();
        }
    }

    /**
     * Rebuilds the active stack from saveState's array, bottom first, so the last entry becomes
     * the top; entries are pushed onto whatever mStack already holds. Each page is created with
     * its saved launch data and page state but is not resumed here, and unlike startState it is
     * pushed after onCreate. inState must hold the KEY_MAIN array, since the loop iterates it
     * directly.
     */
    @SuppressWarnings("unchecked")
    public void restoreFromState(Bundle inState) {
        Log.v(TAG, "restoreFromState");
        Parcelable[] array = inState.getParcelableArray(KEY_MAIN);
        ActivityState top = null;
        for (Parcelable parcelable : array) {
            Bundle bundle = (Bundle) parcelable;
            Class<? extends ActivityState> klass = (Class<? extends ActivityState>)
                    bundle.getSerializable(KEY_CLASS);
            Bundle data = bundle.getBundle(KEY_DATA);
            Bundle state = bundle.getBundle(KEY_STATE);
            try {
                Log.v(TAG, "restoreFromState " + klass);
                top = klass.newInstance();
            } catch (Exception  e) {
                throw new AssertionError(e);
            }
            top.initialize(mActivity, data);
            top.onCreate(data, state);
            mStack.push(new StateEntry(data, top));
        }
        if(top != null) {
            UsageStatistics.onContentViewChanged("Gallery", top.getClass().getSimpleName());
        }
    }

    /**
     * Writes one bundle per page of the active stack, bottom first, with its class, its launch
     * data and what onSaveState puts into a fresh bundle; the inactive stack is not saved.
     */
    public void saveState(Bundle outState) {
        Log.v(TAG, "saveState");
        Parcelable[] array = new Parcelable[mStack.size()];
        int i = 0;
        for (StateEntry entry : mStack) {
            Bundle bundle = new Bundle();
            bundle.putSerializable(KEY_CLASS, entry.activityState.getClass());
            bundle.putBundle(KEY_DATA, entry.data);

            Bundle state = new Bundle();
            entry.activityState.onSaveState(state);
            bundle.putBundle(KEY_STATE, state);

            Log.v(TAG, "saveState " + entry.activityState.getClass());

            array[i++] = bundle;
        }
        outState.putParcelableArray(KEY_MAIN, array);
    }

    /**
     * Pairs a page with the Bundle it was launched with, so saveState can store that launch data
     * again.
     */
    private static class StateEntry {
        public Bundle data;
        public ActivityState activityState;

        public StateEntry(Bundle data, ActivityState state) {
            this.data = data;
            this.activityState = state;
        }
    }

    public boolean hasStateClass(Class<? extends ActivityState> klass) {
        // Matches subclasses too, through isInstance, and searches only the active stack.
        for (StateEntry entry : mStack) {
            if (klass.isInstance(entry.activityState)) {
                return true;
            }
        }
        return false;
    }

    public ActivityState getTopState() {
        if(!mStack.isEmpty())
            return mStack.peek().activityState;
        else
            return null;
    }

    /**
     * Returns the same as getTopState: the top page, or null for an empty stack.
     */
    public ActivityState getTopStateNotEmpty() {
        if(!mStack.isEmpty()) {
            return getTopState();
        }
        return null;
    }

    /**
     * The page directly below the top, or null when fewer than two pages are stacked.
     */
    public ActivityState getSecondStatNotEmpty() {
        if(!mStack.isEmpty() && mStack.size() > 1) {
            return mStack.get(mStack.size() -  2).activityState;
        }
        return null;
    }
    public boolean isPhotoPageAtTop() {
        ActivityState top = getTopStateNotEmpty();
        if(top != null && top instanceof PhotoPage) {
            return true;
        }
        return false;
    }

    private void freeResources() {
        for (StateEntry entry : mMainPageStack) {
            entry.activityState.freeResources();
        }
        for (StateEntry entry : mFolderPageStack) {
            entry.activityState.freeResources();
        }
    }

    public boolean isActivityResumed() {
        return mIsResumed;
    }

    /**
     * Makes the folder stack active. An empty folder stack gets a fresh AlbumSetPage after the
     * current top pauses. A non-empty one is simply made active with its top resumed, except in
     * view-content mode with an empty main stack, where its top is replaced by a fresh
     * AlbumSetPage.
     */
    public void switchToFolderPage() {
        Bundle data = new Bundle();
        data.putString("media-path", mActivity.getDataManager().getTopSetPath(DataManager.INCLUDE_ALL));
        if(mFolderPageStack.isEmpty()) {
            getTopState().transitionOnNextPause(getTopState().getClass(), AlbumSetPage.class,
                    StateTransitionAnimation.Transition.Incoming);
            if (mIsResumed) getTopState().onPause();
            mStack = mFolderPageStack;
        } else {
            // Returning to an existing folder stack only swaps stacks: the current top pauses and
            // the folder top resumes, with no page created.
            if(!mActivity.isViewContent() || !mMainPageStack.isEmpty()) {
                getTopState().transitionOnNextPause(getTopState().getClass(), mFolderPageStack.peek().activityState.getClass(),
                        StateTransitionAnimation.Transition.Incoming);
                if (mIsResumed) getTopState().onPause();
                mStack = mFolderPageStack;
                if (mIsResumed) getTopState().resume();
                return;
            }

            mStack = mFolderPageStack;
            getTopState().transitionOnNextPause(getTopState().getClass(), AlbumSetPage.class,
                    StateTransitionAnimation.Transition.Incoming);
            if (mIsResumed) getTopState().onPause();
            mStack = mFolderPageStack;
        }
        // In view-content mode with an empty main stack, the folder stack's top is popped, freed
        // if resumed, and destroyed before the new AlbumSetPage is pushed.
        if(mActivity.isViewContent() && mMainPageStack.isEmpty()) {
            ActivityState top = mStack.pop().activityState;
            if (mIsResumed) {
                top.freeResources();
            }
            top.onDestroy();
        }
        ActivityState state = null;
        try {
            state = AlbumSetPage.class.newInstance();
        } catch (Exception  e) {
            throw new AssertionError(e);
        }
        state.initialize(mActivity, data);
        mStack.push(new StateEntry(data, state));
        state.onCreate(data, null);
        if (mIsResumed) state.resume();
        UsageStatistics.onContentViewChanged("Gallery", LocalTimeAlbumPage.class.getSimpleName());
    }

    /**
     * Makes the main stack active with a new LocalTimeAlbumPage on top whose media path comes from
     * getTopSetPath(10), or, when that stack already holds pages, just swaps to it and resumes its
     * top.
     */
    public void switchToMainPage() {
        Bundle data = new Bundle();
        data.putString("media-path", mActivity.getDataManager().getTopSetPath(10));
        // The test here is on the folder stack: when it is empty the current top pauses and a new
        // LocalTimeAlbumPage goes onto the main stack.
        if(mFolderPageStack.isEmpty()) {
            getTopState().transitionOnNextPause(getTopState().getClass(), LocalTimeAlbumPage.class,
                    StateTransitionAnimation.Transition.Incoming);
            if (mIsResumed) getTopState().onPause();
            mStack = mMainPageStack;
        } else {
            if(!mActivity.isViewContent() || !mMainPageStack.isEmpty()) {
                getTopState().transitionOnNextPause(getTopState().getClass(), mMainPageStack.peek().activityState.getClass(),
                        StateTransitionAnimation.Transition.Incoming);
                if (mIsResumed) getTopState().onPause();
                mStack = mMainPageStack;
                if (mIsResumed) getTopState().resume();
                return;
            }

            // In this branch the main stack is empty: the folder top is paused, then the main
            // stack becomes active and receives the new page.
            mStack = mFolderPageStack;
            getTopState().transitionOnNextPause(getTopState().getClass(), LocalTimeAlbumPage.class,
                    StateTransitionAnimation.Transition.Incoming);
            if (mIsResumed) getTopState().onPause();
            mStack = mMainPageStack;
        }

        ActivityState state = null;
        try {
            state = LocalTimeAlbumPage.class.newInstance();
        } catch (Exception  e) {
            throw new AssertionError(e);
        }
        state.initialize(mActivity, data);
        mStack.push(new StateEntry(data, state));
        state.onCreate(data, null);
        if (mIsResumed) state.resume();
        UsageStatistics.onContentViewChanged("Gallery", LocalTimeAlbumPage.class.getSimpleName());
    }

}
