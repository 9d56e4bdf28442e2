/*
 * Routes the activity's lifecycle, back key, activity results, menus and configuration changes to
 * a StateManager that is made on first use. Lifecycle, back and result calls run with the GL
 * root's render thread locked, so the pages change while no frame is being drawn. When the GL root
 * is missing (layout main was not set), those calls are not forwarded. The action bar, tab manager
 * and cloud tip controller are each built on first use and kept. Touch is swallowed while the
 * delete flag is set, and generic motion goes first to a registered gesture detector.
 */
package com.syteza.gallery.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.syteza.gallery.R;
import com.syteza.gallery.cloud.CloudManager;
import com.syteza.gallery.cloud.CloudTipLayoutController;
import com.syteza.gallery.data.DataManager;
import com.syteza.gallery.ui.CustomScrollBarView;
import com.syteza.gallery.ui.GLRoot;
import com.syteza.gallery.ui.GLRootView;
import com.syteza.gallery.util.DeviceTypeUtils;
import com.syteza.gallery.util.GalleryUtils;
import com.syteza.gallery.util.LenovoOneGestureDetector;
import com.syteza.gallery.util.ThreadPool;

/**
 * The gallery's page host. It owns the GL root that the pages draw into, the page stack, the
 * header (title bar and selection-mode title bar), the tab footer, the selection bottom bar, the
 * date scroll bar and the cloud tip banner of layout main, and passes the activity's events to
 * the page on top. Subclasses call setContentView(R.layout.main) before using any of them.
 */
public abstract class AbstractGalleryActivity extends BaseActivity implements GalleryContext {
    private static final String TAG = "AbstractGalleryActivity";

    /** True while a generic (mouse wheel, trackpad) motion event is being handed to a page. */
    public static boolean dispatchingGenericMotionEvent = false;

    /**
     * Null until buildTabManager runs; each tab method below calls it first, so none of them meets
     * a null manager.
     */
    public TabManager mTabManager;

    /**
     * This class never writes these flags; three of them are exposed through the getters below.
     */
    protected boolean isThirdAppCall = false;
    protected boolean isShortCutsCall = false;
    protected boolean isCameraCall = false;
    protected boolean mFinishWhenClickBack = false;
    protected boolean mIsSecureCameraCall = false;

    private boolean mIsViewContent = false;
    private boolean mGetMultContent = false;
    private int mGetMaxContent = 1;
    private boolean mIsWidget = false;
    /**
     * While this is true, dispatchTouchEvent consumes every touch event.
     */
    private boolean mAnimDeleting = false;

    private StateManager mStateManager;
    private GalleryActionBar mActionBar;
    private CloudTipLayoutController mCloudTipLayoutController;
    private final TransitionStore mTransitionStore = new TransitionStore();
    private GLRootView mGLRootView;
    private CustomScrollBarView mScrollBar;
    /**
     * At most one detector is held; registering a new one replaces the old one.
     */
    private LenovoOneGestureDetector mGenericMotionDetector;

    /**
     * The GL root and scroll bar are cached here. The other views are looked up again on each
     * call, so this must run with layout main before any of those getters are used.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        mGLRootView = (GLRootView) findViewById(R.id.gl_root_view);
        mScrollBar = (CustomScrollBarView) findViewById(R.id.scroll_bar);
        // One shared listener serves all the buttons: it passes the tapped view's id to the page
        // on top, and drops the tap if the stack is empty.
        View.OnClickListener bottomBarListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityState top = getStateManager().getTopState();
                if (top != null) {
                    top.onBottombarClicked(v.getId());
                }
            }
        };
        findViewById(R.id.btn_delete).setOnClickListener(bottomBarListener);
        findViewById(R.id.btn_share).setOnClickListener(bottomBarListener);
        findViewById(R.id.btn_add_to).setOnClickListener(bottomBarListener);
    }

    @Override
    public Context getAndroidContext() {
        return this;
    }

    /**
     * Casts the application to GalleryApp; any other Application class would throw
     * ClassCastException.
     */
    @Override
    public DataManager getDataManager() {
        return ((GalleryApp) getApplication()).getDataManager();
    }

    @Override
    public CloudManager getCloudManager() {
        return ((GalleryApp) getApplication()).getCloudManager();
    }

    @Override
    public ThreadPool getThreadPool() {
        return ((GalleryApp) getApplication()).getThreadPool();
    }

    /**
     * Made on first use, so that the stack it starts on follows setIsViewContent of the launch.
     */
    public synchronized StateManager getStateManager() {
        // Because the method is synchronized, two threads that both see null at first still get
        // the same manager.
        if (mStateManager == null) {
            mStateManager = new StateManager(this);
        }
        return mStateManager;
    }

    public GLRoot getGLRoot() {
        return mGLRootView;
    }

    public TransitionStore getTransitionStore() {
        return mTransitionStore;
    }

    public GalleryActionBar getGalleryActionBar() {
        if (mActionBar == null) {
            mActionBar = new GalleryActionBar(this);
        }
        return mActionBar;
    }

    public CloudTipLayoutController getCloudTipLayoutController() {
        if (mCloudTipLayoutController == null) {
            // Wraps the cloud_tip_layout view, so the first call must come after setContentView.
            mCloudTipLayoutController = new CloudTipLayoutController(
                    findViewById(R.id.cloud_tip_layout), (GalleryApp) getApplication());
        }
        return mCloudTipLayoutController;
    }

    public View getRootView() {
        return findViewById(R.id.gallery_root);
    }

    /**
     * Returns the same view as getRootView.
     */
    public View getParentView() {
        return findViewById(R.id.gallery_root);
    }

    /** The header: title bar and selection-mode title bar. */
    public View getHeadRoot() {
        return findViewById(R.id.header);
    }

    public View getTitleBar() {
        return findViewById(R.id.title_bar);
    }

    public View getEditTitleBar() {
        return findViewById(R.id.edit_title_bar);
    }

    public int getStatusBarHeight() {
        return GalleryUtils.getStatusHeight(this);
    }

    public int getTabBarHeight() {
        return getResources().getDimensionPixelSize(R.dimen.tab_height);
    }

    public int getDimens(int resId) {
        return getResources().getDimensionPixelSize(resId);
    }

    public Configuration getConfiguration() {
        return getResources().getConfiguration();
    }

    public int getActivityOrientation() {
        return getResources().getConfiguration().orientation;
    }

    public boolean isPad() {
        return DeviceTypeUtils.isPad(this);
    }

    public boolean isLandScreen() {
        // Any orientation other than landscape, portrait included, counts as false.
        return getActivityOrientation() == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** The selection title gets less room when the window is split. */
    public boolean needUpadateTitleTextWidth() {
        return isInMultiWindowMode();
    }

    public boolean isThirdAppCall() {
        return isThirdAppCall;
    }

    public boolean isCameraCall() {
        return isCameraCall;
    }

    public boolean isSecureCameraCall() {
        return mIsSecureCameraCall;
    }

    public boolean isViewContent() {
        return mIsViewContent;
    }

    public void setIsViewContent(boolean viewContent) {
        mIsViewContent = viewContent;
    }

    public void setGetMaxContent(int maxContent) {
        mGetMaxContent = maxContent;
    }

    public int getGetMaxContent() {
        return mGetMaxContent;
    }

    public void setGetMultContent(boolean multContent) {
        mGetMultContent = multContent;
    }

    public boolean isGetMultContent() {
        return mGetMultContent;
    }

    public void setWidget(boolean widget) {
        mIsWidget = widget;
    }

    public boolean isWidget() {
        return mIsWidget;
    }

    /**
     * Safe to call repeatedly; only the first call creates the manager.
     */
    public void buildTabManager() {
        if (mTabManager == null) {
            mTabManager = new TabManager(this);
        }
    }

    public void updateTabIndex(TabManager.TabIndex index) {
        buildTabManager();
        mTabManager.updateTabIndex(index);
    }

    public void switchTab(int index) {
        buildTabManager();
        mTabManager.switchTab(index);
    }

    public void showTab(boolean show) {
        buildTabManager();
        mTabManager.showTab(show);
    }

    public void showHeader() {
        getHeadRoot().setVisibility(View.VISIBLE);
    }

    /** Shown by the selection mode; its buttons go to the top page's onBottombarClicked. */
    public void showEditBottomBar() {
        findViewById(R.id.edit_bottom_bar).setVisibility(View.VISIBLE);
    }

    public void hideEditBottomBar() {
        findViewById(R.id.edit_bottom_bar).setVisibility(View.GONE);
    }

    public void showScrollBar(boolean show) {
        // Hiding first cancels the bar's animation; showing leaves any animation alone.
        if (!show) {
            mScrollBar.cancleAnim();
        }
        mScrollBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void initScrollBarMarginTopAndBottom(int top, int bottom) {
        mScrollBar.setMarginTopAndBottom(top, bottom);
        // Requests a layout so the new margins take effect on the next layout pass.
        mScrollBar.requestLayout();
    }

    /** The time line scrolled to position of limit; time is the date shown there, or -1. */
    public void onPhotoScroll(int position, int limit, long time) {
        // While the bar is hidden, updates are dropped, so it keeps its old position until the
        // next scroll after it is shown again.
        if (mScrollBar.getVisibility() == View.VISIBLE) {
            mScrollBar.caculatePosition(position, limit, time);
        }
    }

    public void onCustomScrollBarScroll(int position, int maxLength) {
        // Scroll-bar events go to the top page and are dropped when the stack is empty.
        ActivityState top = getStateManager().getTopState();
        if (top != null) top.onCustomScrollBarPostionChange(position, maxLength);
    }

    public void onCustomScrollBarMaxLenghtAvailable(int maxLength) {
        ActivityState top = getStateManager().getTopState();
        if (top != null) top.onScrollBarMaxLengthAvailable(maxLength);
    }

    public void stopScroll() {
        ActivityState top = getStateManager().getTopState();
        if (top != null) top.stopScroll();
    }

    /** Touch input is held back while the delete animation runs. */
    public void animDelete(boolean deleting) {
        mAnimDeleting = deleting;
    }

    public void registerConnectGenericMotionEventListener(LenovoOneGestureDetector detector) {
        mGenericMotionDetector = detector;
    }

    public void unRegisterConnectGenericMotionEventListener() {
        mGenericMotionDetector = null;
    }

    /** Overridden by activities that talk to the cloud service. */
    public void tryConnectCloudService() {
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning true marks the event as handled, so no view sees it; a gesture that began
        // before the flag was set gets none of its later events.
        if (mAnimDeleting) return true;
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent ev) {
        // The field is read once, so the null check and the call use the same detector even if
        // unregister runs in between.
        LenovoOneGestureDetector detector = mGenericMotionDetector;
        if (detector != null && mGLRootView != null) {
            // The flag is set inside the lock and cleared in finally before unlocking, so it is
            // never left true after an exception.
            mGLRootView.lockRenderThread();
            dispatchingGenericMotionEvent = true;
            try {
                // Only an event the detector consumes stops here; any other event falls through to
                // super after the lock is released.
                if (detector.onGenericMotionEvent(ev)) return true;
            } finally {
                dispatchingGenericMotionEvent = false;
                mGLRootView.unlockRenderThread();
            }
        }
        return super.dispatchGenericMotionEvent(ev);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without a GL root the pages are not resumed.
        if (mGLRootView == null) return;
        mGLRootView.lockRenderThread();
        try {
            // Pages resume under the lock before the GL view resumes, so its first frame already
            // sees resumed pages.
            getStateManager().resume();
        } finally {
            mGLRootView.unlockRenderThread();
        }
        mGLRootView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mGLRootView == null) return;
        // This is the reverse of onResume: the GL view pauses first, then the pages pause under
        // the lock.
        mGLRootView.onPause();
        mGLRootView.lockRenderThread();
        try {
            getStateManager().pause();
        } finally {
            mGLRootView.unlockRenderThread();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mGLRootView == null) return;
        mGLRootView.lockRenderThread();
        try {
            // Pages are destroyed after super.onDestroy has run.
            getStateManager().destroy();
        } finally {
            mGLRootView.unlockRenderThread();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mGLRootView == null) return;
        mGLRootView.lockRenderThread();
        try {
            getStateManager().notifyActivityResult(requestCode, resultCode, data);
        } finally {
            mGLRootView.unlockRenderThread();
        }
    }

    @Override
    public void onBackPressed() {
        // Without a GL root the platform's default back handling runs; otherwise the StateManager
        // alone decides.
        if (mGLRootView == null) {
            super.onBackPressed();
            return;
        }
        mGLRootView.lockRenderThread();
        try {
            getStateManager().onBackPressed();
        } finally {
            mGLRootView.unlockRenderThread();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Unlike the lifecycle callbacks, configuration and window-mode changes are forwarded
        // without the render lock.
        getStateManager().onConfigurationChange(config);
        getGalleryActionBar().onConfigurationChanged();
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        getStateManager().onMultiWindowModeChanged(isInMultiWindowMode);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The return value of super is ignored; whether the menu shows is decided by the
        // StateManager.
        return getStateManager().createOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // super is never consulted, so items the StateManager does not handle go no further.
        return getStateManager().itemSelected(item);
    }
}
