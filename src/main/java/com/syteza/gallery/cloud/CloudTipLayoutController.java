/*
 * Controls a cloud sync tip banner made of four sub-layouts (sync prompt, no-space warning,
 * progress and result), showing at most one of them for each integer state passed to refresh.
 * setHandler must run before refresh or showTipDelayed post to mEventHandler: message 0 after auto
 * sync is turned on, 1 to clear the banner after 500 ms, 2 to show it after 100 ms, with the
 * handler left to act on them. showTip and hideTip toggle the root view apart from the
 * sub-layouts, and two dismiss flags keep a closed prompt from returning while this controller
 * lives.
 */
package com.syteza.gallery.cloud;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syteza.gallery.R;
import com.syteza.gallery.app.GalleryApp;
import com.syteza.gallery.util.AvatarUtils;

public class CloudTipLayoutController {
    private View mRootView;
    /**
     * State of the last refresh that ran to its end; the early returns for a dismissed init or
     * no-space tip leave it unchanged. States 3 and 4 read it to decide on a delayed clear.
     */
    private int mPreviousState = -1;
    /**
     * Set at the start of every refresh, even one that returns early, and read by onScroll to pick
     * which tip a scroll dismisses.
     */
    private int mCurrentState = -1;
    

    private View mSyncMainLayout;
    private TextView mSyncMainTitle;
    private TextView mSyncRightText;
    private View mSyncCloseIcon;
    
    private View mNoSpaceLayout;
    private View mNoSpaceCloseIcon;
    private View mNoSpaceUpgradeText;

    private TextView mProgressText;
    private ProgressBar mProgressBar;
    private View mProgressLayout;

    private View mSyncResultLayout;
    private TextView mSyncResultText;
    private Animation mInAnimation, mOutAnimation;

    private Handler mEventHandler;
    /**
     * Whether the last showTip or hideTip that changed the root view was manual; after a manual
     * hide, showTip(false) leaves the view hidden until showTip(true) is called.
     */
    private boolean wasManual = false;
    /**
     * Cleared by the no-space close icon or a scroll while in state 2; it lives only in memory, so
     * a new controller starts with the warning enabled again.
     */
    private boolean mShowNoSpaceTip = true;
    /**
     * Read once from CloudUtils in the constructor; the first refresh in state 0 or 1 writes false
     * back through CloudUtils.setShowInitTip before showing the prompt.
     */
    private boolean mShowInitTip;
    private GalleryApp galleryApp;

    public void setHandler(Handler handler) {
        mEventHandler = handler;
    }

    public CloudTipLayoutController(View cloudTipLayout, GalleryApp app) {
        galleryApp = app;
        this.mRootView = cloudTipLayout;
        mSyncMainLayout = cloudTipLayout.findViewById(R.id.sync_main_layout);
        mSyncMainTitle = (TextView) cloudTipLayout
                .findViewById(R.id.sync_main_title);
        mSyncRightText = (TextView) cloudTipLayout
                .findViewById(R.id.sync_main_right_icon_text);
        mSyncCloseIcon = cloudTipLayout
                .findViewById(R.id.sync_main_close_icon);

        mNoSpaceLayout = cloudTipLayout.findViewById(R.id.no_space_layout);
        mNoSpaceCloseIcon = cloudTipLayout
                .findViewById(R.id.no_space_close_icon);
        mNoSpaceUpgradeText = cloudTipLayout
                .findViewById(R.id.no_space_title_2);

        mProgressText = (TextView) cloudTipLayout
                .findViewById(R.id.progress_text);
        mProgressBar = (ProgressBar) cloudTipLayout
                .findViewById(R.id.progress_bar);
        mProgressLayout = cloudTipLayout.findViewById(R.id.progress_layout);

        mSyncResultLayout = cloudTipLayout.findViewById(R.id.sync_result_layout);
        mSyncResultText = (TextView) cloudTipLayout.findViewById(R.id.sync_result_text);

        // Loaded once here and played only on manual show and hide.
        mInAnimation = AnimationUtils.loadAnimation(
                galleryApp.getAndroidContext(), R.anim.slide_in_top);
        mOutAnimation = AnimationUtils.loadAnimation(galleryApp.getAndroidContext(),
                R.anim.slide_out_top);

        mShowInitTip = CloudUtils.getShowInitTip(galleryApp.getAndroidContext());
    }

    /**
     * bundle is read only in states 6, 7 and 9 and must be non-null there; other states accept
     * null.
     */
    public void refresh(int state, final Bundle bundle) {
        mCurrentState = state;
        switch (state) {
        case 0:
        case 1:
            // The flag is cleared before the views are set up, so a second refresh in state 0 or 1
            // clears the banner instead of rebuilding the prompt.
            if (mShowInitTip) {
                CloudUtils.setShowInitTip(galleryApp.getAndroidContext(), false);
                mShowInitTip = false;
                setVisible(mSyncMainLayout, true);
                setVisible(mNoSpaceLayout, false);
                setVisible(mProgressLayout, false);
                setVisible(mSyncResultLayout, false);

                setText(mSyncMainTitle, R.string.cloud_sync_on_title);

                setVisible(mSyncCloseIcon, true);

                setVisible(mSyncRightText, true);
                setOnClickListener(mSyncRightText, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When logged in, auto sync is turned on right away, an analytics event is
                        // tracked and message 0 is sent; otherwise the same happens in the login
                        // callback, without the tracking event.
                        if (galleryApp.getCloudManager().isLogin()) {
                            galleryApp.getCloudManager().setAutoSync(true);
                            AvatarUtils
                            .trackEvent(
                                    AvatarUtils.Catagory.CLOUDSYNC,
                                    AvatarUtils.Action.COULD_IMMEDIATELY_OPEN, "",
                                    0);
                            mEventHandler.sendMessage(mEventHandler.obtainMessage(0));
                        } else {
                            galleryApp.getCloudManager().login(new Runnable() {
                                
                                @Override
                                public void run() {
                                    galleryApp.getCloudManager().setAutoSync(true);
                                    mEventHandler
                                    .sendMessage(mEventHandler
                                            .obtainMessage(0));
                                }
                            });
                        }
                        
                    }
                });

                setOnClickListener(mSyncCloseIcon, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mShowInitTip = false;
                        clearContent();
                    }
                });
            } else {
                // Returning here skips the mPreviousState update at the end.
                clearContent();
                return;
            }
            break;
        case 2:
            // Once dismissed, state 2 returns without touching any view, so whatever tip was
            // showing stays and mPreviousState keeps its old value.
            if (mShowNoSpaceTip) {
                setVisible(mSyncMainLayout, false);
                setVisible(mNoSpaceLayout, true);
                setVisible(mProgressLayout, false);
                setVisible(mSyncResultLayout, false);

                setOnClickListener(mNoSpaceUpgradeText,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The upgrade link does nothing unless the cloud manager reports a
                                // login.
                                if (galleryApp.getCloudManager().isLogin()) {
                                    CloudUtils.startSpaceErrorActivity(galleryApp.getAndroidContext());
                                }
                            }
                        });
                setOnClickListener(mNoSpaceCloseIcon, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        mShowNoSpaceTip = false;
                        clearContent();
                    }
                });
            } else {
                return;
            }
            break;
        case 3:
        case 4:
            // Clear the tip left over from a finished or init state
            if (mPreviousState == 7 || mPreviousState == 10
                    || mPreviousState == 1 || mPreviousState == 0) {
                // Any other previous state leaves the views as they are; e.g. state 5 followed by
                // 3 keeps the progress layout visible.
                clearContentDelayed();
            }
            break;
        case 5:
            setVisible(mSyncMainLayout, false);
            setVisible(mNoSpaceLayout, false);
            setVisible(mProgressLayout, true);
            setVisible(mSyncResultLayout, false);

            setText(mProgressText, R.string.cloud_loading_items);
            // Progress restarts at zero for a new loading pass.
            mProgressBar.setProgress(0);
            break;
        case 6:
            setVisible(mSyncMainLayout, false);
            setVisible(mNoSpaceLayout, false);
            setVisible(mProgressLayout, true);
            setVisible(mSyncResultLayout, false);
            // The text shows the total while the bar takes the raw progress; e.g. progress 40 of
            // total 200 sets the bar to 40, so the bar's maximum decides how full it looks.
            int cloudLoadingProgeress = bundle
                    .getInt(CloudManager.BUNDLE_KEY_PROGRESS);
            int cloudLoadingTotal = bundle.getInt(CloudManager.BUNDLE_KEY_TOTAL);
            setText(mProgressText,
                    galleryApp.getAndroidContext().getString(
                            R.string.cloud_loading_n_items, cloudLoadingTotal));
            mProgressBar.setProgress(cloudLoadingProgeress);
            break;
        case 7:
            // A suspended load hides the result text but still schedules the delayed clear.
            boolean isSuspended = bundle
                    .getBoolean(CloudManager.BUNDLE_KEY_IS_SUSPENDED);
            setVisible(mSyncMainLayout, false);
            setVisible(mNoSpaceLayout, false);
            setVisible(mProgressLayout, false);
            setVisible(mSyncResultLayout, !isSuspended);
            setText(mSyncResultText, R.string.cloud_loading_finished);
            clearContentDelayed();
            break;
        case 8:
            // While a sync-all runs, the upload states change no views but still reach the
            // mPreviousState update through the break.
            if (CloudUtils.isRunningSyncAll())
                break;
            setVisible(mSyncMainLayout, false);
            setVisible(mNoSpaceLayout, false);
            setVisible(mProgressLayout, true);
            setVisible(mSyncResultLayout, false);

            setText(mProgressText, R.string.cloud_uploading_file);
            mProgressBar.setProgress(0);
            // Cancels a pending delayed clear, e.g. one queued by a just-finished state 7 or 10,
            // so it cannot hide the new progress layout.
            mEventHandler.removeMessages(1);
            break;
        case 9:
            if (CloudUtils.isRunningSyncAll())
                break;
            setVisible(mSyncMainLayout, false);
            setVisible(mNoSpaceLayout, false);
            setVisible(mProgressLayout, true);
            setVisible(mSyncResultLayout, false);
            int cloudSyncProgeress = bundle
                    .getInt(CloudManager.BUNDLE_KEY_PROGRESS);
            int cloudSyncTotal = bundle.getInt(CloudManager.BUNDLE_KEY_TOTAL);
            // A progress of -1 leaves the text and bar as they were, while the layouts are still
            // switched to progress.
            if (cloudSyncProgeress != -1) {
                setText(mProgressText,
                        galleryApp.getAndroidContext().getString(
                                R.string.cloud_uploading_n_file, cloudSyncTotal));
                mProgressBar.setProgress(cloudSyncProgeress);
            }
            break;
        case 10:
            if (CloudUtils.isRunningSyncAll())
                break;
            setVisible(mSyncMainLayout, false);
            setVisible(mNoSpaceLayout, false);
            setVisible(mProgressLayout, false);
            setVisible(mSyncResultLayout, true);
            setText(mSyncResultText, R.string.cloud_uploading_finished);
            clearContentDelayed();
            break;
        default:
            break;
        }
        mPreviousState = state;
    }

    public void showTip(boolean manual) {
        // Acts only when the root is not already visible, so repeated calls restart neither the
        // animation nor the manual flag.
        if (mRootView.getVisibility() != View.VISIBLE) {
            if (wasManual && !manual)
                return;
            mRootView.setVisibility(View.VISIBLE);
            if (manual) {
                mRootView.startAnimation(mInAnimation);
            }
            wasManual = manual;
        }
    }

    public void hideTip(boolean manual) {
        // The out animation starts before the view is set GONE; wasManual is updated on every real
        // hide, so an automatic hide lifts the block on automatic shows.
        if (mRootView.getVisibility() != View.GONE) {
            if (manual) {
                mRootView.startAnimation(mOutAnimation);
            }
            mRootView.setVisibility(View.GONE);
            wasManual = manual;
        }
    }

    /**
     * Removing the pending message first means rapid calls yield one show, 100 ms after the last
     * call.
     */
    public void showTipDelayed() {
        mEventHandler.removeMessages(2);
        mEventHandler.sendMessageDelayed(mEventHandler.obtainMessage(2), 100);
    }

    /**
     * A scroll dismisses the current tip for good in states 2, 0 and 1; in other states the
     * progress and result layouts are left alone.
     */
    public void onScroll() {
        if (mCurrentState == 2) {
            mShowNoSpaceTip = false;
            clearContent();
        } else if (mCurrentState == 0
                || mCurrentState == 1) {
            mShowInitTip = false;
            clearContent();
        }
    }

    public void clearContent() {
        setVisible(mSyncMainLayout, false);
        setVisible(mNoSpaceLayout, false);
        setVisible(mProgressLayout, false);
        setVisible(mSyncResultLayout, false);
    }

    private void clearContentDelayed() {
        // Same debounce as showTipDelayed: each call restarts the 500 ms wait instead of queuing
        // another clear.
        mEventHandler.removeMessages(1);
        mEventHandler.sendMessageDelayed(
                mEventHandler.obtainMessage(1),
                500);
    }

    /**
     * Hidden views use GONE so they take no space in the banner.
     */
    private void setVisible(View v, boolean visible) {
        v.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setText(TextView tv, String text) {
        tv.setText(text);
    }

    private void setText(TextView tv, int stringId) {
        tv.setText(stringId);
    }

    private void setOnClickListener(View v, View.OnClickListener listener) {
        v.setOnClickListener(listener);
    }
}
